package com.evvano.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private FreeRewardsTvManager freeRewardsTvManager;
    private ExoPlayer player;
    private View tickerBannerLayout;
    private TextView tvTickerMessage;
    private volatile long lastSatelliteSyncSuccessMs = 0L;
    private volatile int lastSatelliteHttpStatus = 0;
    private volatile String lastSatelliteSyncError = "";

    private boolean isSatelliteSyncFresh() {
        // Zero means never synced; fresh means the last success is within 120 s.
        return lastSatelliteSyncSuccessMs > 0L && (System.currentTimeMillis() - lastSatelliteSyncSuccessMs) <= 120000L;
    }

    private String formatSatelliteSyncSummary() {
        if (lastSatelliteSyncSuccessMs > 0L && lastSatelliteSyncError.isEmpty()) {
            // Clamped at 0 so a clock set backwards never shows negative seconds.
            long sec = Math.max(0L, (System.currentTimeMillis() - lastSatelliteSyncSuccessMs) / 1000L);
            if (sec <= 120L) {
                return "Sincronización verificada (hace " + sec + " s · HTTP " + lastSatelliteHttpStatus + ")";
            }
            return "Última sincronización hace " + sec + " s (revalidando...)";
        }
        // Reached whenever an error is recorded, even after an earlier success.
        if (!lastSatelliteSyncError.isEmpty()) {
            return "Error de comunicación (" + lastSatelliteSyncError + ")";
        }
        return "Sin sincronización confirmada aún";
    }

    private TextView sideNavLanguage;

    private boolean isFullscreen = false;

    private final Handler tickerHandler = new Handler(Looper.getMainLooper());
    private final Runnable showTickerRunnable = this::showServicesTicker;
    private final Runnable hideTickerRunnable = this::hideServicesTicker;
    private boolean isTickerRunning = false;

    private final Handler remoteTvHandler = new Handler(Looper.getMainLooper());
    private final Runnable remoteTvRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending copy first so only one 30 s sync chain exists, even after
            // scheduleRemoteSatelliteSync posted it again.
            remoteTvHandler.removeCallbacks(this);
            fetchTickerConfigAsync();
            remoteTvHandler.postDelayed(this, 30000L);
        }
    };

    private boolean isTvUpdateDialogShowing = false;
    private AlertDialog activeTvUpdateDialog = null;
    private volatile boolean mandatoryUpdatePending = false;
    private volatile JSONObject lastRemoteUpdateResponse = null;
    private volatile boolean isTvOtaDownloadInProgress = false;

    private AlertDialog activeTvRegDialog = null;
    private String activeTvDeviceCode = null;

    private final Handler tvGooglePollHandler = new Handler(Looper.getMainLooper());
    private final Runnable tvGooglePollRunnable = new Runnable() {
        @Override
        public void run() {
            if (activeTvDeviceCode == null || isFinishing() || isDestroyed()) return;
            // Snapshot of the code so this request keeps a fixed value even if the field is
            // cleared while the thread runs.
            final String code = activeTvDeviceCode;
            new Thread(() -> {
                try {
                    // The _ts timestamp gives each poll a distinct URL.
                    URL url = new URL("https://tv-portal.example/api/auth/google-poll?device_code=" + Uri.encode(code) + "&_ts=" + System.currentTimeMillis());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // Only HTTP 200 is parsed; any other status or any exception falls through to
                    // the next poll.
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                        br.close();

                        JSONObject resp = new JSONObject(sb.toString());
                        boolean authenticated = resp.optBoolean("authenticated", false);

                        if (authenticated) {
                            // Falls back to the accessToken key, then to an empty string.
                            String token = resp.optString("token", resp.optString("accessToken", ""));
                            String refreshToken = resp.optString("refreshToken", "");
                            JSONObject user = resp.optJSONObject("user");
                            String uname = user != null ? user.optString("username", "usuario_tv") : "usuario_tv";
                            String email = user != null ? user.optString("email", "") : "";
                            boolean isVip = user != null && (user.optBoolean("isVIP", false) || user.optInt("is_vip", 0) == 1);
                            boolean lifetimeVip = user != null && user.optBoolean("is_lifetime_vip", false);
                            // -1 stands for no value, both when the key is missing and when it is
                            // JSON null.
                            int vipDaysRemaining = user != null && !user.isNull("vip_days_remaining") ? user.optInt("vip_days_remaining", -1) : -1;
                            String vipExpiresAt = user != null ? user.optString("trial_expires_at", "") : "";
                            boolean trialExpired = user != null && user.optBoolean("trial_expired", false);
                            boolean paymentHold = user != null && user.optBoolean("payment_verification_hold", false);
                            // When the key is absent, pending defaults to (trial expired or
                            // payment hold) and not VIP, e.g. trialExpired=true, isVip=false gives
                            // true.
                            boolean paymentPending = user != null && user.optBoolean("payment_pending", (trialExpired || paymentHold) && !isVip);

                            SharedPreferences.Editor editor = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).edit()
                                    .putBoolean("tv_user_registered", true)
                                    .putString("tv_username", uname)
                                    .putString("tv_email", email)
                                    .putBoolean("tv_is_vip", isVip)
                                    .putBoolean("tv_vip_lifetime", lifetimeVip)
                                    .putInt("tv_vip_days_remaining", vipDaysRemaining)
                                    .putString("tv_vip_expires_at", vipExpiresAt)
                                    .putBoolean("tv_trial_expired", trialExpired)
                                    .putBoolean("tv_payment_hold", paymentHold && !isVip)
                                    .putBoolean("tv_payment_pending", paymentPending);
                            // Tokens already stored are kept when the response carries none.
                            if (token != null && !token.isEmpty()) editor.putString("tv_auth_token", token);
                            if (refreshToken != null && !refreshToken.isEmpty()) {
                                editor.putString("tv_refresh_token", refreshToken);
                            }
                            editor.apply();

                            // Cleared before the UI work so the repost check below stops polling
                            // and any run() already queued exits at its first guard.
                            activeTvDeviceCode = null;
                            runOnUiThread(() -> {
                                tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
                                if (activeTvRegDialog != null && activeTvRegDialog.isShowing()) {
                                    activeTvRegDialog.dismiss();
                                    activeTvRegDialog = null;
                                }
                                // 1. Update header top account button instantly
                                updateHeaderAccountButtonUi();
                                // 2. Re-sync remote config and reload catalog and live channels
                                fetchTickerConfigAsync();
                                loadMoviesAndSeries();
                                refreshLiveChannelsFromServer();
                                // Playback resumes only when neither the trial has expired nor
                                // payment is on hold.
                                if (!trialExpired && !paymentHold && player != null) {
                                    player.play();
                                }
                                Toast.makeText(MainActivity.this, "🎉 ¡Cuenta vinculada con éxito (@" + uname + ")! Disfruta SERIEXION HD", Toast.LENGTH_LONG).show();
                            });
                            return;
                        }
                    }
                } catch (Exception ignored) {}

                // keep polling until authenticated
                if (activeTvDeviceCode != null) {
                    // Polls every 2.5 s, each time on a new thread, until a device code is no
                    // longer set.
                    tvGooglePollHandler.postDelayed(tvGooglePollRunnable, 2500L);
                }
            }).start();
        }
    };

    private AlertDialog activeTvCoffeeDialog = null;

    private void autoRecoverTvJwtSessionIfNeeded() {
        Executors.newSingleThreadExecutor().execute(() -> {
            SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            String token = prefs.getString("tv_auth_token", "").trim();
            String refreshResult = "";
            if (!prefs.getString("tv_refresh_token", "").trim().isEmpty()) {
                // A non-empty result means the refresh produced a new token.
                refreshResult = ConfigManager.refreshAuthTokenSync(this);
            }
            final String sessionFixResult = refreshResult;
            // A refreshed token wins over the stored one.
            final String sessionToken = !sessionFixResult.isEmpty() ? sessionFixResult : token;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Catalog and channels reload only after a successful refresh.
                if (!sessionFixResult.isEmpty()) {
                    loadMoviesAndSeries();
                    refreshLiveChannelsFromServer();
                } else if (sessionToken.isEmpty() && !isTvAccessBlocked(prefs)) {
                    // The link hint waits 3 s and appears only with no token and access not
                    // blocked.
                    remoteTvHandler.postDelayed(() -> {
                        Toast.makeText(MainActivity.this, "🔐 Vincula tu cuenta con Google (Mi Cuenta) para activar todas las películas y canales HD", Toast.LENGTH_LONG).show();
                    }, 3000L);
                }
            });
        });
    }

    private void scheduleRemoteSatelliteSync(long delayMs) {
        // Removed before posting so a reschedule replaces the pending sync instead of adding a
        // second chain.
        remoteTvHandler.removeCallbacks(remoteTvRunnable);
        remoteTvHandler.postDelayed(remoteTvRunnable, delayMs);
    }

    private void startServicesTickerSchedule() {
        tickerHandler.removeCallbacks(showTickerRunnable);
        tickerHandler.removeCallbacks(hideTickerRunnable);

        showServicesTicker();
    }

    /**
     * Outside fullscreen the ticker is hidden and not rescheduled, so the cycle stops until
     * started again.
     */
    private void showServicesTicker() {
        if (tickerBannerLayout == null) return;

        if (!isFullscreen) {
            tickerBannerLayout.setVisibility(View.GONE);
            return;
        }

        startFullscreenTicker();
    }

    private void startFullscreenTicker() {
        tickerHandler.removeCallbacks(showTickerRunnable);
        tickerHandler.removeCallbacks(hideTickerRunnable);

        if (tickerBannerLayout != null) {
            // Position and size are set only when the parent uses FrameLayout params: 50 dp from
            // the bottom, 40 dp side margins, 30 dp tall.
            if (tickerBannerLayout.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) tickerBannerLayout.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = dpToPx(50);
                params.leftMargin = dpToPx(40);
                params.rightMargin = dpToPx(40);
                params.height = dpToPx(30);
                tickerBannerLayout.setLayoutParams(params);
            }
            tickerBannerLayout.setVisibility(View.VISIBLE);
            tickerBannerLayout.bringToFront();
            if (tvTickerMessage != null) {
                // A TextView marquee scrolls only while selected; the posted repeat covers
                // selection lost during layout.
                tvTickerMessage.setSelected(true); // ← arranca el marquee
                tvTickerMessage.post(() -> {
                    if (tvTickerMessage != null) tvTickerMessage.setSelected(true);
                });
            }
        }

        // Reposts itself every tickerIntervalMs (1,200,000 ms = 20 min) while fullscreen.
        tickerHandler.postDelayed(showTickerRunnable, tickerIntervalMs);
        isTickerRunning = true;
    }

    /**
     * Static, so one interval is shared by every instance.
     */
    private static long tickerIntervalMs = 1200000L;

    // ================= HERO CAROUSEL =================
    private long heroRotateMs = 7000L;
    private final Handler heroCarouselHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadFavorites();
        initViews();
        setupClock();
        loadCatalogData();
        loadApps();
        loadMoviesAndSeries();
        initPlayer();
        setupNavigationAndButtons();

        // Register 426 UPDATE_REQUIRED listener
        ConfigManager.setUpdateRequiredListener(cfg -> {
            runOnUiThread(() -> showMandatoryUpdateFrom426(cfg));
        });

        // Apply localized UI texts
        applyLocalizedUi();
        rebuildFallbackHeroSlides();
        switchTvStageMode("home");
        // Start auto-rotate carousel
        heroCarouselHandler.removeCallbacks(heroCarouselRunnable);
        heroCarouselHandler.postDelayed(heroCarouselRunnable, heroRotateMs);

        // Prompt login/registration if unregistered
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        if (!isRegistered) {
            // Unregistered users get the dialog after 2.2 s; registered ones get a background
            // session refresh instead.
            remoteTvHandler.postDelayed(this::showRegistrationDialog, 2200L);
        } else {
            autoRecoverTvJwtSessionIfNeeded();
        }

        // The first remote sync runs after 1.5 s; the runnable then repeats itself every 30 s.
        remoteTvHandler.postDelayed(remoteTvRunnable, 1500L);
        freeRewardsTvManager = new FreeRewardsTvManager(this, new FreeRewardsTvManager.TvPlaybackHost() {
            @Override
            public boolean isActivelyPlayingOnMainThread() {
                return player != null && player.isPlaying();
            }

            @Override
            public void pausePlaybackForDepleted() {
                if (player != null) player.pause();
            }

            @Override
            public void openVipPlansDialog() {
                showSupportDialog();
            }

            @Override
            public void attachFocusFeedback(View row) {
                attachTvFocusFeedback(row);
            }

            @Override
            public View getSidebarAnchorView() {
                return sideNavLanguage;
            }
        });
        freeRewardsTvManager.start();

        // Show splash for 2 seconds, then fade out
        View splashLayer = findViewById(R.id.layoutAppSplash);
        if (splashLayer != null) {
            splashLayer.setVisibility(View.VISIBLE);
            splashLayer.setAlpha(1f);
            // The splash shows for 2 s, fades over 700 ms, then goes GONE so it no longer covers
            // the UI.
            splashLayer.postDelayed(() -> {
                splashLayer.animate().alpha(0f).setDuration(700).withEndAction(() -> splashLayer.setVisibility(View.GONE)).start();
            }, 2000);
        }
    }

    private void showMandatoryUpdateFrom426(JSONObject cfg) {
        try {
            if (isFinishing() || isDestroyed()) return;
            mandatoryUpdatePending = true;
            // Wraps the 426 payload in the same shape as a server config so checkAppVersionUpdate
            // handles both paths.
            JSONObject wrapper = new JSONObject();
            JSONObject releases = new JSONObject();
            JSONObject tvRelease = new JSONObject();
            String localVer = ConfigManager.getAppVersionName(this);
            int localBuildNum = ConfigManager.getAppBuildCode(this);
            // With a null cfg, or one missing latest_build and min_build, both default to the
            // local build, so checkAppVersionUpdate finds no update required and resets
            // mandatoryUpdatePending.
            tvRelease.put("version", cfg != null ? cfg.optString("version", localVer) : localVer);
            tvRelease.put("build", cfg != null ? cfg.optInt("latest_build", localBuildNum) : localBuildNum);
            tvRelease.put("min_build", cfg != null ? cfg.optInt("min_build", localBuildNum) : localBuildNum);
            // Treated as mandatory unless the payload says otherwise.
            tvRelease.put("mandatory", cfg == null || cfg.optBoolean("mandatory", true));
            tvRelease.put("download_url", cfg != null
                    ? cfg.optString("download_url", "https://tv-portal.example/downloads/seriexion-tv-v312-b69.apk")
                    : "https://tv-portal.example/downloads/seriexion-tv-v312-b69.apk");
            tvRelease.put("sha256", cfg != null ? cfg.optString("sha256", "") : "");
            tvRelease.put("changelog", cfg != null
                    ? cfg.optString("message", "Tu versión actual ha dejado de ser compatible. Actualiza para continuar disfrutando de SerieXion.")
                    : "Tu versión actual ha dejado de ser compatible.");
            releases.put("tv", tvRelease);
            wrapper.put("app_releases_config", releases);
            checkAppVersionUpdate(wrapper);
        } catch (Exception ignored) { }
    }

    private void checkAppVersionUpdate(JSONObject serverConfig) {
        if (serverConfig == null) return;
        lastRemoteUpdateResponse = serverConfig;

        JSONObject releases = serverConfig.optJSONObject("app_releases_config");
        JSONObject tvCfg = (releases != null) ? releases.optJSONObject("tv") : null;
        int serverBuild = 0;
        int serverMinBuild = 0;
        if (tvCfg != null) {
            serverBuild = tvCfg.optInt("build", 0);
            // min_build defaults to build when absent.
            serverMinBuild = tvCfg.optInt("min_build", serverBuild);
        }

        JSONObject smartTvMode = serverConfig.optJSONObject("seriexion_app_broadcast");
        boolean dismissAllModals = smartTvMode != null
                && "dismiss_all_modals".equals(smartTvMode.optString("action", ""));

        int currentBuild = ConfigManager.getAppBuildCode(this);
        // Example: current build 69 with server build 70 needs an update; so does server build 68
        // with min_build 70.
        boolean updateRequired = serverBuild > currentBuild
                || (serverMinBuild > 0 && currentBuild < serverMinBuild);
        // No update, a build of 0 or less, or a dismiss_all_modals broadcast closes any open
        // update dialog, unless a download is running.
        if (!updateRequired || serverBuild <= 0 || dismissAllModals) {
            mandatoryUpdatePending = false;
            if (!isTvOtaDownloadInProgress
                    && activeTvUpdateDialog != null
                    && activeTvUpdateDialog.isShowing()) {
                runOnUiThread(() -> {
                    try {
                        if (activeTvUpdateDialog != null && activeTvUpdateDialog.isShowing()) {
                            activeTvUpdateDialog.dismiss();
                        }
                    } catch (Exception ignored) { }
                    activeTvUpdateDialog = null;
                    isTvUpdateDialogShowing = false;
                });
            }
            return;
        }

        // An update dialog with a download in progress is never replaced.
        if (isTvOtaDownloadInProgress) return;
        if (isTvUpdateDialogShowing && activeTvUpdateDialog != null && activeTvUpdateDialog.isShowing()) return;
        isTvUpdateDialogShowing = false;

        // tvCfg cannot be null here: serverBuild stays 0 without it, and the return above catches
        // serverBuild <= 0.
        String downloadUrl = tvCfg.optString("download_url", "https://tv-portal.example/downloads/seriexion-tv-v313-b70.apk");
        // Trimmed and lowercased; empty when absent.
        String releaseSha256 = tvCfg.optString("sha256", "").trim().toLowerCase(Locale.US);
        String latestVer = tvCfg.optString("version", ConfigManager.getAppVersionName(this));
        String changelog = tvCfg.optString("changelog", "Actualización oficial obligatoria SerieXion Smart TV.");
        boolean mandatory = tvCfg.optBoolean("mandatory", true);
        mandatoryUpdatePending = mandatory;

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        int skipBuild = prefs.getInt("installed_build_override", 0);
        // An optional update is skipped once the user cancelled the prompt for this build or a
        // later one; the cancel listener stores that build.
        if (!mandatory && skipBuild >= serverBuild) return;

        isTvUpdateDialogShowing = true;
        final String finalUrl = downloadUrl;
        final int promptedBuild = serverBuild;

        // Dialog work runs on the UI thread because this method can be called from any thread.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                isTvUpdateDialogShowing = false;
                return;
            }
            try {
                // Playback is stopped and its items cleared before the update prompt appears.
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
            } catch (Exception ignored) { }

            try {
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogView = inflater.inflate(R.layout.dialog_seriexion_update, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setCancelable(!mandatory);

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(!mandatory);
                if (mandatory) {
                    // A mandatory dialog swallows BACK and ESCAPE; other keys pass through.
                    dialog.setOnKeyListener((d, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                            return true;
                        }
                        return false;
                    });
                } else {
                    dialog.setOnCancelListener(d -> {
                        isTvUpdateDialogShowing = false;
                        prefs.edit().putInt("installed_build_override", promptedBuild).apply();
                    });
                }
                // Every dismissal clears the flag, whatever closed the dialog.
                dialog.setOnDismissListener(d -> isTvUpdateDialogShowing = false);
                if (dialog.getWindow() != null) {
                    // The transparent window lets the inflated layout supply its own background.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                activeTvUpdateDialog = dialog;

                TextView tvTitle = dialogView.findViewById(R.id.tvUpdateDialogTitle);
                TextView tvMessage = dialogView.findViewById(R.id.tvUpdateDialogMessage);
                Button btnDoNow = dialogView.findViewById(R.id.btnDoUpdateNow);
                Button btnOpenBrowser = dialogView.findViewById(R.id.btnOpenBrowserUpdate);

                View downloadLayout = dialogView.findViewById(R.id.layoutDownloadProgress);
                ProgressBar pbDownload = dialogView.findViewById(R.id.pbDownloadProgress);
                TextView tvDownloadStatus = dialogView.findViewById(R.id.tvDownloadStatus);
                TextView tvDownloadPercent = dialogView.findViewById(R.id.tvDownloadPercent);
                TextView tvDownloadBytes = dialogView.findViewById(R.id.tvDownloadBytes);

                if (tvTitle != null) tvTitle.setText("¡SERIEXION " + latestVer + " YA ESTÁ DISPONIBLE!");
                if (tvMessage != null) tvMessage.setText(mandatory ? changelog
                        : changelog + SxI18n.t(this, "ota_optional_hint"));

                if (btnOpenBrowser != null) {
                    btnOpenBrowser.setOnClickListener(v -> {
                        try {
                            Toast.makeText(this, "Abriendo descarga en el navegador...", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
                        } catch (Exception ignored) { }
                    });
                }

                Button btnSupportUpdate = dialogView.findViewById(R.id.btnSupportUpdate);
                if (btnSupportUpdate != null) {
                    final String msg = "Hola Soporte SerieXion, necesito ayuda con la actualización 3.1 FINAL en Smart TV.";
                    // The message is URL-encoded into the text query parameter.
                    final String waUrl = "https://wa.me/15550100000?text=" + android.net.Uri.encode(msg);
                    btnSupportUpdate.setOnClickListener(v -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl)));
                        } catch (Exception ignored2) { }
                    });
                }

                if (btnDoNow != null) {
                    btnDoNow.setText(SxI18n.t(this, "ota_update_now"));
                    // Focus starts on the update button for D-pad navigation.
                    btnDoNow.requestFocus();
                    btnDoNow.setOnClickListener(v -> {
                        // Once the download starts the button is disabled and the dialog can't be
                        // cancelled, so it can neither start twice nor be closed midway.
                        btnDoNow.setEnabled(false);
                        btnDoNow.setText(SxI18n.t(this, "ota_downloading"));
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        if (downloadLayout != null) downloadLayout.setVisibility(View.VISIBLE);
                        downloadAndInstallTvApkInApp(finalUrl, releaseSha256, pbDownload, tvDownloadPercent, tvDownloadBytes, tvDownloadStatus, btnDoNow);
                    });
                }

                dialog.show();
            } catch (Exception e) {
                isTvUpdateDialogShowing = false;
            }
        });
    }

}
