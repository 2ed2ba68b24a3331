/*
 * Opens MainActivity with the HTTP server running and checks its three entries. For each entry it
 * clicks the item, builds the started screen from the intent it received, and waits for three
 * tracks where the screen has a recycler. It then draws the screen to a PNG and presses Up. NATIVE
 * graphics mode makes draw produce real pixels for the saved images.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start, run as a person would: MainActivity lists the three screens, and each opens
 * from it, and Up returns to it. Every screen is drawn to target/screens/NAME.png. README names
 * this as the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Constructing Host clears static state left by earlier tests before any activity is built.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Frees the fixed port for the next test.
        host.stopServer();
    }

    @Test
    public void listsTheScreensAndOpensEach() throws IOException {
        host.startServer();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Surah Al Kahf Audio", list.getAdapter().getItem(0));
        assertEquals("About", list.getAdapter().getItem(1));
        assertEquals("Podcast", list.getAdapter().getItem(2));
        save(main, "MainActivity");

        Class<?>[] screens = {Audio230117.class, Html68110.class, Podcast28959.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building from the started intent passes its extras to the screen, as a real launch
            // would.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            RecyclerView tracks = screen.findViewById(R.id.recycler);
            // Only screens with R.id.recycler list tracks; for those the loop pumps until the
            // adapter holds three items, so the image shows the loaded list.
            if (tracks != null) {
                host.await(screens[i].getSimpleName() + " tracks", () -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 3);
            }
            save(screen, screens[i].getSimpleName());
            // android.R.id.home is Up, which must start MainActivity and finish the screen.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out at a fixed 480 by 800, so every image has the same size whatever
        // the window reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // Succeeds if the directory already exists or can be created.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
