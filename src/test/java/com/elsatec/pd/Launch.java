package com.elsatec.pd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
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
 * Starts the app as Robolectric hosts it (not a test; surefire leaves it out by default): the
 * stand-in sound server, then Audioplayer_Activity with the host's part done, then prints the
 * titles on screen and writes the screen to target/soundboard.png. Run with
 * mvn -q -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        // The server listens on the port of the app's playlist source.
        SoundServer server = SoundServer.start(new File("stubs/sounds"),
                Uri.parse(Host.app().getString(R.string.soundboard_playlist_source)).getPort());
        try {
            // The cache service must exist before the activity binds to it.
            Host.service(AudioCacheService.class);
            Audioplayer_Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
            RecyclerView grid = activity.findViewById(R.id.sounds);
            Host.until(() -> grid.getChildCount() > 0);
            Host.idle();
            for (int i = 0; i < grid.getChildCount(); i++)
                System.out.println(((TextView) grid.getChildAt(i)).getText());
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing gives real pixels only under the NATIVE graphics mode set on the class.
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/soundboard.png")) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/soundboard.png");
        } finally {
            // Runs even when the launch fails, so the server's port and the services are released.
            Host.stopAll();
            server.stop();
        }
    }
}
