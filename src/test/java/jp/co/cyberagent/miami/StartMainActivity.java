/*
 * Runs MainActivity through setup with native graphics, then walks its decor view tree, printing
 * each view's class, resource id, size and visibility indented by depth. It then draws the decor
 * view into an ARGB bitmap and writes it as a PNG before ending the activity. The output path
 * comes from the start.screenshot system property and defaults to target/start.png.
 */
package jp.co.cyberagent.miami;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (README: "Start the app"): MainActivity created,
 * started and resumed; prints the view tree it shows and saves a screenshot, then ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainActivity {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        print(decor, "");

        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero, so setup must have laid the activity out first.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File(System.getProperty("start.screenshot", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    private static void print(View view, String indent) {
        // Views with NO_ID get no id text instead of a resource lookup, because getResourceName
        // throws for an id that was never assigned.
        String id = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceName(view.getId());
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        // Each level of recursion adds two spaces: the decor view prints at no indent, its
        // children at two spaces and their children at four.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
