package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 5 / job 28: FreeRewardsTvManager's sidebar time, countdown while playing, and the stop at zero. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class FreeRewardsTest {

    @Test
    public void freeRewardTimeCountsDownWhilePlayingThenPausesAndOpensVipPlans() throws Exception {
        MainActivity a = startSignedIn("access_tier", "FREE_REWARD", "free_reward_remaining_seconds", 2);
        TextView row = rewardRow(a);
        // Every time the row shows, in order (a registered user's last channel may autoplay at once).
        java.util.Set<String> shown = new java.util.LinkedHashSet<>();
        if (row.getText().toString().startsWith("FREE  ")) shown.add(row.getText().toString());
        Tv.onText(row, s -> {
            if (s.startsWith("FREE  ")) shown.add(s);
        });
        Tv.waitFor("reward time", () -> shown.contains("FREE  00:02"));
        View anchor = a.findViewById(R.id.sideNavLanguage);
        ViewGroup parent = (ViewGroup) anchor.getParent();
        assertEquals(row, parent.getChildAt(parent.indexOfChild(anchor) + 1));

        ExoPlayer player = playFirstChannel(a);
        // The row counts down only through seconds of the app clock in which the player plays
        // (the short live stream may be reloading in between): 00:02 -> 00:01 -> 00:00.
        for (int i = 0; i < 200 && player.getPlayWhenReady(); i++) {
            Tv.run(100);
        }
        assertEquals(java.util.List.of("FREE  00:02", "FREE  00:01", "FREE  00:00"), new java.util.ArrayList<>(shown));
        assertFalse(player.getPlayWhenReady());
        AlertDialog gate = Tv.field(a, "activeTvCoffeeDialog");
        assertNotNull(gate);
        assertTrue(gate.isShowing());
    }

    @Test
    public void vipAnswerNeverPausesPlayback() throws Exception {
        MainActivity a = startSignedIn("vip_active", true);
        TextView row = rewardRow(a);
        Tv.waitFor("VIP row", () -> "VIP ✓".equals(row.getText().toString()));
        ExoPlayer player = playFirstChannel(a);
        Tv.run(3000);
        assertTrue(player.getPlayWhenReady());
        assertEquals("VIP ✓", row.getText().toString());
        assertEquals(null, Tv.field(a, "activeTvCoffeeDialog"));
    }

    /** A user registered on the stand-in, granted the given fields (Tv.grant), signed in on this device (no refresh token). */
    private static MainActivity startSignedIn(Object... fields) throws Exception {
        String name = "fr_" + System.nanoTime();
        Tv.signedInUser(name, false);
        Tv.grant(name, fields);
        return Tv.start().get();
    }

    private static TextView rewardRow(MainActivity a) {
        Object manager = Tv.field(a, "freeRewardsTvManager");
        assertNotNull(manager);
        TextView row = Tv.field(manager, "row");
        assertNotNull(row);
        return row;
    }

    /** Clicks the first channel of the quick strip and waits until the player really plays. */
    private static ExoPlayer playFirstChannel(MainActivity a) {
        RecyclerView quick = a.findViewById(R.id.rvQuickChannels);
        // The server's channel list replaces the embedded one a moment after start.
        for (int i = 0; i < 40 && Tv.<java.util.List<Channel>>field(a, "masterCatalog").size() < 12; i++) Tv.run(250);
        Tv.run(500);
        quick.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("noticias-24", Tv.<java.util.List<Channel>>field(a, "masterCatalog").get(Tv.field(a, "currentChannelIndex")).getSlug());
        ExoPlayer player = Tv.field(a, "player");
        long end = System.currentTimeMillis() + 15000;
        while (!player.isPlaying() && System.currentTimeMillis() < end) Tv.run(100);
        assertTrue("player playing", player.isPlaying());
        return player;
    }
}
