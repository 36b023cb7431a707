package com.evvano.tv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Home screen: launcher apps row, movie and series rows, live channel chips, KPI strip and a right
 * panel that switches between live TV and a VOD detail inspector.
 */
public class MainActivity extends AppCompatActivity {

    // ════════════════════════════════════════════════════════════
    //  VIEWS AND INSTANCE STATE
    // ════════════════════════════════════════════════════════════
    private FrameLayout playerHeroBox;
    private LinearLayout mainHeroContainer;

    private List<MediaItemModel> fullMovieList = new ArrayList<>();
    private List<SeriesModel> fullSeriesList = new ArrayList<>();

    // Home rightGuide adapters
    private GuideMovieAdapter rightGuideMovieAdapter;
    private GuideSeriesAdapter rightGuideSeriesAdapter;
    private RecyclerView rvRightGuideMovies;
    private RecyclerView rvRightGuideSeries;

    // ── Filas de apps, películas y series ──────────────────────
    private RecyclerView rvAppsPrincipales;
    private RecyclerView rvPeliculasRecientes;
    private RecyclerView rvMoviesRow2;
    private RecyclerView rvMoviesRow3;
    private RecyclerView rvMoviesRow4;
    private RecyclerView rvSeriesRow;
    private RecyclerView rvSeriesPopulares;
    private SeriesAdapter seriesRowAdapter;
    private View layoutTvSeriesSection;

    // ── Catálogo en vivo, favoritos y KPIs ─────────────────────
    private List<Channel> masterCatalog = new ArrayList<>();
    private List<Channel> featuredChannels = new ArrayList<>();
    private Set<String> favoriteSlugs = new HashSet<>();
    private FeaturedChannelAdapter featuredAdapter;
    private View homeQuickGuideContainer;
    private TextView tvKpiTotal, tvKpiMovies, tvKpiSeries, tvKpiChannels;
    private TextView btnViewAllMovies, btnViewAllSeries;

    // ── Fullscreen state ───────────────────────────────────
    private boolean isFullscreen = false;

    // ── Estado del inspector VOD ────────────────────────────────
    private MediaItemModel inspectedMovie;
    private SeriesModel inspectedSeries;

    private TextView btnDetailMyList;
    private View vodDetailPreviewBox;
    private View vodDetailInspectorBody;
    private View llDetailSimilarSection;
    private View cardSimilar1, cardSimilar2, cardSimilar3;
    private ImageView ivSimilar1, ivSimilar2, ivSimilar3;
    private TextView tvSimilarTitle1, tvSimilarTitle2, tvSimilarTitle3;

    private TextView tvRightPanelHeaderTitle;
    private TextView tvRightPanelLiveBadge;

    // ================= APPS PRINCIPALES (LAUNCHER) =================

