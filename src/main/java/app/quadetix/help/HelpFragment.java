/*
 * Builds the help and about screen from the about layout and handles taps on its items.
 * onCreateView inflates the frame and fills in the version and data-date texts. It also hides
 * unwanted rows, sets this fragment as the click listener of each item through setupItem, and
 * registers shareLauncher. onClick then branches on the tapped view's id to open a page, send
 * mail, push another fragment onto HelpActivity or send a bug report through shareLauncher. Every
 * stacking path casts the host to HelpActivity, so the fragment must live inside one.
 */
package app.quadetix.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.DateUtils;
import app.quadetix.util.Graphics;
import app.quadetix.util.SharingUtils;
import app.quadetix.util.Utils;
import app.quadetix.util.WindowInsetUtils;

public class HelpFragment extends BaseMwmFragment implements View.OnClickListener
{
  /**
   * Set on each onCreateView and read only by the report branch of onClick, so it stays null until
   * the view has been created.
   */
  public ActivityResultLauncher shareLauncher;

  /**
   * Finds viewId in frame, sends its clicks to onClick and, when tintIcon is true, tints it
   * through Graphics.tint. The result is used without a null check, so the id must exist in the
   * layout.
   */
  @NonNull
  public final TextView setupItem(@IdRes int viewId, boolean tintIcon, View frame)
  {
    final TextView view = frame.findViewById(viewId);
    view.setOnClickListener(this);
    if (tintIcon)
      Graphics.tint(view);
    return view;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated with attachToRoot false because the fragment manager attaches the returned view to
    // the container itself.
    final View frame = inflater.inflate(R.layout.about, container, false);
    ((TextView) frame.findViewById(R.id.version)).setText("2026.12.12-8-FDroid");
    final View fuelDonation = frame.findViewById(R.id.btn_fuel_donation);
    // The donation button, the attribution text and the presentation text are null-checked, so the
    // layout may leave them out.
    if (fuelDonation != null)
      fuelDonation.setOnClickListener(this);
    final TextView srproAttr = frame.findViewById(R.id.srpro_attribution);
    if (srproAttr != null)
      srproAttr.setMovementMethod(LinkMovementMethod.getInstance());
    // Used only to decide whether the report icon is tinted.
    final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // The data version from Framework is formatted as a short date and put into the
    // osm_presentation format string.
    String date = DateUtils.getShortDateFormatter().format(Framework.getDataVersion());
    TextView presentation = frame.findViewById(R.id.osm_presentation);
    if (presentation != null)
      presentation.setText(getString(R.string.osm_presentation, date));
    setupItem(R.id.web, true, frame);
    setupItem(R.id.email, true, frame);
    {
      View githubView = frame.findViewById(R.id.github);
      if ( githubView != null )
        githubView.setVisibility(View.GONE);
    }
    setupItem(R.id.telegram, false, frame);
    setupItem(R.id.openstreetmap, true, frame);
    setupItem(R.id.faq, true, frame);
    setupItem(R.id.report, isLandscape, frame);
    frame.findViewById(R.id.rate).setVisibility(View.GONE);
    setupItem(R.id.copyright, false, frame);
    {
      final View termsOfUse = frame.findViewById(R.id.term_of_use_link);
      final View privacyPolicy = frame.findViewById(R.id.privacy_policy);
      // requireActivity throws if the fragment is detached, and the cast fails unless the host is
      // HelpActivity.
      termsOfUse.setOnClickListener(v -> ((HelpActivity) requireActivity())
          .stackFragment(TermsOfUseFragment.class, getString(R.string.terms_of_use), null));
      privacyPolicy.setOnClickListener(v -> ((HelpActivity) requireActivity())
          .stackFragment(PrivacyPolicyFragment.class, getString(R.string.privacy_policy), null));
    }
    shareLauncher = SharingUtils.RegisterLauncher(this);
    ViewCompat.setOnApplyWindowInsetsListener(frame, new WindowInsetUtils.ScrollableContentInsetsListener(frame));
    return frame;
  }

  @Override
  public void onClick(View view)
  {
    // Branches are tested in turn, and each returns once handled, so only one action runs per tap.
    int id = view.getId();
    if (id == R.id.btn_fuel_donation)
    {
      // If no app can handle the view intent, the exception is caught and the tap does nothing.
      try
      {
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://maps-maker.example/portal/donate.php?project=motomaps")));
      }
      catch (ActivityNotFoundException e)
      {
      }
      return;
    }
    if (id == R.id.web)
    {
      Utils.openUrl(requireActivity(), getString(R.string.srpro_site_url));
      return;
    }
    if (id == R.id.email)
    {
      Utils.sendTo(requireContext(), "support@maps-maker.example", "MotoMaps");
      return;
    }
    if (id == R.id.telegram)
    {
      Utils.openUrl(requireActivity(), getString(R.string.srpro_telegram_url));
      return;
    }
    if (id == R.id.openstreetmap)
    {
      Utils.openUrl(requireActivity(), getString(R.string.osm_wiki_about_url));
      return;
    }
    if (id == R.id.faq)
    {
      ((HelpActivity) requireActivity()).stackFragment(FaqFragment.class,
          getString(R.string.faq), null);
      return;
    }
    if (id == R.id.report)
    {
      // Uses the launcher registered in onCreateView.
      Utils.sendBugReport(shareLauncher, requireActivity(), "", "");
      return;
    }
    if (id == R.id.rate)
    {
      Utils.openAppInMarket(requireActivity(), "");
      return;
    }
    if (id == R.id.copyright)
      ((HelpActivity) requireActivity()).stackFragment(CopyrightFragment.class,
          getString(R.string.copyright), null);
  }
}
