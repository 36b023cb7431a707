package com.evvano.tv;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    // Elementos centrales de reproducción
    private ExoPlayer player;
    private View layoutPlayerTimeline;
    private SeekBar playerSeekBar;
    private TextView tvPlayerCurrentTime;
    private TextView tvPlayerLiveBadgeInfo;

    // Botones overlays del Player (Episodios & Salto)
    private TextView btnOverlayRewind;
    private TextView btnOverlayForward;
    private TextView btnOverlayEpisodes;
    private TextView btnOverlayNextEp;

    private TextView tvDetailTitle;
    private TextView tvDetailTypeBadge;
    private TextView tvDetailYearBadge;
    private TextView tvDetailQualityBadge;
    private TextView tvDetailRatingLine;
    private TextView tvDetailSynopsis;
    private TextView tvDetailGenre;
    private TextView tvDetailLang;
    private TextView tvDetailMeta;

    private final List<EpisodeModel> currentSeriesEpisodes = new ArrayList<>();
    /**
     * Minus one means no episode is selected. Any other value is an index into
     * currentSeriesEpisodes, and the next-episode button checks it against the list size.
     */
    private int currentEpisodeIndex = -1;
    // Control Remoto dynamic level of the Stage
    private String currentStageMode = "home";
    /**
     * Holds the keys built in toggleInspectedFavorite. Movies use their id, or their slug when the
     * id is missing or empty. Series use "series_" plus their slug, or their id, so a series key
     * never matches a plain movie key.
     */
    private Set<String> favoriteSlugs = new HashSet<>();
    private boolean isFullscreen = false;

    // Detalles del película/serie inspeccionada en el panel Hero (sin ir a los details row)
    private MediaItemModel inspectedMovie;
    private SeriesModel inspectedSeries;
    private ImageView ivDetailBackdrop;

    
        /**
         * Shows a movie in the hero panel and clears inspectedSeries, so at most one inspected
         * item is set. playInspectedContent and openInspectedDetails check the movie first and
         * rely on this.
         */
        private void showMovieInInspector(MediaItemModel m) {
        
            if (m == null) return;
            
            this.inspectedMovie = m;
            this.inspectedSeries = null;
            
            // The panel mode is reset only in the browse modes and only when not fullscreen. Home
            // and fullscreen keep their current layout.
            if (!isFullscreen && ("movies".equals(currentStageMode) || "series".equals(currentStageMode)
                    || "favorites".equals(currentStageMode))) {
                setRightPanelMode(false);
            }
            
            if (tvDetailTitle != null) tvDetailTitle.setText(m.getTitle());
            if (tvDetailTypeBadge != null) tvDetailTypeBadge.setText("Película");
            if (tvDetailYearBadge != null) tvDetailYearBadge.setText((m.getYear() != null && !m.getYear().isEmpty()) ? m.getYear() : "2026");
            if (tvDetailQualityBadge != null) tvDetailQualityBadge.setText(m.is4k() ? "4K UHD" : "FULL HD");
            if (tvDetailSynopsis != null) tvDetailSynopsis.setText(m.getSynopsis());
            if (tvDetailGenre != null) tvDetailGenre.setText("Género: " + (m.getGenre() != null ? m.getGenre() : "Cine HD"));
            if (tvDetailRatingLine != null) {
                // Blank or whitespace-only genres fall back here, but the genre line above only
                // falls back on null. An empty genre therefore shows "Género: " there.
                String genre = (m.getGenre() != null && !m.getGenre().trim().isEmpty()) ? m.getGenre().trim() : "Cine HD";
                tvDetailRatingLine.setText("★ 8.8/10  •  " + genre);
            }
            if (tvDetailLang != null) tvDetailLang.setText("Idioma: Español (Latino)");
            if (tvDetailMeta != null) tvDetailMeta.setText("Duración: " + (m.getDuration() != null ? m.getDuration() : "HD"));
            
            updateInspectedFavButton();
            populateSimilarMovies(m);
            
            if (ivDetailBackdrop != null) {
                String bUrl = m.getBackdropUrl();
                // The backdrop falls back to the poster. With neither URL, the logo is set
                // directly, because Glide's error drawable is only used when a load is attempted.
                if (bUrl == null || bUrl.isEmpty()) bUrl = m.getPosterUrl();
                if (bUrl != null && !bUrl.isEmpty()) {
                    Glide.with(this)
                        .load(bUrl)
                        .centerCrop()
                        .placeholder(R.drawable.bg_hero_banner_card)
                        .error(R.drawable.logo_seriexion_3d)
                        .into(ivDetailBackdrop);
                } else {
                    ivDetailBackdrop.setImageResource(R.drawable.logo_seriexion_3d);
                }
            }
            
        }
    
    
    
        /**
         * Mirrors showMovieInInspector and clears inspectedMovie, so the series branch is the only
         * one taken afterwards.
         */
        private void showSeriesInInspector(SeriesModel s) {
        
            if (s == null) return;
            
            this.inspectedSeries = s;
            this.inspectedMovie = null;
            
            if (!isFullscreen && ("movies".equals(currentStageMode) || "series".equals(currentStageMode)
                    || "favorites".equals(currentStageMode))) {
                setRightPanelMode(false);
            }
            
            if (tvDetailTitle != null) tvDetailTitle.setText(s.getTitle());
            if (tvDetailTypeBadge != null) tvDetailTypeBadge.setText("Serie");
            if (tvDetailYearBadge != null) tvDetailYearBadge.setText((s.getYear() != null && !s.getYear().isEmpty()) ? s.getYear() : "2026");
            // Clamped so a series reporting 0 seasons still shows "1 Temp". Episodes below are
            // clamped at 0 to avoid a negative count.
            if (tvDetailQualityBadge != null) tvDetailQualityBadge.setText(Math.max(1, s.getTotalSeasons()) + " Temp");
            if (tvDetailSynopsis != null) tvDetailSynopsis.setText(s.getSynopsis());
            if (tvDetailGenre != null) tvDetailGenre.setText("Género: " + (s.getGenre() != null ? s.getGenre() : "Serie HD"));
            if (tvDetailRatingLine != null) {
                String genre = (s.getGenre() != null && !s.getGenre().trim().isEmpty()) ? s.getGenre().trim() : "Serie HD";
                tvDetailRatingLine.setText("★ 9.1/10  •  " + genre);
            }
            if (tvDetailLang != null) tvDetailLang.setText("Idioma: Español (Latino)");
            if (tvDetailMeta != null) tvDetailMeta.setText("Episodios: " + Math.max(0, s.getTotalEpisodes()) + " capítulos");
            
            updateInspectedFavButton();
            populateSimilarSeries(s);
            
            if (ivDetailBackdrop != null) {
                String bUrl = s.getBackdropUrl();
                if (bUrl == null || bUrl.isEmpty()) bUrl = s.getPosterUrl();
                if (bUrl != null && !bUrl.isEmpty()) {
                    Glide.with(this)
                        .load(bUrl)
                        .centerCrop()
                        .placeholder(R.drawable.bg_hero_banner_card)
                        .error(R.drawable.logo_seriexion_3d)
                        .into(ivDetailBackdrop);
                } else {
                    ivDetailBackdrop.setImageResource(R.drawable.logo_seriexion_3d);
                }
            }
            
        }
    
    
    private void playInspectedContent() {
        if (inspectedMovie != null) {
            playMovie(inspectedMovie);
        } else if (inspectedSeries != null) {
            // Series are not played directly. Both play and details open the series detail, where
            // an episode is chosen.
            openSeriesDetail(inspectedSeries);
        }
    }
    
    private void openInspectedDetails() {
        if (inspectedMovie != null) {
            showMovieDetailDialog(inspectedMovie);
        } else if (inspectedSeries != null) {
            openSeriesDetail(inspectedSeries);
        }
    }
    
    private void toggleInspectedFavorite() {
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String identifier = null;
        if (inspectedMovie != null) {
            identifier = (inspectedMovie.getId() != null && !inspectedMovie.getId().isEmpty()) ? inspectedMovie.getId() : inspectedMovie.getSlug();
        } else if (inspectedSeries != null) {
            identifier = "series_" + ((inspectedSeries.getSlug() != null && !inspectedSeries.getSlug().isEmpty()) ? inspectedSeries.getSlug() : inspectedSeries.getId());
        }
        // Nothing is stored when neither an id nor a slug gives a non-empty key. Adding then
        // removes the same key, so pressing twice restores the list.
        if (identifier == null || identifier.isEmpty()) return;
        
        boolean isAdding = !favoriteSlugs.contains(identifier);
        if (isAdding) {
            favoriteSlugs.add(identifier);
        } else {
            favoriteSlugs.remove(identifier);
        }
        prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
        updateInspectedFavButton();
        android.widget.Toast.makeText(this, isAdding ? "✓ Agregado a Mi Lista" : "Eliminado de Mi Lista", android.widget.Toast.LENGTH_SHORT).show();
    }
    
    private void showMovieDetailDialog(MediaItemModel movie) {
        if (movie == null) return;

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        // This key must stay identical to the one in playMovie. Otherwise the dialog and the
        // resume check read different saved positions. With no id, the title's hashCode is used,
        // so two titles with equal hashes share progress.
        String progressKey = "movie_pos_" + (movie.getId() != null ? movie.getId() : String.valueOf(movie.getTitle().hashCode()));
        long savedPosMs = prefs.getLong(progressKey, 0);

        try {
            View dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_movie_detail, null);
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setView(dialogView)
                    .create();

            if (dialog.getWindow() != null) {
                // Makes the dialog window's own background transparent, so only the inflated
                // layout's background is visible.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
            TextView tvDialogQuality = dialogView.findViewById(R.id.tvDialogQuality);
            TextView tvDialogYear = dialogView.findViewById(R.id.tvDialogYear);
            TextView tvDialogDuration = dialogView.findViewById(R.id.tvDialogDuration);
            TextView tvDialogGenre = dialogView.findViewById(R.id.tvDialogGenre);
            TextView tvDialogSynopsis = dialogView.findViewById(R.id.tvDialogSynopsis);
            ImageView ivDialogPoster = dialogView.findViewById(R.id.ivDialogPoster);
            Button btnPlay = dialogView.findViewById(R.id.btnDialogPlayOrResume);
            Button btnRestart = dialogView.findViewById(R.id.btnDialogRestart);
            Button btnClose = dialogView.findViewById(R.id.btnDialogClose);

            if (tvDialogTitle != null) tvDialogTitle.setText(movie.getTitle());
            if (tvDialogQuality != null) tvDialogQuality.setText(movie.is4k() ? "4K ULTRA HD" : "FULL HD 1080p");
            if (tvDialogYear != null) tvDialogYear.setText((movie.getYear() != null && !movie.getYear().isEmpty()) ? movie.getYear() : "2026");
            if (tvDialogDuration != null) tvDialogDuration.setText(movie.getDuration() != null && !movie.getDuration().isEmpty() ? movie.getDuration() : "HD");
            if (tvDialogGenre != null) tvDialogGenre.setText(movie.getGenre() != null && !movie.getGenre().isEmpty() ? movie.getGenre().toUpperCase(java.util.Locale.US) : "CINE VIP");
            if (tvDialogSynopsis != null) tvDialogSynopsis.setText(movie.getSynopsis() != null && !movie.getSynopsis().isEmpty() ? movie.getSynopsis() : SxI18n.t(this, "movie_synopsis_default"));

            if (btnRestart != null) btnRestart.setText(SxI18n.t(this, "movie_restart_btn"));
            if (btnClose != null) btnClose.setText(SxI18n.t(this, "movie_close_btn"));

            if (ivDialogPoster != null && movie.getPosterUrl() != null && !movie.getPosterUrl().isEmpty()) {
                Glide.with(this)
                        .load(movie.getPosterUrl())
                        .dontAnimate()
                        .placeholder(R.drawable.logo_seriexion)
                        .error(R.drawable.logo_seriexion)
                        .into(ivDialogPoster);
            }

            // Progress at or below 20 s counts as not started. For example, 125000 ms gives 125 s,
            // which shows as "02:05".
            if (savedPosMs > 20000) { // 20 segundos de progreso mínimo
                long totalSec = savedPosMs / 1000;
                long min = totalSec / 60;
                long sec = totalSec % 60;
                String timeStr = String.format(java.util.Locale.getDefault(), "%02d:%02d", min, sec);

                if (btnPlay != null) {
                    btnPlay.setText(SxI18n.t(this, "movie_continue_btn") + " (" + timeStr + ")");
                    btnPlay.setOnClickListener(v -> {
                        dialog.dismiss();
                        startMoviePlayback(movie, savedPosMs);
                    });
                }

                if (btnRestart != null) {
                    btnRestart.setVisibility(View.VISIBLE);
                    btnRestart.setOnClickListener(v -> {
                        // Restart deletes the saved key before playing from 0, so the next open
                        // shows the plain watch button again.
                        prefs.edit().remove(progressKey).apply();
                        dialog.dismiss();
                        startMoviePlayback(movie, 0L);
                    });
                }
            } else {
                if (btnPlay != null) {
                    btnPlay.setText(SxI18n.t(this, "movie_watch_btn"));
                    btnPlay.setOnClickListener(v -> {
                        dialog.dismiss();
                        startMoviePlayback(movie, 0L);
                    });
                }
                if (btnRestart != null) btnRestart.setVisibility(View.GONE);
            }

            if (btnClose != null) {
                btnClose.setOnClickListener(v -> dialog.dismiss());
            }

            dialog.show();
            // Focus goes to the play button so a remote's center key acts on it right away.
            if (btnPlay != null) btnPlay.requestFocus();
        } catch (Exception ex) {
            // Fallback directo a reproducción si hay error al inflar
            startMoviePlayback(movie, savedPosMs);
        }
    }
    
    private void playMovie(MediaItemModel movie) {
        if (movie == null) return;
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String progressKey = "movie_pos_" + (movie.getId() != null ? movie.getId() : String.valueOf(movie.getTitle().hashCode()));
        long savedPosMs = prefs.getLong(progressKey, 0);
        // Uses the same 20 s threshold as the dialog. Above it the user chooses resume or restart;
        // otherwise playback starts at 0 and saved positions up to 20 s are ignored.
        if (savedPosMs > 20000) {
            showMovieDetailDialog(movie);
        } else {
            startMoviePlayback(movie, 0L);
        }
    }

    private void updateVodOverlayButtons(boolean isVod, boolean isSeries) {
        int vodViz = isVod ? View.VISIBLE : View.GONE;
        // The episodes button appears only for series VOD. Live content hides the timeline and
        // jump buttons.
        int haloVisible = (isVod && isSeries) ? View.VISIBLE : View.GONE;
        if (layoutPlayerTimeline != null) {
            layoutPlayerTimeline.setVisibility(vodViz);
        }
        // Ocultar info sobrepuesta de En Vivo si es VOD para evitar duplicidad
        if (tvPlayerLiveBadgeInfo != null) {
           tvPlayerLiveBadgeInfo.setVisibility(isVod ? View.GONE : View.VISIBLE);
        }

        if (btnOverlayRewind != null) btnOverlayRewind.setVisibility(vodViz);
        if (btnOverlayForward != null) btnOverlayForward.setVisibility(vodViz);
        if (btnOverlayEpisodes != null) btnOverlayEpisodes.setVisibility(haloVisible);

        if (btnOverlayNextEp != null) {
           // Shown only when a valid episode is selected and another follows it. For example,
           // index 4 in a list of 5 hides it.
           boolean showNext = isSeries && currentEpisodeIndex >= 0 && currentEpisodeIndex + 1 < currentSeriesEpisodes.size();
           btnOverlayNextEp.setVisibility(showNext ? View.VISIBLE : View.GONE);
        }
    }

    // ==========================================
    // CONTROLES VOD FULL (REWIND/FORWARD/SEEKBAR)
    // ==========================================

    private void seekVodBy(long offsetMs) {
        // A negative position is treated as 0. The result is clamped to [0, duration], but only
        // when duration is known (positive). An unknown duration leaves the upper end open.
        if (!isVodActive() || player == null) return;
        long current = player.getCurrentPosition();
        if (current < 0L) current = 0L;
        long duration = player.getDuration();
        long target = current + offsetMs;
        if (target < 0L) target = 0L;
        if (duration > 0L && target > duration) target = duration;
        player.seekTo(target);

        if (playerSeekBar != null && duration > 0L) {
            // The seek bar counts whole seconds, so 90500 ms sets progress 90. It is left
            // unchanged while duration is unknown.
            playerSeekBar.setProgress((int)(target / 1000L));
        }
        if (tvPlayerCurrentTime != null) {
            tvPlayerCurrentTime.setText(formatTimeMs(target));
        }
        if (isFullscreen) showFullscreenControls();
    }

    private void prepareAndPlayAuthMedia(String url, long startPositionMs) {
        if (player == null || url == null || url.trim().isEmpty()) return;
        String cleanUrl = url.trim();
        // Relative paths are resolved against the portal's HTTPS origin, so they also qualify for
        // the token check below.
        if (cleanUrl.startsWith("/")) {
            cleanUrl = "https://media-portal.example" + cleanUrl;
        }
        
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String token = prefs.getString("tv_auth_token", "").trim();
        Map<String, String> headers = new HashMap<>();
        String appVersion = ConfigManager.getAppVersionName(this);
        int appBuild = ConfigManager.getAppBuildCode(this);
        
        Uri mediaUri = Uri.parse(cleanUrl);
        String mediaHost = mediaUri.getHost();
        // Matches the portal host or any subdomain of it, ignoring case. A host that merely
        // contains the name elsewhere does not match.
        boolean portalHost = mediaHost != null
                && (mediaHost.equalsIgnoreCase("media-portal.example")
                    || mediaHost.toLowerCase(java.util.Locale.US).endsWith(".media-portal.example"));
        // The bearer token is sent only over HTTPS to the portal host. An empty stored token sends
        // no Authorization header.
        boolean sendToken = !token.isEmpty() && portalHost && "https".equalsIgnoreCase(mediaUri.getScheme());
        if (sendToken) {
            headers.put("Authorization", "Bearer " + token);
        }
        headers.put("X-App-Build", String.valueOf(appBuild));
        headers.put("X-App-Version", appVersion);
        headers.put("X-App-Platform", "tv");
        
        String customUA = "Mozilla/5.0 (Linux; GoogleTV; SmartTV; StreamTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36";
        
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(customUA)
                .setDefaultRequestProperties(headers)
                .setAllowCrossProtocolRedirects(!sendToken)
                .setConnectTimeoutMs(20000)
                .setReadTimeoutMs(20000);
                
        DefaultDataSource.Factory dsFactory = new DefaultDataSource.Factory(this, dataSourceFactory);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dsFactory);
        
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(mediaUri)
                .build();
                
        androidx.media3.exoplayer.source.MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
        player.prepare();
        
        // Auto-restore progress if > 5 seconds
        if (startPositionMs > 5000) {
            player.seekTo(startPositionMs);
        } else {
            player.seekTo(0L);
        }
        
        player.setPlayWhenReady(true);
        player.play();
    }

}