    private void loadApps() {
        rvAppsPrincipales.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ArrayList<AppItem> appList = new ArrayList<>();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo app : apps) {
            // Skips this app's own package so the launcher row never lists itself; entries without
            // activityInfo are ignored.
            if (app.activityInfo != null && !app.activityInfo.packageName.equals(getPackageName())) {
                String name = app.loadLabel(pm).toString();
                Drawable icon = app.loadIcon(pm);
                appList.add(new AppItem(name, app.activityInfo.packageName, icon));
            }
        }
        rvAppsPrincipales.setAdapter(new AppAdapter(appList));
    }

    // ────────────────────────────────────────────────────────────
    //  FORMAT TIME
    // ────────────────────────────────────────────────────────────
    public String formatTimeMs(long ms) {
        // Negative input is clamped to zero and milliseconds are truncated. 3,725,000 ms gives
        // 3725 s, i.e. 1 h 2 m 5 s, shown as "01:02:05"; 125,000 ms shows "02:05" with no hour
        // field.
        long totalSec = Math.max(0, ms / 1000);
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) {
            return String.format(java.util.Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        } else {
            return String.format(java.util.Locale.getDefault(), "%02d:%02d", m, s);
        }
    }

    // ================= SECCIÓN MOVIES Y SERIES =================

    private void loadMoviesAndSeries() {
        if (rvPeliculasRecientes != null)
            rvPeliculasRecientes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (rvMoviesRow2 != null)
            rvMoviesRow2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (rvMoviesRow3 != null)
            rvMoviesRow3.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (rvMoviesRow4 != null)
            rvMoviesRow4.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // 0. Cargar películas locales internas
        List<MediaItemModel> localMovies = ConfigManager.loadDefaultMovies(this);
        // A copy is stored so later reassignment of fullMovieList does not touch the loader's
        // list.
        fullMovieList = new ArrayList<>(localMovies);
        distributeMoviesToRows(fullMovieList);
        updateKpiStrip();

        // 1. Sync panel derecha + cargar películas remotas
        if (rvRightGuideMovies != null) {
            rvRightGuideMovies.setLayoutManager(new LinearLayoutManager(this));
            // The guide adapter gets the current list; when remote movies arrive it is refreshed
            // through updateData.
            rightGuideMovieAdapter = new GuideMovieAdapter(fullMovieList, model -> {
                hideRightGuide();
                showMovieDetailDialog(model);
            });
            rvRightGuideMovies.setAdapter(rightGuideMovieAdapter);
        }
        ConfigManager.fetchOnlineMovies(this, remoteList -> {
            // Remote results replace the local list only when non-empty; a null or empty answer
            // keeps the local movies on screen.
            if (remoteList != null && !remoteList.isEmpty()) {
                fullMovieList = new ArrayList<>(remoteList);
                distributeMoviesToRows(fullMovieList);
                // Hero slides and KPIs are rebuilt after every successful remote load so they
                // reflect the new counts.
                rebuildFallbackHeroSlides();
                updateKpiStrip();
                if (rightGuideMovieAdapter != null) rightGuideMovieAdapter.updateData(fullMovieList);
            }
        });

        if (rvSeriesRow != null) {
            rvSeriesRow.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // Cached series are loaded only when the series row exists; otherwise fullSeriesList
            // stays empty until remote series arrive.
            fullSeriesList = ConfigManager.loadCachedSeries(this);
            seriesRowAdapter = new SeriesAdapter(fullSeriesList, this::openSeriesDetail);
            seriesRowAdapter.setOnSeriesFocusListener(this::showSeriesInInspector);
            rvSeriesRow.setAdapter(seriesRowAdapter);
        }
        // Called again so the KPIs include the cached series count.
        updateKpiStrip();

        if (rvRightGuideSeries != null) {
            rvRightGuideSeries.setLayoutManager(new LinearLayoutManager(this));
            rightGuideSeriesAdapter = new GuideSeriesAdapter(fullSeriesList, model -> {
                hideRightGuide();
                openSeriesDetail(model);
            });
            rvRightGuideSeries.setAdapter(rightGuideSeriesAdapter);
        }

        if (layoutTvSeriesSection != null) {
            // The section is hidden when there are no cached series; a non-empty remote result
            // makes it visible.
            layoutTvSeriesSection.setVisibility(fullSeriesList.isEmpty() ? View.GONE : View.VISIBLE);
        }
        ConfigManager.fetchOnlineSeries(this, remoteSeries -> {
            if (remoteSeries != null && !remoteSeries.isEmpty()) {
                fullSeriesList = new ArrayList<>(remoteSeries);
                if (seriesRowAdapter != null) seriesRowAdapter.updateItems(fullSeriesList);
                if (rightGuideSeriesAdapter != null) rightGuideSeriesAdapter.updateData(fullSeriesList);
                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(View.VISIBLE);
                rebuildFallbackHeroSlides();
                updateKpiStrip();
            }
        });

        // 3. Series Populares
        if (rvSeriesPopulares != null) {
            rvSeriesPopulares.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            List<MediaItemModel> localSeries = ConfigManager.loadDefaultSeries(this);
            rvSeriesPopulares.setAdapter(new MediaItemAdapter(localSeries, model ->
                    showMediaDialog("Serie Completa", model.getTitle(), "Temporadas completas en 4K • Audio Latino")
            ));
        }
    }

    /**
     * Builds four movie rows from one list: original order, fixed shuffle, keyword picks, random
     * shuffle.
     */
    private void distributeMoviesToRows(List<MediaItemModel> allMovies) {
        // A null or empty list leaves the existing row adapters untouched, so the rows keep
        // whatever they showed before.
        if (allMovies == null || allMovies.isEmpty()) return;

        // Row 1: la lista completa en su orden original
        List<MediaItemModel> recent = new ArrayList<>(allMovies);

        // Row 2: la lista barajada con semilla fija (orden estable)
        List<MediaItemModel> offer = new ArrayList<>(allMovies);
        // Fixed seed 42 makes row 2 come out in the same shuffled order on every rebuild, so it
        // does not jump when remote data arrives with the same contents.
        Collections.shuffle(offer, new Random(42));

        // Row 3: títulos 4K o destacados por palabra clave; si hay menos de 2, la lista invertida
        List<MediaItemModel> trending = new ArrayList<>();
        for (MediaItemModel m : allMovies) {
            String t = m.getTitle() != null ? m.getTitle().toLowerCase() : "";
            if (m.is4k() || t.contains("avatar") || t.contains("gladiador") || t.contains("batman")
                    || t.contains("mad max") || t.contains("misión") || t.contains("guerra")
                    || t.contains("alien") || t.contains("marvel")) {
                trending.add(m);
            }
        }
        // With zero or one keyword match the row would look empty or lonely, so it falls back to
        // the whole list reversed, e.g. A,B,C becomes C,B,A.
        if (trending.isEmpty() || trending.size() < 2) {
            trending = new ArrayList<>(allMovies);
            Collections.reverse(trending);
        }

        // Row 4: aleatoria
        List<MediaItemModel> exclusive = new ArrayList<>(allMovies);
        // Row 4 is seeded from the clock, so its order changes on each call, unlike row 2.
        Collections.shuffle(exclusive, new Random(System.currentTimeMillis()));

        if (rvPeliculasRecientes != null) {
            MediaItemAdapter ar = new MediaItemAdapter(recent, this::showMovieDetailDialog);
            ar.setOnMediaFocusListener(this::showMovieInInspector);
            rvPeliculasRecientes.setAdapter(ar);
        }
        if (rvMoviesRow2 != null) {
            MediaItemAdapter ao = new MediaItemAdapter(offer, this::showMovieDetailDialog);
            ao.setOnMediaFocusListener(this::showMovieInInspector);
            rvMoviesRow2.setAdapter(ao);
        }
        if (rvMoviesRow3 != null) {
            MediaItemAdapter at = new MediaItemAdapter(trending, this::showMovieDetailDialog);
            at.setOnMediaFocusListener(this::showMovieInInspector);
            rvMoviesRow3.setAdapter(at);
        }
        if (rvMoviesRow4 != null) {
            MediaItemAdapter ae = new MediaItemAdapter(exclusive, this::showMovieDetailDialog);
            ae.setOnMediaFocusListener(this::showMovieInInspector);
            rvMoviesRow4.setAdapter(ae);
        }

        // Precargar inspector con la primera película de la fila de recientes
        if (inspectedMovie == null && inspectedSeries == null && !recent.isEmpty()) {
            showMovieInInspector(recent.get(0));
        }
    }

    private void updateKpiStrip() {
        int movies = fullMovieList != null ? fullMovieList.size() : 0;
        int series = fullSeriesList != null ? fullSeriesList.size() : 0;
        int channels = masterCatalog != null ? masterCatalog.size() : 0;
        // Total is the plain sum of movies, series and live channels.
        int total = movies + series + channels;

        if (tvKpiTotal != null)
            tvKpiTotal.setText(String.format(java.util.Locale.getDefault(), "%,d títulos", total));
        if (tvKpiMovies != null)
            tvKpiMovies.setText(String.format(java.util.Locale.getDefault(), "%,d", movies));
        if (tvKpiSeries != null)
            tvKpiSeries.setText(String.format(java.util.Locale.getDefault(), "%,d", series));
        if (tvKpiChannels != null)
            tvKpiChannels.setText(String.format(java.util.Locale.getDefault(), "%,d canales", channels));

        if (btnViewAllMovies != null)
            btnViewAllMovies.setText("Ver todo (" + movies + ") ›");
        if (btnViewAllSeries != null)
            btnViewAllSeries.setText("Ver todo (" + series + ") ›");
    }

    /**
     * Wires each category chip to restyle all chips and filter the featured live row by keyword.
     */
    private void setupHomeLiveCategoryChips() {
        int[] btnIds = {
                R.id.chipHomeLiveAll,
                R.id.chipHomeLiveNews,
                R.id.chipHomeLiveSports,
                R.id.chipHomeLiveMovies,
                R.id.chipHomeLiveSeries,
                R.id.chipHomeLiveKids,
                R.id.chipHomeLiveMusic
        };
        // Indexed in parallel with btnIds; both arrays must keep the same length and order.
        String[] keywords = {
                "ALL",
                "notic",
                "deport",
                "pelic",
                "serie",
                "infantil|kids",
                "music"
        };

        for (int i = 0; i < btnIds.length; i++) {
            TextView chip = findViewById(btnIds[i]);
            if (chip == null) continue;
            final String key = keywords[i];
            final int myId = btnIds[i];
            chip.setOnClickListener(v -> {
                // Update glow state
                for (int id : btnIds) {
                    TextView c = findViewById(id);
                    if (c != null) {
                        boolean isActive = (id == myId);
                        c.setBackgroundResource(isActive ? R.drawable.bg_btn_cinema_play : R.drawable.bg_top_glass_pill);
                        c.setTextColor(isActive ? 0xFFFFFFFF : 0xFFD1D5DB);
                        c.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                    }
                }

                // Filter live catalog
                if (featuredAdapter == null || masterCatalog == null) return;
                if ("ALL".equals(key)) {
                    featuredAdapter.updateChannels(featuredChannels);
                } else {
                    List<Channel> filtered = new ArrayList<>();
                    // The pipe must be escaped because split takes a regex; "infantil|kids"
                    // matches a channel containing either part.
                    String[] parts = key.split("\\|");
                    for (Channel c : masterCatalog) {
                        String combined = (c.getCategory() != null ? c.getCategory() : "") + " " +
                                (c.getGroup() != null ? c.getGroup() : "") + " " +
                                (c.getName() != null ? c.getName() : "");
                        // Lowercasing with Locale.US keeps the match independent of the device
                        // locale, since the keywords are plain lowercase.
                        combined = combined.toLowerCase(java.util.Locale.US);
                        boolean match = false;
                        for (String p : parts) {
                            if (combined.contains(p)) {
                                match = true;
                                break;
                            }
                        }
                        if (match) {
                            filtered.add(c);
                            // Stops collecting after 25 matching channels.
                            if (filtered.size() >= 25) break;
                        }
                    }
                    // When no channel matches, the featured list is shown instead, so the row is
                    // never blank.
                    if (filtered.isEmpty()) filtered.addAll(featuredChannels);
                    featuredAdapter.updateChannels(filtered);
                }
            });
        }
    }

    // Poblar las tarjetas de títulos similares del inspector con sus portadas
    private void populateSimilarMovies(MediaItemModel current) {
        View[] cards = {cardSimilar1, cardSimilar2, cardSimilar3};
        ImageView[] imgs = {ivSimilar1, ivSimilar2, ivSimilar3};
        TextView[] tits = {tvSimilarTitle1, tvSimilarTitle2, tvSimilarTitle3};

        List<MediaItemModel> similars = new ArrayList<>();
        if (fullMovieList != null) {
            for (MediaItemModel m : fullMovieList) {
                // Skips every movie whose title equals the current one, so duplicates by title are
                // also excluded; at most 3 are taken.
                if (current != null && m.getTitle() != null && m.getTitle().equals(current.getTitle()))
                    continue;
                similars.add(m);
                if (similars.size() >= 3) break;
            }
        }

        if (llDetailSimilarSection != null) {
            llDetailSimilarSection.setVisibility(similars.isEmpty() ? View.GONE : View.VISIBLE);
        }

        for (int i = 0; i < 3; i++) {
            if (cards[i] == null) continue;
            if (i < similars.size()) {
                final MediaItemModel sim = similars.get(i);
                cards[i].setVisibility(View.VISIBLE);
                if (tits[i] != null) tits[i].setText(sim.getTitle());
                if (imgs[i] != null) {
                    String url = sim.getPosterUrl();
                    // Poster falls back to the backdrop, then to the bundled logo when both are
                    // null or empty.
                    if (url == null || url.isEmpty()) url = sim.getBackdropUrl();
                    if (url != null && !url.isEmpty()) {
                        Glide.with(this).load(url).centerCrop().placeholder(R.drawable.logo_seriexion_3d).into(imgs[i]);
                    } else {
                        imgs[i].setImageResource(R.drawable.logo_seriexion_3d);
                    }
                }
                cards[i].setOnClickListener(v -> {
                    // Mostrar la película elegida en el inspector
                    showMovieInInspector(sim);
                });
            } else {
                // INVISIBLE keeps the card's space in the layout, so the remaining cards do not
                // shift when fewer than 3 are found.
                cards[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same as the movie version, using the series list and the series inspector.
     */
    private void populateSimilarSeries(SeriesModel currentSeries) {
        View[] cards = {cardSimilar1, cardSimilar2, cardSimilar3};
        ImageView[] imgs = {ivSimilar1, ivSimilar2, ivSimilar3};
        TextView[] tits = {tvSimilarTitle1, tvSimilarTitle2, tvSimilarTitle3};

        List<SeriesModel> similars = new ArrayList<>();
        if (fullSeriesList != null) {
            for (SeriesModel s : fullSeriesList) {
                if (currentSeries != null && s.getTitle() != null && s.getTitle().equals(currentSeries.getTitle()))
                    continue;
                similars.add(s);
                if (similars.size() >= 3) break;
            }
        }

        if (llDetailSimilarSection != null) {
            llDetailSimilarSection.setVisibility(similars.isEmpty() ? View.GONE : View.VISIBLE);
        }

        for (int i = 0; i < 3; i++) {
            if (cards[i] == null) continue;
            if (i < similars.size()) {
                final SeriesModel sim = similars.get(i);
                cards[i].setVisibility(View.VISIBLE);
                if (tits[i] != null) tits[i].setText(sim.getTitle());
                if (imgs[i] != null) {
                    String url = sim.getPosterUrl();
                    if (url == null || url.isEmpty()) url = sim.getBackdropUrl();
                    if (url != null && !url.isEmpty()) {
                        Glide.with(this).load(url).centerCrop().placeholder(R.drawable.logo_seriexion_3d).into(imgs[i]);
                    } else {
                        imgs[i].setImageResource(R.drawable.logo_seriexion_3d);
                    }
                }
                cards[i].setOnClickListener(v -> {
                    showSeriesInInspector(sim);
                });
            } else {
                cards[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Live mode shows the player and quick guide and hides the VOD detail views; the other mode
     * does the reverse.
     */
    private void setRightPanelMode(boolean showLiveTV) {
        if (vodDetailPreviewBox != null) vodDetailPreviewBox.setVisibility(showLiveTV ? View.GONE : View.VISIBLE);
        if (vodDetailInspectorBody != null) vodDetailInspectorBody.setVisibility(showLiveTV ? View.GONE : View.VISIBLE);

        if (playerHeroBox != null) playerHeroBox.setVisibility(showLiveTV ? View.VISIBLE : View.GONE);
        if (homeQuickGuideContainer != null) homeQuickGuideContainer.setVisibility(showLiveTV ? View.VISIBLE : View.GONE);

        if (tvRightPanelHeaderTitle != null) {
            tvRightPanelHeaderTitle.setText(showLiveTV ? "TV en vivo" : "Detalle del contenido");
        }
        if (tvRightPanelLiveBadge != null) {
            tvRightPanelLiveBadge.setVisibility(showLiveTV ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRightPanelTopOffset(boolean isLiveTV) {
        // Not applied while fullscreen, so fullscreen layout is left alone.
        if (mainHeroContainer == null || isFullscreen) return;
        android.view.ViewGroup.LayoutParams lp = mainHeroContainer.getLayoutParams();
        if (lp instanceof android.widget.FrameLayout.LayoutParams) {
            android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) lp;
            // Live mode pushes the panel 136 dp down; detail mode uses 6 dp.
            int dpAmount = isLiveTV ? 136 : 6; // shift down in Live mode
            int marginPx = dpToPx(dpAmount);
            // Layout params are only reassigned when the margin differs, avoiding a relayout on
            // every call.
            if (flp.topMargin != marginPx) {
                flp.topMargin = marginPx;
                flp.gravity = android.view.Gravity.END;
                mainHeroContainer.setLayoutParams(flp);
            }
        }
    }

    /**
     * Reflects whether the inspected movie or series is in favorites; movies take precedence when
     * both are set.
     */
    private void updateInspectedFavButton() {
        if (btnDetailMyList == null) return;
        boolean isFav = false;
        if (inspectedMovie != null) {
            // Movie favorites are keyed by id, or by slug when id is null or empty.
            String id = (inspectedMovie.getId() != null && !inspectedMovie.getId().isEmpty()) ? inspectedMovie.getId() : inspectedMovie.getSlug();
            isFav = id != null && favoriteSlugs.contains(id);
        } else if (inspectedSeries != null) {
            // Series keys carry a "series_" prefix (slug, else id), so they cannot collide with
            // movie keys in the same set.
            String id = "series_" + (inspectedSeries.getSlug() != null && !inspectedSeries.getSlug().isEmpty() ? inspectedSeries.getSlug() : inspectedSeries.getId());
            isFav = favoriteSlugs.contains(id);
        }
        btnDetailMyList.setText(isFav ? "✓ En Mi Lista" : "+ Mi Lista");
        btnDetailMyList.setTextColor(isFav ? 0xFFFFA51F : 0xFFFFFFFF);
    }


}
