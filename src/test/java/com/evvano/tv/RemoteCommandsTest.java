package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 25: platform control from the satellite config: home layout, shortcuts, pending commands and their acks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class RemoteCommandsTest {

    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    private static String cmd(String id, String action, String target, String title, String message) {
        return "{\"id\":\"" + id + "\",\"action\":\"" + action + "\",\"target\":\"" + target + "\",\"title\":\"" + title
                + "\",\"message\":\"" + message + "\"}";
    }

    /** command_id → ack status, for this run's ids. */
    private static Map<String, String> acks(String suffix) {
        Map<String, String> out = new HashMap<>();
        JSONArray all = Tv.events("command_acks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject ack = all.optJSONObject(i);
            if (ack.optString("command_id").endsWith(suffix)) out.put(ack.optString("command_id"), ack.optString("status"));
        }
        return out;
    }

    private static View shownDialogWith(int id, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            TextView tv = d.getWindow().getDecorView().findViewById(id);
            if (tv != null && text.contentEquals(tv.getText())) return tv;
        }
        return null;
    }

    @Test
    public void layoutShortcutsAndNoticeCommandsRunOnceAndAreAcked() {
        String s = "-" + System.nanoTime() % 1_000_000_000L;
        Tv.signedInUser("rc" + s.substring(1));
        Tv.prefs().edit().putInt("installed_build_override", 80).apply();
        Tv.operator("config", "{\"seriexion_platform_control\":{"
                + "\"home_layout\":{\"show_series_home_row\":false,\"series_position\":\"row_3\"},"
                + "\"remote_shortcuts\":[{\"enabled\":true,\"icon\":\"⚡\",\"label\":\"Aviso\",\"action\":\"toast\",\"message\":\"Hola atajo\"},"
                + "{\"enabled\":false,\"icon\":\"x\",\"label\":\"Oculto\",\"action\":\"open_url\",\"target\":\"https://tvportal.example\"}],"
                + "\"pending_commands\":["
                + cmd("toast" + s, "toast", "", "", "Hola toast") + ","
                + cmd("banner" + s, "BANNER", "", "Banner titulo", "") + ","
                + cmd("modal" + s, "modal_notice", "Texto del aviso", "Aviso importante", "") + ","
                + cmd("refresh" + s, "refresh_catalog", "", "", "") + ","
                + cmd("url" + s, "open_url", " https://tvportal.example/promo ", "", "") + ","
                + cmd("movie" + s, "open_movie", "risas-en-familia", "", "") + ","
                + cmd("vip" + s, "recheck_vip", "", "", "") + ","
                + cmd("update" + s, "prompt_update", "", "", "") + "]}}");
        MainActivity a = Tv.start().get();
        Tv.run(1500);
        Tv.waitFor("every command acked", () -> acks(s).size() == 8);
        for (String status : acks(s).values()) assertEquals("executed", status);

        View series = a.findViewById(R.id.layoutTvSeriesSection);
        assertEquals(View.GONE, series.getVisibility());
        assertEquals(1, ((LinearLayout) series.getParent()).indexOfChild(series));
        LinearLayout side = a.findViewById(R.id.llTvRemoteShortcuts);
        LinearLayout top = a.findViewById(R.id.llTvTopRemoteShortcuts);
        assertEquals(1, side.getChildCount());
        assertEquals("⚡  Aviso", ((TextView) side.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(1, top.getChildCount());

        assertEquals(1, Tv.toastCount("📢 Hola toast"));
        assertEquals(1, Tv.toastCount("📢 Banner titulo"));
        TextView banner = Tv.field(a, "tvTopLiveBroadcastBanner");
        assertEquals("📢 AVISO EN VIVO:  Banner titulo", banner.getText().toString());
        assertNotNull("modal notice", shownDialogWith(android.R.id.message, "Texto del aviso"));
        assertEquals(1, Tv.toastCount("🔄 " + SxI18n.t(a, "stage_home")));
        assertEquals("https://tvportal.example/promo", shadowOf(a).getNextStartedActivity().getDataString());
        assertNotNull("movie detail", shownDialogWith(R.id.tvDialogTitle, "Risas en Familia"));
        assertEquals(1, Tv.toastCount("✅ Estado VIP sincronizado"));
        assertEquals(0, Tv.prefs().getInt("installed_build_override", -1));

        top.getChildAt(0).performClick();
        assertEquals(1, Tv.toastCount("📢 Hola atajo"));

        // recheck_vip ran a sync at once; the 30-s one follows: nothing runs twice.
        Tv.run(31000);
        Tv.run(500);
        assertEquals(1, Tv.toastCount("📢 Hola toast"));
        assertEquals(1, Tv.toastCount("✅ Estado VIP sincronizado"));
        assertEquals(8, acks(s).size());
        assertTrue(Tv.prefs().getStringSet("tv_handled_rc_ids", null).contains("toast" + s));
    }

    @Test
    public void navigationPlayerAndLogoutCommandsRunAndAreAcked() {
        String s = "-" + System.nanoTime() % 1_000_000_000L;
        Tv.signedInUser("nav" + s.substring(1));
        MainActivity a = Tv.start().get();
        // The commands come with a sync once the server's channel list is in (kids-fun is not in the
        // embedded catalog) and the start-up autoplay has tuned its channel, so the tune is the last word.
        List<Channel> channels = Tv.field(a, "masterCatalog");
        Tv.runUntil("server channel list and autoplay", 5000, () -> channels.stream().anyMatch(c -> "kids-fun".equals(c.getSlug()))
                && !Tv.<String>field(a, "activeChannelId").isEmpty());
        Tv.operator("config", "{\"seriexion_platform_control\":{\"pending_commands\":["
                + cmd("series" + s, "open_series", "la-cronista", "", "") + ","
                + cmd("tune" + s, "tune_channel", "kids-fun", "", "") + ","
                + cmd("restart" + s, "restart_player", "", "", "") + ","
                + cmd("tab" + s, "open_tab", "Movies", "", "") + ","
                + cmd("other" + s, "unknown_action", "", "", "") + ","
                + cmd("logout" + s, "force_logout", "", "", "") + "]}}");
        Tv.runUntil("every command acked", 5000, () -> acks(s).size() == 6);
        for (String status : acks(s).values()) assertEquals("executed", status);

        Tv.waitFor("series detail", () -> shownDialogWith(R.id.tvSeriesDetailTitle, "La Cronista") != null);
        int tuned = Tv.field(a, "currentChannelIndex");
        assertEquals("kids-fun", channels.get(tuned).getSlug());
        ExoPlayer player = Tv.field(a, "player");
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("kids-fun"));
        assertEquals("movies", Tv.field(a, "currentStageMode"));

        assertFalse(Tv.prefs().getBoolean("tv_user_registered", true));
        assertFalse(Tv.prefs().contains("tv_username"));
        AlertDialog reg = Tv.field(a, "activeTvRegDialog");
        assertTrue(reg.isShowing());
        assertNotNull(Tv.findText(reg.getWindow().getDecorView(), TextView.class, "🔒 Registro"));
    }
}
