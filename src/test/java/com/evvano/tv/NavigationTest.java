/*
 * Robolectric tests that drive MainActivity only through view clicks and remote key events, then
 * compare view text, visibility and focus, and the values Tv.field returns for names such as
 * currentStageMode, filteredCatalog and isFullscreen. The helpers at the end share one piece of
 * state, the controller field, which started() sets and which tests later pause and resume to make
 * the app sync again. click and press first copy the window's real focus into the shadow activity,
 * then idle the main looper, so every check sees the posted work already done. Tests that change
 * operator config restore it in a finally block.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Jobs 15–21: stage modes, right guide and drawer, hero carousel, remote keys, language, dialogs, launchers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class NavigationTest {

    // Job 15
    @Test
    public void stageModesFromTabsSidebarAndDrawerShowTheirSection() {
        // started() waits for 12 channels, 10 movies and 4 series, so every count asserted below
        // comes from that loaded catalog.
        MainActivity a = started();
        click(a, R.id.tabMovies);
        // The Movies tab must set the mode to "movies", hide the hero banner and fill the
        // recent-movies row.
        assertEquals("movies", Tv.field(a, "currentStageMode"));
        assertEquals(SxI18n.t(a, "stage_movies"), Tv.text(a, R.id.tvStageSectionLabel));
        assertEquals(View.GONE, a.findViewById(R.id.heroBannerCard).getVisibility());
        assertTrue(Tv.<RecyclerView>view(a, R.id.rvPeliculasRecientes).getAdapter().getItemCount() > 0);

        click(a, R.id.tabSeries);
        assertEquals(SxI18n.t(a, "stage_series"), Tv.text(a, R.id.tvStageSectionLabel));
        // The series row title ends with the count in parentheses: the 4 loaded series give "…
        // (4)", and the movies row container is hidden.
        assertEquals(SxI18n.t(a, "row_popular_series") + " (4)", Tv.text(a, R.id.tvSeriesRowTitle));
        assertEquals(4, Tv.<RecyclerView>view(a, R.id.rvSeriesRow).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.tvMoviesRow1Container).getVisibility());

        // Category stages: section title, channel list filtered, a channel of that category tuned.
        Object[][] stages = {
                {R.id.sideNavNews, "news", "noticias"}, {R.id.sideNavSports, "sports", "deportes"},
                {R.id.sideNavKids, "kids", "kids|infantil"}, {R.id.sideNavDocs, "docs", "documentales"}};
        // Each row holds a sidebar view id, the expected mode and a regex for the lowercased
        // category; "kids|infantil" accepts either label.
        for (Object[] s : stages) {
            click(a, (int) s[0]);
            String mode = (String) s[1], cats = (String) s[2];
            assertEquals(mode, Tv.field(a, "currentStageMode"));
            assertEquals(SxI18n.t(a, "stage_" + mode), Tv.text(a, R.id.tvStageSectionLabel));
            // The channel tuned for the stage is looked up by activeChannelId, and its category
            // must match; the mode string is the assertion message.
            assertTrue(mode, channel(a, Tv.field(a, "activeChannelId")).getCategory().toLowerCase(Locale.US).matches(cats));
            // The filtered list is polled, not checked once. It passes only when it holds exactly
            // two channels and each of them matches the category regex.
            Tv.waitFor(mode + " list", () -> {
                List<Channel> f = Tv.field(a, "filteredCatalog");
                for (Channel c : f) if (!c.getCategory().toLowerCase(Locale.US).matches(cats)) return false;
                return f.size() == 2;
            });
            assertEquals(View.VISIBLE, a.findViewById(R.id.rightChannelGuideLayout).getVisibility());
        }

        click(a, R.id.sideNavMyList);
        assertEquals("favorites", Tv.field(a, "currentStageMode"));
        assertEquals(SxI18n.t(a, "stage_my_list"), Tv.text(a, R.id.tvStageSectionLabel));
        assertEquals("FAVORITES", Tv.field(a, "selectedCategoryKey")); // nothing saved yet: favorite channels

        click(a, R.id.sideNavLiveTv);
        assertEquals(SxI18n.t(a, "stage_live"), Tv.text(a, R.id.tvStageSectionLabel));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvLiveChannelsHomeSection).getVisibility());

        click(a, R.id.sideNavHome);
        assertEquals("home", Tv.field(a, "currentStageMode"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.heroBannerCard).getVisibility());
        // The home label is compared with a literal Spanish string, not an SxI18n lookup, so this
        // line depends on the app starting in Spanish.
        assertEquals("Películas • Series • TV en Vivo", Tv.text(a, R.id.tvStageSectionLabel));

        // Floating drawer: its Movies / Series items show those lists in the guide.
        close(a, R.id.btnCloseRightGuide);
        // The guide opened by the category stages was closed through close(), which lets its
        // slide-out finish before the drawer is opened.
        click(a, R.id.btnHamburgerMenu);
        click(a, R.id.menuItemMovies);
        assertEquals(View.GONE, a.findViewById(R.id.floatingNavDrawer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rvRightGuideMovies).getVisibility());
        // 10 is the full movie count that started() waited for, so the drawer's Movies item lists
        // every movie.
        assertEquals(10, Tv.<RecyclerView>view(a, R.id.rvRightGuideMovies).getAdapter().getItemCount());
        click(a, R.id.btnHamburgerMenu);
        click(a, R.id.menuItemSeries);
        assertEquals(SxI18n.t(a, "guide_title_series"), Tv.text(a, R.id.tvGuideHeaderTitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rvRightGuideSeries).getVisibility());
    }

    // Job 15: the live stage's "ALL" default replaces a category filter left by another stage.
    @Test
    public void liveStageClearsCategoryLeftByNewsOrFavorites() {
        MainActivity a = started();
        click(a, R.id.sideNavNews);
        Tv.waitFor("news filter", () -> ((List<Channel>) Tv.field(a, "filteredCatalog")).size() == 2);
        click(a, R.id.sideNavLiveTv);
        // 12 is the whole channel catalog: the news filter with its 2 channels must give way to
        // the "ALL" key.
        Tv.waitFor("all channels in the list", () -> ((List<Channel>) Tv.field(a, "filteredCatalog")).size() == 12);
        assertEquals("ALL", Tv.field(a, "selectedCategoryKey"));
        assertEquals(12, Tv.<RecyclerView>view(a, R.id.rvQuickChannels).getAdapter().getItemCount());

        click(a, R.id.sideNavMyList);
        // No favorites are saved, so My List filters the list down to nothing. The Live TV tab,
        // not only the sidebar item, must bring back all 12 channels.
        Tv.waitFor("favorites filter", () -> ((List<Channel>) Tv.field(a, "filteredCatalog")).isEmpty());
        click(a, R.id.tabLiveTv);
        Tv.waitFor("all channels again", () -> ((List<Channel>) Tv.field(a, "filteredCatalog")).size() == 12);
    }

    // Job 16
    @Test
    public void rightGuideTabsSearchAndDrawerChipsOpenAndCloseWithFocusBack() {
        MainActivity a = started();
        View guide = a.findViewById(R.id.rightChannelGuideLayout);
        RecyclerView channels = a.findViewById(R.id.rvRightGuideChannels);
        click(a, R.id.sideNavLiveTv); // tunes a channel
        // press() returns whether the key-down event was handled, so this asserts that GUIDE is
        // consumed, not merely that it did no harm.
        assertTrue(press(a, KeyEvent.KEYCODE_GUIDE));
        Tv.run(300);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(SxI18n.t(a, "guide_title_tv"), Tv.text(a, R.id.tvGuideHeaderTitle));
        // The channel count goes through "%,d" with the default locale, while the movie and series
        // counts below are plain concatenation; with 12 channels no grouping separator appears.
        assertEquals(String.format(Locale.getDefault(), "%,d %s", 12, SxI18n.t(a, "guide_channels_count")), Tv.text(a, R.id.tvGuideChannelCount));
        assertEquals(Tv.field(a, "activeChannelId"), focusedGuideChannel(a).getId()); // focus on the tuned channel

        click(a, R.id.tabGuideMovies);
        assertEquals(SxI18n.t(a, "guide_title_movies"), Tv.text(a, R.id.tvGuideHeaderTitle));
        assertEquals("10 " + SxI18n.t(a, "guide_movies_count"), Tv.text(a, R.id.tvGuideChannelCount));
        // The search box is hidden on the Movies tab and shows again only for the channels list.
        assertEquals(View.GONE, a.findViewById(R.id.guideSearchContainer).getVisibility());
        click(a, R.id.tabGuideSeries);
        assertEquals("4 " + SxI18n.t(a, "guide_series_count"), Tv.text(a, R.id.tvGuideChannelCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rvRightGuideSeries).getVisibility());
        click(a, R.id.tabGuideChannels);
        assertEquals(View.VISIBLE, channels.getVisibility());

        // Search narrows the channel list.
        EditText search = a.findViewById(R.id.etChannelSearch);
        search.setText("deportes");
        Tv.run(300);
        // A query for "deportes" must leave more than zero and fewer than 12 channels, with
        // "deportes-max" first.
        Tv.waitFor("search result", () -> {
            List<Channel> f = Tv.field(a, "filteredCatalog");
            return !f.isEmpty() && f.size() < 12 && "deportes-max".equals(f.get(0).getSlug());
        });
        click(a, R.id.btnClearSearch);
        Tv.run(300);
        Tv.waitFor("list back", () -> ((List<Channel>) Tv.field(a, "filteredCatalog")).size() == 12);

        // A row the user moved to is where focus comes back when the guide opens again.
        Tv.run(300);
        // The fourth row gets focus, and its channel id is kept so the reopened guide can be
        // checked for focus on the same row.
        channels.findViewHolderForAdapterPosition(3).itemView.requestFocus();
        String row3 = focusedGuideChannel(a).getId();
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        Tv.run(300);
        assertEquals(View.GONE, guide.getVisibility());
        // Closing the guide with BACK must hand focus back to the player box, not leave it on a
        // hidden view.
        assertTrue(a.findViewById(R.id.playerHeroBox).isFocused());
        click(a, R.id.btnOpenFullGuideFromHome);
        Tv.run(300);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(row3, focusedGuideChannel(a).getId());
        // DPAD_LEFT inside the guide closes it just as BACK does, with the same return of focus.
        assertTrue(press(a, KeyEvent.KEYCODE_DPAD_LEFT));
        Tv.run(300);
        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(a.findViewById(R.id.playerHeroBox).isFocused());

        // Floating drawer: MENU opens it on Home, a chip filters the channels, BACK closes it.
        View drawer = a.findViewById(R.id.floatingNavDrawer);
        assertTrue(press(a, KeyEvent.KEYCODE_MENU));
        Tv.run(200);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertTrue(a.findViewById(R.id.menuItemHome).isFocused());
        RecyclerView chips = a.findViewById(R.id.rvDrawerCategoryChips);
        // Adapter position 1 is the featured chip, which must narrow the list to 4 channels in
        // both the catalog and the quick-channel row.
        chips.findViewHolderForAdapterPosition(1).itemView.performClick(); // chip_featured
        Tv.run(300);
        Tv.waitFor("featured channels", () -> ((List<Channel>) Tv.field(a, "filteredCatalog")).size() == 4);
        assertEquals(4, Tv.<RecyclerView>view(a, R.id.rvQuickChannels).getAdapter().getItemCount());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        // No time is run after BACK here, so the drawer must be GONE at once, with no wait for an
        // animation.
        assertEquals(View.GONE, drawer.getVisibility());
        click(a, R.id.btnHamburgerMenu);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        click(a, R.id.btnCloseDrawer);
        assertEquals(View.GONE, drawer.getVisibility());
    }

    // Job 17: admin slides from the sync.
    @Test
    public void heroAdminSlidesRotateOnHomeOnlyAndButtonsAct() {
        MainActivity a = started();
        // The wait covers both the flag and the first slide's title, because the flag alone does
        // not mean the view shows the slide yet.
        Tv.waitFor("admin slides", () -> Tv.<Boolean>field(a, "hasCustomAdminHeroSlides") && "Horizonte Rojo".equals(Tv.text(a, R.id.tvHeroTitle)));
        assertEquals(7000L, (long) Tv.field(a, "heroRotateMs"));
        assertEquals(2, Tv.<android.view.ViewGroup>view(a, R.id.llHeroDots).getChildCount());
        // heroRotateMs is 7000, and waitTitleChange polls in 500 ms steps for up to 8000 ms, so
        // one rotation, at most 16 steps, lands inside the window. With two slides the next one is
        // "La Cronista".
        assertEquals("La Cronista", waitTitleChange(a, "Horizonte Rojo", 8000)); // rotates by itself on home

        click(a, R.id.tabMovies);
        // 15000 ms covers more than two 7000 ms intervals, so an unchanged title shows that
        // rotation stops off the home stage.
        Tv.run(15000);
        assertEquals("La Cronista", Tv.text(a, R.id.tvHeroTitle)); // not on another stage
        click(a, R.id.sideNavHome);
        // With only two slides, Next and Prev both alternate between the two titles.
        click(a, R.id.btnHeroNext);
        assertEquals("Horizonte Rojo", Tv.text(a, R.id.tvHeroTitle));
        click(a, R.id.btnHeroPrev);
        assertEquals("La Cronista", Tv.text(a, R.id.tvHeroTitle));

        click(a, R.id.btnHeroMoreInfo); // series slide: the series detail
        Dialog series = ShadowDialog.getLatestDialog();
        assertEquals("La Cronista", ((TextView) series.findViewById(R.id.tvSeriesDetailTitle)).getText().toString());
        series.dismiss();
        // Moving on from the series slide lands on the movie slide, which the My List and More
        // Info checks below need.
        click(a, R.id.btnHeroNext);

        click(a, R.id.btnHeroMyList);
        String movieId = movie(a, "horizonte-rojo").getId();
        // The favorites set is checked for the movie's getId() value, and the same value must be
        // stored in the seriexion_favorites preference.
        assertTrue(Tv.<Set<String>>field(a, "favoriteSlugs").contains(movieId));
        assertEquals(SxI18n.t(a, "btn_in_my_list"), Tv.text(a, R.id.btnHeroMyList));
        assertTrue(Tv.prefs().getStringSet("seriexion_favorites", Set.of()).contains(movieId));
        click(a, R.id.btnHeroMyList);
        assertFalse(Tv.<Set<String>>field(a, "favoriteSlugs").contains(movieId));
        assertEquals(SxI18n.t(a, "btn_my_list"), Tv.text(a, R.id.btnHeroMyList));

        click(a, R.id.btnHeroMoreInfo); // movie slide: the movie detail
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Horizonte Rojo", ((TextView) detail.findViewById(R.id.tvDialogTitle)).getText().toString());
        detail.dismiss();

        // In fullscreen the carousel stands still.
        a.findViewById(R.id.playerHeroBox).requestFocus();
        // OK on the focused player box must enter fullscreen. The 15000 ms run then checks that
        // the slide title stays put.
        assertTrue(press(a, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(Tv.field(a, "isFullscreen"));
        Tv.run(15000);
        assertEquals("Horizonte Rojo", Tv.text(a, R.id.tvHeroTitle));
        // Leaving fullscreen here is not asserted; the play check below needs only that the hero
        // buttons can be clicked again.
        press(a, KeyEvent.KEYCODE_BACK);

        click(a, R.id.btnHeroPlay); // plays what the slide names
        MediaItemModel playing = Tv.field(a, "currentPlayingMovie");
        assertEquals("horizonte-rojo", playing.getSlug());
        ExoPlayer player = Tv.field(a, "player");
        // The player's current media item must point at a URI that contains the slide's movie
        // slug.
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().contains("horizonte-rojo"));
    }

    // Job 17: with admin slides off, slides come from the catalog.
    @Test
    public void heroFallbackSlidesBuiltFromCatalogWhenAdminSlidesOff() {
        // The config changes before started(), so the first catalog load already sees the banners
        // disabled; the finally block enables them again for later tests.
        Tv.operator("config", "{\"seriexion_hero_banners\":{\"enabled\":false}}");
        try {
            MainActivity a = started();
            List<String> expected = List.of("Horizonte Rojo", "El Último Faro", "Código Sombra", "La Cronista", "Detectives del Sur");
            Tv.waitFor("fallback slides", () -> expected.equals(heroTitles(a)));
            assertFalse(Tv.field(a, "hasCustomAdminHeroSlides"));
            assertEquals(5, Tv.<android.view.ViewGroup>view(a, R.id.llHeroDots).getChildCount());
            // Three Next clicks from slide 0 reach index 3 of the expected list, "La Cronista", a
            // series.
            for (int i = 0; i < 3; i++) click(a, R.id.btnHeroNext);
            assertEquals("La Cronista", Tv.text(a, R.id.tvHeroTitle));
            // On a series slide Play opens the series detail dialog instead of starting playback.
            click(a, R.id.btnHeroPlay); // open_series: the series detail
            assertEquals("La Cronista", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSeriesDetailTitle)).getText().toString());
        } finally {
            Tv.operator("config", "{\"seriexion_hero_banners\":{\"enabled\":true}}");
        }
    }

    // Job 17: the admin slides come back when the hero block returns after a sync without it.
    @Test
    public void heroAdminSlidesReturnAfterASyncWithoutTheHeroBlock() throws Exception {
        MainActivity a = started();
        Tv.waitFor("admin slides", () -> Tv.<Boolean>field(a, "hasCustomAdminHeroSlides"));
        // The current hero block is copied out of the operator state so it can be put back
        // unchanged after the null config.
        JSONObject hero = Tv.backend("GET", Tv.STAND_IN + "/operator/state", null).getJSONObject("config").getJSONObject("seriexion_hero_banners");
        try {
            Tv.operator("config", "{\"seriexion_hero_banners\":null}");
            // The lambda reaches the controller field that started() set; pausing and resuming the
            // activity is how each of these syncs is set off.
            Tv.sync(a, () -> controller.pause().resume());
            assertFalse(Tv.field(a, "hasCustomAdminHeroSlides"));
            Tv.operator("config", new JSONObject().put("seriexion_hero_banners", hero).toString());
            Tv.sync(a, () -> controller.pause().resume());
            assertTrue(Tv.field(a, "hasCustomAdminHeroSlides"));
            assertEquals(List.of("Horizonte Rojo", "La Cronista"), heroTitles(a));
        } finally {
            // Tv.resetStandIn runs here even if an assertion fails, so the nulled hero block
            // cannot leak into later tests.
            Tv.resetStandIn();
        }
    }

    // Job 18: keys outside fullscreen, on home and another stage.
    @Test
    public void remoteKeysOutsideFullscreenFollowTheScreen() {
        MainActivity a = started();
        View drawer = a.findViewById(R.id.floatingNavDrawer);
        View guide = a.findViewById(R.id.rightChannelGuideLayout);
        assertTrue(press(a, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // A second MENU press toggles the drawer shut instead of opening it again.
        assertTrue(press(a, KeyEvent.KEYCODE_MENU));
        assertEquals(View.GONE, drawer.getVisibility());

        // M opens the left sidebar on the current stage's item; BACK gives focus back.
        View heroPlay = a.findViewById(R.id.btnHeroPlay);
        heroPlay.requestFocus();
        // M must move focus to the sidebar item of the current stage, and DPAD_RIGHT must return
        // focus to the view that had it before.
        assertTrue(press(a, KeyEvent.KEYCODE_M));
        assertTrue(a.findViewById(R.id.sideNavHome).isFocused());
        assertTrue(press(a, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(heroPlay.isFocused());

        assertTrue(press(a, KeyEvent.KEYCODE_INFO));
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        Tv.run(300);
        assertEquals(View.GONE, guide.getVisibility());
        // SEARCH opens the guide on the channels tab; after 300 ms focus is inside the search box.
        assertTrue(press(a, KeyEvent.KEYCODE_SEARCH)); // channels tab, focus in its search box
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.guideSearchContainer).getVisibility());
        Tv.run(300);
        assertTrue(a.findViewById(R.id.etChannelSearch).hasFocus());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK)); // the first BACK leaves the box for the list
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        Tv.run(300);
        assertEquals(View.GONE, guide.getVisibility());

        // Digit 3 must show "CH 3" in the channel-number OSD. The 1000 ms run follows before the
        // CAPTIONS key is pressed.
        assertTrue(press(a, KeyEvent.KEYCODE_3));
        assertEquals("CH 3", Tv.text(a, R.id.tvChannelNumberOsd));
        Tv.run(1000);
        assertTrue(press(a, KeyEvent.KEYCODE_CAPTIONS));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // The return value is ignored on purpose: the red key is expected to do nothing outside
        // fullscreen, and the empty favorites set checks that.
        press(a, KeyEvent.KEYCODE_PROG_RED); // colour key: mapped in fullscreen only
        assertTrue(Tv.<Set<String>>field(a, "favoriteSlugs").isEmpty());

        // BACK: another stage returns home; on home at the top it opens the sidebar.
        click(a, R.id.tabMovies);
        // From another stage BACK returns to home with focus on hero Play. A second BACK, on home,
        // opens the sidebar.
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        assertEquals("home", Tv.field(a, "currentStageMode"));
        assertTrue(heroPlay.isFocused());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        assertTrue(a.findViewById(R.id.sideNavHome).isFocused());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK)); // BACK inside the sidebar closes it
        assertTrue(heroPlay.isFocused());
    }

    // Job 18: keys in fullscreen, live and movie.
    @Test
    public void remoteKeysInFullscreenLiveAndMovie() {
        MainActivity a = started();
        ExoPlayer player = Tv.field(a, "player");
        View guide = a.findViewById(R.id.rightChannelGuideLayout);
        click(a, R.id.sideNavLiveTv); // tunes a channel, focus on the player
        assertTrue(a.findViewById(R.id.playerHeroBox).isFocused());
        assertTrue(press(a, KeyEvent.KEYCODE_DPAD_CENTER)); // OK on the player
        assertTrue(Tv.field(a, "isFullscreen"));

        String slug = channel(a, Tv.field(a, "activeChannelId")).getSlug();
        // In fullscreen the red key must add the tuned channel's slug to favorites and show the
        // fav-added toast.
        assertTrue(press(a, KeyEvent.KEYCODE_PROG_RED));
        assertTrue(Tv.<Set<String>>field(a, "favoriteSlugs").contains(slug));
        assertEquals(SxI18n.t(a, "toast_fav_added"), ShadowToast.getTextOfLatestToast());
        assertTrue(press(a, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        Tv.run(300);
        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(Tv.field(a, "isFullscreen"));
        // The expected toast depends on whether the player was playing before the key: paused if
        // it was, live-playing if not.
        boolean wasPlaying = player.isPlaying();
        assertTrue(press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(SxI18n.t(a, wasPlaying ? "toast_paused" : "toast_live_playing"), ShadowToast.getTextOfLatestToast());
        assertTrue(press(a, KeyEvent.KEYCODE_BACK));
        assertFalse(Tv.field(a, "isFullscreen"));

        // A movie: play/pause, rewind and fast-forward act on it.
        click(a, R.id.tabMovies);
        RecyclerView row = a.findViewById(R.id.rvPeliculasRecientes);
        Tv.run(200);
        // The first recent movie opens its detail dialog, and that dialog's play-or-resume button
        // enters fullscreen playback.
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnDialogPlayOrResume).performClick();
        assertTrue(Tv.field(a, "isFullscreen"));
        assertTrue(press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.getPlayWhenReady());
        assertEquals("▶", Tv.text(a, R.id.btnOverlayPlayPause));
        // The duration is known only once the media has loaded. Before that, the fast-forward
        // target below could not be computed.
        Tv.runUntil("movie loaded", 10000, () -> player.getDuration() > 0);
        assertTrue(press(a, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals("00:00", Tv.text(a, R.id.tvPlayerCurrentTime));
        // Fast-forward is expected to jump 10000 ms, clamped to the duration. For example, at
        // position 0 with a 6000 ms file the result is min(10000, 6000) = 6000.
        long expected = Math.min(player.getCurrentPosition() + 10000L, player.getDuration());
        assertTrue(press(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)); // to the end of the short stand-in file
        assertEquals(a.formatTimeMs(expected), Tv.text(a, R.id.tvPlayerCurrentTime));
        assertTrue(press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player.getPlayWhenReady());
        assertEquals("⏸", Tv.text(a, R.id.btnOverlayPlayPause));
        // After play resumes, the movie runs to its end, and the end must open the guide on its
        // movies list.
        Tv.runUntil("ended movie opens the movies guide", 10000, () -> guide.getVisibility() == View.VISIBLE && a.findViewById(R.id.rvRightGuideMovies).getVisibility() == View.VISIBLE);
        Tv.run(300);
        assertTrue(press(a, KeyEvent.KEYCODE_BACK)); // closes the guide
        Tv.run(300);
        assertTrue(press(a, KeyEvent.KEYCODE_BACK)); // leaves fullscreen
        assertFalse(Tv.field(a, "isFullscreen"));
        // Leaving fullscreen clears the playing movie and returns to the movies stage, not home.
        assertNull(Tv.field(a, "currentPlayingMovie"));
        assertEquals("movies", Tv.field(a, "currentStageMode")); // back where the movie was picked
    }

    // Job 19: the picker switches the whole UI.
    @Test
    public void languagePickerSwitchesUiText() {
        MainActivity a = started();
        String[] codes = {"es", "en", "pt", "fr"};
        Set<String> news = new HashSet<>();
        // The loop counts down from 3 to 0 and switches entry points each time: odd i uses the
        // header button, even i uses the sidebar item. So French, Portuguese, English and then
        // Spanish are each picked once.
        for (int i = 3; i >= 0; i--) {
            click(a, i % 2 == 0 ? R.id.sideNavLanguage : R.id.btnLanguageHeader);
            pick(i);
            assertEquals(codes[i], SxI18n.getActiveLang(a));
            assertEquals(codes[i].toUpperCase(Locale.US), Tv.text(a, R.id.btnLanguageHeader));
            assertEquals(SxI18n.t(a, "nav_news"), Tv.text(a, R.id.sideNavNews));
            assertEquals(SxI18n.t(a, "stage_home"), Tv.text(a, R.id.tvStageSectionLabel));
            assertEquals(SxI18n.t(a, "guide_tab_movies"), Tv.text(a, R.id.tabGuideMovies));
            assertEquals(SxI18n.t(a, "tile_docs"), Tv.text(a, R.id.tvTileCatDocs));
            // Of the four languages only English gives a Home label other than "Inicio".
            assertEquals("en".equals(codes[i]) ? "Home" : "Inicio", Tv.text(a, R.id.sideNavHome));
            news.add(Tv.text(a, R.id.sideNavNews));
        }
        // Four distinct news labels show that each language really changed the text, not just the
        // language code.
        assertEquals(4, news.size());
    }

    // Job 19: with no language chosen (device language not supported), the sync's country decides.
    @Test
    @Config(qualifiers = "de-w960dp-h540dp-land-mdpi")
    public void syncGeoLanguageAppliesUntilOneIsChosen() {
        Tv.operator("config", "{\"detected_country\":\"BR\",\"suggested_language\":\"pt\"}");
        try {
            // The German qualifier gives a device language with no translation, so nothing is
            // detected and the country suggestion from the sync decides.
            assertNull(SxI18n.detectDeviceLang());
            ActivityController<MainActivity> c = Tv.start();
            MainActivity a = c.get();
            Tv.waitFor("geo language", () -> "PT".equals(Tv.text(a, R.id.btnLanguageHeader)));
            assertEquals(SxI18n.t(a, "nav_news"), Tv.text(a, R.id.sideNavNews));
            click(a, R.id.btnLanguageHeader);
            // Item 1 of the picker is English, as the later "EN" check shows. The timestamp saved
            // next lets the test wait for a sync that starts after the choice.
            pick(1);
            long synced = Tv.field(a, "lastSatelliteSyncSuccessMs");
            c.pause().resume(); // the next sync keeps the chosen language
            Tv.waitFor("next sync", () -> (long) Tv.field(a, "lastSatelliteSyncSuccessMs") > synced);
            Tv.run(200);
            assertEquals("EN", Tv.text(a, R.id.btnLanguageHeader));
        } finally {
            Tv.operator("config", "{\"detected_country\":\"VE\",\"suggested_language\":\"es\"}");
        }
    }

    // Job 20
    @Test
    public void settingsAndNotificationsDialogsShowLiveValues() throws Exception {
        MainActivity a = started();
        // The settings message includes how long ago the last sync was, so it needs at least one
        // successful sync first.
        Tv.waitFor("sync", () -> (long) Tv.field(a, "lastSatelliteSyncSuccessMs") > 0);
        click(a, R.id.btnSettingsHeader);
        String msg = message();
        assertTrue(msg, msg.contains("Versión: 3.2.2 (Build 79"));
        assertTrue(msg, msg.contains("Cuenta: Sin vincular"));
        assertTrue(msg, msg.contains("Catálogo SerieXion: 12 Canales HD"));
        assertTrue(msg, msg.contains("Favoritos Guardados: 0"));
        // (?s) lets .* cross the message's newlines; \d+ accepts any number of seconds since the
        // sync.
        assertTrue(msg, msg.matches("(?s).*Sincronización verificada \\(hace \\d+ s · HTTP 200\\).*"));
        // The neutral button opens the language picker, and its list has 5 entries.
        clickView(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(5, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount()); // language picker
        ShadowDialog.getLatestDialog().dismiss();
        Tv.waitFor("hero slide", () -> !Tv.text(a, R.id.tvHeroTitle).isEmpty());
        // Adding the current hero slide to My List must raise the saved-favorites count in
        // settings from 0 to 1.
        click(a, R.id.btnHeroMyList);
        click(a, R.id.btnSettingsHeader);
        assertTrue(message().contains("Favoritos Guardados: 1"));

        click(a, R.id.btnNotifyHeader);
        msg = message();
        assertTrue(msg, msg.startsWith("Sin avisos nuevos.\n\nSERIEXION Smart TV v3.2.2 (Build 79)\nSincronización verificada"));

        String notice = "Aviso de prueba " + System.nanoTime();
        Tv.operator("config", new JSONObject().put("seriexion_app_broadcast",
                new JSONObject().put("enabled", true).put("command_id", System.nanoTime() % 100000 + 1).put("message", notice)).toString());
        try {
            // Pausing and resuming the activity kept in the controller field sets off the sync
            // that delivers the broadcast.
            controller.pause().resume(); // the next sync

            Tv.waitFor("broadcast", () -> notice.equals(Tv.field(a, "lastBroadcastNoticeText")));
            click(a, R.id.btnNotifyHeader);
            assertTrue(message().startsWith(notice + "\n\nSERIEXION Smart TV v3.2.2 (Build 79)\n"));
        } finally {
            Tv.operator("config", "{\"seriexion_app_broadcast\":{\"enabled\":false}}");
        }
    }

    // Job 21
    @Test
    public void drawerLaunchersStartTheirIntentsOrSayWhatIsMissing() {
        MainActivity a = started();
        String[][] missing = {
                {"menuItemFiles", "Explorador de Archivos USB abierto"},
                {"menuItemMusic", "Reproductor de Música listo"},
                {"menuItemApkStore", "Instalador APK listo para memorias USB"}};
        int[] ids = {R.id.menuItemFiles, R.id.menuItemMusic, R.id.menuItemApkStore};
        // With no app to handle them, each launcher must show its toast, start no activity and
        // close the drawer. The drawer id is passed as the assertion message.
        for (int i = 0; i < ids.length; i++) {
            click(a, R.id.btnHamburgerMenu);
            click(a, ids[i]);
            assertEquals(missing[i][0], missing[i][1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(View.GONE, a.findViewById(R.id.floatingNavDrawer).getVisibility());
        }

        // Each package gets a MAIN/LAUNCHER activity in the shadow package manager, so the same
        // three items now start them.
        String[] pkgs = {"com.android.documentsui", "com.android.music", "com.android.packageinstaller"};
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        for (String p : pkgs) {
            ComponentName cn = new ComponentName(p, p + ".Main");
            pm.addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, f);
        }
        for (int i = 0; i < ids.length; i++) {
            click(a, R.id.btnHamburgerMenu);
            click(a, ids[i]);
            Intent started = shadowOf(a).getNextStartedActivity();
            // The started intent may name either a full component or only a package; either must
            // match the registered package.
            assertEquals(pkgs[i], started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage());
        }
        click(a, R.id.btnHamburgerMenu);
        click(a, R.id.menuItemBrowser);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://tvportal.example", web.getDataString());
    }

    // ---- helpers ----

    private ActivityController<MainActivity> controller;

    /** Starts the app and waits for the server catalog. */
    private MainActivity started() {
        // Keeping the controller here lets tests pause and resume the same activity later.
        controller = Tv.start();
        MainActivity a = controller.get();
        // The unchecked casts are needed because Tv.field is called without a type argument here.
        Tv.waitFor("server catalog", () -> ((List<Channel>) Tv.field(a, "masterCatalog")).size() == 12
                && ((List<MediaItemModel>) Tv.field(a, "fullMovieList")).size() == 10
                && ((List<SeriesModel>) Tv.field(a, "fullSeriesList")).size() == 4);
        Tv.run(300);
        return a;
    }

    private static void click(MainActivity a, int id) {
        // Without this, Robolectric's getCurrentFocus would not match the focused view, and
        // focus-based handling in the click could act on the wrong view.
        syncFocus(a);
        clickView(a.findViewById(id));
    }

    /** Robolectric's ShadowActivity answers getCurrentFocus() from its own field; give it the window's real focus. */
    private static void syncFocus(MainActivity a) {
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
    }

    private static void clickView(View v) {
        // performClick is true only when a click listener ran, so a view with no listener fails
        // the test here.
        assertTrue(v.performClick());
        // Idling the main looper runs the tasks the click posted before the caller makes its
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a toggle and lets its slide-out animation end. */
    private static void close(MainActivity a, int id) {
        click(a, id);
        Tv.run(300);
    }

    private static boolean press(MainActivity a, int code) {
        syncFocus(a);
        // Only the result of the key-down event is returned; the key-up event is sent so each
        // press is a full pair, but its result is ignored.
        boolean handled = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static void pick(int item) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is clicked with a null view and the index as both position and id, as the
        // dialog's list listener receives it.
        d.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static Channel channel(MainActivity a, String id) {
        // A missing id fails the test with its value, instead of returning null for a later
        // NullPointerException.
        for (Channel c : Tv.<List<Channel>>field(a, "masterCatalog")) if (c.getId().equals(id)) return c;
        throw new AssertionError("no channel " + id);
    }

    private static MediaItemModel movie(MainActivity a, String slug) {
        for (MediaItemModel m : Tv.<List<MediaItemModel>>field(a, "fullMovieList")) if (slug.equals(m.getSlug())) return m;
        throw new AssertionError("no movie " + slug);
    }

    private static Channel focusedGuideChannel(MainActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvRightGuideChannels);
        // findContainingItemView climbs from the focused view to the guide row that holds it. That
        // row's adapter position is then used as an index into filteredCatalog.
        View item = rv.findContainingItemView(a.getWindow().getDecorView().findFocus());
        return Tv.<List<Channel>>field(a, "filteredCatalog").get(rv.getChildAdapterPosition(item));
    }

    private static List<String> heroTitles(MainActivity a) {
        List<String> titles = new ArrayList<>();
        // Slides are read as plain Objects, and each title comes from Tv.field by name.
        for (Object s : Tv.<List<Object>>field(a, "heroSlides")) titles.add(Tv.field(s, "title"));
        return titles;
    }

    private static String waitTitleChange(MainActivity a, String from, long maxMs) {
        // The loop stops as soon as the title differs from the start value or maxMs is used up,
        // then returns the title shown at that point.
        for (long t = 0; t < maxMs && from.equals(Tv.text(a, R.id.tvHeroTitle)); t += 500) Tv.run(500);
        return Tv.text(a, R.id.tvHeroTitle);
    }
}
