/*
 * Exercises the settings screen reached from the main screen. Its switches write to the shared
 * LibraryStore preferences, and one row rescans the library and reports the track count. Another
 * row sends the user to the all-files access screen until that access is granted, and a third
 * clears play history behind a confirmation dialog. openSettings reuses one launched main screen
 * per test instance. rescan calls joinScans and then drains the main looper, so the completion
 * toast can be read.
 */
package com.welbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;
import collection.LibraryStore;
import collection.MusicLibrary;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's settings button. */
public class SettingsScreenTest extends DeviceTest {

    /**
     * Launched lazily by openSettings and kept, so reopening settings in the same test clicks the
     * same main screen.
     */
    private MainActivity main;

    private SettingsActivity openSettings() throws Exception {
        if (main == null) main = launchMain();
        main.findViewById(R.id.btn_theme).performClick();
        return started(main, SettingsActivity.class);
    }

    /**
     * Starts a rescan from the row with the equalizer id and checks that the rescanning toast
     * shows at once. It then calls joinScans and idles the main looper, so work posted back to it
     * runs before the caller asserts.
     */
    private void rescan(SettingsActivity settings) throws Exception {
        settings.findViewById(R.id.row_equalizer).performClick();
        assertEquals("正在重新扫描…", ShadowToast.getTextOfLatestToast());
        joinScans();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesStorePrefs_rescanReportsCountAndObeysMinDuration_versionAndBack() throws Exception {
        SettingsActivity settings = openSettings();
        LibraryStore store = LibraryStore.getInstance();
        // The build number 2 shown here is the same version_code that UpdateCheckTest expects in
        // the update request.
        assertEquals("版本 1.0.1 · build 2", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        CompoundButton autoScan = settings.findViewById(R.id.sw_auto_scan);
        // Auto scan starts on, and one click writes false under auto_scan. Reading with a true
        // default means the assertion passes only if false was actually written.
        assertTrue(autoScan.isChecked());
        autoScan.performClick();
        assertFalse(store.prefs.getBoolean("auto_scan", true));

        rescan(settings);
        // With the short-track filter still on, the scan finds 10 songs.
        assertEquals("扫描完成，共 10 首歌曲", ShadowToast.getTextOfLatestToast());

        CompoundButton skipShort = settings.findViewById(R.id.sw_skip_short);
        assertTrue(skipShort.isChecked());
        // Turning skip-short off stores a minimum duration of 0 and warns that the change applies
        // from the next scan. The -1 default proves the key was written.
        skipShort.performClick();
        assertEquals(0, store.prefs.getInt("min_duration", -1));
        assertEquals("下次扫描生效", ShadowToast.getTextOfLatestToast());
        // The next scan takes the 9.5 s intro too.
        rescan(settings);
        // The toast count and the shared library agree on 11 tracks.
        assertEquals("扫描完成，共 11 首歌曲", ShadowToast.getTextOfLatestToast());
        assertEquals(11, MusicLibrary.shared.getTracks().size());

        // A freshly opened screen reads both switches back from the stored prefs, and both are off
        // now.
        SettingsActivity reopened = openSettings();
        assertFalse(((CompoundButton) reopened.findViewById(R.id.sw_auto_scan)).isChecked());
        skipShort = reopened.findViewById(R.id.sw_skip_short);
        assertFalse(skipShort.isChecked());
        // Turning skip-short back on stores 10_000 as the minimum, the value under which the 9.5 s
        // intro was left out of the first scan.
        skipShort.performClick();
        assertEquals(10_000, store.prefs.getInt("min_duration", -1));

        reopened.findViewById(R.id.back).performClick();
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void fileAccessRowOpensAllFilesAccessScreenUntilGranted() throws Exception {
        SettingsActivity settings = openSettings();
        // A device with shared storage where all-files access is not granted yet (op mode default).
        ShadowEnvironment.addExternalDir("emulated");
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // MODE_DEFAULT counts as not granted here. The row therefore launches the system all-files
        // access settings for this package and shows no toast.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        settings.findViewById(R.id.row_dsp).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", intent.getAction());
        assertEquals("package:com.welbero", intent.getDataString());
        assertNull(ShadowToast.getLatestToast());

        // Once the op is MODE_ALLOWED, the same row only toasts that access is held and starts no
        // activity.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        settings.findViewById(R.id.row_dsp).performClick();
        assertEquals("已获得文件访问权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void clearHistoryConfirmEmptiesRecentOnlyAndPersists() throws Exception {
        SettingsActivity settings = openSettings();
        LibraryStore store = LibraryStore.getInstance();
        // Seeds recent plays, a favourite and a playlist, so the test can show that clearing
        // touches recent plays only.
        store.recent.addAll(Arrays.asList(101L, 103L));
        store.saveRecent();
        store.toggleFavorite(102L);
        store.addToPlaylist("通勤", 104L);

        settings.findViewById(R.id.row_lib).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("清除播放记录", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog does the clearing, and idling runs whatever the click posted to
        // the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
        assertTrue(store.recent.isEmpty());
        // A new LibraryStore rereads the saved prefs. This proves the empty recent list was
        // persisted, while the favourite and the playlist survived.
        LibraryStore reread = new LibraryStore(app);
        assertTrue(reread.recent.isEmpty());
        assertEquals(Arrays.asList(102L), reread.getFavorites());
        assertEquals(Arrays.asList(104L), reread.findPlaylist("通勤").trackIds);
    }
}
