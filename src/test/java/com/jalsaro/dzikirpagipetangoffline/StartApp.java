/*
 * Opens the screen the way ScreenTest does, with services made bindable first, then setup, then
 * host.run. It forces a full-window layout and prints the title, the now-playing text and each
 * laid-out row's title. The NATIVE graphics mode lets the decor view draw real pixels into the
 * bitmap that is saved as a PNG.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the real screen with the shipped manifest, resources and assets, lets its
 * services run, prints what it shows and saves a picture of it to target/screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Registration must come before the activity exists, because the screen binds while it is
        // set up.
        ServiceHost host = new ServiceHost()
                .bindable(AudioService.class, "com.example.dzikirpagipetangoffline.audio.action.START").bindable(AudioCacheService.class);
        Audio243587 screen = Robolectric.buildActivity(Audio243587.class).setup().get();
        // Lets the services answer, so the now-playing text is whatever they report back.
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        View decor = screen.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360dp by 640dp at xhdpi's density factor of 2, so
        // the drawing covers the whole configured screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Without an explicit measure and layout the decor view could have a zero size and draw
        // nothing.
        decor.layout(0, 0, 720, 1280);

        System.out.println("Screen: " + screen.getTitle());
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        // Only the rows the RecyclerView has laid out are printed, which is every track only while
        // they all fit in the window.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there or the stream fails to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
