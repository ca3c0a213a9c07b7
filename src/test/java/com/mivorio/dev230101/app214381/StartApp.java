/*
 * Runs the app end to end under Robolectric with native graphics. It registers the two bound
 * services, opens Audio20771 and drains the services it started, then prints the screen's texts.
 * It taps the first row and prints again, then draws the decor view into a PNG. The services are
 * registered before the activity is built so its binds find them, and each drain follows an action
 * that may start a service.
 */
package com.mivorio.dev230101.app214381;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README): Robolectric hosts the app. Services does the host's part (runs the services
 * the app starts and binds); then Audio20771 opens as a user opens it, its screen is printed and
 * saved as a PNG, and the first row is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each data source reports a 3000 ms duration and a 10 ms preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        Services services = new Services();
        services.bindable(SoundboardService.class, "com.mivorio.dev230101.app214381.soundboard.action.START",
                "com.mivorio.dev230101.app214381.soundboard.action.PLAY");
        services.bindable(AudioCacheService.class);
        // The binders registered above are what the screen's binds receive during setup().
        Audio20771 activity = Robolectric.buildActivity(Audio20771.class).setup().get();
        services.drain();
        print(activity, "opened");

        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        services.drain();
        // Moves the main clock on 1.2 s, so delayed posts such as the 10 ms preparation run before
        // the second print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        print(activity, "after tapping row 0");

        File png = new File("target/start/screen.png").getAbsoluteFile();
        // mkdirs creates the folder when it is missing; the path is relative to the working
        // directory at run time.
        png.getParentFile().mkdirs();
        View root = activity.getWindow().getDecorView();
        // ARGB_8888 at quality 100; PNG is lossless, so the quality value has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        services.destroyAll();
    }

    private static void print(Audio20771 activity, String when) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures the list at exactly 1080 px wide and at most 1920 px high; the loop prints only
        // rows that exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        System.out.println("== " + when);
        System.out.println("title: " + activity.getTitle());
        System.out.println("track_title: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("time: " + ((TextView) activity.findViewById(R.id.time_current)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is cast to TextView, so a row must be a text view itself for this to
            // work.
            System.out.println("row " + i + ": " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
