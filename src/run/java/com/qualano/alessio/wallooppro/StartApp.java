/*
 * Puts a four-category feed and one single-colour PNG per icon name on StubHost, then builds
 * MainActivity through its full lifecycle. The run waits until the row adapter has items and lets
 * the main looper run again. It then prints the category names and the children of the drawer's
 * first group. Finally it draws the decor view into a bitmap and writes it as a PNG. Native
 * graphics mode makes the drawing and PNG encoding produce real pixels.
 */
package com.qualano.alessio.wallooppro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualano.alessio.wallooppro.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import stubserver.StubHost;

/**
 * Starts the app under Robolectric as a user opens it (see the README): serves a categories feed
 * and its icons from the stand-in host, launches the launcher, prints what its first screen shows
 * and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // One category of each type: video_from_gallery, static, live and rate. The first and last
        // have empty item lists.
        StubHost.put("categories.json", ("["
                + "{\"title\":\"YOUR VIDEOS\",\"icon\":\"video.png\",\"type\":\"video_from_gallery\",\"items\":[]},"
                + "{\"title\":\"Nature\",\"icon\":\"nature.png\",\"type\":\"static\",\"items\":[\"n1.png\",\"n2.png\",\"n3.png\"]},"
                + "{\"title\":\"Loops\",\"icon\":\"loops.png\",\"type\":\"live\",\"items\":[\"l1.gif\",\"l2.gif\"]},"
                + "{\"title\":\"RATE US\",\"icon\":\"rate.png\",\"type\":\"rate\",\"items\":[]}]").getBytes());
        int[] colors = {0xff264653, 0xff2a9d8f, 0xffe9c46a, 0xffe76f51};
        // These names are paired by index with colors. They differ from the feed's icon values,
        // for example videol.png against video.png.
        String[] icons = {"videol.png", "naturel.png", "loopsl.png", "ratel.png"};
        for (int i = 0; i < icons.length; i++) {
            StubHost.put(icons[i], png(colors[i]));
        }

        // setup() drives create, start, resume and visible. MainActivity's onCreate starts the
        // feed download.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        // Waits on the main looper until onCategoriesReady has filled the row adapter.
        StubHost.awaitMain(() -> rows.getAdapter().getItemCount() > 0);
        // The condition is always false, so how long this waits is set by awaitMain alone. Pending
        // main-thread work such as icon loading gets that time to run.
        StubHost.awaitMain(() -> false);

        System.out.println("Category rows: " + rows.getAdapter().getItemCount());
        for (Category category : Category.getCategories()) {
            System.out.println("  row: " + category.getName());
        }
        ExpandableListView drawerList = activity.findViewById(R.id.left_drawer);
        ExpandableListAdapter drawer = drawerList.getExpandableListAdapter();
        System.out.println("Drawer entries:");
        // Only children of group 0 are listed; each one's textName and textSize are printed.
        for (int i = 0; i < drawer.getChildrenCount(0); i++) {
            View entry = drawer.getChildView(0, i, false, null, drawerList);
            System.out.println("  " + ((TextView) entry.findViewById(R.id.textName)).getText()
                    + " (" + ((TextView) entry.findViewById(R.id.textSize)).getText() + ")");
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view's size after setup gives the bitmap's dimensions. A zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the run's working directory, and the target folder
        // must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Encodes a 64 by 64 square of one ARGB colour as PNG bytes for StubHost to serve.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
