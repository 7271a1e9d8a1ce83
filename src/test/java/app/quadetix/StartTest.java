/*
 * Resolves the launcher intent for this package, starts the activity it names, and checks that the
 * activity reaches RESUMED with a map view present. printScreen then prints the shown texts in
 * tree order and draws the whole decor view into target/screen.png. collectTexts walks the view
 * tree depth first and skips hidden views.
 */
package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as the launcher does it; also the README's start command (mvn test -Dtest=StartTest):
 * it prints the texts on screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartTest
{
  @Test
  public void launcherStartsTheMapScreen() throws Exception
  {
    // The intent is restricted to this package. Exactly one activity must answer it, and that
    // activity must be MwmActivity.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launch, 0);
    assertEquals(1, found.size());
    assertEquals(MwmActivity.class.getName(), found.get(0).activityInfo.name);
    assertEquals(MwmApplication.class, RuntimeEnvironment.getApplication().getClass());

    // The activity is built from the resolved intent, so it starts with the same action and
    // category a launcher sends.
    MwmActivity activity = Robolectric.buildActivity(MwmActivity.class,
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)).setup().get();
    // Two seconds of looper time let posted startup work run before the lifecycle state is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    assertNotNull(activity.findViewById(R.id.map));

    printScreen(activity);
  }

  /**
   * Package-private and static, so any test in this package can call it with any Activity. The PNG
   * is overwritten on each call.
   */
  static void printScreen(Activity activity) throws Exception
  {
    View root = activity.getWindow().getDecorView();
    List<String> texts = new ArrayList<>();
    collectTexts(root, texts);
    System.out.println("SCREEN TEXTS: " + texts);
    // The bitmap takes the decor view's size, which the w360dp-h740dp qualifier sets.
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/screen.png"))
    {
      // PNG is lossless, so the quality value 100 has no effect on it.
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("SCREENSHOT: target/screen.png " + root.getWidth() + "x" + root.getHeight());
  }

  private static void collectTexts(View view, List<String> texts)
  {
    // isShown also checks the view's ancestors, and the return skips a hidden view's whole
    // subtree. TextViews with empty text add nothing.
    if (!view.isShown())
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
  }
}
