package com.evvano.tv;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    // Side navigation menu items
    private TextView sideNavHome, sideNavLiveTv, sideNavMovies, sideNavSeries, sideNavNews, sideNavSports, sideNavKids, sideNavDocs, sideNavMyList, sideNavProfile, sideNavRequestChannel, sideNavLanguage;

    // Search & Language buttons
    private TextView btnSearchHeader, btnLanguageHeader;
    
    // Sidebar sections
    private TextView tvDrawerMainMenuTitle, tvSearchEmptyLabel;
    private TextView tvSidebarBrandSub, tvSidebarVipTitle, tvSidebarVipDesc, tvSidebarVipCta;

    // Hero banner buttons
    private TextView btnHeroPlay, btnHeroMyList, btnHeroMoreInfo;

    // Category tile labels
    private TextView tvTileCatMovies, tvTileCatSeries, tvTileCatLive, tvTileCatSports,
            tvTileCatNews, tvTileCatKids, tvTileCatDocs;

    // Section titles
    private TextView tvStageSectionLabel, tvMoviesRow1Title, tvSeriesRowTitle;
    private TextView tvMoviesRow2Title, tvMoviesRow3Title, tvMoviesRow4Title;

    // Bottom quality label
    private TextView tvBottomQualityLabel, btnPlayerRequestChannel, tvPlayerLiveBadgeInfo;

    // Player info labels
    private TextView tvInfoChannelGenre, tvInfoCurrentShow, tvInfoNextShow;

    // Splash status
    private TextView tvSplashStatus;

    // Overlay quick buttons
    private TextView btnOverlayMovies, btnOverlayEpisodes, btnOverlayNextEp;

    // Guide modal tabs & texts
    private TextView tabGuideChannels, tabGuideMovies, tabGuideSeries, tvGuideHeaderTitle, tvGuideChannelCount;
    private android.widget.EditText etChannelSearch;

    // Adapters & rows
    private ChannelAdapter quickHomeAdapter;
    private ChannelAdapter rightGuideAdapter;
    private GuideSeriesAdapter rightGuideSeriesAdapter;
    private SeriesAdapter seriesRowAdapter;
    private RecyclerView rvPeliculasRecientes, rvMoviesRow2, rvMoviesRow3, rvMoviesRow4;

    /**
     * Empty until applyLocalizedUi first runs.
     */
    private String lastAppliedLang = "";

    /**
     * Expected values are home, live, news, sports, kids, docs, movies, series and favorites, the
     * modes the section label knows.
     */
    private String currentStageMode = "home";

    private final List<HeroSlide> heroSlides = new ArrayList<>();
    private int heroCurrentIndex = 0;

    private List<Channel> masterCatalog = new ArrayList<>();
    private List<Channel> filteredCatalog = new ArrayList<>();
    /**
     * Index into masterCatalog. It may point past the end, and readers check bounds.
     */
    private int currentChannelIndex = 0;

    /**
     * Applies translated strings to all main static texts according to current active language preference.
     */
    private void applyLocalizedUi() {
        // The language is read fresh on every call and stored, so lastAppliedLang always matches
        // the text this pass writes. Only "en" flips the inline literals; every other code,
        // including pt and fr, gets the Spanish literal, while SxI18n.t lookups follow the active
        // language.
        lastAppliedLang = SxI18n.getActiveLang(this);
        boolean en = "en".equalsIgnoreCase(lastAppliedLang);

        // Sidebar (Spanish default, or English when English is active)
        if (sideNavHome != null) sideNavHome.setText(en ? "Home" : "Inicio");
        if (sideNavLiveTv != null) sideNavLiveTv.setText(en ? "Live TV" : "TV en Vivo");
        if (sideNavMovies != null) sideNavMovies.setText(en ? "Movies" : "Películas");
        if (sideNavSeries != null) sideNavSeries.setText("Series");
        if (sideNavNews != null) sideNavNews.setText(SxI18n.t(this, "nav_news"));
        if (sideNavSports != null) sideNavSports.setText(SxI18n.t(this, "nav_sports"));
        if (sideNavKids != null) sideNavKids.setText(SxI18n.t(this, "nav_kids"));
        if (sideNavDocs != null) sideNavDocs.setText(SxI18n.t(this, "nav_docs"));
        if (sideNavMyList != null) sideNavMyList.setText(en ? "My List" : "Mi Lista");
        if (sideNavProfile != null) sideNavProfile.setText(en ? "Account" : "Cuenta");
        if (sideNavRequestChannel != null) sideNavRequestChannel.setText(en ? "Request" : "Solicitar");
        if (sideNavLanguage != null) sideNavLanguage.setText(en ? "Language" : "Idioma");

        if (tvSidebarBrandSub != null) tvSidebarBrandSub.setText("TV");

        // The VIP flag is read from preferences on each call. The file name and key must match
        // wherever the flag is written, or the box falls back to non-VIP.
        android.content.SharedPreferences localSp = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isVip = localSp.getBoolean("tv_is_vip", false);

        // VIP Box
        if (tvSidebarVipTitle != null) tvSidebarVipTitle.setText(isVip ? "SERIEXION Premium" : (en ? "Go VIP" : "Hazte VIP"));
        // The description is the same for VIP and non-VIP users; only the language changes it.
        if (tvSidebarVipDesc != null) tvSidebarVipDesc.setText(en 
                ? "✓ No ads\n✓ More providers\n✓ Ultra HD quality"
                : "✓ Sin anuncios\n✓ Más proveedores\n✓ Calidad Ultra HD");
        if (tvSidebarVipCta != null) tvSidebarVipCta.setText(isVip ? (en ? "Manage plan" : "Gestionar plan") : (en ? "Activate now" : "Activar ahora"));

        // Header
        if (btnSearchHeader != null) btnSearchHeader.setText("");
        if (btnLanguageHeader != null) btnLanguageHeader.setText(SxI18n.langBadge(this));


        // Hero actions
        if (btnHeroPlay != null) btnHeroPlay.setText(en ? "▶  Explore" : "▶  Explorar");
        if (btnHeroMyList != null) btnHeroMyList.setText(en ? "+ My List" : "+ Mi Lista");
        if (btnHeroMoreInfo != null) btnHeroMoreInfo.setText(en ? "ⓘ  More info" : "ⓘ  Más info");
        if (btnPlayerRequestChannel != null) btnPlayerRequestChannel.setText(SxI18n.t(this, "btn_request_short"));

        // Category tiles
        if (tvTileCatMovies != null) tvTileCatMovies.setText(SxI18n.t(this, "tile_movies"));
        if (tvTileCatSeries != null) tvTileCatSeries.setText(SxI18n.t(this, "tile_series"));
        if (tvTileCatLive != null) tvTileCatLive.setText(SxI18n.t(this, "tile_live"));
        if (tvTileCatSports != null) tvTileCatSports.setText(SxI18n.t(this, "tile_sports"));
        if (tvTileCatNews != null) tvTileCatNews.setText(SxI18n.t(this, "tile_news"));
        if (tvTileCatKids != null) tvTileCatKids.setText(SxI18n.t(this, "tile_kids"));
        if (tvTileCatDocs != null) tvTileCatDocs.setText(SxI18n.t(this, "tile_docs"));

        // Row titles
        if (tvMoviesRow1Title != null && !"movies".equals(currentStageMode) && !"favorites".equals(currentStageMode)) {
            tvMoviesRow1Title.setText(en ? "Most Watched Movies" : "Películas más vistas");
        }
        // Same rule for series and favorites mode: the series row title is kept as it is.
        if (tvSeriesRowTitle != null && !"series".equals(currentStageMode) && !"favorites".equals(currentStageMode)) {
            tvSeriesRowTitle.setText(en ? "Featured Series" : "Series destacadas");
        }
        updateKpiStrip();

        
        // Movie row titles
        if (tvMoviesRow2Title != null) tvMoviesRow2Title.setText(SxI18n.t(this, "row_recommended_movies"));
        if (tvMoviesRow3Title != null) tvMoviesRow3Title.setText(SxI18n.t(this, "row_action_scifi"));
        if (tvMoviesRow4Title != null) tvMoviesRow4Title.setText(SxI18n.t(this, "row_all_movies"));

        // Bottom labels
        if (tvBottomQualityLabel != null) tvBottomQualityLabel.setText(SxI18n.t(this, "bottom_live_quality"));
        if (tvDrawerMainMenuTitle != null) tvDrawerMainMenuTitle.setText(SxI18n.t(this, "drawer_main_menu"));
        if (tvSearchEmptyLabel != null) tvSearchEmptyLabel.setText(SxI18n.t(this, "search_empty"));
        if (tvSplashStatus != null) tvSplashStatus.setText(SxI18n.t(this, "splash_starting"));
        
        // Overlay quick buttons
        if (btnOverlayMovies != null) btnOverlayMovies.setText(SxI18n.t(this, "player_catalog_btn"));
        if (btnOverlayEpisodes != null) btnOverlayEpisodes.setText(SxI18n.t(this, "player_episodes_btn"));
        if (btnOverlayNextEp != null) btnOverlayNextEp.setText(SxI18n.t(this, "player_next_ep_btn"));
        if (tvPlayerLiveBadgeInfo != null) tvPlayerLiveBadgeInfo.setText(SxI18n.t(this, "player_live_hd"));

        // Guide modal labels
        if (tabGuideChannels != null) tabGuideChannels.setText(SxI18n.t(this, "guide_tab_tv"));
        if (tabGuideMovies != null) tabGuideMovies.setText(SxI18n.t(this, "guide_tab_movies"));
        if (tabGuideSeries != null) tabGuideSeries.setText(SxI18n.t(this, "guide_tab_series"));
        if (etChannelSearch != null) etChannelSearch.setHint(SxI18n.t(this, "guide_search_hint"));
        if (tvGuideHeaderTitle != null) tvGuideHeaderTitle.setText(SxI18n.t(this, "guide_title_tv"));
        
        if (tvGuideChannelCount != null && filteredCatalog != null) {
            // An empty filtered list falls back to the master size. With no filter and 1234 master
            // channels this shows "1,234" or "1.234", depending on the device locale's grouping. A
            // filter that matched nothing also shows the master count.
            int c = filteredCatalog.isEmpty() ? masterCatalog.size() : filteredCatalog.size();
            tvGuideChannelCount.setText(String.format(Locale.getDefault(), "%,d %s", c, SxI18n.t(this, "guide_channels_count")));
        }

        // Player overlay live labels (only when no VOD is playing)
        if (tvInfoChannelGenre != null && !isVodActive()) {
            // currentChannelIndex indexes masterCatalog, not filteredCatalog. The bounds check
            // turns an out-of-range or negative index into the generic live labels instead of an
            // exception.
            Channel active = (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) ? masterCatalog.get(currentChannelIndex) : null;
            if (active != null) {
                tvInfoChannelGenre.setText("• " + SxI18n.t(this, "badge_live") + "  " + (active.getCategory() != null ? active.getCategory() : "General"));
                if (tvInfoCurrentShow != null) {
                    tvInfoCurrentShow.setText("📺 " + SxI18n.t(this, "bottom_now_prefix") + active.getName() + " • " + SxI18n.t(this, "bottom_continuous_247"));
                }
            } else {
                tvInfoChannelGenre.setText(SxI18n.t(this, "badge_live"));
                if (tvInfoCurrentShow != null) {
                    tvInfoCurrentShow.setText(SxI18n.t(this, "bottom_now_prefix") + SxI18n.t(this, "bottom_continuous_247"));
                }
            }
        }
        if (tvInfoNextShow != null && !isVodActive()) {
            tvInfoNextShow.setText(SxI18n.t(this, "bottom_press_ok_live"));
        }

        // Header Account Button Status/Text
        updateHeaderAccountButtonUi();

        // Rebuild category chips
        setupCategoryChips();
        
        // Re-render the current hero slide
        if (!heroSlides.isEmpty()) {
            // Re-renders the slide already showing, so changing language does not reset the hero
            // position. The emptiness check above keeps the index from being used on an empty
            // list.
            renderHeroSlide(heroCurrentIndex);
        }

        // Refresh localized texts in the adapters
        if (rightGuideAdapter != null) rightGuideAdapter.refreshLocalization();
        if (quickHomeAdapter != null) quickHomeAdapter.refreshLocalization();
        if (seriesRowAdapter != null) seriesRowAdapter.refreshLocalization();
        if (rightGuideSeriesAdapter != null) rightGuideSeriesAdapter.refreshLocalization();

        // Only rows whose adapter is a MediaItemAdapter are refreshed. A null row or any other
        // adapter type is skipped.
        RecyclerView[] allRvs = {rvPeliculasRecientes, rvMoviesRow2, rvMoviesRow3, rvMoviesRow4};
        for (RecyclerView rv : allRvs) {
            if (rv != null && rv.getAdapter() instanceof MediaItemAdapter) {
                ((MediaItemAdapter) rv.getAdapter()).refreshLocalization();
            }
        }

        // Update Main Content Header Section Label dynamically
        if (tvStageSectionLabel != null) {
            // A null mode is treated as home. A mode not listed below leaves the section label
            // unchanged.
            String currentMode = (this.currentStageMode != null) ? this.currentStageMode : "home";
            if ("home".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_home"));
            else if ("live".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_live"));
            else if ("news".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_news"));
            else if ("sports".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_sports"));
            else if ("kids".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_kids"));
            else if ("docs".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_docs"));
            else if ("movies".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_movies"));
            else if ("series".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_series"));
            else if ("favorites".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_favorites"));
        }

    }

    /**
     * Lists four fixed languages plus automatic and applies the choice immediately. Closing the
     * dialog changes nothing.
     */
    private void showLanguagePickerDialog() {
        String[] labels1 = {
                "🇪🇸  Español",
                "🇺🇸  English",
                "🇧🇷  Português",
                "🇫🇷  Français",
                "🌐  " + SxI18n.t(this, "lang_auto")
        };
        // codes1 must stay in the same order and length as labels1, because the tapped position
        // indexes both arrays.
        String[] codes1 = {"es", "en", "pt", "fr", "auto"};
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(SxI18n.t(this, "lang_title"))
                .setItems(labels1, (dialog1, which) -> {
                    // "auto" clears the manual choice instead of storing "auto" as a language
                    // code.
                    if ("auto".equals(codes1[which])) {
                        SxI18n.clearManualLang(this);
                    } else {
                        SxI18n.setManualLang(this, codes1[which]);
                    }
                    // Re-applies right away so the new language shows without recreating the
                    // activity. The "auto" label itself was built in the previous language.
                    applyLocalizedUi();
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

}
