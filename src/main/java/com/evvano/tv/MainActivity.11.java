package com.evvano.tv;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private LinearLayout mainHeroContainer;
    private PlayerView livePlayerView;
    private androidx.core.widget.NestedScrollView moviesNestedScrollView;
    private ExoPlayer player;

    private TextView tvInfoChannelTitle, tvInfoChannelGenre, tvInfoCurrentShow, tvInfoNextShow;

    private int currentChannelIndex = 0;
    private boolean isFullscreen = false;

    private List<Channel> masterCatalog = new ArrayList<>();

    private ImageView ivPlayerWatermarkLogo;
    private TextView tvPlayerTitle, tvPlayerSubtitle, tvPlayerChannelBug;
    private MediaItemModel currentPlayingMovie = null;
    private SeriesModel currentPlayingSeries = null;
    private final java.util.List<EpisodeModel> currentSeriesEpisodes = new java.util.ArrayList<>();
    private EpisodeModel currentPlayingEpisode = null;
    private int currentEpisodeIndex = -1;

    private String currentStageMode = "home";
    private String returnStageMode = "home";

    private int tvStreamRetryCount = 0;
    private int currentChannelBackupIndex = 0;
    private int tvBufferingTicks = 0;

    private final Handler tvStreamWatchdogHandler = new Handler(Looper.getMainLooper());

    private void startSeriesEpisodePlayback(SeriesModel series, List<EpisodeModel> episodes, EpisodeModel targetEp, long resumeMs) {
        if (series == null || targetEp == null) { Toast.makeText(MainActivity.this, "Enlace de capítulo no disponible", Toast.LENGTH_SHORT).show(); return; }
        SharedPreferences accessPrefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(accessPrefs)) {
            // When access is blocked, playback is stopped and the queue emptied before the support
            // dialog opens, so nothing keeps playing behind it.
            try { if (player != null) { player.stop(); player.clearMediaItems(); } } catch (Exception ignored) {}
            runOnUiThread(this::showSupportDialog);
            return;
        }
        // Sin URL directa: hace falta una sesión vinculada para pedir un enlace nuevo del capítulo.
        if ((targetEp.getVideoUrl() == null || targetEp.getVideoUrl().trim().isEmpty())) {
            String epToken = accessPrefs.getString("tv_auth_token", "").trim();
            // The saved token must be non-empty and contain at least one dot; anything else counts
            // as unlinked and opens the QR registration dialog instead of fetching.
            if (epToken.isEmpty() || !epToken.contains(".")) {
                Toast.makeText(this, "🔐 Vincula tu cuenta con Google (QR) para ver los capítulos en HD", Toast.LENGTH_LONG).show();
                runOnUiThread(this::showRegistrationDialog);
                return;
            }
            Toast.makeText(MainActivity.this, "🔄 Actualizando enlace seguro del capítulo...", Toast.LENGTH_SHORT).show();
            String seriesKey = (series.getSlug() != null && !series.getSlug().isEmpty()) ? series.getSlug() : series.getId();
            // Episode lists are looked up by slug, falling back to id when the slug is empty; the
            // same key names the "series_last_ep_" preference below.
            ConfigManager.fetchSeriesDetail(MainActivity.this, seriesKey, fresh -> {
                if (isFinishing() || isDestroyed() || fresh == null || fresh.getEpisodes().isEmpty()) { Toast.makeText(MainActivity.this, "Enlace de capítulo no disponible", Toast.LENGTH_SHORT).show(); return; }
                // The series' own episode list is replaced in place with the fresh copy, so later
                // reads of series.getEpisodes() see the new links.
                series.getEpisodes().clear();
                series.getEpisodes().addAll(fresh.getEpisodes());
                EpisodeModel freshEp = null;
                for (EpisodeModel e : fresh.getEpisodes()) {
                    if (e != null && targetEp.getStorageKey().equals(e.getStorageKey()) && e.getVideoUrl() != null && !e.getVideoUrl().trim().isEmpty()) {
                        freshEp = e; break;
                    }
                }
                // The recursive call only ever receives an episode with a non-blank URL, so it
                // skips this branch and at most one refetch happens per request.
                if (freshEp != null) startSeriesEpisodePlayback(series, new ArrayList<>(fresh.getEpisodes()), freshEp, resumeMs);
                else Toast.makeText(MainActivity.this, "Enlace de capítulo no disponible", Toast.LENGTH_SHORT).show();
            });
            return;
        }
        try {
            // The stage is only remembered when entering from outside fullscreen; chaining
            // episodes while already fullscreen keeps the original place to return to.
            if (!isFullscreen) returnStageMode = currentStageMode;
            if (moviesNestedScrollView != null) moviesNestedScrollView.setVisibility(View.GONE);
            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);
            currentPlayingMovie = null;
            currentPlayingSeries = series;
            currentSeriesEpisodes.clear();
            // With no list given, the target episode alone becomes the list, so no next episode is
            // offered.
            if (episodes != null) currentSeriesEpisodes.addAll(episodes); else currentSeriesEpisodes.add(targetEp);
            currentPlayingEpisode = targetEp;
            // The index stays -1 when the target's storage key is not in the list, which disables
            // the next-episode lookups here and in playNextSeriesEpisode.
            currentEpisodeIndex = -1;
            for (int i = 0; i < currentSeriesEpisodes.size(); i++) {
                if (currentSeriesEpisodes.get(i).getStorageKey().equals(targetEp.getStorageKey())) { currentEpisodeIndex = i; break; }
            }
            String seriesKey = (series.getSlug() != null && !series.getSlug().isEmpty()) ? series.getSlug() : series.getId();
            accessPrefs.edit().putString("series_last_ep_" + seriesKey, targetEp.getStorageKey()).apply();
            updateVodOverlayButtons(true, true);
            updateTopNavTabStyles(2);
            if (ivPlayerWatermarkLogo != null) { ivPlayerWatermarkLogo.setVisibility(View.VISIBLE); ivPlayerWatermarkLogo.setImageResource(R.drawable.logo_seriexion); }
            updatePlayerReactionButtons("series", series.getId());
            updatePlayerFavoriteButton();
            reportAnalyticsView("series", series.getId(), series.getTitle(), series.getSlug(), targetEp.getEpisodeCode());
            scheduleRemoteSatelliteSync(2500);
            // Labels and playback are only touched when the player exists; without it the series
            // state above is still set but nothing plays.
            if (player != null) {
                player.stop(); player.clearMediaItems();
                if (tvPlayerTitle != null) tvPlayerTitle.setText(series.getTitle() + " • " + targetEp.getEpisodeCode());
                if (tvPlayerSubtitle != null) tvPlayerSubtitle.setText(targetEp.getTitle() + " • " + targetEp.getResolution());
                if (tvPlayerChannelBug != null) tvPlayerChannelBug.setText("📚 " + series.getTitle() + " " + targetEp.getEpisodeCode());
                if (tvInfoChannelTitle != null) tvInfoChannelTitle.setText("📚  " + series.getTitle() + " • " + targetEp.getEpisodeCode());
                if (tvInfoChannelGenre != null) tvInfoChannelGenre.setText("• SERIE  " + series.getGenre() + " • " + targetEp.getResolution());
                if (tvInfoCurrentShow != null) tvInfoCurrentShow.setText("▶ Ahora: " + targetEp.getEpisodeCode() + " - " + targetEp.getTitle());
                if (tvInfoNextShow != null) {
                    if (currentEpisodeIndex >= 0 && currentEpisodeIndex + 1 < currentSeriesEpisodes.size()) {
                        EpisodeModel nextEp = currentSeriesEpisodes.get(currentEpisodeIndex + 1);
                        tvInfoNextShow.setText("Siguiente: " + nextEp.getEpisodeCode() + " - " + nextEp.getTitle());
                    } else tvInfoNextShow.setText("Último capítulo disponible • ARRIBA: Capítulos");
                }
                prepareAndPlayAuthMedia(targetEp.getVideoUrl(), resumeMs);
                // Entering fullscreen on the first episode; later episodes just show the controls
                // again instead of toggling fullscreen off.
                if (!isFullscreen) toggleFullscreen(); else showFullscreenControls();
            }
        } catch (Exception e) { Toast.makeText(MainActivity.this, "Error al reproducir capítulo: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    private boolean playNextSeriesEpisode(boolean notifyNoNext) {
        if (currentPlayingSeries != null && !currentSeriesEpisodes.isEmpty() && currentEpisodeIndex >= 0 && currentEpisodeIndex + 1 < currentSeriesEpisodes.size()) {
            EpisodeModel nextEp = currentSeriesEpisodes.get(currentEpisodeIndex + 1);
            Toast.makeText(MainActivity.this, "⏭ Siguiente capítulo: " + nextEp.getEpisodeCode() + " - " + nextEp.getTitle(), Toast.LENGTH_LONG).show();
            // A copy is passed because startSeriesEpisodePlayback clears currentSeriesEpisodes
            // before refilling it from this argument; passing the field itself would leave it
            // empty.
            startSeriesEpisodePlayback(currentPlayingSeries, new ArrayList<>(currentSeriesEpisodes), nextEp, 0);
            return true;
        }
        if (notifyNoNext) Toast.makeText(MainActivity.this, "Ya estás en el último capítulo disponible", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void clearFinishedEpisodePosition() {
        if (currentPlayingEpisode == null) return;
        getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).edit()
                .remove("ep_pos_" + currentPlayingEpisode.getStorageKey()).apply();
    }

    private void saveCurrentMoviePosition() {
        if (player == null) return;
        long currentPos = player.getCurrentPosition();
        long duration = player.getDuration();
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (currentPlayingEpisode != null && currentPlayingSeries != null) {
            String epKey = "ep_pos_" + currentPlayingEpisode.getStorageKey();
            // The position is kept only past 5 s and before 95 %, or always past 5 s when the
            // duration is unknown. For a 2,400,000 ms episode the cut-off is 2,280,000 ms; at
            // 2,300,000 ms the entry is removed so it starts from the beginning next time.
            if (currentPos > 5000 && (duration <= 0 || currentPos < duration * 0.95)) {
                prefs.edit().putLong(epKey, currentPos).apply();
            } else if (duration > 0 && currentPos >= duration * 0.95) {
                prefs.edit().remove(epKey).apply();
            }
        } else if (currentPlayingMovie != null) {
            // Movies without an id are keyed by the hash of their title.
            String movieId = "movie_pos_" + (currentPlayingMovie.getId() != null ? currentPlayingMovie.getId() : String.valueOf(currentPlayingMovie.getTitle().hashCode()));
            if (currentPos > 5000 && (duration <= 0 || currentPos < duration * 0.95)) {
                prefs.edit().putLong(movieId, currentPos).apply();
            } else if (duration > 0 && currentPos >= duration * 0.95) {
                prefs.edit().remove(movieId).apply();
            }
        }
    }

    private void recoverCurrentStreamSilently() {
        if (player == null || isFinishing() || isDestroyed()) return;
        try {
            if (isVodActive()) {
                // VOD resumes where it stopped; positions of 2 s or less simply restart from the
                // beginning.
                long resumePos = Math.max(0, player.getCurrentPosition());
                player.prepare();
                if (resumePos > 2000) player.seekTo(resumePos);
                player.setPlayWhenReady(true);
                player.play();
                return;
            }
            if (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) {
                Channel ch = masterCatalog.get(currentChannelIndex);
                // Channels whose slug or name contains "seriexion" are restarted through
                // playLinearChannelSegment instead of re-preparing the current item.
                if (ch != null && ((ch.getSlug() != null && ch.getSlug().contains("seriexion")) || (ch.getName() != null && ch.getName().toLowerCase().contains("seriexion")))) {
                    playLinearChannelSegment(ch);
                    return;
                }
            }
            // For other live streams, jump back to the live edge before preparing again.
            player.seekToDefaultPosition();
            player.prepare();
            player.setPlayWhenReady(true);
            player.play();
        } catch (Exception ignored) {}
    }

    private void initPlayer() {
        if (player != null) return;

        // Renderers sin extensiones, con fallback de decodificador
        androidx.media3.exoplayer.DefaultRenderersFactory renderersFactory = new androidx.media3.exoplayer.DefaultRenderersFactory(this)
                .setExtensionRendererMode(androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .setEnableDecoderFallback(true);

        // Playback starts once 1.2 s are buffered, or 2.2 s after a stall; loading keeps 10–22 s
        // ahead, and with time not prioritized it also stops at 8 MB even below 10 s.
        androidx.media3.exoplayer.DefaultLoadControl loadControl = new androidx.media3.exoplayer.DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        10000,  // minBufferMs
                        22000,  // maxBufferMs
                        1200,   // bufferForPlaybackMs
                        2200    // bufferForPlaybackAfterRebufferMs
                )
                .setTargetBufferBytes(8 * 1024 * 1024) // 8 MB
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false) // sin búfer hacia atrás
                .build();

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .build();
        livePlayerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // A stream that reaches READY resets both retry counters, so each new failure
                    // gets the full four retries.
                    tvStreamRetryCount = 0;
                    tvBufferingTicks = 0;
                    if (masterCatalog != null && currentChannelIndex < masterCatalog.size()) {
                        // Stored so initPlayer can tune this channel again on the next start.
                        getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE)
                                .edit().putString("last_channel_id", masterCatalog.get(currentChannelIndex).getId()).apply();
                    }
                } else if (state == Player.STATE_ENDED) {
                    // Al terminar un capítulo se pasa al siguiente
                    if (currentPlayingEpisode != null && currentPlayingSeries != null) {
                        clearFinishedEpisodePosition();
                        // With no next episode, the series detail dialog opens instead.
                        if (!playNextSeriesEpisode(false)) showSeriesDetailDialog(currentPlayingSeries);
                    } else if (currentPlayingMovie != null) {
                        openRightGuideToMode(1);
                    } else {
                        recoverCurrentStreamSilently();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Falling behind the live window is recovered at once and does not count as a
                // retry.
                if (error.getCause() instanceof BehindLiveWindowException) {
                    recoverCurrentStreamSilently();
                    return;
                }
                // Up to four retries. The first in VOD refreshes the token off the main thread,
                // then posts the recovery back to the main looper; the rest wait 1.2 s.
                if (tvStreamRetryCount < 4) {
                    tvStreamRetryCount++;
                    if (tvStreamRetryCount == 1 && isVodActive()) {
                        // Primer reintento en VOD: refrescar el token fuera del hilo UI y recuperar el stream.
                        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
                            ConfigManager.refreshAuthTokenSync(MainActivity.this);
                            tvStreamWatchdogHandler.postDelayed(() -> recoverCurrentStreamSilently(), 600L);
                        });
                        return;
                    }
                    tvStreamWatchdogHandler.postDelayed(() -> {
                        if (isVodActive()) recoverCurrentStreamSilently();
                        else playChannelIndex(currentChannelIndex);
                    }, 1200);
                    return;
                }
                // After four failures, VOD keeps reconnecting, while live channels move on to
                // backup streams.
                tvStreamRetryCount = 0;
                if (isVodActive()) {
                    Toast.makeText(MainActivity.this, "Reconectando señal...", Toast.LENGTH_SHORT).show();
                    recoverCurrentStreamSilently();
                    return;
                }

                Channel currentCh = (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) ? masterCatalog.get(currentChannelIndex) : null;
                if (currentCh != null && currentCh.getBackupStreams() != null && currentChannelBackupIndex < currentCh.getBackupStreams().size()) {
                    String backupUrl = currentCh.getBackupStreams().get(currentChannelBackupIndex);
                    // The backup index advances even when the entry is blank, so that entry is
                    // never tried again for this channel.
                    currentChannelBackupIndex++;
                    if (backupUrl != null && !backupUrl.trim().isEmpty()) {
                        playChannelWithExplicitUrl(currentCh, backupUrl);
                        return;
                    }
                }

                // Sin respaldo disponible: pasar al siguiente canal
                tvStreamRetryCount = 0;
                    
                    if (masterCatalog != null && !masterCatalog.isEmpty()) {
                    // Wraps around: a failure on the last channel (size - 1) goes to channel 0.
                    int nextIdx = (currentChannelIndex < masterCatalog.size() - 1) ? currentChannelIndex + 1 : 0;
                        playChannelIndex(nextIdx);
                    }
            }
        });
        // Removing first keeps exactly one watchdog pending; the first check runs 4 s after the
        // player is built.
        tvStreamWatchdogHandler.removeCallbacks(tvStreamWatchdogRunnable);
        tvStreamWatchdogHandler.postDelayed(tvStreamWatchdogRunnable, 4000);

        // Retoma el último canal sintonizado
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String lastId = prefs.getString("last_channel_id", "");
        // Channel 0 is used when no channel was saved or the saved id is no longer in the catalog.
        int targetIndex = 0;
        if (!lastId.isEmpty()) {
            for (int i = 0; i < masterCatalog.size(); i++) {
                if (masterCatalog.get(i).getId().equals(lastId)) {
                    targetIndex = i;
                    break;
                }
            }
        }
        playChannelIndex(targetIndex);
    }

    private void showChannelErrorDialog(String reason) {
        if (isFinishing() || isDestroyed()) return;
        // The failed stream is stopped before the dialog is shown.
        if (player != null) player.stop();
        runOnUiThread(() -> {
            new AlertDialog.Builder(MainActivity.this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                    .setTitle("⚠️ Canal no disponible")
                    .setMessage("No se pudo reproducir este canal (" + reason + ").")
                    .setCancelable(true)
                    .setPositiveButton("Reintentar", (d, w) -> playChannelIndex(currentChannelIndex))
                    .setNegativeButton("Abrir Guía", (d, w) -> showRightGuide())
                    .setNeutralButton("Cerrar", null)
                    .show();
        });
    }

    private void playChannel(Channel channel) {
        if (channel == null) return;
        // Al sintonizar un canal se limpia el estado VOD.
        currentPlayingMovie = null;
        currentPlayingSeries = null;
        currentPlayingEpisode = null;
        currentSeriesEpisodes.clear();
        currentEpisodeIndex = -1;

        // Matching is by id first, then by case-insensitive slug or exact URL.
        for (int i = 0; i < masterCatalog.size(); i++) {
            if (masterCatalog.get(i).getId().equals(channel.getId())) {
                playChannelIndex(i);
                return;
            }
        }
        for (int i = 0; i < masterCatalog.size(); i++) {
            if (masterCatalog.get(i).getSlug().equalsIgnoreCase(channel.getSlug())
                    || (channel.getUrl() != null && masterCatalog.get(i).getUrl().equals(channel.getUrl()))) {
                playChannelIndex(i);
                break;
            }
        }
    }

}
