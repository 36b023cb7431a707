package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Video on demand (jobs 11-14): movie and episode playback, fullscreen overlay, player settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class VodPlayerTest {

    // ---------------------------------------------------------------- job 11: movie playback

    @Test
    public void moviePlaysSavesPositionOnPauseResumesThereAndClearsItAtTheEnd() throws Exception {
        mediaSeconds(40);
        try {
            Tv.signedInUser("vod" + System.nanoTime());
            MainActivity a = Tv.start().get();
            ExoPlayer p = Tv.field(a, "player");
            Dialog d = openMovie(a, "el-ultimo-faro");
            assertEquals(View.GONE, d.findViewById(R.id.btnDialogRestart).getVisibility());
            d.findViewById(R.id.btnDialogPlayOrResume).performClick();
            View playPause = a.findViewById(R.id.btnOverlayPlayPause);
            playPause.performClick(); // paused at once: here the player outruns real time
            waitPlaying(p, "https://media.example/vod/el-ultimo-faro.wav");
            assertTrue(Tv.<Boolean>field(a, "isFullscreen"));
            assertFalse(Tv.prefs().contains("movie_pos_mv-02"));

            // The user jumps 30 s ahead, plays and pauses: the position is kept for this movie.
            for (int i = 0; i < 3; i++) a.findViewById(R.id.btnOverlayForward).performClick();
            playPause.performClick();
            playPause.performClick();
            long saved = Tv.prefs().getLong("movie_pos_mv-02", 0);
            assertEquals(30000, saved);
            Tv.key(a, KeyEvent.KEYCODE_BACK);
            assertFalse(Tv.<Boolean>field(a, "isFullscreen"));

            // Opening it again offers resume (with the time) and restart; resume seeks there.
            d = openMovie(a, "el-ultimo-faro");
            Button resume = d.findViewById(R.id.btnDialogPlayOrResume);
            assertTrue(resume.getText().toString().endsWith("(" + a.formatTimeMs(saved) + ")"));
            assertEquals(View.VISIBLE, d.findViewById(R.id.btnDialogRestart).getVisibility());
            resume.performClick();
            assertEquals(saved, p.getCurrentPosition());

            // Played to the end: leaving the player clears the saved position.
            waitPlayer("end of the movie", () -> p.getPlaybackState() == Player.STATE_ENDED);
            Tv.key(a, KeyEvent.KEYCODE_BACK); // closes the movies guide opened at the end
            Tv.run(300);
            Tv.key(a, KeyEvent.KEYCODE_BACK);
            assertFalse(Tv.prefs().contains("movie_pos_mv-02"));
        } finally {
            mediaSeconds(4);
        }
    }

    @Test
    public void blankMovieLinkAsksGuestsToRegisterAndIsRefreshedOnceSignedIn() throws Exception {
        MainActivity a = Tv.start().get();
        Tv.waitFor("registration prompt of a new device", () -> Tv.shown(a, "activeTvRegDialog") != null);
        Tv.<Dialog>field(a, "activeTvRegDialog").dismiss();
        ExoPlayer p = Tv.field(a, "player");

        // A guest gets no link for the VIP premiere: playing it asks for registration.
        Dialog d = openMovie(a, "estreno-vip");
        d.findViewById(R.id.btnDialogPlayOrResume).performClick();
        assertTrue(Tv.shown(a, "activeTvRegDialog") != null);
        assertNull(Tv.field(a, "currentPlayingMovie"));
        Tv.<Dialog>field(a, "activeTvRegDialog").dismiss();

        // Signed in, the same blank item is refreshed from the server and plays with the token.
        Tv.signedInUser("vod" + System.nanoTime());
        d = openMovie(a, "estreno-vip");
        d.findViewById(R.id.btnDialogPlayOrResume).performClick();
        waitPlaying(p, "https://media-portal.example/vod/estreno-vip.wav");
        assertEquals("estreno-vip", Tv.<MediaItemModel>field(a, "currentPlayingMovie").getSlug());
    }

    @Test
    public void blockedTrialOpensSupportInsteadOfPlaying() throws Exception {
        JSONObject reg = Tv.signedInUser("vod" + System.nanoTime());
        Tv.operator("user", new JSONObject()
                .put("username", reg.getJSONObject("user").getString("username")).put("trial_expired", true).toString());
        Tv.prefs().edit().putBoolean("tv_trial_expired", true).putBoolean("tv_payment_pending", true).commit();
        MainActivity a = Tv.start().get();
        Dialog d = openMovie(a, "horizonte-rojo");
        Dialog gate = Tv.field(a, "activeTvCoffeeDialog");
        if (gate != null) gate.dismiss();
        d.findViewById(R.id.btnDialogPlayOrResume).performClick();
        assertTrue(Tv.shown(a, "activeTvCoffeeDialog") != null);
        assertNull(Tv.field(a, "currentPlayingMovie"));
        assertNull(Tv.<ExoPlayer>field(a, "player").getCurrentMediaItem());
    }

    @Test
    public void playbackErrorRefreshesTheTokenAndTheRetryCarriesIt() throws Exception {
        Tv.signedInUser("vod" + System.nanoTime());
        MainActivity a = Tv.start().get();
        ExoPlayer p = Tv.field(a, "player");
        Dialog d = openMovie(a, "estreno-vip");
        // The stored session token has gone stale since the catalog was loaded.
        Tv.prefs().edit().putString("tv_auth_token", "sx.stale.token").commit();
        d.findViewById(R.id.btnDialogPlayOrResume).performClick();
        // The player's load retries and the app's recovery are timed: let the app clock run.
        Tv.runUntil("token refreshed", 15000, () -> !"sx.stale.token".equals(Tv.prefs().getString("tv_auth_token", "")));
        waitPlaying(p, "https://media-portal.example/vod/estreno-vip.wav");
        assertNotEquals("sx.stale.token", Tv.prefs().getString("tv_auth_token", ""));
    }

    // ---------------------------------------------------------------- job 12: series

    @Test
    public void seriesDialogListsServerEpisodesPlaysNextAndResumesPerEpisode() throws Exception {
        mediaSeconds(40);
        try {
            Tv.signedInUser("vod" + System.nanoTime());
            MainActivity a = Tv.start().get();
            ExoPlayer p = Tv.field(a, "player");
            Dialog d = openSeries(a, "imperio-vip");
            RecyclerView eps = d.findViewById(R.id.rvSeriesEpisodes);
            LinearLayout tabs = d.findViewById(R.id.llSeriesSeasonTabs);
            Tv.waitFor("episodes from the server", () -> eps.getAdapter() != null && eps.getAdapter().getItemCount() == 3);
            assertEquals(2, tabs.getChildCount());
            tabs.getChildAt(1).performClick();
            assertEquals(2, Tv.<List<EpisodeModel>>field(eps.getAdapter(), "episodes").get(0).getSeasonNumber());

            // Season 2, episode 2 from the list; "next episode" then plays episode 3.
            Tv.run(200);
            eps.findViewHolderForAdapterPosition(1).itemView.performClick();
            View playPause = a.findViewById(R.id.btnOverlayPlayPause);
            playPause.performClick(); // paused at once: here the player outruns real time
            waitPlaying(p, "https://media-portal.example/vod/imperio-vip-s2e2.wav");
            a.findViewById(R.id.btnOverlayNextEp).performClick();
            playPause.performClick();
            waitPlaying(p, "https://media-portal.example/vod/imperio-vip-s2e3.wav");

            // Played and paused 20 s in, the episode keeps its own position and the dialog resumes it.
            a.findViewById(R.id.btnOverlayForward).performClick();
            a.findViewById(R.id.btnOverlayForward).performClick();
            playPause.performClick();
            playPause.performClick();
            long saved = Tv.prefs().getLong("ep_pos_imperio-vip_t2_e3", 0);
            assertEquals(20000, saved);
            assertFalse(Tv.prefs().contains("ep_pos_imperio-vip_t2_e2"));
            Tv.key(a, KeyEvent.KEYCODE_BACK);
            d = openSeries(a, "imperio-vip");
            Button main = d.findViewById(R.id.btnSeriesPlayMain);
            assertTrue(main.getText().toString(), main.getText().toString().endsWith("T2 \u2022 E3"));
            main.performClick();
            assertEquals(saved, p.getCurrentPosition());
            waitPlaying(p, "https://media-portal.example/vod/imperio-vip-s2e3.wav");
        } finally {
            mediaSeconds(4);
        }
    }

    // ---------------------------------------------------------------- job 13: fullscreen

    @Test
    public void fullscreenOverlayControlsActAndHide() throws Exception {
        mediaSeconds(40);
        try {
            Tv.signedInUser("vod" + System.nanoTime());
            MainActivity a = Tv.start().get();
            ExoPlayer p = Tv.field(a, "player");
            TextView now = a.findViewById(R.id.tvPlayerCurrentTime);
            TextView total = a.findViewById(R.id.tvPlayerTotalDuration);
            View controls = a.findViewById(R.id.playerBottomControls);

            // Live channel: OK on the player enters fullscreen; the controls hide after 4 s.
            waitLive(a, p);
            a.findViewById(R.id.playerHeroBox).requestFocus();
            Tv.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(Tv.<Boolean>field(a, "isFullscreen"));
            assertEquals(View.GONE, a.findViewById(R.id.tvLeftSidebar).getVisibility());
            Tv.run(600);
            // Live: no timeline, the live badge instead (the stand-in's finite WAV is not a live item,
            // so the "EN VIVO" timeline text of a real live stream can't show here).
            assertEquals(View.GONE, a.findViewById(R.id.layoutPlayerTimeline).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.tvPlayerLiveBadgeInfo).getVisibility());
            assertEquals(View.VISIBLE, controls.getVisibility());
            Tv.run(4200);
            assertEquals(View.GONE, controls.getVisibility());
            Tv.key(a, KeyEvent.KEYCODE_BACK);
            assertFalse(Tv.<Boolean>field(a, "isFullscreen"));

            // An episode: timeline, seek, play/pause, next episode, episodes, movies, fullscreen button.
            Dialog d = openSeries(a, "la-cronista");
            Button main = d.findViewById(R.id.btnSeriesPlayMain);
            Tv.waitFor("episodes", main::isEnabled);
            main.performClick();
            View playPause = a.findViewById(R.id.btnOverlayPlayPause);
            playPause.performClick();
            waitPlaying(p, "https://media.example/vod/la-cronista-s1e1.wav");
            Tv.run(600);
            assertEquals("00:40", total.getText().toString());
            // Robolectric's AudioTrack counts written frames as played, so the position may run ahead.
            assertTrue(now.getText().toString().matches("\\d\\d:\\d\\d"));
            long before = p.getCurrentPosition();
            a.findViewById(R.id.btnOverlayForward).performClick();
            assertTrue(p.getCurrentPosition() >= before + 10000);
            a.findViewById(R.id.btnOverlayRewind).performClick();
            assertTrue(p.getCurrentPosition() < before + 10000);
            playPause.performClick();
            assertTrue(p.getPlayWhenReady());
            playPause.performClick();
            assertFalse(p.getPlayWhenReady());
            a.findViewById(R.id.btnOverlayNextEp).performClick();
            // Checked at once: a wait could see the episode run to its end and chain the next one.
            assertEquals("https://media.example/vod/la-cronista-s1e2.wav", uri(p));
            a.findViewById(R.id.btnOverlayEpisodes).performClick();
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSeriesDetailTitle)).getText().toString().contains("Cronista"));
            ShadowDialog.getLatestDialog().dismiss();
            a.findViewById(R.id.btnOverlayMovies).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.rightChannelGuideLayout).getVisibility());
            Tv.key(a, KeyEvent.KEYCODE_BACK); // closes the guide
            Tv.run(300);
            a.findViewById(R.id.btnOverlayFullscreen).performClick();
            assertFalse(Tv.<Boolean>field(a, "isFullscreen"));
        } finally {
            mediaSeconds(4);
        }
    }

    // ---------------------------------------------------------------- job 14: player settings

    @Test
    public void playerSettingsPickersListTracksAndApplyTheChoice() throws Exception {
        Tv.signedInUser("vod" + System.nanoTime());
        MainActivity a = Tv.start().get();
        ExoPlayer p = Tv.field(a, "player");
        waitLive(a, p);
        Tv.waitFor("tracks of the live channel", () -> !p.getCurrentTracks().getGroups().isEmpty());
        TextView label = a.findViewById(R.id.tvBottomQualityLabel);

        label.performClick();
        AlertDialog audio = pick(latestAlert(), 0);
        assertEquals(1, audio.getListView().getAdapter().getCount());
        assertEquals("\u2713 Pista 1 [UND]", audio.getListView().getAdapter().getItem(0).toString());
        pick(audio, 0);
        assertEquals(1, p.getTrackSelectionParameters().overrides.size());
        assertEquals(C.TRACK_TYPE_AUDIO, p.getTrackSelectionParameters().overrides.keySet().iterator().next().type);

        label.performClick();
        AlertDialog subtitles = pick(latestAlert(), 1);
        assertTrue(subtitles.getListView().getAdapter().getItem(0).toString().contains("Desactivados"));
        pick(subtitles, 0);
        assertTrue(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

        label.performClick();
        AlertDialog quality = pick(latestAlert(), 2);
        pick(quality, 0);
        assertEquals("\u2699 Autom\u00e1tica (Adaptativa)", label.getText().toString());
        assertEquals(Integer.MAX_VALUE, p.getTrackSelectionParameters().maxVideoHeight);
    }

    // ---------------------------------------------------------------- helpers

    /** Sets the length of the stand-in's media (the default 4 s is too short for a resume). */
    private static void mediaSeconds(int s) throws Exception {
        Tv.operator("config", new JSONObject().put("stand_in", new JSONObject().put("media_seconds", s)).toString());
    }

    private static String uri(ExoPlayer p) {
        MediaItem m = p.getCurrentMediaItem();
        return m == null || m.localConfiguration == null ? "" : m.localConfiguration.uri.toString();
    }

    private static void waitPlaying(ExoPlayer p, String url) {
        waitPlayer("playback of " + url + " (player: " + uri(p) + ")", () -> uri(p).equals(url) && p.getPlayerError() == null
                && (p.getPlaybackState() == Player.STATE_READY || p.getPlaybackState() == Player.STATE_ENDED));
    }

    /**
     * Idles the main looper until cond holds. The player's timed work waits on the app clock, so the
     * clock moves on in 10 ms steps; fails after 10 s of real time.
     */
    private static void waitPlayer(String what, java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Tunes the first plain live channel from the quick channel row, as a click there does. */
    private static void waitLive(MainActivity a, ExoPlayer p) {
        Tv.waitFor("channel catalog", () -> !Tv.<List<?>>field(a, "masterCatalog").isEmpty());
        // The signed-in user's start-up autoplay tunes a channel 250 ms (app clock) after the catalog shows:
        // it lands first, so the click below never meets the channel just tuned (that click toggles fullscreen).
        Tv.runUntil("start-up autoplay", 15000, () -> !Tv.<String>field(a, "activeChannelId").isEmpty());
        List<Channel> channels = Tv.field(a, "masterCatalog");
        int pos = 0;
        while (!channels.get(pos).getUrl().contains("/live/")) pos++;
        if (!uri(p).contains("/live/")) clickTile(a.findViewById(R.id.rvQuickChannels), pos, false);
        waitPlayer("live channel", () -> uri(p).contains("/live/") && p.getPlaybackState() >= Player.STATE_READY);
    }

    /** Clicks the movie's tile in the first movie row (the server's list) and returns its detail dialog. */
    private static Dialog openMovie(MainActivity a, String slug) {
        Tv.waitFor("server movie " + slug, () -> indexOf(Tv.field(a, "fullMovieList"), slug) >= 0);
        return clickTile(a.findViewById(R.id.rvPeliculasRecientes), indexOf(Tv.field(a, "fullMovieList"), slug), true);
    }

    private static Dialog openSeries(MainActivity a, String slug) {
        Tv.waitFor("server series " + slug, () -> indexOf(Tv.field(a, "fullSeriesList"), slug) >= 0);
        return clickTile(a.findViewById(R.id.rvSeriesRow), indexOf(Tv.field(a, "fullSeriesList"), slug), true);
    }

    private static Dialog clickTile(RecyclerView row, int pos, boolean opensDialog) {
        Tv.clickRow(row, pos, 200);
        if (!opensDialog) return null;
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static int indexOf(List<?> items, String slug) {
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            String s = o instanceof MediaItemModel ? ((MediaItemModel) o).getSlug() : ((SeriesModel) o).getSlug();
            if (slug.equals(s)) return i;
        }
        return -1;
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a list item as the remote's OK does and returns the dialog it opens. */
    private static AlertDialog pick(AlertDialog d, int which) {
        ListView list = d.getListView();
        list.performItemClick(null, which, which);
        Tv.waitFor("item handled", () -> true);
        return latestAlert();
    }
}
