/*
 * Launches whichever activity the package manager gives as the app's launch target, passing the
 * launch intent. It renders that activity's decor view into a bitmap with native graphics and
 * saves it as a PNG. It then checks that the first screen asks for a track and that the seek bar
 * is invisible.
 */
package org.welmetro.sportyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does and writes its screen to target/screen.png (the README's
 * start command runs this alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void launcherOpensMainScreenAskingForATrack() throws Exception {
    // The activity class comes from the launch intent rather than being named, so the manifest's
    // launcher entry is what gets tested.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("org.welmetro.sportyplayer");
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();

    View screen = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's size after setup() has laid it out. createBitmap rejects a
    // zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      // compress returns false if it cannot write the image. PNG is lossless, so the quality value
      // of 100 has no effect.
      assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
    }

    assertEquals("please select a track to play",
        ((TextView) activity.findViewById(R.id.track_name_txt)).getText().toString());
    // The seek bar is INVISIBLE rather than GONE, so it keeps its space in the layout.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.seek_bar).getVisibility());
  }
}
