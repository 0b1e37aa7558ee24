/*
 * Starts the demo app the way its launcher does and saves a picture of the first screen. It
 * resolves the package's launch intent to an Activity class, builds and sets up that activity, and
 * checks that it is MainActivity. It then draws the decor view into a bitmap under native graphics
 * and writes it as a PNG under target/screenshots, printing the file path.
 */
package cn.zalreria.iprotect.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the demo app: MainActivity as its launcher intent starts it, with a PNG of the screen
 * written under target/ and its path printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded from the component name in the launch intent, so the test follows
        // whatever the manifest sets as the launcher.
        Class<? extends Activity> screen =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        assertEquals(MainActivity.class, activity.getClass());

        View root = activity.getWindow().getDecorView();
        // setup() has already laid out the window, so the decor view has a nonzero size.
        // Bitmap.createBitmap would throw on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/MainActivity.png").getAbsoluteFile();
        // Creates target/screenshots if it is missing. The path is relative to the directory the
        // tests run in.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress must return true. The quality value 100 has no effect on PNG, which is
            // lossless.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot of MainActivity: " + png);
    }
}
