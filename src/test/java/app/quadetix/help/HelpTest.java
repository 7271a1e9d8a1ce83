/*
 * Opens Help from the map's help button and walks through its actions: the version label, a
 * toolbar title readable on the window background, the report and web buttons, and a FAQ page that
 * back navigation pops to return to Help.
 */
package app.quadetix.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.quadetix.MapScreen;
import app.quadetix.MwmActivity;
import app.quadetix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
  @Test
  public void helpButtonOpensHelpWhosePagesStackAndGoBack()
  {
    MwmActivity map = MapScreen.start();
    map.findViewById(R.id.help_button).performClick();
    Intent intent = shadowOf(map).getNextStartedActivity();
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    assertEquals("2026.12.12-8-FDroid", ((TextView) help.findViewById(R.id.version)).getText().toString());
    assertEquals(help.getString(R.string.help), help.getTitle().toString());
    // The toolbar's Help title must pass MapScreen.readable against the bg_window colour.
    assertTrue(MapScreen.readable(MapScreen.find(help.getToolbar(), help.getString(R.string.help)),
                                  help.getColor(R.color.bg_window)));

    help.findViewById(R.id.report).performClick();
    // Report starts a chooser for a result; the message inside carries the package name and
    // version, ending in a line break.
    Intent report = shadowOf(help).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("app.quadetix 2026.12.12-8-FDroid\n"));

    help.findViewById(R.id.web).performClick();
    assertEquals(help.getString(R.string.srpro_site_url), shadowOf(help).getNextStartedActivity().getDataString());

    // FAQ opens as a page stacked on Help and changes the title; back pops it and restores the
    // Help title.
    help.findViewById(R.id.faq).performClick();
    MapScreen.idle(0);
    assertEquals(help.getString(R.string.faq), help.getTitle().toString());
    help.getOnBackPressedDispatcher().onBackPressed();
    MapScreen.idle(0);
    assertEquals(help.getString(R.string.help), help.getTitle().toString());
  }
}
