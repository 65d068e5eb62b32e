/*
 * Runs MainActivity headless and reports what it shows: the title, both button labels and the list
 * rows go to standard output, then the decor view is drawn into a bitmap.
 */
package com.peltaren.flipfont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here (README): MainActivity under Robolectric. Prints what the screen shows and
 * saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.start();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("button1: " + ((Button) activity.findViewById(R.id.button1)).getText());
        System.out.println("button2: " + ((Button) activity.findViewById(R.id.button2)).getText());
        System.out.println("Fonts: " + AppDriver.rows(activity));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode does real drawing,
        // so the picture shows the rendered screen.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored; the target directory must already
            // exist, or opening the file fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
