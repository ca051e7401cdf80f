/*
 * Runs the app's update check against a local MockWebServer and checks both the request it posts
 * and the dialogs and toasts each answer produces. The server URL reaches the app through the
 * welbero.update.url system property, and the device id through Settings.Secure. Both are set
 * before each test and the property is removed after. answer queues one response, fires the
 * trigger and takes the recorded request. The HTTP reply arrives on another thread, so settle
 * keeps sleeping and idling the main looper until the expected dialog or toast shows. Checks
 * started from the settings row report failures by toast, while a direct check call stays silent.
 */
package com.welbero;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbero.update.SanjinUpdateManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateCheckTest extends DeviceTest {
    /**
     * A fresh server per test, started in startServer and shut down in stopServer.
     */
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        // Points the update check at this server's /app_update path.
        System.setProperty("welbero.update.url", server.url("/app_update").toString());
        // Fixed device id that the launch test expects back as device_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // Clears the property so a later test never reaches this shut-down server.
        System.clearProperty("welbero.update.url");
    }

    /** Answers the next POST with body (code 200 unless given) and returns the request. */
    private RecordedRequest answer(int code, String body, Callable<?> trigger) throws Exception {
        // Enqueued before the trigger so the response is waiting when the request arrives.
        // takeRequest returns null if no request arrives within 5 s.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        trigger.call();
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** okhttp answers on its own thread: idle the main looper until done holds (about 5 s at most). */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        settle(done, 250);
    }

    private static void settle(BooleanSupplier done, int tries) throws InterruptedException {
        // Each try sleeps 20 ms and then drains the main looper. With 250 tries that is about 5 s
        // before giving up without failing, so callers assert afterwards.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Waits until more than shownBefore dialogs have been shown and returns the newest.
     * shownBefore is the dialog count from earlier steps of the same test.
     */
    private static AlertDialog nextDialog(int shownBefore) throws InterruptedException {
        settle(() -> ShadowDialog.getShownDialogs().size() > shownBefore);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return (AlertDialog) shown.get(shown.size() - 1);
    }

    @Test
    public void launchCheckPostsDeviceAndShowsBlackoutForBlockedDevice() throws Exception {
        // Launching the main screen on its own sends the check.
        RecordedRequest req = answer(200, "{\"isBlocked\":true,\"needUpdate\":true}",
                this::launchMain);
        assertEquals("POST", req.getMethod());
        JSONObject body = new JSONObject(req.getBody().readUtf8());
        assertEquals("a1b2c3", body.getString("device_id"));
        assertEquals("com.welbero", body.getString("package_name"));
        assertEquals(2, body.getInt("version_code"));
        assertTrue(req.getHeader("Content-Type").startsWith("application/json"));

        // For a blocked device the blackout dialog appears even though needUpdate is also true,
        // and it cannot be cancelled.
        settle(() -> blackout() != null);
        Dialog d = blackout();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
    }

    /**
     * Finds the dialog whose custom view's first child is a TextView with the stop-use text. The
     * casts assume that layout, and null means no such dialog has shown yet.
     */
    private static Dialog blackout() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getView() : null;
            if (v instanceof ViewGroup && ((TextView) ((ViewGroup) v).getChildAt(0)).getText()
                    .toString().equals("本应用已停止使用")) return d;
        }
        return null;
    }

    @Test
    public void manualCheckShowsNoticeUpToDateAndUpdateDialogs() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = a.findViewById(R.id.row_about);

        // A notice answer shows its title and content in a dialog, after an immediate checking
        // toast.
        answer(200, "{\"isNoticeEnabled\":true,\"noticeTitle\":\"维护\",\"noticeContent\":\"今晚停机\"}", row::performClick);
        assertTrue(ShadowToast.showedToast("正在检查更新…"));
        AlertDialog notice = nextDialog(0);
        assertEquals("维护", shadowOf(notice).getTitle().toString());
        assertEquals("今晚停机", shadowOf(notice).getMessage().toString());

        answer(200, "{\"needUpdate\":false}", row::performClick);
        // The up-to-date toast appears only after the reply, so settle waits for it.
        settle(() -> ShadowToast.showedToast("当前已是最新版本 V7"));
        assertTrue(ShadowToast.showedToast("当前已是最新版本 V7"));

        // Optional update with no URL: dismissable, and its button only toasts.
        answer(200, "{\"needUpdate\":true,\"downloadUrl\":\"\",\"updateLog\":\"修复\"}", row::performClick);
        // The notice is the only earlier dialog, so this one is the second shown.
        AlertDialog optional = nextDialog(1);
        assertEquals("发现新版本 V7", shadowOf(optional).getTitle().toString());
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle(); // the dialog posts its button listener
        assertTrue(ShadowToast.showedToast("下载地址为空"));
        assertFalse(a.isFinishing());

        // Forced update: no dismiss button, not cancellable; its button opens the URL and ends the screen.
        answer(200, "{\"needUpdate\":true,\"isForce\":true,\"downloadUrl\":\"https://example.com/w.apk\"}",
                row::performClick);
        // The notice and the optional dialog came before, so the forced one is the third.
        AlertDialog forced = nextDialog(2);
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/w.apk", view.getDataString());
        // Opening the download link also finishes the settings screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void failuresToastOnManualChecksOnly() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = a.findViewById(R.id.row_about);
        // Calls the check directly rather than through the settings row, to show that the same
        // failures then produce no toast.
        Callable<Object> silent = () -> {
            SanjinUpdateManager.check(a, "a1b2c3", "com.welbero", 2);
            return null;
        };
        // Each case is a status code, a body and the expected toast. A null code shuts the server
        // down so the connection itself fails.
        String[][] cases = {{"500", "{}", "检查失败：500"}, {"200", "not json", "检查更新失败"},
                {null, null, "网络异常，暂时无法检查更新"}};
        for (String[] c : cases) {
            if (c[0] == null) {
                server.shutdown();
                row.performClick();
            } else {
                answer(Integer.parseInt(c[0]), c[1], row::performClick);
            }
            settle(() -> ShadowToast.showedToast(c[2]));
            assertTrue(c[2], ShadowToast.showedToast(c[2]));

            int toasts = ShadowToast.shownToastCount();
            // In the network case the server is already shut down, so no response is queued and
            // silent is called directly.
            if (c[0] == null) silent.call(); else answer(Integer.parseInt(c[0]), c[1], silent);
            // An always-false condition just runs 50 rounds, about 1 s, giving a late toast time
            // to show before the counts are compared.
            settle(() -> false, 50);
            assertEquals(c[2], toasts, ShadowToast.shownToastCount());
        }
        // None of the failure cases shows any dialog.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
