package com.valmetix;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the manifest's launcher activity as Android does, with the
 * stand-in service running, and saves a screenshot of the screen it opens to target/screenshot.png.
 * Not a test (surefire runs it only when named with -Dtest=LaunchApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity", launcher);
        // The resolved class name is written back into the intent so the activity gets an explicit
        // component, as it would when the system launches it.
        main.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().visible().get();
        // A condition that is already true skips the wait loop, so the main looper is idled
        // exactly once to run work posted during setup.
        waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        // Exact measure specs make the decor view match the bitmap whatever the emulated display
        // size, so the drawing fills all 480 by 800 pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The screenshot system property overrides the output path.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of " + launcher.activityInfo.name + " saved to " + out.getAbsolutePath()
                + " (stand-in service at " + server.baseUrl() + ")");
    }
}
