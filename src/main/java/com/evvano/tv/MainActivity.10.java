package com.evvano.tv;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private ExoPlayer player;
    private TextView tvPlayerTitle;
    private TextView tvPlayerSubtitle;
    private TextView tvPlayerChannelBug;
    private TextView tvInfoCurrentShow;
    private TextView tvInfoNextShow;
    private TextView tvInfoChannelTitle;
    private TextView tvInfoChannelGenre;
    
    // Active Media trackers
    private MediaItemModel currentPlayingMovie = null;
    private SeriesModel currentPlayingSeries = null;
    private final List<EpisodeModel> currentSeriesEpisodes = new ArrayList<>();
    private EpisodeModel currentPlayingEpisode = null;
    private int currentEpisodeIndex = -1;

    private NestedScrollView moviesNestedScrollView;

    // Full catalog lists
    private List<MediaItemModel> fullMovieList = new ArrayList<>();
    private List<SeriesModel> fullSeriesList = new ArrayList<>();

    private String currentStageMode = "home";
    private String returnStageMode = "home";
    private boolean isFullscreen = false;

    private LinearLayout mainHeroContainer;
    private ImageView ivPlayerWatermarkLogo;

    /**
     * Starts a movie at startPositionMs. When access is blocked, the player is stopped and the
     * support dialog is shown instead. A blank video URL triggers a catalog refresh and one retry
     * rather than playback.
     */
    private void startMoviePlayback(MediaItemModel mediaItem, long startPositionMs) {
        if (mediaItem == null) {
            Toast.makeText(this, "Enlace de video no disponible", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(prefs)) {
            if (player != null) {
                try {
                    player.stop();
                    player.clearMediaItems();
                } catch (Exception ignored) {}
            }
            runOnUiThread(this::showSupportDialog);
            return;
        }

        String url = mediaItem.getVideoUrl();
        if (url == null || url.trim().isEmpty()) {
            String token = prefs.getString("tv_auth_token", "");
            // Without a saved auth token, a refresh would not produce links, so the registration
            // dialog is shown instead.
            if (token.trim().isEmpty()) {
                Toast.makeText(this, "🔐 Vincula tu cuenta con Google (QR) para activar los enlaces HD", Toast.LENGTH_LONG).show();
                runOnUiThread(this::showRegistrationDialog);
                return;
            }

            Toast.makeText(this, "🔄 Actualizando enlace seguro de la película...", Toast.LENGTH_SHORT).show();
            ConfigManager.fetchOnlineMovies(this, refreshedMovies -> {
                // The callback can arrive after the activity is gone. A null or empty result is
                // treated as an unavailable link.
                if (isFinishing() || isDestroyed() || refreshedMovies == null || refreshedMovies.isEmpty()) {
                    Toast.makeText(this, "Enlace de video no disponible", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The whole movie catalog and its rows are replaced with the refreshed list, even
                // when the requested movie is not found in it.
                fullMovieList = new ArrayList<>(refreshedMovies);
                distributeMoviesToRows(fullMovieList);
                MediaItemModel refreshed = null;
                for (MediaItemModel item : refreshedMovies) {
                    if (item == null) continue;
                    // An item matches by case-insensitive slug (only when this item's slug is
                    // non-empty) or by equal id. The first match with a non-blank URL wins.
                    boolean matchSlug = mediaItem.getSlug() != null && !mediaItem.getSlug().isEmpty() && mediaItem.getSlug().equalsIgnoreCase(item.getSlug());
                    boolean matchId = mediaItem.getId() != null && mediaItem.getId().equals(item.getId());
                    // Only items with a non-blank URL are accepted. This means the recursive call
                    // below always gets past the blank-URL branch and cannot refresh again in a
                    // loop.
                    if ((matchSlug || matchId) && item.getVideoUrl() != null && !item.getVideoUrl().trim().isEmpty()) {
                        refreshed = item;
                        break;
                    }
                }
                if (refreshed != null) {
                    startMoviePlayback(refreshed, startPositionMs);
                } else {
                    Toast.makeText(this, "Enlace de video no disponible", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        try {
            // Save previous state before opening movie
            if (!isFullscreen) {
                returnStageMode = currentStageMode;
            }

            // Hide Movies NestedScrollView
            if (moviesNestedScrollView != null) {
                moviesNestedScrollView.setVisibility(View.GONE);
            }

            // Make hero visible
            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);

            // Set movie-specific active props
            currentPlayingSeries = null;
            currentPlayingEpisode = null;
            currentSeriesEpisodes.clear();
            currentEpisodeIndex = -1;
            currentPlayingMovie = mediaItem;

            updateVodOverlayButtons(true, false);
            updateTopNavTabStyles(1);

            if (ivPlayerWatermarkLogo != null) {
                ivPlayerWatermarkLogo.setVisibility(View.VISIBLE);
                ivPlayerWatermarkLogo.setImageResource(R.drawable.logo_seriexion);
            }

            updatePlayerReactionButtons("movie", mediaItem.getId());
            updatePlayerFavoriteButton();
            reportAnalyticsView("movie", mediaItem.getId(), mediaItem.getTitle(), mediaItem.getSlug());
            scheduleRemoteSatelliteSync(2500L);

            // Titles, overlays and playback are updated only when a player exists. The tracking
            // state, buttons and analytics above change regardless.
            if (player != null) {
                player.stop();
                player.clearMediaItems();

                if (tvPlayerTitle != null) {
                    tvPlayerTitle.setText(mediaItem.getTitle());
                }
                if (tvPlayerSubtitle != null) {
                    String g = mediaItem.getGenre() != null ? mediaItem.getGenre() : "PELICULAS";
                    tvPlayerSubtitle.setText(g + " • SerieXion VOD");
                }
                if (tvPlayerChannelBug != null) {
                    String qualityTag = mediaItem.is4k() ? "4K UHD" : "1080p";
                    tvPlayerChannelBug.setText("🎬 " + mediaItem.getTitle() + " • " + qualityTag);
                }

                if (tvInfoChannelTitle != null) {
                    tvInfoChannelTitle.setText("🎬  " + mediaItem.getTitle());
                }
                if (tvInfoChannelGenre != null) {
                    String g = mediaItem.getGenre() != null ? mediaItem.getGenre() : "Cine HD";
                    tvInfoChannelGenre.setText("• PELÍCULA  " + g);
                }
                if (tvInfoCurrentShow != null) {
                    tvInfoCurrentShow.setText("🎬 Reproduciendo: " + mediaItem.getTitle());
                }
                if (tvInfoNextShow != null) {
                    tvInfoNextShow.setText("OK: Pantalla Completa • ⏪⏩ Adelantar/Retroceder 10s");
                }

                prepareAndPlayAuthMedia(mediaItem.getVideoUrl(), startPositionMs);
                // The first play enters fullscreen. When already fullscreen, only the controls are
                // re-shown.
                if (!isFullscreen) {
                    toggleFullscreen();
                } else {
                    showFullscreenControls();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error al reproducir película: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openSeriesDetail(SeriesModel series) {
        if (series == null) return;
        showSeriesDetailDialog(series);
    }

    /**
     * Builds the series detail dialog. If the series has no episodes yet, they are fetched first
     * and the list is rendered when they arrive.
     */
    private void showSeriesDetailDialog(SeriesModel series) {
        if (series == null) return;
        if (isFinishing() || isDestroyed()) return;
        try {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_series_detail, null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            ImageView ivPoster = dialogView.findViewById(R.id.ivSeriesDetailPoster);
            TextView tvTitle = dialogView.findViewById(R.id.tvSeriesDetailTitle);
            TextView tvMeta = dialogView.findViewById(R.id.tvSeriesDetailMeta);
            TextView tvSynopsis = dialogView.findViewById(R.id.tvSeriesDetailSynopsis);
            TextView tvSeasonsLabel = dialogView.findViewById(R.id.tvSeriesSeasonsLabel);
            Button btnPlayMain = dialogView.findViewById(R.id.btnSeriesPlayMain);
            Button btnSwitchOther = dialogView.findViewById(R.id.btnSeriesSwitchOther);
            Button btnClose = dialogView.findViewById(R.id.btnSeriesClose);
            LinearLayout llSeasonTabs = dialogView.findViewById(R.id.llSeriesSeasonTabs);
            TextView tvEmptyEpisodes = dialogView.findViewById(R.id.tvSeriesEpisodesStatus);
            RecyclerView rvEpisodes = dialogView.findViewById(R.id.rvSeriesEpisodes);

            if (tvSeasonsLabel != null) {
                tvSeasonsLabel.setText(SxI18n.t(this, "series_seasons_label"));
            }
            if (btnSwitchOther != null) {
                btnSwitchOther.setText(SxI18n.t(this, "series_other_btn"));
            }
            if (btnClose != null) {
                btnClose.setText(SxI18n.t(this, "movie_close_btn"));
            }

            if (tvTitle != null) tvTitle.setText(series.getTitle());
            if (tvSynopsis != null) tvSynopsis.setText(series.getSynopsis());
            if (ivPoster != null && series.getPosterUrl() != null && !series.getPosterUrl().isEmpty()) {
                Glide.with(this).load(series.getPosterUrl()).dontAnimate()
                        .placeholder(R.drawable.logo_seriexion_3d).error(R.drawable.logo_seriexion_3d).into(ivPoster);
            }

            // The "other series" button is shown only when the catalog holds more than one series.
            // Its list excludes entries whose slug equals this one's, ignoring case.
            if (btnSwitchOther != null && fullSeriesList.size() > 1) {
                btnSwitchOther.setVisibility(View.VISIBLE);
                btnSwitchOther.setOnClickListener(v -> {
                    dialog.dismiss();
                    List<SeriesModel> others = new ArrayList<>();
                    for (SeriesModel item : fullSeriesList) {
                        if (!item.getSlug().equalsIgnoreCase(series.getSlug())) {
                            others.add(item);
                        }
                    }
                    // If every entry shares this slug, the right guide opens in mode 2 instead of
                    // an empty picker.
                    if (others.isEmpty()) {
                        openRightGuideToMode(2);
                        return;
                    }

                    String[] items = new String[others.size()];
                    for (int i = 0; i < others.size(); i++) {
                        items[i] = others.get(i).getTitle() + " (" + others.get(i).getTotalSeasons() + " " + SxI18n.t(this, "temp_prefix").trim() + " • " + others.get(i).getTotalEpisodes() + SxI18n.t(this, "caps_suffix") + ")";
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(SxI18n.t(this, "series_other_btn"))
                            .setItems(items, (d, which) -> openSeriesDetail(others.get(which)))
                            .setNegativeButton(SxI18n.t(this, "close"), null)
                            .show();
                });
            }

            if (btnClose != null) {
                btnClose.setOnClickListener(v -> dialog.dismiss());
            }

            rvEpisodes.setLayoutManager(new LinearLayoutManager(this));
            SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            // Progress keys prefer the slug and fall back to the id when the slug is null or
            // empty.
            String seriesId = series.getSlug() != null && !series.getSlug().isEmpty() ? series.getSlug() : series.getId();
            String currentEpKey = currentPlayingEpisode != null ? currentPlayingEpisode.getStorageKey() : "";

            Runnable renderEpisodesTask = () -> {
                List<EpisodeModel> episodes = new ArrayList<>(series.getEpisodes());
                // Sorts by season, then by episode. The season list built next is therefore
                // ascending, and the resume search visits episodes in viewing order.
                Collections.sort(episodes, (a, b) -> {
                    int cmp = Integer.compare(a.getSeasonNumber(), b.getSeasonNumber());
                    if (cmp == 0) {
                        return Integer.compare(a.getEpisodeNumber(), b.getEpisodeNumber());
                    }
                    return cmp;
                });

                List<Integer> seasons = new ArrayList<>();
                for (EpisodeModel e : episodes) {
                    if (!seasons.contains(e.getSeasonNumber())) {
                        seasons.add(e.getSeasonNumber());
                    }
                }
                // Falls back to the series' own season list, then to a single season 1, so the tab
                // code always has at least one season.
                if (seasons.isEmpty() && !series.getSeasonsList().isEmpty()) {
                    seasons.addAll(series.getSeasonsList());
                }
                if (seasons.isEmpty()) {
                    seasons.add(1);
                }

                if (tvMeta != null) {
                    String meta = series.getYear() + " • " + series.getGenre() + " • " + seasons.size() + " " + SxI18n.t(this, "temp_prefix").trim() + " • " + episodes.size() + SxI18n.t(this, "caps_suffix");
                    tvMeta.setText(meta);
                }

                // With no episodes the play button is disabled and rendering stops before the
                // adapter and tabs are created.
                if (episodes.isEmpty()) {
                    if (tvEmptyEpisodes != null) {
                        tvEmptyEpisodes.setText(SxI18n.t(this, "series_no_eps"));
                        tvEmptyEpisodes.setVisibility(View.VISIBLE);
                    }
                    if (btnPlayMain != null) {
                        btnPlayMain.setEnabled(false);
                        btnPlayMain.setText(SxI18n.t(this, "series_no_eps_btn"));
                    }
                    return;
                } else {
                    if (tvEmptyEpisodes != null) {
                        tvEmptyEpisodes.setVisibility(View.GONE);
                    }
                }

                // Find target playback item (Resume or first)
                String targetKey = prefs.getString("series_last_ep_" + seriesId, "");
                EpisodeModel targetEp = null;
                long resumeMs = 0;
                for (EpisodeModel e : episodes) {
                    long savedPos = prefs.getLong("ep_pos_" + e.getStorageKey(), 0L);
                    // Breaking here lets the last-watched episode override an earlier pick made by
                    // the fallback rule below.
                    if (!targetKey.isEmpty() && targetKey.equals(e.getStorageKey()) && savedPos > 15000) {
                        resumeMs = savedPos;
                        targetEp = e;
                        break;
                    }
                    if (targetEp == null && savedPos > 15000) {
                        resumeMs = savedPos;
                        targetEp = e;
                    }
                }
                if (targetEp == null) {
                    targetEp = episodes.get(0);
                }

                final EpisodeModel playTarget = targetEp;
                final long playResumeMs = resumeMs;

                if (btnPlayMain != null) {
                    btnPlayMain.setEnabled(true);
                    String btnText = "";
                    // resumeMs is either 0 or above 15000, so the continue label appears exactly
                    // when there is a saved position.
                    if (playResumeMs > 15000) {
                        btnText = SxI18n.t(this, "movie_continue_btn") + " " + playTarget.getEpisodeCode();
                    } else {
                        btnText = SxI18n.t(this, "series_watch_btn") + " " + playTarget.getEpisodeCode();
                    }
                    btnPlayMain.setText(btnText);
                    btnPlayMain.setOnClickListener(v -> {
                        dialog.dismiss();
                        startSeriesEpisodePlayback(series, episodes, playTarget, playResumeMs);
                    });
                }

                // Selected season state
                final int[] selectedSeason = new int[1];
                // Opens on the season of the episode currently playing in this series. Otherwise
                // it opens on the resume target's season, and if that season is not in the list,
                // on the first one.
                if (currentPlayingSeries != null && seriesId.equals(currentPlayingSeries.getSlug())
                        && currentPlayingEpisode != null) {
                    selectedSeason[0] = currentPlayingEpisode.getSeasonNumber();
                } else {
                    selectedSeason[0] = playTarget.getSeasonNumber();
                }
                if (!seasons.contains(selectedSeason[0])) {
                    selectedSeason[0] = seasons.get(0);
                }

                // The adapter starts empty. updateSeasonTabs fills it with the selected season's
                // episodes. currentEpKey is the playing episode's key, captured when the dialog
                // was built.
                EpisodeAdapter adapter = new EpisodeAdapter(new ArrayList<>(), currentEpKey, episode -> {
                    long savedPos = prefs.getLong("ep_pos_" + episode.getStorageKey(), 0L);
                    dialog.dismiss();
                    // Positions of 15000 ms or less start the episode from the beginning, matching
                    // the resume rule above.
                    startSeriesEpisodePlayback(series, episodes, episode, savedPos > 15000 ? savedPos : 0);
                });
                rvEpisodes.setAdapter(adapter);

                final List<TextView> seasonTabViews = new ArrayList<>();
                // seasonTabViews.get(i) corresponds to seasons.get(i) because both are filled in
                // the same loop order. If the tab container is absent, only the episode filter
                // runs.
                Runnable updateSeasonTabs = () -> {
                    for (int i = 0; i < seasonTabViews.size(); i++) {
                        int season = seasons.get(i);
                        TextView tab = seasonTabViews.get(i);
                        boolean isSelected = (season == selectedSeason[0]);
                        tab.setBackgroundResource(isSelected ? R.drawable.bg_tab_active_orange : R.drawable.bg_tab_inactive_dark);
                        tab.setTextColor(isSelected ? 0xFFFFFFFF : 0xFF94A3B8);
                    }
                    // Filter episodes for selected season
                    List<EpisodeModel> filtered = new ArrayList<>();
                    for (EpisodeModel e : episodes) {
                        if (e.getSeasonNumber() == selectedSeason[0]) {
                            filtered.add(e);
                        }
                    }
                    adapter.updateEpisodes(filtered);
                };

                if (llSeasonTabs != null) {
                    // Clears any existing tabs before rebuilding one per season.
                    llSeasonTabs.removeAllViews();
                    for (int season : seasons) {
                        TextView tab = new TextView(this);
                        tab.setText(SxI18n.t(this, "series_season_item") + season);
                        tab.setTextSize(11.5f);
                        tab.setTypeface(null, Typeface.BOLD);
                        tab.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
                        tab.setFocusable(true);
                        tab.setClickable(true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, dpToPx(8), 0);
                        tab.setLayoutParams(lp);
                        tab.setOnClickListener(v -> {
                            selectedSeason[0] = season;
                            updateSeasonTabs.run();
                        });
                        llSeasonTabs.addView(tab);
                        seasonTabViews.add(tab);
                    }
                }

                updateSeasonTabs.run();

                // Posted so focus is requested after the list has been laid out, and only when the
                // play button is usable.
                rvEpisodes.post(() -> {
                    if (btnPlayMain != null && btnPlayMain.isEnabled()) {
                        btnPlayMain.requestFocus();
                    }
                });
            };

            // The loaded episodes, seasons and totals are copied into this same series object.
            // Later opens of it then render directly without fetching.
            if (series.getEpisodes().isEmpty()) {
                if (tvMeta != null) {
                    tvMeta.setText(series.getYear() + " • " + series.getGenre() + " • " + SxI18n.t(this, "series_loading_btn"));
                }
                if (tvEmptyEpisodes != null) {
                    tvEmptyEpisodes.setText(SxI18n.t(this, "series_loading_eps"));
                    tvEmptyEpisodes.setVisibility(View.VISIBLE);
                }
                if (btnPlayMain != null) {
                    btnPlayMain.setEnabled(false);
                    btnPlayMain.setText(SxI18n.t(this, "series_loading_btn"));
                }
                String seriesIdForLoad = series.getSlug() != null && !series.getSlug().isEmpty() ? series.getSlug() : series.getId();
                ConfigManager.fetchSeriesDetail(this, seriesIdForLoad, loadedSeries -> {
                    if (loadedSeries != null && !loadedSeries.getEpisodes().isEmpty()) {
                        series.getEpisodes().clear();
                        series.getEpisodes().addAll(loadedSeries.getEpisodes());
                        series.getSeasonsList().clear();
                        series.getSeasonsList().addAll(loadedSeries.getSeasonsList());
                        series.setTotalSeasons(loadedSeries.getTotalSeasons());
                        series.setTotalEpisodes(loadedSeries.getTotalEpisodes());
                        // Renders only if the dialog is still open and the activity alive.
                        // Otherwise the data is kept for the next open.
                        if (dialog.isShowing() && !isFinishing() && !isDestroyed()) {
                            renderEpisodesTask.run();
                        }
                    } else if (dialog.isShowing() && !isFinishing() && !isDestroyed()) {
                        if (tvEmptyEpisodes != null) {
                            tvEmptyEpisodes.setText("No se pudieron cargar los capítulos. Verifica tu conexión.");
                            tvEmptyEpisodes.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                renderEpisodesTask.run();
            }

            // The dialog is shown after it is filled. A pending fetch may update it afterwards.
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(this, "Error abriendo serie: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
