package com.syvivia.mobile.android.magneflex;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvivia.mobile.android.mtlib.MTCardReader;
import com.syvivia.mobile.android.ppscra.MTConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, run by hand (README): starts MainActivity as Android would, prints what the
 * screen shows and writes a screenshot to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // A card reader is plugged in (paired): USB unless -Dreader=<connection type> (README)
        MTCardReader.pair(MTConnectionType.valueOf(System.getProperty("reader", "USB")), System.getProperty("readerAddress", ""));
        System.out.println("Reader: " + System.getProperty("reader", "USB") + " card reader plugged in");

        MainActivity activity = TestApp.start();

        Fragment top = TestApp.top(activity);
        System.out.println("Title:  " + activity.getSupportActionBar().getTitle());
        System.out.println("Screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
        ListAdapter items = ((ListView) activity.mNavigationDrawerFragment.getView()).getAdapter();
        StringBuilder drawer = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++)
        {
            drawer.append(i).append(' ').append(items.getItem(i)).append(i + 1 < items.getCount() ? ", " : "");
        }
        System.out.println("Drawer" + (activity.mNavigationDrawerFragment.isDrawerOpen() ? " (open): " : ": ") + drawer);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
