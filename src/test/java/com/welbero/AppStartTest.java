/*
 * Checks that a first launch lists exactly the music rows of the device table, with the counts in
 * the status line matching. The printing and the PNG only record the screen for a person to look
 * at; nothing after the status check is asserted.
 */
package com.welbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Application, then the manifest's launcher activity over the MediaStore stand-in. Prints
 * the main screen's texts and saves target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppStartTest extends DeviceTest {

    @Test
    public void startsScansAndListsTheMusicTracks() throws Exception {
        assertTrue(app instanceof App);
        MainActivity main = launchMain();

        // Not listed: the not-music chime, the 9.5 s intro, the second row of a path and the row without a path.
        List<String> titles = new ArrayList<>();
        collectTexts(main.recyclerView, R.id.tvTitle, titles);
        // Sorted here so the check does not depend on the adapter's order; the expected list is in
        // String order, with Latin titles before the CJK ones.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Blue Hour", "Copper Sky", "Harbor Lights", "Night Bus", "Paper Boats",
                "山海之间", "旧城夏天", "星河小调", "晚风信笺", "雨巷旧梦"), titles);
        assertEquals("10 首本地音乐 · 5 位歌手 · 6 张专辑", main.statusText.getText().toString());

        View decor = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, 0, texts);
        System.out.println("Main screen:\n  " + String.join("\n  ", texts));

        // NATIVE graphics mode makes draw produce real pixels. The decor already has a size
        // because the activity was set up at the configured qualifiers.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so the target directory must
        // already exist or FileOutputStream throws.
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Texts of the shown TextViews under view, in layout order; id 0 takes every id. */
    private static void collectTexts(View view, int id, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden tabs and
        // empty views add nothing; empty TextViews are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (id == 0 || view.getId() == id) && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
