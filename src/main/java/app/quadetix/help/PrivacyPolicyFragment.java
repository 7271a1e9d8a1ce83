/*
 * Shows the privacy policy text as a page built by HelpActivity.textPage, which places a padded
 * TextView inside a ScrollView rather than inflating a layout.
 */
package app.quadetix.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;

/** The privacy policy page. */
public class PrivacyPolicyFragment extends BaseMwmFragment
{
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState)
  {
    return HelpActivity.textPage(requireContext(), R.string.privacy_policy_text);
  }
}
