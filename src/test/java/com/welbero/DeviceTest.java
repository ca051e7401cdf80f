/*
 * Builds each test's device in a fixed order: pin the update URL, register the MediaStore provider
 * and fill it from the CSV, then register every audio row with ShadowMediaPlayer, then grant
 * permissions. Teardown first joins the scan threads, then shuts the provider, destroys any
 * PlaybackService and clears the library, store and image-cache statics, which would otherwise
 * carry into the next test. launchMain, started and joinScans are the helpers subclasses use to
 * drive the app.
 */
package com.welbero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adapter.ImageLoader;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import collection.LibraryStore;
import collection.MusicLibrary;
import com.welbero.play.PlaybackService;
import device.MediaStoreProvider;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the app tests: a device with the MediaStore stand-in filled from stubs/media/tracks.csv,
 * playable tracks, granted audio and notification permissions, and an update server address on this
 * machine (port 9, which fails at once, unless a 127.0.0.1 address was given). Static app state is reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {

    protected static final File TRACKS = new File("stubs/media/tracks.csv");

    protected Application app;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUpDevice() throws Exception {
        // A loopback server given with -Dwelbero.update.url stays; anything else becomes a closed local port.
        if (!System.getProperty("welbero.update.url", "").startsWith("http://127.0.0.1:")) {
            System.setProperty("welbero.update.url", "http://127.0.0.1:9/");
        }
        app = RuntimeEnvironment.getApplication();
        // Registered under the "media" authority that MediaStore URIs use, so the app's queries
        // and the query below reach this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.fill(app, TRACKS);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "duration", "_data"}, null, null, null)) {
            while (c.moveToNext()) {
                // Each row's duration is used, with a preparation delay of 0, so preparing
                // completes at once.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0);
                // The same info is registered for both the content URI and the _data path, so the
                // shadow player knows the track whichever way the app opens it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0))), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(2)), info);
            }
        }
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void resetStatics() throws Exception {
        // Scans are joined first so that no scan thread writes into the library after it has been
        // cleared below.
        joinScans();
        mediaStore.shutdown();
        PlaybackService service = PlaybackService.peek();
        try {
            // onDestroy is called directly. The finally block clears sInstance by reflection even
            // if onDestroy throws, so the next test starts without a service instance.
            if (service != null) service.onDestroy();
        } finally {
            Field instance = PlaybackService.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        MusicLibrary library = MusicLibrary.shared;
        // Each collection is cleared while holding its own monitor, so this cannot interleave with
        // code synchronizing on the same objects.
        synchronized (library.tracks) {
            library.tracks.clear();
        }
        synchronized (library.trackById) {
            library.trackById.clear();
        }
        // Resetting both flags keeps the next test's launch from treating the library as already
        // loaded or mid-scan.
        library.loaded = false;
        library.loading = false;
        LibraryStore.instance = null;
        ImageLoader.cache.evictAll();
    }

    /** Starts the launcher activity of the manifest as Android would, and waits for its scan. */
    protected MainActivity launchMain() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved launch Intent rather than from MainActivity.class, so
        // the test fails if the manifest's launcher changes; the cast then requires it to be
        // MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // setup() runs the activity through resume, which starts the scan. Joining the threads and
        // then idling the main looper applies the scan's posted result before returning.
        joinScans();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts the activity of type that from asked Android for, as Android would. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        // This takes the next start request the shadow recorded. If none was made it is null, and
        // the assert line fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the library scans ("black-music-scan" threads); their results are then queued on the main looper. */
    protected static void joinScans() throws InterruptedException {
        // Threads are found by name; the 10 s cap keeps a stuck scan from hanging the run, and a
        // thread that has already ended returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("black-music-scan".equals(t.getName())) t.join(10_000);
        }
    }
}
