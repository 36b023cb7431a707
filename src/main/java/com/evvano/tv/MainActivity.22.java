package com.evvano.tv;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ExoPlayer player;

    private View tvLeftSidebar;
    private View tvMainStage;

    private LinearLayout tvMoviesRow1Container;

    private RecyclerView rvSeriesRow;

    private TextView tvStageSectionLabel;

    private RecyclerView rvPeliculasRecientes;

    private SeriesAdapter seriesRowAdapter;

    private List<MediaItemModel> fullMovieList = new ArrayList<>();

    private List<SeriesModel> fullSeriesList = new ArrayList<>();

    /**
     * Set together with selectedCategory before each applyFiltersAsync call.
     */
    private String selectedCategoryKey = "ALL";

    private FrameLayout playerHeroBox;

    private String currentStageMode = "home";

    private NestedScrollView moviesNestedScrollView;

    private boolean liveStartedOnce = false;

    private View layoutTvSeriesSection;

    private final List<HeroSlide> heroSlides = new ArrayList<>();

    private int heroCurrentIndex = 0;

    private boolean hasCustomAdminHeroSlides = false;

    /**
     * The default 7000 ms matches the rotate_seconds default of 7.
     */
    private long heroRotateMs = 7000;

    /**
     * Stores the last applied hero config signature. An empty value means no custom config has
     * been applied yet.
     */
    private String lastHeroSlidesJsonHash = "";

    private View tvLiveChannelsHomeSection;

    private LinearLayout mainHeroContainer;

    private View heroBannerCard;

    private View tvLiveDockHeader;

    private List<Channel> masterCatalog = new ArrayList<>();
    private int currentChannelIndex = 0;
    private String selectedCategory = "Todos";
    private Set<String> favoriteSlugs = new HashSet<>();
    /**
     * An empty value means no channel has been started, so resume paths call playChannelIndex
     * instead.
     */
    private String activeChannelId = "";

    // HeroSlide carrusel (datos desde la configuración)

    private static class HeroSlide {

        String badge;

        String title;

        String quality;

        String meta;

        String synopsis;

        String imageUrl;

        String action;

        String target;

    }

    /**
     * Switches the main stage between home, VOD modes (movies, series, favorites) and live modes.
     * It updates visibility, titles, focus and playback.
     */
    private void switchTvStageMode(String stageMode) {

        // A null or blank mode becomes "home". Modes are trimmed and lowercased with Locale.US, so
        // "Movies" and " movies " both match "movies".
        String safeMode = (stageMode == null || stageMode.trim().isEmpty()) ? "home" : stageMode.trim().toLowerCase(Locale.US);
        
        currentStageMode = safeMode;

        // Activar selección visual en el sidebar izquierdo

        updateSidebarActiveState(safeMode);

        // Cerrar drawer del sidebar
        closeSidebarDrawer(false);

        // Se localizan vistas dinámicamente por ID en el scope local

        View llCategoryTilesRow = findViewById(R.id.llCategoryTilesRow);

        TextView tvMoviesRow1Title = findViewById(R.id.tvMoviesRow1Title);

        TextView tvSeriesRowTitle = findViewById(R.id.tvSeriesRowTitle);

        // Live, news, sports, kids and docs use the live layout. Every other mode, including
        // unknown values, ends in the home branch below.
        if (!"live".equals(safeMode) && !"news".equals(safeMode) && !"sports".equals(safeMode) && !"kids".equals(safeMode) && !"docs".equals(safeMode)) {
            // RESTAURAR VISIBILIDAD DEL SIDEBAR Y ÁREAS PRINCIPALES
            if (tvLeftSidebar != null) tvLeftSidebar.setVisibility(View.VISIBLE);
            if (tvMainStage != null) tvMainStage.setVisibility(View.VISIBLE);
            if (moviesNestedScrollView != null) {
                moviesNestedScrollView.setVisibility(View.VISIBLE);
                moviesNestedScrollView.scrollTo(0, 0);
            }
            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);
            if (tvLiveDockHeader != null) tvLiveDockHeader.setVisibility(View.VISIBLE);

            setRightPanelMode(false);
            if ("movies".equals(safeMode) || "series".equals(safeMode) || "favorites".equals(safeMode)) {
                updateRightPanelTopOffset(false);
                // Entering a VOD browse mode pauses live playback, but only when no VOD is active,
                // so a running VOD is never paused here.
                if (!isVodActive() && player != null && player.isPlaying()) {
                    player.pause();
                }
                if (tvLiveChannelsHomeSection != null) {
                    tvLiveChannelsHomeSection.setVisibility(View.GONE);
                }
            }

            if ("movies".equals(safeMode)) {

                if (tvStageSectionLabel != null) tvStageSectionLabel.setText(SxI18n.t(this, "stage_movies"));

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.GONE);

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                if (tvMoviesRow1Container != null) tvMoviesRow1Container.setVisibility(View.VISIBLE);

                if (tvMoviesRow1Title != null) tvMoviesRow1Title.setText(SxI18n.t(this, "stage_movies"));

                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(View.GONE);

                setExtraMovieRowsVisibility(View.VISIBLE);

                distributeMoviesToRows(fullMovieList);

                // Enfocar el panel inspector de la primera película

                if (fullMovieList != null && !fullMovieList.isEmpty()) {

                    showMovieInInspector(fullMovieList.get(0));

                }

                updateSidebarFocusRight(R.id.rvPeliculasRecientes);

                if (rvPeliculasRecientes != null) {

                    // Focus is posted so it is requested after the current layout pass and adapter
                    // update.
                    rvPeliculasRecientes.post(() -> rvPeliculasRecientes.requestFocus());

                }

            } else if ("series".equals(safeMode)) {

                if (tvStageSectionLabel != null) tvStageSectionLabel.setText(SxI18n.t(this, "stage_series"));

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.GONE);

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                if (tvMoviesRow1Container != null) tvMoviesRow1Container.setVisibility(View.GONE);

                setExtraMovieRowsVisibility(View.GONE);

                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(View.VISIBLE);

                if (tvSeriesRowTitle != null) tvSeriesRowTitle.setText(SxI18n.t(this, "row_popular_series") + " (" + fullSeriesList.size() + ")");

                if (seriesRowAdapter != null) {

                    seriesRowAdapter.updateItems(fullSeriesList);

                }

                // Enfocar el panel inspector de la primera serie

                if (fullSeriesList != null && !fullSeriesList.isEmpty()) {

                    showSeriesInInspector(fullSeriesList.get(0));

                }

                updateSidebarFocusRight(R.id.rvSeriesRow);

                if (rvSeriesRow != null) {

                    rvSeriesRow.post(() -> rvSeriesRow.requestFocus());

                }

            } else if ("favorites".equals(safeMode)) {

                if (tvStageSectionLabel != null) tvStageSectionLabel.setText(SxI18n.t(this, "stage_my_list"));

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.GONE);

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                setExtraMovieRowsVisibility(View.GONE);

                // 1. Filtrar películas favoritas
                java.util.List<MediaItemModel> favoriteMovies = new ArrayList<>();
                for (MediaItemModel m : fullMovieList) {
                    // A movie is matched by its id, or by its slug when the id is null or empty.
                    // The raw slug is also accepted.
                    String id = (m.getId() != null && !m.getId().isEmpty()) ? m.getId() : m.getSlug();
                    if ((id != null && favoriteSlugs.contains(id)) || (m.getSlug() != null && favoriteSlugs.contains(m.getSlug()))) {
                        favoriteMovies.add(m);
                    }
                }

                // 2. Filtrar series favoritas
                java.util.List<SeriesModel> favoriteSeries = new ArrayList<>();
                for (SeriesModel s : fullSeriesList) {
                    // Series favorite keys carry the "series_" prefix and prefer the slug over the
                    // id. This keeps them apart from movie keys.
                    String id = "series_" + ((s.getSlug() != null && !s.getSlug().isEmpty()) ? s.getSlug() : s.getId());
                    if (favoriteSlugs.contains(id)) {
                        favoriteSeries.add(s);
                    }
                }

                // 3. Mostrar películas favoritas en la fila de películas
                if (tvMoviesRow1Container != null) {
                    tvMoviesRow1Container.setVisibility(favoriteMovies.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (tvMoviesRow1Title != null) {
                    tvMoviesRow1Title.setText(SxI18n.t(this, "tile_movies") + " (" + favoriteMovies.size() + ")");
                }
                if (rvPeliculasRecientes != null) {
                    // This replaces the row's adapter with one holding only the favorite movies.
                    MediaItemAdapter adapter = new MediaItemAdapter(favoriteMovies, this::showMovieDetailDialog);
                    adapter.setOnMediaFocusListener(this::showMovieInInspector);
                    rvPeliculasRecientes.setAdapter(adapter);
                }

                // 4. Mostrar series favoritas en la fila de series
                if (layoutTvSeriesSection != null) {
                    layoutTvSeriesSection.setVisibility(favoriteSeries.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (tvSeriesRowTitle != null) {
                    tvSeriesRowTitle.setText(SxI18n.t(this, "tile_series") + " (" + favoriteSeries.size() + ")");
                }
                if (seriesRowAdapter != null) {
                    seriesRowAdapter.updateItems(favoriteSeries);
                }

                // Enfocar Inspector con el primer elemento si existe
                if (!favoriteMovies.isEmpty()) {
                    showMovieInInspector(favoriteMovies.get(0));
                } else if (!favoriteSeries.isEmpty()) {
                    showSeriesInInspector(favoriteSeries.get(0));
                }

                // Dar foco al primer elemento de la lista de favoritos
                int focusId = R.id.sideNavMyList;
                if (!favoriteMovies.isEmpty()) {
                    focusId = R.id.rvPeliculasRecientes;
                } else if (!favoriteSeries.isEmpty()) {
                    focusId = R.id.rvSeriesRow;
                }
                updateSidebarFocusRight(focusId);

                // When there are no movie or series favorites, the screen switches to the
                // FAVORITES channel filter and opens the right guide.
                if (favoriteMovies.isEmpty() && favoriteSeries.isEmpty()) {
                    selectedCategoryKey = "FAVORITES";
                    selectedCategory = "Favoritos";
                    applyFiltersAsync();
                    openRightGuideToMode(0); // Abrir la guía de canales favoritos
                } else {
                    if (!favoriteMovies.isEmpty() && rvPeliculasRecientes != null) {
                        rvPeliculasRecientes.post(() -> rvPeliculasRecientes.requestFocus());
                    } else if (rvSeriesRow != null) {
                        rvSeriesRow.post(() -> rvSeriesRow.requestFocus());
                    }
                }

            } else {

                setRightPanelMode(true);
                updateRightPanelTopOffset(true);
                if (tvStageSectionLabel != null) tvStageSectionLabel.setText("Películas • Series • TV en Vivo");

                // Mostrar bloques de Inicio (Banner Hero y Canales en Vivo)

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.VISIBLE);

                if (tvLiveChannelsHomeSection != null) tvLiveChannelsHomeSection.setVisibility(View.VISIBLE);

                // Ocultar los carriles de categorías

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                if (tvMoviesRow1Container != null) tvMoviesRow1Container.setVisibility(View.VISIBLE);

                // Reestablecer textos de encabezado genéricos

                if (tvMoviesRow1Title != null) tvMoviesRow1Title.setText("Películas más vistas");

                if (tvSeriesRowTitle != null) tvSeriesRowTitle.setText("Series destacadas");

                // The series section is hidden when there are no series.
                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(fullSeriesList.isEmpty() ? View.GONE : View.VISIBLE);

                if (seriesRowAdapter != null) {

                seriesRowAdapter.updateItems(fullSeriesList);

                }
                setExtraMovieRowsVisibility(View.VISIBLE);
                distributeMoviesToRows(fullMovieList);

                // Foco automático al botón principal del Hero (Reproducir)

                updateSidebarFocusRight(R.id.btnHeroPlay);

                // ── KPI al entrar a Home ──
                updateKpiStrip();

                // Home starts or resumes live TV only when no VOD is active and the catalog has
                // channels.
                if (!isVodActive() && masterCatalog != null && !masterCatalog.isEmpty()) {

                    // Si el canal ya se inició antes, solo reanudarlo si está detenido.
                    // Si nunca inició, iniciarlo.

                    if (liveStartedOnce && activeChannelId != null && !activeChannelId.isEmpty()) {
                        // Resuming reuses the current MediaItem. Calling prepare again brings back
                        // a stopped or failed player without changing the channel.
                        if (player != null && !player.isPlaying()) {
                            // Reanudar el ExoPlayer sin resetear el MediaItem
                            player.prepare();
                            player.setPlayWhenReady(true);
                            player.play();
                        }
                    } else {
                        // The index is clamped so it is never negative.
                        playChannelIndex(Math.max(0, currentChannelIndex));
                    }

                }

            }

        } else {

            // RESTAURAR VISIBILIDAD DEL SIDEBAR Y ÁREAS PRINCIPALES

            if (tvLeftSidebar != null) tvLeftSidebar.setVisibility(View.VISIBLE);

            if (tvMainStage != null) tvMainStage.setVisibility(View.VISIBLE);

            if (moviesNestedScrollView != null) moviesNestedScrollView.setVisibility(View.VISIBLE);

            if (tvLiveChannelsHomeSection != null) tvLiveChannelsHomeSection.setVisibility(View.VISIBLE);

            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);

            setRightPanelMode(true);
            updateRightPanelTopOffset(true);
            updateSidebarFocusRight(R.id.playerHeroBox);

            String targetTitle = SxI18n.t(this, "stage_live");

            String targetKey = "ALL";

            String targetCat = "Todos";

            if ("news".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_news");

                targetKey = "NEWS";

                targetCat = "Noticias";

            } else if ("sports".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_sports");

                targetKey = "SPORTS";

                targetCat = "Deportes";

            } else if ("kids".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_kids");

                targetKey = "KIDS";

                targetCat = "Kids";

            } else if ("docs".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_docs");

                targetKey = "DOCS";

                targetCat = "Documentales";

            }

            if (tvStageSectionLabel != null) tvStageSectionLabel.setText(targetTitle);

            // Filtrar por la categoría del modo elegido

            if (!"live".equals(safeMode) && masterCatalog != null && !masterCatalog.isEmpty()) {

                selectedCategoryKey = targetKey;

                selectedCategory = targetCat;

                applyFiltersAsync();

                // Buscar el primer canal cuya categoría global coincida

                String targetCatLower = targetCat.toLowerCase(java.util.Locale.US);

                for (int i = 0; i < masterCatalog.size(); i++) {

                    Channel c = masterCatalog.get(i);

                    String cCat = (c.getCategory() != null ? c.getCategory() : "").toLowerCase(java.util.Locale.US);

                    String cGrp = (c.getGroup() != null ? c.getGroup() : "").toLowerCase(java.util.Locale.US);

                    boolean match = cCat.contains(targetCatLower) || cGrp.contains(targetCatLower)

                                 || ("kids".equals(safeMode) && (cCat.contains("infantil") || cGrp.contains("infantil")))

                                 || ("docs".equals(safeMode) && (cCat.contains("document") || cGrp.contains("document")));

                    if (match) {

                        playChannelIndex(i);

                        break;

                    }

                }

                openRightGuideToMode(0);

                // This early return skips setting liveStartedOnce and the focus request on
                // playerHeroBox, so category modes leave both untouched.
                return;

            } else {

                // live mode general o catálogo vacío - reiniciar en Live si no hay VOD

                if (!isVodActive()) {

                    if (liveStartedOnce && activeChannelId != null && !activeChannelId.isEmpty()) {
                        // Reanudar el mismo canal si ya estaba corriendo
                        if (player != null) {
                            player.prepare();
                            player.setPlayWhenReady(true);
                            player.play();
                        }
                    } else {
                        playChannelIndex(Math.max(0, currentChannelIndex));
                    }

                }

            }

            // This is set even when a VOD is active and no playback started. Later visits will
            // then try to resume activeChannelId instead of starting a channel.
            liveStartedOnce = true;

            if (playerHeroBox != null) {

                playerHeroBox.post(() -> playerHeroBox.requestFocus());

            }

        }

    }


    /**
     * Reads the "seriexion_hero_banners" block from the config. When the block is absent, the
     * signature check is skipped and only the fallback logic runs.
     */
    private void handleTvHeroBanners(JSONObject config) {
        if (config == null) return;

        JSONObject heroConfig = config.optJSONObject("seriexion_hero_banners");
        if (heroConfig == null) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;

                // Si ya se muestran los slides de respaldo, no reconstruirlos.
                if (!hasCustomAdminHeroSlides && !heroSlides.isEmpty()) {
                    return;
                }

                hasCustomAdminHeroSlides = false;
                rebuildFallbackHeroSlides();
            });
            return;
        }

        boolean enabled = heroConfig.optBoolean("enabled", true);
        int rotate = heroConfig.optInt("rotate_seconds", 7);
        // rotate_seconds is clamped to 4..30 and then turned into milliseconds. For example, 2
        // gives 4000, 45 gives 30000, and a missing value gives 7000.
        heroRotateMs = Math.max(4, Math.min(30, rotate)) * 1000L;
        JSONArray slidesArr = heroConfig.optJSONArray("slides");

        // This is the full signature string, not a real hash. It joins enabled, the raw unclamped
        // rotate value and the slides JSON, so a repeated identical config returns early without
        // rebuilding the carousel or resetting it to slide 0.
        String newHash = enabled + "|" + rotate + "|" + (slidesArr != null ? slidesArr.toString() : "[]");
        if (newHash.equals(lastHeroSlidesJsonHash)) {
            return;
        }
        lastHeroSlidesJsonHash = newHash;

        java.util.List<HeroSlide> parsed = new java.util.ArrayList<>();
        if (enabled && slidesArr != null) {
            for (int i = 0; i < slidesArr.length(); i++) {
                JSONObject s = slidesArr.optJSONObject(i);
                // Null entries and slides with active=false are skipped. A slide without the
                // "active" key counts as active.
                if (s == null || !s.optBoolean("active", true)) continue;

                HeroSlide slide = new HeroSlide();
                slide.badge = s.optString("badge", "👑 ESTRENO EXCLUSIVO");
                slide.title = s.optString("title", "").trim();
                slide.quality = s.optString("quality", "4K UHD");
                slide.meta = s.optString("meta", "HDR • PREMIUM VIP");
                slide.synopsis = s.optString("synopsis", "");

                String img = s.optString("image_url", "").trim();
                // Paths starting with "/" are made absolute on the media host. Any other value,
                // including a full URL, is kept as is.
                if (img.startsWith("/")) {
                    img = "https://media.example" + img;
                }
                slide.imageUrl = img;
                slide.action = s.optString("action", "open_movie");
                slide.target = s.optString("target", "").trim();

                // A slide is kept only if it has a title or an image. Slides where both are empty
                // are dropped.
                if (!slide.title.isEmpty() || !slide.imageUrl.isEmpty()) {
                    parsed.add(slide);
                }
            }
        }

        // Parsing runs on the calling thread, but heroSlides and the flags change only inside
        // runOnUiThread. The finishing or destroyed check stops work on a dead activity.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;

            // An empty result means disabled, no slides, or all filtered out. In every one of
            // these cases the fallback slides are shown instead.
            if (!parsed.isEmpty()) {
                hasCustomAdminHeroSlides = true;
                heroSlides.clear();
                heroSlides.addAll(parsed);
                heroCurrentIndex = 0;
                renderHeroSlide(0);
            } else {
                hasCustomAdminHeroSlides = false;
                rebuildFallbackHeroSlides();
            }
        });
    }

}
