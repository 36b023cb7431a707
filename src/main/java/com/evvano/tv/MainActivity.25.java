package com.evvano.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private ExoPlayer player;
    private TextView tvBottomQualityLabel;
    private MediaItemModel currentPlayingMovie = null;
    private EpisodeModel currentPlayingEpisode = null;

    private final Handler heroCarouselHandler = new Handler(Looper.getMainLooper());

    private final Handler searchDebounceHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService filterExecutor = Executors.newSingleThreadExecutor();

    private int currentChannelIndex = 0;
    private boolean isFullscreen = false;
    private final Handler controlsHideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideControlsRunnable = this::hideFullscreenControls;
    private final Handler tickerHandler = new Handler(Looper.getMainLooper());
    private final Handler remoteTvHandler = new Handler(Looper.getMainLooper());
    private final Handler tvStreamWatchdogHandler = new Handler(Looper.getMainLooper());
    private FreeRewardsTvManager freeRewardsTvManager;

    /**
     * Fire-and-forget. Nothing is sent without a stored session id, and the username is blank
     * unless the user is registered. Each call starts its own executor, and all failures are
     * ignored.
     */
    private void sendTvOtaEventAsync(String stage, String fromVersion, int fromBuild, String toVersion, int toBuild, String detail) {
        SharedPreferences sp = getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE);
        String deviceKey = sp.getString("tv_session_id", "").trim();
        if (deviceKey.isEmpty()) return;
        String username = sp.getBoolean("tv_user_registered", false)
                ? sp.getString("tv_username", "") : "";
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://tvservice.example/api/seriexion/satellite").openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                ConfigManager.applyTvVersionHeaders(this, c);
                c.setRequestProperty("X-Device-Id", deviceKey);
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setDoOutput(true);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("op", "ota_event");
                body.put("device_key", deviceKey);
                body.put("platform", "tv");
                body.put("username", username);
                // Null versions are sent as empty strings so the JSON keys are always present.
                body.put("from_version", fromVersion != null ? fromVersion : "");
                body.put("from_build", fromBuild);
                body.put("to_version", toVersion != null ? toVersion : "");
                body.put("to_build", toBuild);
                body.put("stage", stage);
                // True only when the stage is exactly "installer_opened".
                body.put("installer_opened_only", "installer_opened".equals(stage));
                body.put("detail", detail != null ? detail : "");
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                // Reading the status code makes the request complete. The response body is not
                // used.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Option order matters: positions 0–3 map to audio, subtitles, quality and membership in the
     * click handler.
     */
    private void showPlayerTracksAndQualityDialog() {
        if (player == null) {
            Toast.makeText(this, "Reproductor no inicializado", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] options = {
                "🎵 Pista de Audio",
                "💬 Subtítulos / Idioma (CC)",
                "📺 Calidad de Video (Solo disponibles)",
                "🎁 Membresía, Horas FREE y VIP"
        };
        new AlertDialog.Builder(this)
                .setTitle("⚙ Reproductor & Membresía SerieXion")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        showTvTrackPicker(C.TRACK_TYPE_AUDIO, "🎵 Seleccionar Pista de Audio");
                    } else if (which == 1) {
                        showTvTrackPicker(C.TRACK_TYPE_TEXT, "💬 Seleccionar Subtítulos");
                    } else if (which == 2) {
                        showTvVideoQualityPicker();
                    } else {
                        showTvMembershipAndRewardsDialog();
                    }
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    /**
     * Shows the FREE defaults if there is no token, the request fails or the status is not 200.
     * The network call runs off the UI thread.
     */
    private void showTvMembershipAndRewardsDialog() {
        SharedPreferences sp = getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE);
        String token = sp.getString("tv_auth_token", "").trim();
        Toast.makeText(this, "Consultando estado de membresía y tareas FREE...", Toast.LENGTH_SHORT).show();
        
        Executors.newSingleThreadExecutor().execute(() -> {
            String membershipMessage = "Membresía actual: FREE\nCompleta tareas verificadas o activa VIP para eliminar anuncios y tareas.";
            String vipPayUrl = "https://tvservice.example/pay";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://tvservice.example/api/rewards?platform=tv").openConnection();
                ConfigManager.applyTvVersionHeaders(this, conn);
                if (!token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    org.json.JSONObject root = new org.json.JSONObject(sb.toString());
                    String tier = root.optString("access_tier", "FREE");
                    long secsRem = root.optLong("free_reward_remaining_seconds", 0);
                    int tasksCount = root.optJSONArray("tasks") != null ? root.optJSONArray("tasks").length() : 0;
                    int pubsCount = root.optJSONArray("publications") != null ? root.optJSONArray("publications").length() : 0;
                    if (root.optJSONObject("vip_cta") != null) {
                        // If vip_cta lacks pay_url, the default payment URL is kept.
                        vipPayUrl = root.optJSONObject("vip_cta").optString("pay_url", "https://tvservice.example/pay");
                    }
                    // Seconds are split into hours and leftover minutes; 5430 s shows "1h 30m".
                    // Ads are reported as active unless ads_required is explicitly false.
                    membershipMessage = "Nivel de acceso: " + tier + "\nTiempo FREE_REWARD restante: " + (secsRem / 3600) + "h " + ((secsRem % 3600) / 60) + "m\n"
                            + "Publicidad: " + (root.optBoolean("ads_required", true) ? "Activa en plan FREE/FREE_REWARD" : "0 anuncios (VIP)") + "\n"
                            + "Tareas disponibles: " + tasksCount + " · Publicaciones: " + pubsCount;
                }
                conn.disconnect();
            } catch (Exception ignored) {
            }
            String finalMsg = membershipMessage;
            String finalVipUrl = vipPayUrl;
            // The dialog must be built on the UI thread because this code runs on the executor.
            runOnUiThread(() -> {
                new AlertDialog.Builder(this)
                        .setTitle("👑 Membresía & Recompensas FREE")
                        .setMessage(finalMsg)
                        .setPositiveButton("👑 Activar VIP (Sin Anuncios ni Tareas)", (d, w) -> {
                            // startActivity throws if no app can open the URL; the tap then does
                            // nothing.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalVipUrl));
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        })
                        .setNegativeButton(SxI18n.t(this, "close"), null)
                        .show();
            });
        });
    }

    private void showTvTrackPicker(int trackType, String title) {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();

        // A null override marks the "subtitles off" entry
        if (trackType == C.TRACK_TYPE_TEXT) {
            labels.add("🚫 Desactivados (Sin subtítulos)");
            overrides.add(null);
        }

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                String lang = (format.language != null && !format.language.isEmpty()) ? format.language.toUpperCase(Locale.US) : "UND";
                // The fallback number counts entries already listed, including the "off" entry for
                // subtitles, so the first unlabeled text track is "Pista 2".
                String label = (format.label != null && !format.label.isEmpty()) ? format.label : ("Pista " + (labels.size() + 1));
                labels.add((group.isTrackSelected(i) ? "✓ " : "") + label + " [" + lang + "]");
                overrides.add(new TrackSelectionOverride(trackGroup, i));
            }
        }

        // For subtitles the "off" entry is always present, so this toast can only appear for
        // audio.
        if (labels.isEmpty()) {
            Toast.makeText(this, "Este contenido no tiene pistas alternativas disponibles", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                    // Only the subtitle list holds a null entry. Any real track re-enables its
                    // type and replaces earlier overrides, so one override per type is active at a
                    // time.
                    if (trackType == C.TRACK_TYPE_TEXT && overrides.get(which) == null) {
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                    } else {
                        builder.setTrackTypeDisabled(trackType, false);
                        builder.clearOverridesOfType(trackType);
                        builder.addOverride(overrides.get(which));
                    }
                    player.setTrackSelectionParameters(builder.build());
                    Toast.makeText(this, "Preferencia aplicada: " + labels.get(which).replace("✓ ", ""), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    private void showTvVideoQualityPicker() {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        labels.add("⚡ Automática (Adaptativa)");
        // Index 0 is the automatic entry and is handled by clearing constraints, so these sizes
        // are never applied; they only keep sizes aligned index-for-index with labels.
        sizes.add(new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE});

        // Used only to drop repeated heights; labels keep the order in which tracks are met, not
        // this set's descending order.
        Set<Integer> uniqueHeights = new TreeSet<>(Collections.reverseOrder());
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                int h = format.height;
                int w = format.width;
                // The first supported track with a given height supplies the width for that entry;
                // later tracks of the same height are skipped.
                if (h > 0 && !uniqueHeights.contains(h)) {
                    uniqueHeights.add(h);
                    // For example, 2160 gives "2160p (4K)", 1080 gives "1080p Full HD", 720 gives
                    // "720p HD" and 480 gives "480p SD".
                    String qualityName = h + "p" + (h >= 2160 ? " (4K)" : (h >= 1080 ? " Full HD" : (h >= 720 ? " HD" : " SD")));
                    labels.add(qualityName);
                    // An unknown width (0 or less) becomes MAX_VALUE, so only the height caps
                    // selection. A 1280x720 track gives setMaxVideoSize(1280, 720).
                    sizes.add(new int[]{w > 0 ? w : Integer.MAX_VALUE, h});
                }
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("📺 Calidades Disponibles en Este Stream")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                    if (which == 0) {
                        builder.clearVideoSizeConstraints();
                    } else {
                        builder.setMaxVideoSize(sizes.get(which)[0], sizes.get(which)[1]);
                    }
                    player.setTrackSelectionParameters(builder.build());
                    if (tvBottomQualityLabel != null) {
                        // Strips the leading ⚡ and spaces so the bottom label reads "⚙ Automática
                        // (Adaptativa)" rather than repeating the icon.
                        tvBottomQualityLabel.setText("⚙ " + labels.get(which).replaceAll("^⚡\\s*", ""));
                    }
                    Toast.makeText(this, "Calidad seleccionada: " + labels.get(which), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    @Override
    protected void onStop() {
        // The playback position is saved before the player is stopped, so the stored position is
        // still current.
        super.onStop();
        if (isVodActive()) {
            saveCurrentMoviePosition();
        }
        // The channel index and fullscreen state are stored here for the next start.
        getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("last_channel_index", currentChannelIndex)
                .putBoolean("last_is_fullscreen", isFullscreen)
                .apply();
        // The player is only stopped here; it is released in onDestroy.
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are removed before the player is released so no queued runnable
        // touches a released or null player.
        tickerHandler.removeCallbacksAndMessages(null);
        remoteTvHandler.removeCallbacksAndMessages(null);
        searchDebounceHandler.removeCallbacksAndMessages(null);
        heroCarouselHandler.removeCallbacksAndMessages(null);
        tvStreamWatchdogHandler.removeCallbacksAndMessages(null);
        if (freeRewardsTvManager != null) {
            freeRewardsTvManager.destroy();
            freeRewardsTvManager = null;
        }
        // shutdownNow also interrupts a filter task that is running.
        filterExecutor.shutdownNow();
        controlsHideHandler.removeCallbacks(hideControlsRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Playback counts as VOD when either a movie or an episode is set; otherwise no position is
     * saved.
     */
    private boolean isVodActive() {
        return currentPlayingMovie != null || currentPlayingEpisode != null;
    }

    private static class HeroSlide {
        String title;
        String meta;
        String badge;
        String quality;
        String synopsis;
        String imageUrl;
        String target;
        String action;
    }
}
