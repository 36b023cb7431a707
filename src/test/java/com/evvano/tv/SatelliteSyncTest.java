package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Job 24: the 30-s satellite sync drives the access flags, broadcasts, the ticker and the coffee prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SatelliteSyncTest {

    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    /**
     * Runs the app clock until it reads at least uptime `at`. The playing channel (the signed-in user's
     * start-up autoplay) redraws the screen, and every frame Robolectric schedules moves the clock on too,
     * so Tv.run(ms) may advance it by more than ms.
     */
    private static void runTo(long at) {
        while (SystemClock.uptimeMillis() < at) Tv.run(100);
    }

    private static boolean gateShowing(MainActivity a) {
        return Tv.shown(a, "activeTvCoffeeDialog") != null;
    }

    @Test
    public void blockedUserStopsPlaybackAndGetsTheSupportDialogUntilVip() {
        String name = "sync" + System.nanoTime() % 1_000_000_000L;
        Tv.signedInUser(name);
        MainActivity a = Tv.start().get();
        ExoPlayer player = Tv.field(a, "player");
        androidx.recyclerview.widget.RecyclerView quick = a.findViewById(R.id.rvQuickChannels);
        Tv.runUntil("channel list", 3000, () -> quick.getChildCount() > 1);
        quick.getChildAt(1).performClick();
        Tv.runUntil("a channel playing", 3000, () -> player.getMediaItemCount() > 0);
        assertFalse(gateShowing(a));

        Tv.operator("user", "{\"username\":\"" + name + "\",\"blocked\":true}");
        Tv.runUntil("support dialog after the next sync", 31000, () -> gateShowing(a));
        assertEquals(0, player.getMediaItemCount());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        SharedPreferences p = Tv.prefs();
        assertTrue(p.getBoolean("tv_trial_expired", false));
        assertTrue(p.getBoolean("tv_payment_pending", false));
        assertTrue(p.getBoolean("tv_expired_device_locked", false));

        Tv.grant(name, "vip_active", true, "vip_days_remaining", 30);
        Tv.runUntil("VIP from the next sync", 31000, () -> p.getInt("tv_vip_days_remaining", -1) == 30);
        assertTrue(p.getBoolean("tv_is_vip", false));
        assertFalse(p.getBoolean("tv_expired_device_locked", true));
        assertFalse(gateShowing(a));
        Tv.runUntil("channel replayed", 2000, () -> player.getMediaItemCount() > 0);
    }

    @Test
    public void broadcastShowsOncePerCommandIdAndForcesRegistration() {
        long cmd = 1 + System.nanoTime() % 1_000_000L;
        String msg = "Mantenimiento " + cmd;
        Tv.operator("config", "{\"seriexion_app_broadcast\":{\"enabled\":true,\"command_id\":" + cmd
                + ",\"message\":\"" + msg + "\",\"force_registration_prompt\":true}}");
        MainActivity a = Tv.start().get();
        Tv.run(1500);
        Tv.waitFor("broadcast toast", () -> Tv.toastCount("📢 " + msg) == 1);
        // The app clock stands at 1.5 s: the registration dialog is the broadcast's, not the 2.2-s one.
        AlertDialog reg = Tv.field(a, "activeTvRegDialog");
        assertTrue(reg.isShowing());
        TextView ticker = a.findViewById(R.id.tvTickerMessage);
        assertTrue(ticker.getText().toString().startsWith("📢 MENSAJE EN VIVO: " + msg));
        TextView banner = Tv.field(a, "tvTopLiveBroadcastBanner");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("📢 AVISO EN VIVO:  " + msg, banner.getText().toString());

        long firstSync = Tv.field(a, "lastSatelliteSyncSuccessMs");
        Tv.run(16000);
        assertEquals("top banner hides after 15 s", View.GONE, banner.getVisibility());
        Tv.run(15000);
        Tv.waitFor("second sync", () -> (long) Tv.field(a, "lastSatelliteSyncSuccessMs") != firstSync);
        Tv.run(300);
        assertEquals("same command_id: no second toast", 1, Tv.toastCount("📢 " + msg));
        assertEquals(cmd, Tv.prefs().getLong("last_tv_cmd_id", 0));
    }

    @Test
    public void fullscreenTickerShowsForItsDisplayTimeEveryInterval() {
        Tv.signedInUser("tick" + System.nanoTime() % 1_000_000_000L);
        Tv.operator("config", "{\"seriexion_ticker_config\":{\"text\":\"Servicio técnico 24h\",\"interval_minutes\":1}}");
        MainActivity a = Tv.start().get();
        Tv.run(1500);
        TextView tickerText = a.findViewById(R.id.tvTickerMessage);
        Tv.waitFor("ticker config", () -> "Servicio técnico 24h".contentEquals(tickerText.getText())
                && (long) ReflectionHelpers.getStaticField(MainActivity.class, "tickerIntervalMs") == 60000L);
        View ticker = a.findViewById(R.id.tickerBannerLayout);
        assertEquals(View.GONE, ticker.getVisibility());

        long shownAt = SystemClock.uptimeMillis();
        a.findViewById(R.id.playerHeroBox).performClick();
        assertTrue(Tv.field(a, "isFullscreen"));
        assertEquals(View.VISIBLE, ticker.getVisibility());
        runTo(shownAt + 39000);
        assertEquals(View.VISIBLE, ticker.getVisibility());
        runTo(shownAt + 41000);
        assertEquals("hidden after its display time", View.GONE, ticker.getVisibility());
        runTo(shownAt + 61000);
        assertEquals("shown again after the interval", View.VISIBLE, ticker.getVisibility());
    }

    @Test
    public void coffeeConfigShowsTheSupportDialogOnItsCommandAndInterval() {
        Tv.signedInUser("cafe" + System.nanoTime() % 1_000_000_000L);
        long cmd = 1 + System.nanoTime() % 1_000_000L;
        Tv.operator("config", "{\"seriexion_coffee_config\":{\"enabled\":true,\"interval_minutes\":1,\"command_id\":" + cmd + "}}");
        MainActivity a = Tv.start().get();
        Tv.runUntil("support dialog on the command", 3000, () -> gateShowing(a));
        long shownAt = SystemClock.uptimeMillis(); // the same sync armed the 1-min interval
        AlertDialog first = Tv.field(a, "activeTvCoffeeDialog");
        Tv.key(first, KeyEvent.KEYCODE_BACK);
        Tv.run(200);
        assertFalse("a user in trial may close it", first.isShowing());

        runTo(shownAt + 55000);
        assertFalse("same command_id is not shown again", gateShowing(a));
        Tv.runUntil("support dialog on the interval", 8000, () -> gateShowing(a));
        assertTrue(Tv.prefs().getLong("last_tv_coffee_cmd_id", 0) == cmd);
    }
}
