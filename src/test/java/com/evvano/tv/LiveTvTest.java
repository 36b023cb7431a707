/*
 * Covers MainActivity's live TV behaviour against the backend. This includes the server channel
 * list replacing the bundled one, category chips, the favorites tab and debounced search. It also
 * covers tuning from the list, a featured card, the guide, digit keys and the D-pad, as well as
 * backup streams and a stall watchdog. Further tests cover the linear 24/7 channel and its lock,
 * favorites for channels, movies and series, and ratings. Shared helpers check the tuned state
 * across the activity and both channel adapters, wait for the player to be READY on a given URI,
 * and filter backend events by predicate.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

/** Live TV jobs 2-9 (GUIDE.md), run through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LiveTvTest {

    @Test
    public void serverChannelListReplacesEmbeddedCatalogAndCountsFollow() throws Exception {
        // The list passed in is read below as the sequence of texts the channel count label
        // showed.
        List<String> counts = new ArrayList<>();
        MainActivity a = Tv.startWatching(R.id.tvChannelCount, counts).get();
        TextView count = a.findViewById(R.id.tvChannelCount);
        TextView guideCount = a.findViewById(R.id.tvGuideChannelCount);
        List<Channel> master = Tv.field(a, "masterCatalog");
        int embedded = ConfigManager.loadCompleteSerieXionCatalog(a).size();
        // The server count is read straight from the backend. It must exceed the bundled count so
        // the two label texts can be told apart.
        int server = Tv.backend("GET", Tv.STAND_IN + "/api/iptv/channels", null).getJSONArray("channels").length();
        assertTrue(server > embedded);

        Tv.waitFor("server list", () -> master.size() == server);
        Tv.run(400);
        assertEquals("ch-01", master.get(0).getId());
        assertTrue(count.getText().toString(), count.getText().toString().startsWith(server + " "));
        // The embedded catalog was shown first, then the server's list replaced it
        int first = -1;
        int last = -1;
        for (int i = 0; i < counts.size(); i++) {
            if (first < 0 && counts.get(i).startsWith(embedded + " ")) first = i;
            if (counts.get(i).startsWith(server + " ")) last = i;
        }
        assertTrue(counts.toString(), first >= 0 && first < last);
        assertTrue(guideCount.getText().toString().startsWith(server + " "));
        assertEquals(server + " canales", Tv.text(a, R.id.tvKpiChannels));
        RecyclerView quick = a.findViewById(R.id.rvQuickChannels);
        assertEquals(server, quick.getAdapter().getItemCount());
        // Every channel in the featured strip must carry the featured flag.
        List<Channel> featured = Tv.field(a, "featuredChannels");
        for (Channel c : featured) assertTrue(c.getName(), c.isFeatured());
    }

    @Test
    public void categoryChipsAndFavoritesTabFilterChannels() throws Exception {
        // The favorite is stored before start, so the favorites tab must show it without any click
        // on a heart.
        Tv.prefs().edit().putStringSet("seriexion_favorites", Set.of("docu-world")).commit();
        MainActivity a = Tv.start().get();
        List<Channel> filtered = serverCatalogShown(a);
        a.findViewById(R.id.btnSearchHeader).performClick();
        Tv.run(300);

        a.findViewById(R.id.tabFavorites).performClick();
        Tv.run(300);
        // Only the preset favorite remains in the filtered list.
        Tv.waitFor("favorites", () -> filtered.size() == 1);
        assertEquals("docu-world", filtered.get(0).getSlug());

        RecyclerView chips = a.findViewById(R.id.rvCategoryChips);
        // Chip 7 reads Sports but yields the two Deportes channels, so chips match on a category
        // value that differs from the shown label.
        assertEquals("Sports", chipLabel(chips, 7));
        Tv.clickRow(chips, 7);
        Tv.run(300);
        Tv.waitFor("sports", () -> filtered.size() == 2);
        for (Channel c : filtered) assertEquals("Deportes", c.getCategory());

        // MENU opens the drawer, whose chips are a separate list; drawer chip 6 selects the news
        // channels.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Tv.run(300);
        RecyclerView drawerChips = a.findViewById(R.id.rvDrawerCategoryChips);
        Tv.clickRow(drawerChips, 6);
        Tv.run(300);
        Tv.waitFor("news", () -> filtered.size() == 2 && "Noticias".equals(filtered.get(0).getCategory()));

        a.findViewById(R.id.btnLanguageHeader).performClick();
        pickListItem(0); // Español
        Tv.run(300);
        // After switching to Spanish, the same chip's label becomes Deportes and it still filters
        // to the two sports channels.
        assertEquals("Deportes", chipLabel(chips, 7));
        Tv.clickRow(chips, 7);
        Tv.run(300);
        Tv.waitFor("sports after language change", () -> filtered.size() == 2 && "Deportes".equals(filtered.get(0).getCategory()));
        Tv.clickRow(drawerChips, 9);
        Tv.run(300);
        // The kids chip must accept both category spellings, Kids and Infantil, so one channel of
        // each passes.
        Tv.waitFor("kids after language change", () -> filtered.size() == 2
                && Set.of("Kids", "Infantil").containsAll(List.of(filtered.get(0).getCategory(), filtered.get(1).getCategory())));
    }

    @Test
    public void searchFiltersAfterDebounceShowsEmptyLabelAndClears() throws Exception {
        MainActivity a = Tv.start().get();
        List<Channel> filtered = serverCatalogShown(a);
        int all = filtered.size();
        a.findViewById(R.id.btnSearchHeader).performClick();
        EditText search = a.findViewById(R.id.etChannelSearch);
        View empty = a.findViewById(R.id.layoutSearchEmpty);
        View clear = a.findViewById(R.id.btnClearSearch);

        // The query has a space where the slug has a hyphen, and it still matches docu-world
        // first.
        search.setText("docu world");
        Tv.run(100);
        // After 100 the list is unchanged; results appear only after a further 200, so filtering
        // waits for a pause in typing.
        assertEquals(all, filtered.size());
        Tv.run(200);
        Tv.waitFor("search hits", () -> filtered.size() < all);
        assertEquals("docu-world", filtered.get(0).getSlug());
        assertEquals(View.VISIBLE, clear.getVisibility());

        // A query with no match must empty the list, show the empty layout and make the guide
        // count start with 0.
        search.setText("zzqxw");
        Tv.run(300);
        Tv.waitFor("no hits", filtered::isEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(Tv.text(a, R.id.tvGuideChannelCount).startsWith("0 "));

        // Clearing restores the full list and hides both the empty layout and the clear button,
        // and the search text becomes empty.
        clear.performClick();
        Tv.run(300);
        Tv.waitFor("list restored", () -> filtered.size() == all);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals("", search.getText().toString());
    }

    // Job 5: a featured card rebound while its logo still loads keeps the next channel's bundled logo.
    @Test
    public void featuredCardReboundWhileItsLogoLoadsKeepsTheBundledLogo() {
        MainActivity a = Tv.start().get();
        // The first card's logo URL is unique per run, so an earlier load cannot answer it and it
        // is still loading when the card is rebound. The second card has an empty logo URL and
        // expects the bundled drawable.
        List<Channel> cards = List.of(
                new Channel("ch-t1", "Canal Uno", "General", null, "https://media.example/img/logo-pending-" + System.nanoTime() + ".png", "", ""),
                new Channel("seriexion-247", "SerieXion 24/7", "Cine", null, "", "", ""));
        FeaturedChannelAdapter.FeaturedViewHolder card = Tv.reboundWhileLoading(
                new FeaturedChannelAdapter(cards, c -> {}), a.findViewById(R.id.rvCanalesDestacados));
        // getCreatedFromResId shows which resource the shown drawable came from, so a late load of
        // the first card's logo landing on this card would fail here.
        assertEquals(R.drawable.logo_seriexion, shadowOf(card.imgThumb.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tuneFromListFeaturedGuideDigitsAndDpad() throws Exception {
        String user = "tune" + System.nanoTime();
        Tv.signedInUser(user);
        // The last channel id is stored before start, so autoplay for the registered user must
        // resume ch-09.
        Tv.prefs().edit().putString("last_channel_id", "ch-09").commit();
        MainActivity a = Tv.start().get();
        serverCatalogShown(a);
        // Autoplay (registered user) resumes the last channel
        playsReady(a, "https://media.example/live/docu-world.wav");
        assertEquals("ch-09", Tv.field(a, "activeChannelId"));
        // The headers come from the player's HTTP data source. This channel sends the build 79,
        // version 3.2.2 and platform tv headers, and no Referer.
        Map<String, String> h = requestHeaders(a);
        assertEquals("79", h.get("X-App-Build"));
        assertEquals("3.2.2", h.get("X-App-Version"));
        assertEquals("tv", h.get("X-App-Platform"));
        assertFalse(h.containsKey("Referer"));

        // Quick row position 1 is ch-02, and tuning it stores ch-02 as the last channel. The
        // watermark stays hidden outside fullscreen.
        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 1);
        tuned(a, "ch-02", "CH 002  Global News HD");
        playsReady(a, "https://media.example/live/global-news-hd.wav");
        assertEquals("ch-02", Tv.prefs().getString("last_channel_id", ""));
        assertEquals(View.GONE, a.findViewById(R.id.ivPlayerWatermarkLogo).getVisibility());

        Tv.clickRow(a.findViewById(R.id.rvCanalesDestacados), 2);
        tuned(a, "ch-07", "CH 007  Cine Estelar");

        a.findViewById(R.id.btnSearchHeader).performClick();
        Tv.run(300);
        // Guide position 3 is ch-04. Its stream URL is a broken one and it adds Referer and Origin
        // headers, so headers are set per channel.
        Tv.clickRow(a.findViewById(R.id.rvRightGuideChannels), 3);
        tuned(a, "ch-04", "CH 004  Fútbol Plus");
        assertEquals("https://media.example/broken/x.wav", mediaUri(a));
        h = requestHeaders(a);
        assertEquals("https://tvportal.example/", h.get("Referer"));
        assertEquals("https://tvportal.example/", h.get("Origin"));
        a.findViewById(R.id.btnCloseRightGuide).performClick();
        Tv.run(300);

        // Two presses of 1 compose 11. The channel changes only after the pause that follows, and
        // it lands on ch-11.
        Tv.key(a, KeyEvent.KEYCODE_1);
        Tv.key(a, KeyEvent.KEYCODE_1);
        Tv.run(1000);
        tuned(a, "ch-11", "CH 011  Música Latina");
        playsReady(a, "https://media.example/live/musica-latina.wav");

        // Clicking the player enters fullscreen, where DPAD_DOWN goes to the previous channel
        // (ch-11 to ch-10), DPAD_UP goes back, and the watermark shows.
        a.findViewById(R.id.playerHeroBox).performClick();
        assertTrue(Tv.field(a, "isFullscreen"));
        Tv.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        tuned(a, "ch-10", "CH 010  Naturaleza HD");
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivPlayerWatermarkLogo).getVisibility());
        Tv.key(a, KeyEvent.KEYCODE_DPAD_UP);
        tuned(a, "ch-11", "CH 011  Música Latina");
        playsReady(a, "https://media.example/live/musica-latina.wav");
        assertEquals("ch-11", Tv.prefs().getString("last_channel_id", ""));

        // Every channel tuned in this test must have produced a view event for this user,
        // including ch-09 from the autoplay.
        Tv.waitFor("view analytics", () -> {
            List<String> ids = new ArrayList<>();
            for (JSONObject e : events("analytics", e -> "view".equals(e.optString("type")) && user.equals(e.optString("username")))) {
                ids.add(e.optString("id"));
            }
            return ids.containsAll(List.of("ch-09", "ch-02", "ch-07", "ch-04", "ch-11", "ch-10"));
        });
    }

    @Test
    public void backupStreamsTriedInTurnAndWatchdogReloadsStall() throws Exception {
        Tv.signedInUser("recover" + System.nanoTime());
        MainActivity a = Tv.start().get();
        serverCatalogShown(a);
        // ch-04's main and alt streams fail. The loop records each new URI in order until the
        // player is READY on the backup, for up to 1500 steps of 100.
        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 3);
        tuned(a, "ch-04", "CH 004  Fútbol Plus");
        List<String> tried = new ArrayList<>();
        ExoPlayer p = Tv.field(a, "player");
        for (int i = 0; i < 1500 && !(p.getPlaybackState() == ExoPlayer.STATE_READY && String.valueOf(mediaUri(a)).endsWith("backup.wav")); i++) {
            step(100);
            String u = mediaUri(a);
            // Only a change of URI is recorded, so repeated reads of the same stream add nothing.
            if (u != null && (tried.isEmpty() || !tried.get(tried.size() - 1).equals(u))) tried.add(u);
        }
        assertEquals("https://media.example/live/futbol-plus-backup.wav", mediaUri(a));
        assertEquals(ExoPlayer.STATE_READY, p.getPlaybackState());
        // The alt stream must have been tried on the way to the backup.
        assertTrue(tried.toString(), tried.contains("https://media.example/broken/futbol-plus-alt.wav"));
        assertEquals("ch-04", Tv.field(a, "activeChannelId"));

        // The player thread hangs: the picture freezes while the player still says READY and playing.
        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 0);
        playsReady(a, "https://media.example/live/noticias-24.wav");
        for (int i = 0; i < 500 && !(p.isPlaying() && p.getCurrentPosition() > 0); i++) step(20);
        // The message runs on the player's playback thread and blocks it until release counts
        // down. The player then keeps reporting READY and playing while its position stops moving.
        CountDownLatch release = new CountDownLatch(1);
        p.createMessage((type, payload) -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).send();
        Tv.run(600);
        long frozen = p.getCurrentPosition();
        Tv.run(300);
        assertTrue(p.isPlaying() && frozen > 0);
        // An unchanged position after 300 more shows that the picture is frozen.
        assertEquals(frozen, p.getCurrentPosition());
        // Gives the watchdog up to 200 steps of 100 (20 s) of main looper time to notice the stall
        // and reload.
        for (int i = 0; i < 200 && p.getCurrentPosition() == frozen; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Unblocking the thread lets the reload take effect; a changed position and READY on the
        // same stream show that the channel was reloaded.
        release.countDown();
        assertNotEquals("watchdog reload", frozen, p.getCurrentPosition());
        playsReady(a, "https://media.example/live/noticias-24.wav");
    }

    @Test
    public void linearChannelPlaysNamedSegmentAtOffsetAndLockOpensSupport() throws Exception {
        MainActivity a = Tv.start().get();
        serverCatalogShown(a);
        JSONArray movies = Tv.backend("GET", Tv.STAND_IN + "/api/iptv/movies", null).getJSONArray("movies");
        List<JSONObject> open = new ArrayList<>();
        // Only movies with a video_url can be scheduled on the linear channel.
        for (int i = 0; i < movies.length(); i++) {
            if (!movies.getJSONObject(i).optString("video_url").isEmpty()) open.add(movies.getJSONObject(i));
        }
        TextView subtitle = a.findViewById(R.id.tvPlayerSubtitle);
        ExoPlayer p = Tv.field(a, "player");
        // The offset the app seeks the segment to (no seek: from the start).
        long[] soughtTo = {0};
        p.addListener(new Player.Listener() {
            @Override public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) soughtTo[0] = to.positionMs;
            }
        });
        // t0 and t1 bracket the tune in epoch seconds, so the check below accepts any second in
        // that window.
        long t0 = Instant.now().getEpochSecond();
        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 11);
        Tv.waitFor("segment", () -> subtitle.getText().toString().endsWith(" • EN VIVO 24/7"));
        long t1 = Instant.now().getEpochSecond();
        String uri = mediaUri(a);
        playsReady(a, uri);
        long pos = soughtTo[0];
        boolean named = false;
        for (long t = t0; t <= t1; t++) {
            // Each open movie gets a 4-second slot in turn, with the offset being the seconds into
            // the slot. For example, t = 1003 with 5 open movies gives index 1003/4 = 250, 250 % 5
            // = 0, and offset 3 × 1000 = 3000 ms.
            JSONObject m = open.get((int) (t / 4 % open.size()));
            named |= uri.equals("https://tv-service.example/api/iptv/stream/" + m.getString("slug") + ".wav")
                    && subtitle.getText().toString().equals(m.getString("title") + " • EN VIVO 24/7")
                    && pos == (t % 4) * 1000;
        }
        assertTrue(uri + " @" + pos + " " + subtitle.getText(), named);
        assertTrue(Tv.text(a, R.id.tvInfoCurrentShow).startsWith("🎬 Ahora: "));

        // Locks the linear channel with an expired trial, and the finally block unlocks it for the
        // other tests.
        Tv.operator("config", "{\"stand_in\":{\"linear_channel\":{\"locked\":true,\"access_state\":\"TRIAL_EXPIRED\"}}}");
        try {
            // Tuning position 0 first makes the later DPAD_DOWN wrap to the last position, 11.
            Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 0);
            Tv.run(300);
            a.findViewById(R.id.playerHeroBox).performClick();
            Tv.key(a, KeyEvent.KEYCODE_DPAD_DOWN); // back to the 24/7 channel (index 11)
            assertEquals("ch-12", Tv.field(a, "activeChannelId"));
            Tv.waitFor("support dialog", () -> Tv.shown(a, "activeTvCoffeeDialog") != null);
            // A locked channel brings the support dialog and loads no media item.
            assertEquals(0, p.getMediaItemCount());
        } finally {
            Tv.operator("config", "{\"stand_in\":{\"linear_channel\":{\"locked\":false,\"access_state\":\"\"}}}");
        }
    }

    @Test
    public void favoritesToggleChannelMovieSeriesAndMergeServerOnes() throws Exception {
        String user = "fav" + System.nanoTime();
        Tv.signedInUser(user);
        // The backend's favorites for this user hold a channel slug and a series key; both must be
        // merged into the local set and the stored preference.
        Tv.operator("user", "{\"username\":\"" + user + "\",\"favorites\":[\"docu-world\",\"series_la-cronista\"]}");
        MainActivity a = Tv.start().get();
        List<Channel> master = Tv.field(a, "masterCatalog");
        Set<String> favs = Tv.field(a, "favoriteSlugs");
        serverCatalogShown(a);
        // Position 8 of the server list is docu-world, so its flag shows that the merge reached
        // the channel objects.
        Tv.waitFor("server favorites merged", () -> favs.contains("docu-world") && master.get(8).isFavorite());
        assertTrue(Tv.prefs().getStringSet("seriexion_favorites", Set.of()).contains("series_la-cronista"));

        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 2);
        tuned(a, "ch-03", "CH 003  Deportes Max");
        TextView heart = a.findViewById(R.id.btnPlayerFavorite);
        // Outside fullscreen the heart is bare; in fullscreen it carries the Fav label. STAR and
        // BUTTON_Y both toggle it, and BACK leaves fullscreen.
        assertEquals("🤍", heart.getText().toString());
        a.findViewById(R.id.playerHeroBox).performClick();
        Tv.key(a, KeyEvent.KEYCODE_STAR);
        assertFavorite(a, "deportes-max", true);
        assertEquals("❤️ Fav", heart.getText().toString());
        Tv.key(a, KeyEvent.KEYCODE_BUTTON_Y);
        assertFavorite(a, "deportes-max", false);
        assertEquals("🤍 Fav", heart.getText().toString());
        Tv.key(a, KeyEvent.KEYCODE_BACK);
        heart.performClick();
        assertFavorite(a, "deportes-max", true);
        assertEquals("❤️", heart.getText().toString());

        RecyclerView movieRow = a.findViewById(R.id.rvPeliculasRecientes);
        Tv.waitFor("movie row", () -> movieRow.getAdapter() != null && movieRow.getAdapter().getItemCount() > 0);
        Tv.clickRow(movieRow, 0);
        Dialog movieDialog = ShadowDialog.getLatestDialog();
        movieDialog.findViewById(R.id.btnDialogPlayOrResume).performClick();
        Tv.waitFor("movie playing", () -> Tv.field(a, "currentPlayingMovie") != null);
        MediaItemModel movie = Tv.field(a, "currentPlayingMovie");
        // The movie's favorite key is its id, and the heart follows the playing movie rather than
        // the last channel.
        assertTrue(heart.getText().toString().startsWith("🤍"));
        heart.performClick();
        assertFavorite(a, movie.getId(), true);
        assertTrue(heart.getText().toString().startsWith("❤️"));

        RecyclerView seriesRow = a.findViewById(R.id.rvSeriesRow);
        Tv.waitFor("series row", () -> seriesRow.getAdapter() != null && seriesRow.getAdapter().getItemCount() > 0);
        Tv.clickRow(seriesRow, 0);
        Dialog seriesDialog = ShadowDialog.getLatestDialog();
        View playMain = seriesDialog.findViewById(R.id.btnSeriesPlayMain);
        Tv.waitFor("episodes", () -> {
            RecyclerView eps = seriesDialog.findViewById(R.id.rvSeriesEpisodes);
            return eps.getAdapter() != null && eps.getAdapter().getItemCount() > 0;
        });
        playMain.performClick();
        Tv.waitFor("episode playing", () -> Tv.field(a, "currentPlayingEpisode") != null);
        SeriesModel series = Tv.field(a, "currentPlayingSeries");
        // Series favorites use series_ + slug. The toggle is checked against the prior state
        // because the first series may already be a merged favorite.
        String key = "series_" + series.getSlug();
        boolean was = favs.contains(key);
        assertTrue(heart.getText().toString().startsWith(was ? "❤️" : "🤍"));
        heart.performClick();
        assertFavorite(a, key, !was);
        assertTrue(heart.getText().toString().startsWith(was ? "🤍" : "❤️"));

        // The movie favorite must reach analytics with content type movie and the movie's id.
        Tv.waitFor("favorite analytics", () -> !events("analytics", e -> "favorite".equals(e.optString("type"))
                && "movie".equals(e.optString("content_type")) && movie.getId().equals(e.optString("id"))).isEmpty());
    }

    @Test
    public void ratingsAreHighlightedStoredAndSent() throws Exception {
        MainActivity a = Tv.start().get();
        serverCatalogShown(a);
        // Instant.toString gives ISO-8601 UTC text, so string comparison with _at orders by time
        // when _at uses the same format. The one-second margin keeps events from just before the
        // clicks.
        String since = Instant.now().minusSeconds(1).toString();
        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 4);
        tuned(a, "ch-05", "CH 005  Kids Fun");
        View like = a.findViewById(R.id.btnPlayerLike);
        View meh = a.findViewById(R.id.btnPlayerMeh);
        View dislike = a.findViewById(R.id.btnPlayerDislike);
        String[] ratings = {"like", "meh", "dislike"};
        View[] buttons = {like, meh, dislike};
        for (int i = 0; i < 3; i++) {
            buttons[i].performClick();
            assertEquals(ratings[i], Tv.prefs().getString("rating_channel_ch-05", ""));
            // After each click exactly one button is highlighted, the one clicked, and the
            // preference holds its rating.
            for (int j = 0; j < 3; j++) assertEquals(ratings[i] + "/" + ratings[j], i == j, highlighted(a, buttons[j]));
        }
        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 5);
        tuned(a, "ch-06", "CH 006  Planeta Infantil");
        // Another channel shows no stored rating, and returning to ch-05 brings back its last
        // rating, dislike.
        assertFalse(highlighted(a, dislike));
        Tv.clickRow(a.findViewById(R.id.rvQuickChannels), 4);
        tuned(a, "ch-05", "CH 005  Kids Fun");
        assertTrue(highlighted(a, dislike));
        assertFalse(highlighted(a, like));

        Tv.waitFor("ratings sent", () -> {
            List<String> got = new ArrayList<>();
            for (JSONObject e : events("analytics", e -> "rating".equals(e.optString("type")) && "ch-05".equals(e.optString("id"))
                    && "channel".equals(e.optString("content_type")) && e.optString("_at").compareTo(since) >= 0)) {
                got.add(e.optString("rating"));
            }
            return got.containsAll(List.of(ratings));
        });
    }

    // ---------------------------------------------------------------- helpers

    /** Waits (app clock frozen) until the server's channel list is applied and shown; returns filteredCatalog. */
    private static List<Channel> serverCatalogShown(MainActivity a) {
        List<Channel> master = Tv.field(a, "masterCatalog");
        List<Channel> filtered = Tv.field(a, "filteredCatalog");
        // The server list has 12 channels. filteredCatalog is refilled from it after the master
        // list, so both sizes are awaited.
        Tv.waitFor("server channel list", () -> master.size() == 12);
        Tv.run(300);
        Tv.waitFor("filtered list", () -> filtered.size() == 12);
        return filtered;
    }

    private static String chipLabel(RecyclerView chips, int pos) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the chip is scrolled into view first.
        chips.scrollToPosition(pos);
        Tv.run(100);
        return ((TextView) chips.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tvCategoryChipName)).getText().toString();
    }

    private static void pickListItem(int which) {
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        // Builds the item's view from the adapter and reports a click on it, as a selection in the
        // dialog's list would.
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
    }

    private static void step(long ms) {
        // Advances the main looper by ms, then sleeps 10 real ms so the player's background thread
        // can make progress between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The tuned channel as the screen shows it: active id, info bar and the active row. */
    private static void tuned(MainActivity a, String id, String infoTitle) {
        assertEquals(id, Tv.field(a, "activeChannelId"));
        assertEquals(infoTitle, Tv.text(a, R.id.tvInfoChannelTitle));
        // The activity and both channel adapters must agree on the active id, so the highlighted
        // rows follow the tuned channel.
        assertEquals(id, Tv.field(Tv.field(a, "quickHomeAdapter"), "activeChannelId"));
        assertEquals(id, Tv.field(Tv.field(a, "rightGuideAdapter"), "activeChannelId"));
    }

    private static String mediaUri(MainActivity a) {
        ExoPlayer p = Tv.field(a, "player");
        // Returns null before any media item is set, and callers treat null as not yet tuned.
        return p.getCurrentMediaItem() == null ? null : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Lets the player load the stand-in's media until it is READY on uri. */
    private static void playsReady(MainActivity a, String uri) {
        ExoPlayer p = Tv.field(a, "player");
        long end = System.currentTimeMillis() + 30000;
        // The deadline is 30 s of real time, and the failure message reports the URI and state
        // reached.
        while (!(uri.equals(mediaUri(a)) && p.getPlaybackState() == ExoPlayer.STATE_READY)) {
            assertTrue("READY on " + uri + ", got " + mediaUri(a) + " state " + p.getPlaybackState(), System.currentTimeMillis() < end);
            step(20);
        }
    }

    /** The default request headers the app gave the player's HTTP data source. */
    private static Map<String, String> requestHeaders(MainActivity a) {
        ExoPlayer p = Tv.field(a, "player");
        // Walks the player's private fields down to the HTTP factory's default request properties,
        // starting from the first media source holder.
        List<?> holders = ReflectionHelpers.getField(p, "mediaSourceHolderSnapshots");
        Object masking = ReflectionHelpers.getField(holders.get(0), "mediaSource");
        Object source = ReflectionHelpers.getField(masking, "mediaSource");
        Object factory = ReflectionHelpers.getField(source, "dataSourceFactory");
        Object http = ReflectionHelpers.getField(factory, "baseDataSourceFactory");
        Object props = ReflectionHelpers.getField(http, "defaultRequestProperties");
        return ReflectionHelpers.callInstanceMethod(props, "getSnapshot");
    }

    private static List<JSONObject> events(String kind, Predicate<JSONObject> which) {
        JSONArray all = Tv.events(kind);
        List<JSONObject> out = new ArrayList<>();
        // Keeps the log's order, so callers that need the latest event read from the end.
        for (int i = 0; i < all.length(); i++) {
            if (which.test(all.optJSONObject(i))) out.add(all.optJSONObject(i));
        }
        return out;
    }

    private static void assertFavorite(MainActivity a, String key, boolean fav) throws Exception {
        assertEquals(key, fav, Tv.prefs().getStringSet("seriexion_favorites", Set.of()).contains(key));
        // A favorite must be in both the preference set and the JSON array in the public Downloads
        // folder, and absent from both when removed.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "seriexion_favorites.json");
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        boolean inFile = false;
        for (int i = 0; i < saved.length(); i++) inFile |= key.equals(saved.getString(i));
        assertEquals("backup file " + key, fav, inFile);
    }

    private static boolean highlighted(MainActivity a, View button) {
        // bg_tab_active_orange is solid seriexion_orange when not focused; bg_pill_inactive is translucent white
        Drawable current = button.getBackground().getCurrent();
        return ((GradientDrawable) current).getColor().getDefaultColor() == a.getColor(R.color.seriexion_orange);
    }
}
