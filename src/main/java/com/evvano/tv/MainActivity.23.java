package com.evvano.tv;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private List<MediaItemModel> fullMovieList = new ArrayList<>();
    private List<SeriesModel> fullSeriesList = new ArrayList<>();

    private TextView tvHeroBadge;
    private TextView tvHeroTitle;
    private TextView tvHeroQuality;
    private TextView tvHeroMeta;
    private TextView tvHeroSynopsis;
    private TextView btnHeroMyList;
    private TextView btnHeroPrev;
    private TextView btnHeroNext;
    private ImageView ivHeroBackdrop;
    private LinearLayout llHeroDots;

    private final List<HeroSlide> heroSlides = new ArrayList<>();
    private int heroCurrentIndex = 0;
    private boolean hasCustomAdminHeroSlides = false;

    private List<Channel> masterCatalog = new ArrayList<>();
    private Set<String> favoriteSlugs = new HashSet<>();

    /**
     * Bound to the main looper, so the sync runnable always starts on the UI thread.
     */
    private final Handler remoteTvHandler = new Handler(Looper.getMainLooper());
    // Sincroniza la configuración remota cada 30 segundos
    private final Runnable remoteTvRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending copy of this runnable before reposting it keeps only one cycle
            // queued. Posting it again from elsewhere, as recheck_vip does, restarts the 30-second
            // timer instead of adding a second loop.
            MainActivity.this.remoteTvHandler.removeCallbacks(this);
            MainActivity.this.fetchTickerConfigAsync();
            MainActivity.this.remoteTvHandler.postDelayed(this, 30000L);
        }
    };
    private boolean isTvUpdateDialogShowing = false;
    /**
     * volatile so that reads here see writes made on other threads.
     */
    private volatile boolean isTvOtaDownloadInProgress = false;

    /**
     * Reconstruye las tarjetas destacadas (HERO) de modo dinámico,
     * extrayendo películas y series de la biblioteca cargada.
     */
    private void rebuildFallbackHeroSlides() {
        // Slides and views are touched only on the main thread, so calls from other threads are
        // re-posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::rebuildFallbackHeroSlides);
            return;
        }

        // Si el administrador ha definido destacados personalizados, no alteramos el carrusel
        if (hasCustomAdminHeroSlides) {
            return;
        }

        List<HeroSlide> dynamicSlides = new ArrayList<>();

        // 1. Extraer películas destacadas (hasta 3)
        if (fullMovieList != null) {
            // Featured movies come first, in list order, capped at 3. Any movie slot left over is
            // filled from the rest of the list, and two series are appended after that, so the
            // carousel holds at most 5 slides.
            int addedMovies = 0;
            for (MediaItemModel movie : fullMovieList) {
                if (movie.isFeatured() && addedMovies < 3) {
                    HeroSlide slide = new HeroSlide();
                    slide.badge = "👑 ESTRENO EXCLUSIVO";
                    slide.title = movie.getTitle();
                    slide.quality = movie.is4k() ? "4K UHD" : "FULL HD";
                    slide.meta = (movie.getYear() != null ? movie.getYear() : "2026") + " • " + (movie.getGenre() != null ? movie.getGenre() : "Cine VIP");
                    slide.synopsis = movie.getSynopsis();
                    slide.imageUrl = movie.getBackdropUrl();
                    slide.action = "open_movie";
                    // The target prefers the slug and falls back to the id. The lookups later
                    // match the target against either one.
                    slide.target = (movie.getSlug() != null && !movie.getSlug().isEmpty()) ? movie.getSlug() : movie.getId();
                    dynamicSlides.add(slide);
                    addedMovies++;
                }
            }

            // Si hay menos de 3 tarjetas, rellenamos con otras películas
            if (dynamicSlides.size() < 3) {
                // Movies are deduplicated by case-insensitive title, which also skips the featured
                // ones already added. Every movie title must be non-null here, since
                // equalsIgnoreCase is called on it.
                for (MediaItemModel movie : fullMovieList) {
                    if (dynamicSlides.size() >= 3) break;
                    boolean alreadyAdded = false;
                    for (HeroSlide existing : dynamicSlides) {
                        if (movie.getTitle().equalsIgnoreCase(existing.title)) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        HeroSlide slide = new HeroSlide();
                        slide.badge = "🔥 DESTACADO SERIEXION";
                        slide.title = movie.getTitle();
                        slide.quality = movie.is4k() ? "4K UHD" : "1080p HD";
                        slide.meta = (movie.getYear() != null ? movie.getYear() : "2026") + " • " + (movie.getGenre() != null ? movie.getGenre() : "Estreno");
                        slide.synopsis = movie.getSynopsis();
                        slide.imageUrl = movie.getBackdropUrl();
                        slide.action = "open_movie";
                        slide.target = (movie.getSlug() != null && !movie.getSlug().isEmpty()) ? movie.getSlug() : movie.getId();
                        dynamicSlides.add(slide);
                    }
                }
            }
        }

        // 2. Añadir las primeras series (hasta 2)
        if (fullSeriesList != null) {
            int addedSeries = 0;
            for (SeriesModel series : fullSeriesList) {
                if (addedSeries >= 2) break;
                HeroSlide slide = new HeroSlide();
                slide.badge = "📺 SERIE POPULAR";
                slide.title = series.getTitle();
                slide.quality = series.is4k() ? "4K UHD" : "HD SERIES";
                slide.meta = series.getTotalSeasons() + " Temp. • " + series.getTotalEpisodes() + " Capítulos • " + (series.getGenre() != null ? series.getGenre() : "Serie");
                slide.synopsis = series.getSynopsis();
                slide.imageUrl = (series.getBackdropUrl() != null && !series.getBackdropUrl().isEmpty()) ? series.getBackdropUrl() : series.getPosterUrl();
                slide.action = "open_series";
                slide.target = (series.getSlug() != null && !series.getSlug().isEmpty()) ? series.getSlug() : series.getId();
                dynamicSlides.add(slide);
                addedSeries++;
            }
        }

        // Fallback si la biblioteca llega vacía
        if (dynamicSlides.isEmpty()) {
            HeroSlide slide = new HeroSlide();
            slide.badge = SxI18n.t(this, "hero_badge_exclusive");
            slide.title = "SerieXion HD";
            slide.quality = "4K UHD";
            slide.meta = SxI18n.t(this, "hero_meta_default");
            slide.synopsis = SxI18n.t(this, "hero_synopsis_default");
            slide.imageUrl = "";
            slide.action = "open_tab";
            slide.target = "movies";
            dynamicSlides.add(slide);
        }

        // Aplicamos las tarjetas rotatorias
        heroSlides.clear();
        heroSlides.addAll(dynamicSlides);
        // After the swap, an index past the new list restarts at the first slide rather than
        // wrapping.
        if (heroCurrentIndex >= heroSlides.size()) {
            heroCurrentIndex = 0;
        }
        renderHeroSlide(heroCurrentIndex);
    }


    /**
     * Mutable holder for one carousel card. Any field may be null, and readers supply defaults.
     * The target is a slug, id, tab name, URL or channel name, depending on the action.
     */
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
     * Builds the key looked up in favoriteSlugs. Movies use the bare id, falling back to the slug.
     * Series use "series_" plus the slug, falling back to the id. A title match alone is enough
     * even when the target is empty. Returns null when nothing matches and the target is blank.
     */
    private String resolveHeroFavoriteKey(HeroSlide slide) {
        if (slide == null) return null;
        String slideTarget = slide.target != null ? slide.target.trim() : "";
        String slideAction = slide.action != null ? slide.action.toLowerCase(java.util.Locale.US) : "";
        // The substring test covers both open_series and play_series.
        boolean isSeries = slideAction.contains("series");

        if (isSeries) {
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!slideTarget.isEmpty() && (slideTarget.equalsIgnoreCase(series.getSlug()) || slideTarget.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    String slug = series.getSlug() != null && !series.getSlug().isEmpty() ? series.getSlug() : series.getId();
                    return "series_" + slug;
                }
            }
            return slideTarget.isEmpty() ? null : "series_" + slideTarget;
        } else {
            for (MediaItemModel movie : fullMovieList) {
                boolean match = (!slideTarget.isEmpty() && (slideTarget.equalsIgnoreCase(movie.getSlug()) || slideTarget.equalsIgnoreCase(movie.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(movie.getTitle()));
                if (match) {
                    return movie.getId() != null && !movie.getId().isEmpty() ? movie.getId() : movie.getSlug();
                }
            }

            // A slide whose action is not a series action can still resolve to a series key if its
            // target or title matches a series.
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!slideTarget.isEmpty() && (slideTarget.equalsIgnoreCase(series.getSlug()) || slideTarget.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    String slug = series.getSlug() != null && !series.getSlug().isEmpty() ? series.getSlug() : series.getId();
                    return "series_" + slug;
                }
            }
            return slideTarget.isEmpty() ? null : slideTarget;
        }
    }

    private void renderHeroSlide(int index) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> renderHeroSlide(index));
            return;
        }
        if (heroSlides.isEmpty()) return;
        int total = heroSlides.size();
        // Java's % keeps the sign of the dividend, so a plain index % total could go negative.
        // This form maps any int into 0..total-1. For example, with total 4, index -1 gives ((-1 %
        // 4) + 4) % 4 = 3, and index 5 gives 1. That lets prev and next wrap around without bounds
        // checks.
        int safeIndex = ((index % total) + total) % total;
        heroCurrentIndex = safeIndex;
        HeroSlide slide = heroSlides.get(safeIndex);

        // Empty or null fields fall back to defaults. Meta is checked only for null, so an empty
        // meta shows as blank. The synopsis is trimmed, and whitespace-only text counts as empty.
        if (tvHeroBadge != null) tvHeroBadge.setText(slide.badge != null && !slide.badge.isEmpty() ? slide.badge : SxI18n.t(this, "hero_badge_exclusive"));
        if (tvHeroTitle != null) tvHeroTitle.setText(slide.title != null && !slide.title.isEmpty() ? slide.title : "SERIEXION");
        if (tvHeroQuality != null) tvHeroQuality.setText(slide.quality != null && !slide.quality.isEmpty() ? slide.quality : "4K UHD");
        if (tvHeroMeta != null) tvHeroMeta.setText(slide.meta != null ? slide.meta : SxI18n.t(this, "hero_meta_default"));
        
        if (tvHeroSynopsis != null) {
            String syn = (slide.synopsis != null && !slide.synopsis.trim().isEmpty()) 
                ? slide.synopsis.trim() 
                : SxI18n.t(this, "hero_synopsis_default");
            tvHeroSynopsis.setText(syn);
        }
        
        if (btnHeroMyList != null) {
            String favoriteKey = resolveHeroFavoriteKey(slide);
            boolean isInList = favoriteKey != null && favoriteSlugs.contains(favoriteKey);
            btnHeroMyList.setText(isInList ? SxI18n.t(this, "btn_in_my_list") : SxI18n.t(this, "btn_my_list"));
        }

        if (ivHeroBackdrop != null) {
            if (slide.imageUrl != null && !slide.imageUrl.isEmpty()) {
                Glide.with(this)
                        .load(slide.imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.bg_hero_banner_card)
                        .error(R.drawable.logo_seriexion_3d)
                        .into(ivHeroBackdrop);
            } else {
                ivHeroBackdrop.setImageResource(R.drawable.logo_seriexion_3d);
            }
        }

        // Arrows and dots appear only with two or more slides. A single slide shows no dots.
        boolean showControls = total > 1;
        if (btnHeroPrev != null) btnHeroPrev.setVisibility(showControls ? View.VISIBLE : View.GONE);
        if (btnHeroNext != null) btnHeroNext.setVisibility(showControls ? View.VISIBLE : View.GONE);

        if (llHeroDots != null) {
            llHeroDots.removeAllViews();
            if (showControls) {
                for (int i = 0; i < total; i++) {
                    View dot = new View(this);
                    boolean active = (i == safeIndex);
                    // The active dot is 16dp wide and the others 5dp, all 4dp high. The 2dp corner
                    // radius rounds them into pills.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            dpToPx(active ? 16 : 5),
                            dpToPx(4)
                    );
                    params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
                    dot.setLayoutParams(params);

                    GradientDrawable dotDrawable = new GradientDrawable();
                    dotDrawable.setCornerRadius(dpToPx(2));
                    // ARGB values: opaque orange for the active dot, semi-transparent white for
                    // the rest.
                    dotDrawable.setColor(active ? 0xFFFF6B00 : 0x77FFFFFF);
                    dot.setBackground(dotDrawable);
                    llHeroDots.addView(dot);
                }
            }
        }
    }


    private void stepHeroSlide(int direction) {
        // Direction is added to the current index, and renderHeroSlide wraps the result.
        if (heroSlides.size() <= 1) return;
        renderHeroSlide(heroCurrentIndex + direction);
    }

    private void playCurrentHeroSlide() {
        if (heroSlides.isEmpty()) {
            switchTvStageMode("movies");
            return;
        }
        // heroCurrentIndex is kept in range by renderHeroSlide and by the rebuild.
        HeroSlide slide = heroSlides.get(heroCurrentIndex);
        String action = slide.action != null ? slide.action.toLowerCase(java.util.Locale.US).trim() : "";
        String target = slide.target != null ? slide.target.trim() : "";

        // When no local series matches, the series is fetched by target, and a null result opens
        // the series tab. With an empty target, control falls through to the movie and title
        // matching below.
        if ("open_series".equals(action) || "play_series".equals(action)) {
            // First try the locally loaded series list
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(series.getSlug()) || target.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    openSeriesDetail(series);
                    return;
                }
            }
            // Fallback to remote fetch if the series is not in our loaded cache
            if (!target.isEmpty()) {
                ConfigManager.fetchSeriesDetail(this, target, series -> {
                    if (series != null) {
                        openSeriesDetail(series);
                    } else {
                        switchTvStageMode("series");
                    }
                });
                return;
            }
        }

        if ("tune_channel".equals(action) || "play_channel".equals(action)) {
            if (masterCatalog != null) {
                for (int i = 0; i < masterCatalog.size(); i++) {
                    Channel channel = masterCatalog.get(i);
                    // The first channel in catalog order wins. The match is an exact slug or id,
                    // or a name containing the target. The empty-target guard matters because
                    // every name contains "".
                    if (target.equalsIgnoreCase(channel.getSlug()) || target.equalsIgnoreCase(channel.getId()) || (!target.isEmpty() && channel.getName().toLowerCase(Locale.US).contains(target.toLowerCase(Locale.US)))) {
                        switchTvStageMode("live");
                        playChannelIndex(i);
                        return;
                    }
                }
            }
            // An unmatched channel still lands on the live tab.
            switchTvStageMode("live");
            return;
        }

        if ("open_tab".equals(action) && !target.isEmpty()) {
            switchTvStageMode(target);
            return;
        }

        if ("open_url".equals(action) && !target.isEmpty()) {
            launchBrowser(target);
            return;
        }

        // Reached for open_movie, for unknown actions, and for open_tab, open_url or series
        // actions that found nothing above. It falls back to the movies tab.
        for (MediaItemModel movie : fullMovieList) {
            boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(movie.getSlug()) || target.equalsIgnoreCase(movie.getId())))
                    || (slide.title != null && slide.title.equalsIgnoreCase(movie.getTitle()));
            if (match) {
                playMovie(movie);
                return;
            }
        }

        for (SeriesModel series : fullSeriesList) {
            if (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle())) {
                openSeriesDetail(series);
                return;
            }
        }

        switchTvStageMode("movies");
    }

    private void toggleCurrentHeroFavorite() {
        if (heroSlides.isEmpty()) return;
        HeroSlide slide = heroSlides.get(heroCurrentIndex);
        String favoriteKey = resolveHeroFavoriteKey(slide);

        // With no key, only the toast is shown and nothing is stored.
        if (favoriteKey == null || favoriteKey.isEmpty()) {
            Toast.makeText(this, "🔖 Elemento guardado", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!favoriteSlugs.contains(favoriteKey)) {
            favoriteSlugs.add(favoriteKey);
            Toast.makeText(this, SxI18n.t(this, "toast_mylist_added"), Toast.LENGTH_SHORT).show();
        } else {
            favoriteSlugs.remove(favoriteKey);
            Toast.makeText(this, SxI18n.t(this, "toast_mylist_removed"), Toast.LENGTH_SHORT).show();
        }

        // The set is persisted and exported, then the slide is re-rendered so the My List label
        // reflects the new state.
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
        exportFavoritesToBackupFile();
        renderHeroSlide(heroCurrentIndex);
    }

    private void showCurrentHeroInfo() {
        if (heroSlides.isEmpty()) return;
        HeroSlide slide = heroSlides.get(heroCurrentIndex);
        String action = slide.action != null ? slide.action.toLowerCase(java.util.Locale.US).trim() : "";
        String target = slide.target != null ? slide.target.trim() : "";

        // Only open_series is checked here, not play_series. Other slides go through movie
        // matching, then series matching by title, and finally a dialog built from the slide's own
        // fields.
        if ("open_series".equals(action)) {
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(series.getSlug()) || target.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    openSeriesDetail(series);
                    return;
                }
            }
        }

        for (MediaItemModel movie : fullMovieList) {
            boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(movie.getSlug()) || target.equalsIgnoreCase(movie.getId())))
                    || (slide.title != null && slide.title.equalsIgnoreCase(movie.getTitle()));
            if (match) {
                showMovieDetailDialog(movie);
                return;
            }
        }

        for (SeriesModel series : fullSeriesList) {
            if (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle())) {
                openSeriesDetail(series);
                return;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle((slide.badge != null && !slide.badge.isEmpty() ? slide.badge + " • " : "") + (slide.title != null ? slide.title : "SERIEXION"))
                .setMessage((slide.quality != null ? slide.quality + " • " : "") + (slide.meta != null ? slide.meta : "") + "\n\n" + (slide.synopsis != null ? slide.synopsis : ""))
                .setPositiveButton(SxI18n.t(this, "btn_watch_now"), (dialog, which) -> playCurrentHeroSlide())
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    // =======================================================================
    // == PROCESADOR DE COMANDOS REMOTOS (Alertas, Navegación, VIP, Updates) ==
    // =======================================================================
    private void executeTvRemoteAction(String action, String target, String title, String message) {
        String cleanAction = action != null ? action.toLowerCase(java.util.Locale.US).trim() : "";
        String safeTarget = target != null ? target.trim() : "";

        // The message is preferred over the title. Nothing is shown when both are empty.
        if ("toast".equals(cleanAction) || "banner".equals(cleanAction)) {
            String msgToShow = message != null && !message.isEmpty() ? message : title;
            if (msgToShow != null && !msgToShow.isEmpty()) {
                showTvLiveBroadcastOverlay(msgToShow);
                Toast.makeText(this, "📢 " + msgToShow, Toast.LENGTH_LONG).show();
            }
        } else if ("modal_notice".equals(cleanAction)) {
            String finalTitle = title != null && !title.isEmpty() ? title : "📢 Aviso SERIEXION";
            // When the message is empty, the target becomes the modal text.
            String finalMsg = message != null && !message.isEmpty() ? message : safeTarget;
            new AlertDialog.Builder(this)
                    .setTitle(finalTitle)
                    .setMessage(finalMsg)
                    .setPositiveButton("OK", null)
                    .show();
        } else if ("refresh_catalog".equals(cleanAction)) {
            loadMoviesAndSeries();
            Toast.makeText(this, "🔄 " + SxI18n.t(this, "stage_home"), Toast.LENGTH_SHORT).show();
        } else if ("prompt_update".equals(cleanAction) || "force_update".equals(cleanAction)) {
            // Update commands are ignored while a download runs. Otherwise the build override and
            // the dialog flag are cleared, and config is fetched at once instead of waiting for
            // the next tick.
            if (isTvOtaDownloadInProgress) return;
            android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            prefs.edit().putInt("installed_build_override", 0).apply();
            isTvUpdateDialogShowing = false;
            fetchTickerConfigAsync();
        } else if ("open_series".equals(cleanAction) && !safeTarget.isEmpty()) {
            boolean foundLocal = false;
            for (SeriesModel series : fullSeriesList) {
                if (safeTarget.equalsIgnoreCase(series.getSlug()) || safeTarget.equalsIgnoreCase(series.getId())) {
                    openSeriesDetail(series);
                    foundLocal = true;
                    break;
                }
            }
            if (!foundLocal) {
                // Unlike the hero path, a null remote result does nothing here.
                ConfigManager.fetchSeriesDetail(this, safeTarget, series -> {
                    if (series != null) openSeriesDetail(series);
                });
            }
        } else if ("open_movie".equals(cleanAction) && !safeTarget.isEmpty()) {
            // Movies are looked up locally only. No match means no action.
            for (MediaItemModel movie : fullMovieList) {
                if (safeTarget.equalsIgnoreCase(movie.getSlug()) || safeTarget.equalsIgnoreCase(movie.getId())) {
                    showMovieDetailDialog(movie);
                    return;
                }
            }
        } else if ("tune_channel".equals(cleanAction) && !safeTarget.isEmpty()) {
            if (masterCatalog != null) {
                for (int i = 0; i < masterCatalog.size(); i++) {
                    Channel channel = masterCatalog.get(i);
                    // Channel names must be non-null, since they are lowercased here.
                    if (safeTarget.equalsIgnoreCase(channel.getSlug()) || safeTarget.equalsIgnoreCase(channel.getId()) || channel.getName().toLowerCase(Locale.US).contains(safeTarget.toLowerCase(Locale.US))) {
                        switchTvStageMode("live");
                        playChannelIndex(i);
                        return;
                    }
                }
            }
        } else if ("open_tab".equals(cleanAction)) {
            // Only these five tab names switch the stage. Any other target, including an empty
            // one, opens the right guide at mode 0.
            if ("home".equalsIgnoreCase(safeTarget) || "movies".equalsIgnoreCase(safeTarget) || "series".equalsIgnoreCase(safeTarget) || "live".equalsIgnoreCase(safeTarget) || "favorites".equalsIgnoreCase(safeTarget)) {
                switchTvStageMode(safeTarget.toLowerCase(Locale.US));
            } else {
                openRightGuideToMode(0);
            }
        } else if ("open_url".equals(cleanAction) && !safeTarget.isEmpty()) {
            launchBrowser(safeTarget);
        } else if ("recheck_vip".equals(cleanAction)) {
            // Removing and then posting runs the sync at once and restarts the 30-second period
            // from now.
            remoteTvHandler.removeCallbacks(remoteTvRunnable);
            remoteTvHandler.post(remoteTvRunnable);
            Toast.makeText(this, "✅ Estado VIP sincronizado", Toast.LENGTH_SHORT).show();
        } else if ("restart_player".equals(cleanAction)) {
            recoverCurrentStreamSilently();
        } else if ("force_logout".equals(cleanAction)) {
            android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            prefs.edit().putBoolean("tv_user_registered", false).remove("tv_username").remove("tv_email").apply();
            showRegistrationDialog();
        }
    }

    // ===========================================================================
    // == UTILIDADES INTERNAS                                                   ==
    // ===========================================================================

    // Indica si la vista es el ancestro dado o cuelga de él en la jerarquía
    private boolean isViewDescendantOf(View view, View ancestor) {
        if (view != null && ancestor != null) {
            if (view == ancestor) {
                return true;
            }
            // The walk stops when a parent is null or is not a View, which is what happens at the
            // top of the hierarchy.
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent == ancestor) {
                    return true;
                }
            }
        }
        return false;
    }
}
