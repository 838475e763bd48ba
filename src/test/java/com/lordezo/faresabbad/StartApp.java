/*
 * Launches the audio player screen on a local host and plays the first track. The test serves fake
 * audio, then prints the screen's texts and saves a PNG of it.
 */
package com.lordezo.faresabbad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app with Robolectric as its Android host (README: mvn -q test -Dtest=StartApp):
 * serves sample tracks on localhost, launches the screen, plays the first track, prints what the
 * screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // Every request gets 64000 zero bytes labelled audio/mpeg.
        host.serve(8731, exchange -> AndroidHost.respond(exchange, 200, "audio/mpeg", new byte[64000]));
        // Each playlist URL gets a 60000 ms media entry, so the shadow player can prepare
        // whichever row is clicked.
        for (String url : host.app.getResources().getStringArray(R.array.playlist_files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Rows appear only after the playlist arrives, so the click waits for the first one.
        host.await(() -> tracks.getChildCount() > 0);
        tracks.getChildAt(0).performClick();
        TextView nowPlaying = activity.findViewById(R.id.now_playing);
        host.await(() -> nowPlaying.length() > 0);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root);
        // The bitmap matches the laid-out window; native graphics mode makes the draw below paint
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it needs a target directory under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        activity.finish();
        host.close();
    }

    private static void print(View view) {
        // Walks the view tree depth first, printing only text views that show something.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
