package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ExecutorService;

/** Job 30: pause, resume, stop and destroy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LifecycleJobTest {

    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    @Test
    public void pauseResumeStopDestroyKeepPositionsResumePlaybackAndStopTimers() {
        Tv.operator("config", "{\"stand_in\":{\"media_seconds\":60}}"); // long enough to resume at 20 s
        Tv.signedInUser("life" + System.nanoTime());
        ActivityController<MainActivity> c = Tv.start();
        MainActivity a = c.get();
        Tv.sync(a, () -> Tv.run(1600));
        ExoPlayer player = Tv.field(a, "player");

        // Live: resume tunes the current channel when the player is idle; pause pauses it; the next resume
        // re-syncs and plays it again.
        Tv.sync(a, () -> c.pause().resume());
        assertTrue(player.getPlayWhenReady());
        java.util.List<Channel> catalog = Tv.field(a, "masterCatalog");
        String live = catalog.get(Tv.field(a, "currentChannelIndex")).getUrl();
        assertEquals(live, player.getCurrentMediaItem().localConfiguration.uri.toString());
        c.pause();
        assertFalse(player.getPlayWhenReady());
        Tv.sync(a, c::resume);
        assertTrue(player.getPlayWhenReady());
        assertEquals(live, player.getCurrentMediaItem().localConfiguration.uri.toString());

        // VOD: a movie started from its row, skipped 20 s ahead, then the user leaves.
        RecyclerView movies = a.findViewById(R.id.rvPeliculasRecientes);
        Tv.waitFor("movie row", () -> movies.getChildCount() > 0);
        movies.getChildAt(0).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.btnDialogPlayOrResume).performClick();
        MediaItemModel movie = Tv.field(a, "currentPlayingMovie");
        assertNotNull(movie);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        c.pause();
        SharedPreferences prefs = Tv.prefs();
        assertEquals(20000L, prefs.getLong("movie_pos_" + movie.getId(), 0L));
        assertFalse(player.getPlayWhenReady());
        // A VOD the user paused stays paused on resume.
        Tv.sync(a, c::resume);
        assertFalse(player.getPlayWhenReady());
        assertEquals(movie, Tv.field(a, "currentPlayingMovie"));

        c.pause().stop();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals((int) Tv.field(a, "currentChannelIndex"), prefs.getInt("last_channel_index", -1));

        // Back from Home: the movie waits, prepared and paused at its position, and ▶ plays it from there.
        // Robolectric's AudioTrack counts every frame written as played, paused or not, so a paused movie's
        // position may run ahead of 20 s (up to its end); it never goes back to the start.
        Tv.sync(a, () -> c.restart().resume());
        assertFalse(player.getPlayWhenReady());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(movie, Tv.field(a, "currentPlayingMovie"));
        long back = player.getCurrentPosition();
        assertTrue("position kept: " + back, back >= 20000L);
        a.findViewById(R.id.btnOverlayPlayPause).performClick();
        assertTrue(player.getPlayWhenReady());
        Tv.runUntil("movie playing on from its position", 20000,
                () -> player.getCurrentPosition() > back || player.getPlaybackState() == Player.STATE_ENDED);
        assertNull(player.getPlayerError());
        c.pause().stop();

        c.destroy();
        assertNull(Tv.field(a, "player"));
        assertNull(Tv.field(a, "freeRewardsTvManager"));
        assertTrue(Tv.<ExecutorService>field(a, "filterExecutor").isShutdown());
        assertFalse(Tv.<Handler>field(a, "remoteTvHandler").hasCallbacks(Tv.field(a, "remoteTvRunnable")));
        assertFalse(Tv.<Handler>field(a, "heroCarouselHandler").hasCallbacks(Tv.field(a, "heroCarouselRunnable")));
        assertFalse(Tv.<Handler>field(a, "timelineHandler").hasCallbacks(Tv.field(a, "updateTimelineRunnable")));
        // Nothing left running touches the released player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }
}
