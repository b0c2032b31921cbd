package com.syrelio.budka.taxitv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelio.budka.taxitv.MainActivity;
import com.syrelio.budka.taxitv.app.GeoScreenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (not part of the test suite): starts the API server stand-in, points the app's
 * API setting at it, starts GeoScreenApp and MainActivity from the manifest under Robolectric as
 * their host, runs the main looper for -Dstart.seconds (10 by default), then prints the visible
 * panels and their texts and saves the window as target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp -Dstart.seconds=10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServerStub server = new ApiServerStub();
        System.setProperty(GeoScreenAPI.APIURLProperty, server.baseURL());
        System.out.println("API server stand-in at " + server.baseURL() + "; its token: " + server.knownToken());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        printVisible(activity.findViewById(com.syrelio.budka.taxitv.R.id.rootPanel), "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
        server.stop();
    }

    private static void printVisible(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisible(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
