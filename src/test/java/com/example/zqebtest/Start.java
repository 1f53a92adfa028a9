/*
 * Runs as a demo with no assertions. It builds MainActivity against a SMART scale with load 1.234,
 * starts reading and waits until a weight appears. It then prints each label beside its value, the
 * state, and each button's text with whether the button is enabled. Native graphics mode makes the
 * decor view draw real pixels into the bitmap that is saved as a PNG. Reading is stopped and the
 * screen destroyed inside the try block, before the scale process is closed.
 */
package com.example.zqebtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the main screen under Robolectric against the stand-in scale (stubs/scale.py),
 * lets it connect and read, prints what the screen shows and saves target/main-screen.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (ScaleStandIn scale = new ScaleStandIn("--type", "SMART", "--load", "1.234").useFor("SMART")) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            System.out.println("Scale stand-in on /dev/" + scale.portName);
            System.out.println("Title: " + main.getTitle());
            main.findViewById(R.id.ButAutoRead).performClick();
            // The result of await is ignored, so if no weight arrives within 5 s the output still
            // prints, with empty values.
            ScaleStandIn.await(() -> ScaleAppTestBase.text(main, R.id.tvNetWeight).length() > 0);
            // Each pair is a label view and the value view shown beside it.
            int[][] rows = {{R.id.tvTextNetWeight, R.id.tvNetWeight}, {R.id.tvTextPrice, R.id.tvPrice},
                    {R.id.tvTextTotal, R.id.tvTotal}};
            for (int[] row : rows) {
                System.out.println(ScaleAppTestBase.text(main, row[0]) + ": " + ScaleAppTestBase.text(main, row[1]));
            }
            System.out.println("State: " + ScaleAppTestBase.text(main, R.id.tvState));
            int[] buttons = {R.id.ButSetBaud, R.id.ButBackRate, R.id.ButSetCorp, R.id.ButNetWeight,
                    R.id.ButSetZero, R.id.ButAutoRead};
            for (int id : buttons) {
                System.out.println("Button " + ScaleAppTestBase.text(main, id) + ": "
                        + (main.findViewById(id).isEnabled() ? "enabled" : "disabled"));
            }
            View screen = main.getWindow().getDecorView();
            // The bitmap takes the decor view's current width and height, at four bytes per pixel.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/main-screen.png");
            // A second click stops reading before the screen is destroyed.
            main.findViewById(R.id.ButAutoRead).performClick();
            controller.pause().stop().destroy();
        }
    }
}
