package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** Job 29: the update offer (sync config and HTTP 426), in-app APK download, install and OTA events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class UpdateJobTest {
    /**
     * Each config call sends only the keys it changes and the others stay as they were, so without
     * this reset a later test would start from build 80, a mandatory flag or a checksum left
     * behind here.
     */
    @After
    public void restoreReleaseConfig() {
        config("{\"app_releases_config\":{\"tv\":{\"version\":\"3.2.2\",\"build\":79,\"min_build\":70,\"mandatory\":false,"
                + "\"download_url\":\"https://tv-portal.example/downloads/seriexion-tv-v322-b79.apk\",\"sha256\":\"\"}},"
                + "\"seriexion_app_broadcast\":{\"action\":\"\"}}");
    }

    @Test
    public void releaseInSyncOffersOptionalThenMandatoryUpdateUntilDismissAllModals() {
        // Build 80 is above the installed 79 and not mandatory, so the first sync offers an
        // optional update.
        config("{\"app_releases_config\":{\"tv\":{\"version\":\"3.2.3\",\"build\":80,\"mandatory\":false}}}");
        ActivityController<MainActivity> c = Tv.start();
        MainActivity a = c.get();
        firstSync(a);
        AlertDialog optional = await("optional update dialog", () -> shownDialog(a));
        TextView title = optional.findViewById(R.id.tvUpdateDialogTitle);
        assertEquals("¡SERIEXION 3.2.3 YA ESTÁ DISPONIBLE!", title.getText().toString());
        // Back closes an optional dialog and stores the offered build as
        // `installed_build_override`, so the sync below offers nothing.
        back(optional);
        assertFalse(optional.isShowing());
        assertEquals(80, Tv.prefs().getInt("installed_build_override", 0));
        Tv.sync(a, UpdateJobTest::thirtySeconds);
        assertTrue(shownDialog(a) == null);

        // Only the mandatory flag changes; the rest of the release entry is kept, so build 80 is
        // offered again, now as a dialog that Back cannot close.
        config("{\"app_releases_config\":{\"tv\":{\"mandatory\":true}}}");
        Tv.sync(a, UpdateJobTest::thirtySeconds);
        AlertDialog mandatory = await("mandatory update dialog", () -> shownDialog(a));
        back(mandatory);
        assertTrue(mandatory.isShowing());
        // Dismissed by code, the mandatory offer comes back as a new dialog after pause and resume
        // plus a sync.
        mandatory.dismiss();
        Tv.sync(a, () -> c.pause().resume());
        AlertDialog again = shownDialog(a);
        assertNotSame(mandatory, again);

        // The broadcast action closes even the mandatory dialog and clears the pending flag.
        config("{\"seriexion_app_broadcast\":{\"action\":\"dismiss_all_modals\"}}");
        Tv.sync(a, UpdateJobTest::thirtySeconds);
        assertFalse(again.isShowing());
        assertFalse(Tv.<Boolean>field(a, "mandatoryUpdatePending"));
    }

    @Test
    public void http426ForcesUpdateThatDownloadsVerifiesInstallsAndReportsEachStage() {
        // Events are counted from here so that stages from earlier tests are not matched.
        int base = eventCount();
        ActivityController<MainActivity> c = Tv.start();
        MainActivity a = c.get();
        firstSync(a);
        RecyclerView seriesRow = a.findViewById(R.id.rvSeriesRow);
        Tv.waitFor("series row", () -> seriesRow.getChildCount() > 0);
        assertTrue(shownDialog(a) == null);

        // The backend now refuses build 79: opening a series asks ConfigManager for its detail and gets HTTP 426.
        config("{\"app_releases_config\":{\"tv\":{\"version\":\"3.2.3\",\"build\":80,\"min_build\":80,\"mandatory\":false,"
                + "\"download_url\":\"https://tv-portal.example/downloads/seriexion-tv-v323-b80.apk\"}}}");
        // Opening a series asks for its detail, and that request is the one the backend answers
        // with 426.
        seriesRow.getChildAt(0).performClick();
        AlertDialog d = await("426 update dialog", () -> shownDialog(a));
        TextView message = d.findViewById(R.id.tvUpdateDialogMessage);
        assertEquals("Tu versión ya no es compatible. Actualiza para continuar.", message.getText().toString());
        back(d);
        assertTrue(d.isShowing());

        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // Without the right to install packages, the finished download sends the user to this
        // app's unknown-sources screen instead of the installer.
        pm.setCanRequestPackageInstalls(false);
        Button now = d.findViewById(R.id.btnDoUpdateNow);
        now.performClick();
        TextView status = d.findViewById(R.id.tvDownloadStatus);
        Tv.waitFor("unknown-sources settings", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.evvano.tv", settings.getDataString());
        assertEquals(SxI18n.t(a, "ota_done"), status.getText().toString());
        assertEquals("100%", ((TextView) d.findViewById(R.id.tvDownloadPercent)).getText().toString());
        String bytes = ((TextView) d.findViewById(R.id.tvDownloadBytes)).getText().toString();
        // The backreference `\1` makes the downloaded size equal the total, with one decimal, for
        // example "12.4 MB / 12.4 MB".
        assertTrue(bytes, bytes.matches("(\\d+\\.\\d) MB / \\1 MB"));

        // Once the permission is granted, resuming the activity opens the installer with a content
        // URI from the app's provider authority.
        pm.setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.evvano.tv.provider", install.getData().getAuthority());
        String sid = Tv.prefs().getString("tv_session_id", "");
        // The five stages are sorted before the comparison, so the order in which they arrive does
        // not matter.
        Tv.waitFor("OTA stages on the stand-in", () -> stages(sid, base).size() == 5);
        assertEquals(sorted("download_started", "download_completed", "integrity_verified",
                "authorization_pending", "installer_opened"), sorted(stages(sid, base)));

        // The installer ran: the next start is build 80, which confirms the update once.
        c.pause().stop().destroy();
        // Rewriting the package info stands for the installer having run, so the next start sees
        // version 3.2.3, build 80.
        PackageInfo info = pm.getInternalMutablePackageInfo("com.evvano.tv");
        info.versionName = "3.2.3";
        info.setLongVersionCode(80);
        MainActivity updated = Tv.start().get();
        firstSync(updated);
        Tv.sync(updated, UpdateJobTest::thirtySeconds);
        Tv.run(500);
        List<String> after = stages(sid, base);
        // The first five entries are this test's download stages, so only the reports after the
        // restart are compared here.
        assertEquals(sorted("installation_confirmed", "new_version_started", "reconnected", "operation_verified"),
                sorted(after.subList(5, after.size())));
        assertTrue(shownDialog(updated) == null);
    }

    @Test
    public void wrongChecksumShowsErrorWithRetryAndForeignPackageIsRefused() throws Exception {
        // Mandatory, so the dialog opens at the first sync; the announced checksum differs from
        // the one of the downloaded file.
        config("{\"app_releases_config\":{\"tv\":{\"build\":80,\"mandatory\":true,\"sha256\":\"" + "0".repeat(64) + "\"}}}");
        int base = eventCount();
        ActivityController<MainActivity> c = Tv.start();
        MainActivity a = c.get();
        firstSync(a);
        AlertDialog d = await("update dialog", () -> shownDialog(a));
        Button button = d.findViewById(R.id.btnDoUpdateNow);
        TextView status = d.findViewById(R.id.tvDownloadStatus);
        button.performClick();
        Tv.waitFor("checksum error", () -> status.getText().toString().startsWith("Error"));
        assertEquals("Error: Firma SHA-256 no coincide. Reintenta.", status.getText().toString());
        // After a failure the same button is relabelled as retry and starts the download again.
        assertEquals(SxI18n.t(a, "ota_retry"), button.getText().toString());
        String sid = Tv.prefs().getString("tv_session_id", "");
        Tv.waitFor("failure reported", () -> stages(sid, base).contains("installation_failed"));
        // Clearing the status makes the next wait see the retry's error, not the text left by the
        // first one.
        status.setText("");
        button.performClick();
        Tv.waitFor("retry fails again", () -> status.getText().toString().startsWith("Error"));
        Tv.waitFor("two failures reported", () -> stages(sid, base).stream().filter("installation_failed"::equals).count() == 2);
        c.pause().stop().destroy();

        // A file with the announced checksum that is not this app's package.
        String foreign = "https://media.example/img/poster-not-an-apk.png";
        // The checksum is computed from the file itself, so the integrity check passes and the
        // package check is the one that refuses it.
        config("{\"app_releases_config\":{\"tv\":{\"download_url\":\"" + foreign + "\",\"sha256\":\"" + sha256(foreign) + "\"}}}");
        MainActivity b = Tv.start().get();
        firstSync(b);
        AlertDialog d2 = await("update dialog", () -> shownDialog(b));
        TextView status2 = d2.findViewById(R.id.tvDownloadStatus);
        ((Button) d2.findViewById(R.id.btnDoUpdateNow)).performClick();
        Tv.waitFor("package error", () -> status2.getText().toString().startsWith("Error"));
        assertEquals("Error: Paquete incompatible para com.evvano.tv", status2.getText().toString());
        // A refused package starts no activity, so no installer is opened.
        assertTrue(shadowOf(b).getNextStartedActivity() == null);
    }

    // ---- helpers

    private static AlertDialog shownDialog(MainActivity a) {
        // Reads the activity's `activeTvUpdateDialog` through `Tv.shown`; the tests treat null as
        // no dialog on screen.
        return Tv.shown(a, "activeTvUpdateDialog");
    }

    private static void back(AlertDialog d) {
        Tv.key(d, KeyEvent.KEYCODE_BACK);
        // Idling the main looper lets the key's handling finish before the caller checks
        // `isShowing`.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(String what, Supplier<T> value) {
        // The lambda cannot assign a local, so the array holds the last value it computed, and the
        // first non-null value is returned.
        Object[] out = new Object[1];
        Tv.waitFor(what, () -> (out[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** The first satellite sync, 1.5 s after start. */
    private static void firstSync(MainActivity a) {
        // 1600 ms of app clock covers the 1.5 s delay before the first sync.
        Tv.sync(a, () -> Tv.run(1600));
    }

    private static void thirtySeconds() {
        // Advances the app clock by 30 s, and the tests pass it as the action that triggers later
        // syncs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private static void config(String json) {
        assertTrue(Tv.operator("config", json).optBoolean("success"));
    }

    private static int eventCount() {
        return Tv.events("ota_events").length();
    }

    /** The OTA stages the stand-in recorded for this device since event number base, in arrival order. */
    private static List<String> stages(String sid, int base) {
        JSONArray events = Tv.events("ota_events");
        List<String> out = new ArrayList<>();
        // Starts at base, so only events from this test are read; with an empty session id no
        // event matches.
        for (int i = base; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (!sid.isEmpty() && sid.equals(e.optString("device_key"))) out.add(e.optString("stage"));
        }
        return out;
    }

    private static List<String> sorted(String... stages) {
        return sorted(Arrays.asList(stages));
    }

    private static List<String> sorted(List<String> stages) {
        // Sorts a copy, so the caller's list keeps its arrival order.
        List<String> out = new ArrayList<>(stages);
        Collections.sort(out);
        return out;
    }

    private static String sha256(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())) hex.append(String.format("%02x", b));
            return hex.toString();
        }
    }
}
