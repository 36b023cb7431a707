package com.evvano.tv;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private List<Channel> masterCatalog = new ArrayList<>();
    private ChannelAdapter quickHomeAdapter;
    private ChannelAdapter rightGuideAdapter;
    private int currentChannelIndex = 0; 
    private int currentChannelBackupIndex = 0;
    private String activeChannelId = "";

    private boolean isFullscreen = false;
    private boolean isControlsVisible = true; 
    private LinearLayout mainHeroContainer; 
    private TextView tvStageSectionLabel;
    private String currentStageMode = "home";
    private boolean liveStartedOnce = false;

    private FrameLayout playerHeroBox;
    private View viewPlayerClickOverlay; 
    private PlayerView livePlayerView;
    private TextView tvPlayerTitle;
    private TextView tvPlayerSubtitle;
    private TextView tvPlayerChannelBug;

    private ImageView imgPlayerChannelLogo;
    private ImageView ivPlayerWatermarkLogo;

    private ImageView ivInfoBarLogo;
    private TextView tvInfoChannelTitle;
    private TextView tvInfoChannelGenre;
    private TextView tvInfoCurrentShow;
    private TextView tvInfoNextShow;

    private ExoPlayer player;

    private MediaItemModel currentPlayingMovie = null;
    private SeriesModel currentPlayingSeries = null;
    private final List<EpisodeModel> currentSeriesEpisodes = new ArrayList<>();
    private EpisodeModel currentPlayingEpisode = null;
    private int currentEpisodeIndex = -1;

    private void playChannelIndex(int index) {
        if (masterCatalog == null || index < 0 || index >= masterCatalog.size()) return;
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(prefs)) {
            if (player != null) {
                try { player.stop(); player.clearMediaItems(); } catch (Exception ignored) {}
            }
            runOnUiThread(this::showSupportDialog);
            return;
        }
        if (!isFullscreen && !isLiveStageMode()) {
            liveStartedOnce = true;
            setRightPanelMode(true);
            if (!"home".equals(currentStageMode)) {
                currentStageMode = "live";
                updateSidebarActiveState("live");
                if (tvStageSectionLabel != null) {
                    tvStageSectionLabel.setText(SxI18n.t(this, "stage_live"));
                }
            }
            if (mainHeroContainer != null) {
                mainHeroContainer.setVisibility(View.VISIBLE);
            }
        } else if (!isFullscreen) {
            setRightPanelMode(true);
        }

        currentChannelIndex = index;
        currentChannelBackupIndex = 0;
        currentPlayingMovie = null;
        currentPlayingSeries = null;
        currentPlayingEpisode = null;
        currentSeriesEpisodes.clear();
        currentEpisodeIndex = -1;
        updateVodOverlayButtons(false, false);
        updateTopNavTabStyles(0);
        scheduleRemoteSatelliteSync(2500);

        Channel currentChannel = masterCatalog.get(currentChannelIndex);
        activeChannelId = currentChannel.getId();
        updatePlayerFavoriteButton();
        startServicesTickerSchedule();

        if (ivPlayerWatermarkLogo != null) {
            ivPlayerWatermarkLogo.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
            ivPlayerWatermarkLogo.setImageResource(R.drawable.logo_seriexion);
        }
        updatePlayerReactionButtons("channel", currentChannel.getId());
        reportAnalyticsView("channel", currentChannel.getId(), currentChannel.getName(), currentChannel.getSlug());

        if (tvPlayerTitle != null) tvPlayerTitle.setText(currentChannel.getName());
        if (tvPlayerSubtitle != null) {
            String category = currentChannel.getCategory() != null ? currentChannel.getCategory() : "General";
            tvPlayerSubtitle.setText(category.toUpperCase(Locale.US) + " • SerieXion LIVE");
        }
        
        if (tvPlayerChannelBug != null) {
            tvPlayerChannelBug.setText("SERIEXION LIVE");
        }

        if (tvInfoChannelTitle != null) {
            tvInfoChannelTitle.setText(String.format(Locale.getDefault(), "CH %03d  %s", index + 1, currentChannel.getName()));
        }

        if (tvInfoChannelGenre != null) {
            String c = currentChannel.getCategory() != null ? currentChannel.getCategory() : "General";
            tvInfoChannelGenre.setText("• " + SxI18n.t(this, "badge_live") + "  " + c);
        }

        if (ivInfoBarLogo != null) {
            if (currentChannel.getLogo() != null && !currentChannel.getLogo().isEmpty()) {
                Glide.with(this).load(currentChannel.getLogo()).dontAnimate().placeholder(R.drawable.logo_seriexion).error(R.drawable.logo_seriexion).into(ivInfoBarLogo);
            } else {
                ivInfoBarLogo.setImageResource(R.drawable.logo_seriexion);
            }
        }

        if (tvInfoCurrentShow != null) {
            tvInfoCurrentShow.setText("📺 " + SxI18n.t(this, "bottom_now_prefix") + " " + currentChannel.getName() + " HD");
        }

        if (tvInfoNextShow != null) {
            tvInfoNextShow.setText(SxI18n.t(this, "bottom_next_prefix") + " " + SxI18n.t(this, "bottom_continuous_247"));
        }

        if (imgPlayerChannelLogo != null) {
            if (currentChannel.getLogo() != null && !currentChannel.getLogo().isEmpty()) {
                Glide.with(this).load(currentChannel.getLogo()).dontAnimate().placeholder(R.drawable.logo_seriexion).error(R.drawable.logo_seriexion).into(imgPlayerChannelLogo);
            } else {
                imgPlayerChannelLogo.setImageResource(R.drawable.logo_seriexion);
            }
        }

        if (rightGuideAdapter != null) rightGuideAdapter.setActiveChannelId(currentChannel.getId());
        if (quickHomeAdapter != null) quickHomeAdapter.setActiveChannelId(currentChannel.getId());

        if ((currentChannel.getSlug() != null && currentChannel.getSlug().contains("seriexion")) || 
            (currentChannel.getName() != null && currentChannel.getName().toLowerCase().contains("seriexion"))) {

            if (ivInfoBarLogo != null) ivInfoBarLogo.setImageResource(R.drawable.logo_seriexion);
            if (imgPlayerChannelLogo != null) imgPlayerChannelLogo.setImageResource(R.drawable.logo_seriexion);
            
            // The linear channel resolves its current segment from the server
            playLinearChannelSegment(currentChannel);
            if (isFullscreen) showFullscreenControls();
            return;
        }

        if (currentChannel.getUrl() == null || currentChannel.getUrl().isEmpty()) {
            Toast.makeText(this, currentChannel.getName() + ": " + SxI18n.t(this, "badge_review"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (player != null) {
            player.stop();
        }
        if (livePlayerView != null && livePlayerView.getPlayer() != player) {
            livePlayerView.setPlayer(player);
        }

        Map<String, String> reqHeaders = new HashMap<>();
        String jwtToken = prefs.getString("tv_auth_token", "").trim();
        String appVersion = ConfigManager.getAppVersionName(this);
        int appBuild = ConfigManager.getAppBuildCode(this);

        if (!jwtToken.isEmpty() && isServiceHostUrl(currentChannel.getUrl())) {
            reqHeaders.put("Authorization", "Bearer " + jwtToken);
        }

        reqHeaders.put("X-App-Build", String.valueOf(appBuild));
        reqHeaders.put("X-App-Version", appVersion);
        reqHeaders.put("X-App-Platform", "tv");
        if (currentChannel.getReferer() != null && !currentChannel.getReferer().isEmpty()) {
            reqHeaders.put("Referer", currentChannel.getReferer());
            reqHeaders.put("Origin", currentChannel.getReferer());
        }

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; GoogleTV; SmartTV; StreamTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36")
                .setDefaultRequestProperties(reqHeaders)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);

        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(new MediaItem.Builder()
                        .setUri(Uri.parse(currentChannel.getUrl()))
                        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                                .setMaxPlaybackSpeed(1.02f)
                                .setMinPlaybackSpeed(0.98f)
                                .build())
                        .build());

        if (player != null) {
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }

        if (isFullscreen) showFullscreenControls();
    }

    private void playLinearChannelSegment(Channel channel) {
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(prefs)) {
            if (player != null) {
                try { player.stop(); player.clearMediaItems(); } catch (Exception ignored) {}
            }
            runOnUiThread(this::showSupportDialog);
            return;
        }
        String jwtToken = prefs.getString("tv_auth_token", "").trim();

        if (player != null) player.stop();
        if (livePlayerView != null && livePlayerView.getPlayer() != player) {
            livePlayerView.setPlayer(player);
        }

        Executors.newSingleThreadExecutor().execute(() -> {
            String segmentTitle = "SerieXion Cine 24/7";
            String apiAccessState = "";
            String segmentUrl = null;
            long seekOffsetMs = 0;
            boolean apiLocked = false;
            try {
                URL url = new URL("https://tv-service.example/api/seriexion/linear-channel");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                ConfigManager.applyTvVersionHeaders(this, conn);
                if (!jwtToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + jwtToken);
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                );
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject apiResponse = new JSONObject(sb.toString());

                apiLocked = apiResponse.optBoolean("locked", false);
                apiAccessState = apiResponse.optString("access_state", "");
                JSONObject chObj = apiResponse.optJSONObject("channel");

                if (chObj != null) {
                    JSONObject segmentObj = chObj.optJSONObject("current_segment");
                    if (segmentObj != null) {
                        String mediaUrl = segmentObj.optString("media_url");
                        long seekOffsetSeconds = segmentObj.optLong("seek_offset", 0);
                        String title = segmentObj.optString("title");
                        if (mediaUrl != null && !mediaUrl.isEmpty()) {
                            if (!mediaUrl.startsWith("http")) {
                                segmentUrl = "https://tv-service.example" + mediaUrl;
                            } else {
                                segmentUrl = mediaUrl;
                            }
                            seekOffsetMs = seekOffsetSeconds * 1000;
                            if (title != null && !title.isEmpty()) {
                                segmentTitle = title;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("TV_LINEAR", "Error fetching linear channel", e);
            }

            if (apiLocked && ("TRIAL_EXPIRED".equalsIgnoreCase(apiAccessState) || "VIP_EXPIRED".equalsIgnoreCase(apiAccessState) || "ACCOUNT_SUSPENDED".equalsIgnoreCase(apiAccessState) || "PAYMENT_VERIFICATION_HOLD".equalsIgnoreCase(apiAccessState) || "ACCOUNT_DELETED".equalsIgnoreCase(apiAccessState) || "PREVIEW_LIMIT_REACHED".equalsIgnoreCase(apiAccessState))) {
                runOnUiThread(() -> {
                    if (player != null) {
                        try { player.stop(); player.clearMediaItems(); } catch (Exception ignored) {}
                    }
                    showSupportDialog();
                });
                return;
            }

            // Without a server segment the default stream is played from the start
            final String safeUrl = segmentUrl != null ? segmentUrl : "https://tv-service.example/api/iptv/stream/seriexion.mp4";
            final long safeSeekMs = seekOffsetMs;
            final String safeTitle = segmentTitle;

            runOnUiThread(() -> {
                if (activeChannelId == null || !activeChannelId.equals(channel.getId())) return;
                if (tvPlayerSubtitle != null) tvPlayerSubtitle.setText(safeTitle + " • EN VIVO 24/7");
                if (tvInfoCurrentShow != null) tvInfoCurrentShow.setText("🎬 Ahora: " + safeTitle);

                if (player != null) {
                    Map<String, String> reqHeaders = new HashMap<>();
                    String appVersion = ConfigManager.getAppVersionName(this);
                    int appBuild = ConfigManager.getAppBuildCode(this);
                    reqHeaders.put("X-App-Build", String.valueOf(appBuild));
                    reqHeaders.put("X-App-Version", appVersion);
                    reqHeaders.put("X-App-Platform", "tv");
                    if (!jwtToken.isEmpty() && isServiceHostUrl(safeUrl)) {
                        reqHeaders.put("Authorization", "Bearer " + jwtToken);
                    }

                    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                            .setUserAgent("Mozilla/5.0 (Linux; GoogleTV; SmartTV; StreamTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36")
                            .setDefaultRequestProperties(reqHeaders)
                            .setAllowCrossProtocolRedirects(true)
                            .setConnectTimeoutMs(15000)
                            .setReadTimeoutMs(15000);

                    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
                    MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(Uri.parse(safeUrl)));

                    player.setMediaSource(mediaSource);
                    player.prepare();
                    if (safeSeekMs > 0) {
                        player.seekTo(safeSeekMs);
                    }
                    player.setPlayWhenReady(true);
                }
            });
        });
    }

    private void playChannelWithExplicitUrl(Channel channel, String url) {
        if (channel == null || url == null || url.isEmpty()) return;

        if (player != null) {
            player.stop();
        }

        Map<String, String> reqHeaders = new HashMap<>();
        if (channel.getReferer() != null && !channel.getReferer().isEmpty()) {
            reqHeaders.put("Referer", channel.getReferer());
            reqHeaders.put("Origin", channel.getReferer());
        }

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/124.0.0.0")
                .setDefaultRequestProperties(reqHeaders)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);

        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(new MediaItem.Builder()
                        .setUri(Uri.parse(url))
                        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                                .setMaxPlaybackSpeed(1.02f)
                                .setMinPlaybackSpeed(0.98f)
                                .build())
                        .build());

        if (player != null) {
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    private boolean isPlayerFocused() {
        if (playerHeroBox == null) return false;
        if (playerHeroBox.isFocused()) return true;
        if (viewPlayerClickOverlay != null && viewPlayerClickOverlay.isFocused()) return true;
        if (livePlayerView != null && livePlayerView.isFocused()) return true;
        View focused = getCurrentFocus();
        if (focused != null) {
            ViewParent parent = focused.getParent();
            while (parent != null) {
                if (parent == playerHeroBox) return true;
                parent = parent.getParent();
            }
        }
        return false;
    }

    private void onPlayerClicked() {
        if (!isFullscreen) {
            toggleFullscreen();
        } else {
            if (!isControlsVisible) {
                showFullscreenControls();
            } else {
                hideFullscreenControls();
            }
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private static boolean isServiceHostUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals("tv-service.example") || host.endsWith(".tv-service.example");
    }
}
