package com.evvano.tv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView tvTickerMessage;
    private ExoPlayer player;
    private View tickerBannerLayout;
    
    // Registros en memoria de la sesión actual
    private MediaItemModel currentPlayingMovie = null;
    private SeriesModel currentPlayingSeries = null;
    private EpisodeModel currentPlayingEpisode = null;
    private FrameLayout appRootLayout;
    private View cardSidebarVip;
    private TextView tvSidebarVipTitle;
    private TextView tvSidebarVipCta;
    private TextView btnRegisterHeader;
    private TextView btnSupportHeader;
    /** Un solo satellite en vuelo a la vez. */
    private final java.util.concurrent.atomic.AtomicBoolean satelliteFetchInFlight = new java.util.concurrent.atomic.AtomicBoolean(false);

    private String lastAppliedLang = "";

    private String lastBroadcastNoticeText = "";

    /** Última sincronización satelital exitosa (0 = nunca). */
    private volatile long lastSatelliteSyncSuccessMs = 0L;
    private volatile int lastSatelliteHttpStatus = 0;
    /** Mensaje corto de último fallo de red o HTTP. */
    private volatile String lastSatelliteSyncError = "";

    private static long tickerIntervalMs = 1200000; // 20 minutos por defecto

    private List<Channel> masterCatalog = new ArrayList<>();
    private int currentChannelIndex = 0;

    private final Handler tickerHandler = new Handler(Looper.getMainLooper());

    
    /**
     * 0 means not yet loaded from prefs; see the seeding in the broadcast handling.
     */
    private long lastTvCommandId = 0;
    /** Un solo hilo para las peticiones al satélite. */
    private final java.util.concurrent.ExecutorService satelliteExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    private long lastTvCoffeeCmdId = 0;
    private int currentTvCoffeeIntervalMin = 0;
    private final Handler tvCoffeeTimerHandler = new Handler(Looper.getMainLooper());
    private TextView tvTopLiveBroadcastBanner = null;
    // Oculta el aviso superior en vivo
    private final Runnable hideTopBannerRunnable = () -> {
        if (tvTopLiveBroadcastBanner != null) {
            tvTopLiveBroadcastBanner.setVisibility(View.GONE);
        }
    };
    private AlertDialog activeTvRegDialog = null;
    private AlertDialog activeTvCoffeeDialog = null;

    private void showTvLiveBroadcastOverlay(String message) {
        // This does nothing once the activity is finishing or destroyed, or before the root layout
        // exists.
        if (isFinishing() || isDestroyed() || appRootLayout == null) return;

        // The banner view is created once, added to the root layout, and reused for later
        // messages.
        if (tvTopLiveBroadcastBanner == null) {
            tvTopLiveBroadcastBanner = new TextView(this);
            
            tvTopLiveBroadcastBanner.setBackgroundColor(0xF20F172A);
            tvTopLiveBroadcastBanner.setTextColor(0xFFFFFFFF);
            tvTopLiveBroadcastBanner.setTextSize(15.5f);
            tvTopLiveBroadcastBanner.setPadding(36, 18, 36, 18);
            tvTopLiveBroadcastBanner.setGravity(Gravity.CENTER);
            tvTopLiveBroadcastBanner.setElevation(250f);
            
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            lp.topMargin = dpToPx(18);
            lp.leftMargin = dpToPx(32);
            lp.rightMargin = dpToPx(32);
            appRootLayout.addView(tvTopLiveBroadcastBanner, lp);
        }
        
        tvTopLiveBroadcastBanner.setText("📢 AVISO EN VIVO:  " + message);
        tvTopLiveBroadcastBanner.setVisibility(View.VISIBLE);
        
        // Bring to front of siblings
        tvTopLiveBroadcastBanner.bringToFront();
        
        // Reset auto-hide timer (15s)
        tickerHandler.removeCallbacks(hideTopBannerRunnable);
        // Each new message gets a full 15 s, because the pending hide was removed just before.
        tickerHandler.postDelayed(hideTopBannerRunnable, 15000);
    }

    private void updateHeaderAccountButtonUi() {
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        boolean isVip = prefs.getBoolean("tv_is_vip", false);
        String savedUsername = prefs.getString("tv_username", "");

        TextView titleTv = findViewById(R.id.tvTopBrandTitle);
        if (titleTv != null) {
            android.text.SpannableString ss = new android.text.SpannableString("SERIEXION TV");
            // The spans assume the 12-character title: 0–10 covers "SERIEXION " in white, and
            // 10–12 covers "TV" in orange. Changing the string requires changing these offsets.
            ss.setSpan(new android.text.style.ForegroundColorSpan(0xFFFFFFFF), 0, 10, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new android.text.style.ForegroundColorSpan(0xFFFF6B00), 10, 12, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleTv.setText(ss);
        }

        if (btnRegisterHeader != null) {
            // The username is shown only for a registered account with a non-empty name. Otherwise
            // the button text is cleared.
            if (isRegistered && savedUsername != null && !savedUsername.isEmpty()) {
                btnRegisterHeader.setText(savedUsername);
                btnRegisterHeader.setTextColor(isVip ? 0xFFFFD700 : 0xFFFFA51F);
            } else {
                btnRegisterHeader.setText("");
                btnRegisterHeader.setTextColor(0xFFFFA51F);
            }
        }
        if (btnSupportHeader != null) btnSupportHeader.setVisibility(View.GONE);

        // Botón VIP oculto por defecto en TV.
        if (cardSidebarVip != null) {
            // The VIP card is always hidden here, whatever the VIP status. Only its texts follow
            // the status.
            cardSidebarVip.setVisibility(View.GONE);
        }
        if (tvSidebarVipTitle != null) {
            tvSidebarVipTitle.setText(isVip ? "SERIEXION Premium" : "Hazte VIP");
        }
        if (tvSidebarVipCta != null) {
            tvSidebarVipCta.setText(isVip ? "Gestionar plan" : "Activar ahora");
        }
    }

    private void fetchTickerConfigAsync() {
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        
        // Asegurar que la cabecera de cuenta se matiza de inmediato
        updateHeaderAccountButtonUi();

        String cachedTicker = prefs.getString("seriexion_ticker_text", null);
        // The cached text only fills an empty ticker, so it never overwrites text already shown.
        if (cachedTicker != null && !cachedTicker.isEmpty() && tvTickerMessage != null && tvTickerMessage.getText().length() == 0) {
            tvTickerMessage.setText(cachedTicker);
        }
        
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        String userStr = prefs.getString("tv_username", "").trim();
        String emailStr = prefs.getString("tv_email", "").trim();
        // The name falls back from username to email to "usuario_tv". Unregistered devices always
        // send a fixed label instead.
        if (userStr.isEmpty()) userStr = emailStr.isEmpty() ? "usuario_tv" : emailStr;
        final String finalUser = isRegistered ? userStr : "Smart TV (Sin registrar)";
        final String finalEmail = emailStr;
        
        // Generar descripción amigable de la ubicación actual del visualizador en Smart TV
        final String channelLoc;
        // Location priority: an episode with its series, then a movie, then the current channel
        // (only if the index is in range), then a generic label. It is captured before the
        // background task starts.
        if (currentPlayingEpisode != null && currentPlayingSeries != null) {
            channelLoc = "📚 Serie: " + currentPlayingSeries.getTitle() + " (" + currentPlayingEpisode.getEpisodeCode() + ")";
        } else if (currentPlayingMovie != null) {
            channelLoc = "🎬 Película: " + currentPlayingMovie.getTitle();
        } else if (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) {
            channelLoc = "📺 Canal: " + masterCatalog.get(currentChannelIndex).getName();
        } else {
            channelLoc = "Explorando SerieXion TV";
        }

            // Identificador de sesión estable.
            String sessId = prefs.getString("tv_session_id", null);
            if (sessId == null) {
                // The session id is created once and then always reused from prefs. It keeps the
                // last seven digits of the clock, e.g. 1700000123456 % 10_000_000 = 123456, giving
                // "tv_123456".
                sessId = "tv_" + (System.currentTimeMillis() % 10_000_000L);
                prefs.edit().putString("tv_session_id", sessId).apply();
            }
            final String finalSessId = sessId;

            boolean isPlaying = false;
            try {
                // The player is read only on the main looper. Called from any other thread, or if
                // the call throws, the state is reported as not playing instead of reading the
                // player off-thread.
                isPlaying = (Looper.myLooper() == Looper.getMainLooper())
                        && player != null && player.isPlaying();
            } catch (Throwable ignored) {}
            final boolean finalIsPlaying = isPlaying;

            satelliteExecutor.execute(() -> {
                // The executor runs one task at a time, and this flag is cleared only in the
                // finally block below. A sync that finds it already set returns at once and is
                // dropped, not retried.
                if (!satelliteFetchInFlight.compareAndSet(false, true)) {
                    return;
                }
                try {
                    // When access is blocked, the state reports blocked_expired and the location
                    // is sent empty.
                    String playbackState = isTvAccessBlocked(prefs) ? "blocked_expired" : (finalIsPlaying ? "playing" : "browsing");
                    String safeLoc = isTvAccessBlocked(prefs) ? "" : channelLoc;
                    int appBuild = ConfigManager.getAppBuildCode(this);
                    String appVersion = ConfigManager.getAppVersionName(this);
                    String url = "https://tv-backend.example/api/seriexion/satellite?platform=" + Uri.encode("SERIEXION SMART TV") +
                            "&build=" + appBuild +
                            "&user=" + Uri.encode(finalUser) +
                            (finalEmail.isEmpty() ? "" : "&email=" + Uri.encode(finalEmail)) +
                            "&channel=" + Uri.encode(safeLoc) +
                            "&playback_state=" + Uri.encode(playbackState) +
                            "&sid=" + Uri.encode(finalSessId) +
                            // Anti-caché
                            "&_ts=" + System.currentTimeMillis();

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(12000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; GoogleTV; SmartTV; DemoTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36");
                    conn.setRequestProperty("X-App-Build", String.valueOf(appBuild));
                    conn.setRequestProperty("X-App-Version", appVersion);
                    conn.setRequestProperty("X-App-Platform", "tv");
                    String syncToken = prefs.getString("tv_auth_token", "").trim();
                    if (!syncToken.isEmpty()) {
                        // The bearer header is sent only when a non-empty token is stored.
                        conn.setRequestProperty("Authorization", "Bearer " + syncToken);
                    }

                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // readLine drops the line breaks, which does not change how the JSON
                        // parses.
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        StringBuilder res = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            res.append(line);
                        }
                        br.close();

                        // A body that is not a JSON object throws here. The catch block then
                        // records status 0 and the exception name, even though the server answered
                        // 200.
                        JSONObject json = new JSONObject(res.toString());
                        lastSatelliteSyncSuccessMs = System.currentTimeMillis();
                        lastSatelliteHttpStatus = code;
                        lastSatelliteSyncError = "";
                        int lastReportedBuild = prefs.getInt("tv_last_reported_build", 0);
                        if (lastReportedBuild > 0 && lastReportedBuild < appBuild) {
                            String pendingFromVersion = prefs.getString("tv_pending_ota_from_ver", "");
                            sendTvOtaEventAsync("installation_confirmed", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Compilación superior detectada en arranque real");
                            sendTvOtaEventAsync("new_version_started", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Nueva versión TV iniciada");
                            sendTvOtaEventAsync("reconnected", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Reconexión confirmada post-actualización");
                            sendTvOtaEventAsync("operation_verified", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Operación verificada tras actualización");
                        }
                        prefs.edit().putInt("tv_last_reported_build", appBuild).apply();

                        SxI18n.applyGeoFallback(this,
                                json.optString("detected_country", ""),
                                json.optString("suggested_language", ""));
                        if (!SxI18n.getActiveLang(this).equals(lastAppliedLang)) {
                            runOnUiThread(this::applyLocalizedUi);
                        }
                        checkAppVersionUpdate(json);
                        handleTvPlatformControl(json);
                        handleTvHeroBanners(json);

                        JSONObject broadcastObj = json.optJSONObject("seriexion_app_broadcast");
                        if (broadcastObj != null && broadcastObj.optBoolean("enabled", false)) {
                            long remoteCmdId = broadcastObj.optLong("command_id", 0);
                            boolean requireRegister = broadcastObj.optBoolean("force_registration_prompt", false);
                            String broadcastMsg = broadcastObj.optString("message", "").trim();

                            // Forzar popup de registro si está solicitado y el usuario aún NO se ha registrado
                            if (requireRegister && !prefs.getBoolean("tv_user_registered", false)) {
                                runOnUiThread(() -> {
                                    if (activeTvRegDialog == null || !activeTvRegDialog.isShowing()) {
                                        showRegistrationDialog();
                                    }
                                });
                            }

                            // Evitar que el boot disparador borre ciclos nuevos seguidos
                            long lastSavedCmdId = prefs.getLong("last_tv_cmd_id", 0L);
                            // A command id of 0 means not yet loaded. It is seeded from prefs so a
                            // restart does not replay the command already handled.
                            if (lastTvCommandId == 0) lastTvCommandId = lastSavedCmdId;

                            // Siempre actualizar el texto corredizo
                            if (!broadcastMsg.isEmpty()) {
                                // The latest non-empty notice text is kept even when the command
                                // id has not changed.
                                lastBroadcastNoticeText = broadcastMsg;
                            }

                            // Any positive id that differs from the last one triggers once,
                            // including a lower id. Repeating the same id does nothing.
                            if (remoteCmdId > 0 && remoteCmdId != lastTvCommandId) {
                                lastTvCommandId = remoteCmdId;
                                prefs.edit().putLong("last_tv_cmd_id", remoteCmdId).apply();

                                runOnUiThread(() -> {
                                    if (!broadcastMsg.isEmpty()) {
                                        // Line breaks are flattened so the ticker stays on one
                                        // line. The message is shown twice with a separator so it
                                        // reads continuously while scrolling.
                                        String singleLine = broadcastMsg.replace('\n', ' ').replace('\r', ' ').trim();
                                        if (tvTickerMessage != null) {
                                            tvTickerMessage.setText("📢 MENSAJE EN VIVO: " + singleLine + "     •     📢 " + singleLine);
                                        }
                                        // Muestra el ticker inmediatamente
                                        showServicesTicker();
                                        // Muestra el aviso superior en vivo
                                        showTvLiveBroadcastOverlay(singleLine);
                                        Toast.makeText(this, "📢 " + singleLine, Toast.LENGTH_LONG).show();
                                    }
                                    else if (requireRegister && !prefs.getBoolean("tv_user_registered", false)) {
                                        showRegistrationDialog();
                                    }
                                });
                            }
                        } else {
                            // Oculta el overlay si ya no hay transmisión
                            runOnUiThread(() -> {
                                if (tvTopLiveBroadcastBanner != null) {
                                    tvTopLiveBroadcastBanner.setVisibility(View.GONE);
                                }
                            });
                        }

                        JSONObject vipStatus = json.optJSONObject("user_vip_status");
                        if (vipStatus != null) {
                            boolean isVip = vipStatus.optBoolean("is_vip", false);
                            boolean trialExpired = vipStatus.optBoolean("trial_expired", false);
                            boolean paymentHold = vipStatus.optBoolean("payment_verification_hold", false);
                            boolean canPlayRestricted = vipStatus.optBoolean("can_play_restricted", true);
                            boolean vipLifetime = vipStatus.optBoolean("is_lifetime_vip", false);
                            // -1 means unknown. It covers both an explicit null and a missing key.
                            int vipDays = vipStatus.isNull("vip_days_remaining")
                                    ? -1
                                    : vipStatus.optInt("vip_days_remaining", -1);
                            String vipExpiresAt = vipStatus.optString("expires_at",
                                    vipStatus.optString("trial_expires_at", ""));
                            // If the server omits payment_pending, it is derived as (expired or on
                            // hold) and not VIP.
                            boolean paymentPending = vipStatus.optBoolean("payment_pending",
                                    (trialExpired || paymentHold) && !isVip);
                            String trialStatus = vipStatus.optString("trial_status", "");
                            boolean entertainmentBlocked = json.optBoolean("entertainment_blocked", false)
                                    || json.optBoolean("force_stop", false);

                            // The server's trial_status overrides its booleans: expired, blocked
                            // or payment_hold always mark the trial expired. They also mark
                            // payment pending for non-VIP users.
                            if ("expired".equals(trialStatus) || "blocked".equals(trialStatus) || "payment_hold".equals(trialStatus)) {
                                trialExpired = true;
                                if (!isVip) paymentPending = true;
                            }
                            // For non-VIP users, a payment hold, a playback restriction, or a
                            // global block/force_stop all count as expired with payment pending.
                            if (!isVip && (paymentHold || !canPlayRestricted || entertainmentBlocked)) {
                                trialExpired = true;
                                paymentPending = true;
                            }

                            prefs.edit()
                                .putBoolean("tv_is_vip", isVip)
                                .putBoolean("tv_trial_expired", trialExpired)
                                .putBoolean("tv_expired_device_locked", !isVip && (trialExpired || prefs.getBoolean("tv_expired_device_locked", false)))
                                .putBoolean("tv_payment_hold", !isVip && paymentHold)
                                .putBoolean("tv_vip_lifetime", vipLifetime)
                                .putInt("tv_vip_days_remaining", vipDays)
                                .putString("tv_vip_expires_at", vipExpiresAt)
                                .putBoolean("tv_payment_pending", paymentPending)
                                .apply();
                            
                            runOnUiThread(this::updateHeaderAccountButtonUi);

                            // VIP cancels the coffee timer. Playback restarts only if a coffee
                            // dialog was actually showing and got dismissed.
                            if (isVip) {
                                runOnUiThread(() -> {
                                    tvCoffeeTimerHandler.removeCallbacks(tvCoffeeTimerRunnable);
                                    if (cardSidebarVip != null) cardSidebarVip.setVisibility(View.GONE);
                                    if (activeTvCoffeeDialog != null && activeTvCoffeeDialog.isShowing()) {
                                        activeTvCoffeeDialog.dismiss();
                                        activeTvCoffeeDialog = null;
                                        if (masterCatalog != null && !masterCatalog.isEmpty()) {
                                            playChannelIndex(currentChannelIndex);
                                        }
                                    }
                                });
                            } else if (trialExpired || paymentHold || !canPlayRestricted) {
                                // Blocked users get playback stopped and the queue cleared before
                                // the support dialog is shown.
                                runOnUiThread(() -> {
                                    // Parar ExoPlayer de forma segura
                                    if (player != null) {
                                        try {
                                            player.stop();
                                            player.clearMediaItems();
                                        } catch (Exception ignored) {}
                                    }
                                    showSupportDialog();
                                });
                            }
                        }

                        // Extracción de ticker independientemente de onda raíz o dentro de objeto config
                        JSONObject tickerConfig = json.optJSONObject("seriexion_ticker_config");
                        if (tickerConfig == null) {
                            JSONObject configObj = json.optJSONObject("config");
                            if (configObj != null) {
                                tickerConfig = configObj.optJSONObject("seriexion_ticker_config");
                            }
                        }

                        if (tickerConfig != null) {
                            String text = tickerConfig.optString("text", "");
                            int interval = tickerConfig.optInt("interval_minutes", 20);
                            boolean enabled = tickerConfig.optBoolean("enabled", true);

                            // toLowerCase uses the device locale. Registered users neither cache
                            // nor see a ticker text that asks them to register.
                            boolean isRegisterPrompt = text.toLowerCase().contains("regístrate");
                            if (!text.isEmpty() && !(isRegisterPrompt && prefs.getBoolean("tv_user_registered", false))) {
                                prefs.edit()
                                    .putString("seriexion_ticker_text", text)
                                    .putInt("seriexion_ticker_interval_min", interval)
                                    .putBoolean("seriexion_ticker_enabled", enabled)
                                    .apply();

                                runOnUiThread(() -> {
                                    if (tvTickerMessage != null) {
                                        String currentText = tvTickerMessage.getText().toString();
                                        // A live broadcast message in the ticker is never replaced
                                        // by the scheduled ticker text. Identical text is not
                                        // reset, which avoids restarting it.
                                        if (!currentText.startsWith("📢 MENSAJE EN VIVO:") && !currentText.equals(text)) {
                                            tvTickerMessage.setText(text);
                                        }
                                    }
                                    // Minutes become milliseconds, e.g. 20 → 1,200,000. A value of
                                    // 0 or less keeps the previous interval. The field is static,
                                    // so it outlives this activity instance.
                                    if (interval > 0) {
                                        tickerIntervalMs = (long) interval * 60 * 1000;
                                    }
                                });
                            }
                        }
                        JSONObject coffeeConfig = json.optJSONObject("seriexion_coffee_config");
                        // This reads the VIP flag written a few lines above, because apply()
                        // updates the in-memory prefs at once. A VIP granted in this same response
                        // therefore suppresses the coffee prompt.
                        boolean isAlreadyVip = prefs.getBoolean("tv_is_vip", false);
                        if (!isAlreadyVip && coffeeConfig != null && coffeeConfig.optBoolean("enabled", false)) {
                            String link = coffeeConfig.optString("paypal_url", "https://tv-backend.example/pay");
                            // Any link containing "paypal." is replaced by the default payment
                            // page before it is stored.
                            if (link.contains("paypal.")) {
                                link = "https://tv-backend.example/pay";
                            }
                            String btn = coffeeConfig.optString("button_text", "👑 Activar Membresía VIP (/pay)");
                            String extra = coffeeConfig.optString("extra_payment_info", "");
                            String msg = coffeeConfig.optString("message", "¡Disfruta TV en vivo HD y cine sin publicidad ni cortes con SerieXion VIP!");
                            int interval = coffeeConfig.optInt("interval_minutes", 0);
                            long remoteCoffeeCmdId = coffeeConfig.optLong("command_id", 0L);

                            prefs.edit()
                                .putString("coffee_paypal_url", link)
                                .putString("coffee_btn_text", btn)
                                .putString("coffee_extra_info", extra)
                                .putString("coffee_message", msg)
                                .putInt("coffee_interval_min", interval)
                                .apply();

                            long lastSavedCoffeeCmdId = prefs.getLong("last_tv_coffee_cmd_id", 0L);
                            if (lastTvCoffeeCmdId == 0) lastTvCoffeeCmdId = lastSavedCoffeeCmdId;

                            if (remoteCoffeeCmdId > 0 && remoteCoffeeCmdId != lastTvCoffeeCmdId) {
                                lastTvCoffeeCmdId = remoteCoffeeCmdId;
                                prefs.edit().putLong("last_tv_coffee_cmd_id", remoteCoffeeCmdId).apply();
                                
                                runOnUiThread(() -> {
                                    // The support dialog is not stacked on top of an open
                                    // registration dialog. The command id is still consumed, so it
                                    // will not be shown later.
                                    if (activeTvRegDialog == null || !activeTvRegDialog.isShowing()) {
                                        showSupportDialog();
                                    }
                                });
                            }

                            // The timer is rescheduled only when the interval changes. 0 or less
                            // cancels it, and 15 minutes posts after 900,000 ms.
                            if (interval != currentTvCoffeeIntervalMin) {
                                currentTvCoffeeIntervalMin = interval;
                                runOnUiThread(() -> {
                                    tvCoffeeTimerHandler.removeCallbacks(tvCoffeeTimerRunnable);
                                    if (currentTvCoffeeIntervalMin > 0) {
                                        tvCoffeeTimerHandler.postDelayed(tvCoffeeTimerRunnable, (long) currentTvCoffeeIntervalMin * 60 * 1000);
                                    }
                                });
                            }
                        }
                    } else {
                        // On a non-200 answer the body is not read, and the last success time is
                        // left unchanged.
                        lastSatelliteHttpStatus = code;
                        lastSatelliteSyncError = "HTTP " + code;
                    }
                } catch (Exception e) {
                    // Status 0 marks a network, parse or other exception rather than an HTTP
                    // answer.
                    lastSatelliteHttpStatus = 0;
                    String em = e.getMessage();
                    lastSatelliteSyncError = e.getClass().getSimpleName() + (em != null && !em.trim().isEmpty() ? ": " + em.trim() : "");
                } finally {
                    satelliteFetchInFlight.set(false);
                }
            });
    }

    private void hideServicesTicker() {
        if (tickerBannerLayout != null) {
            tickerBannerLayout.setVisibility(View.GONE);
        }
    }

}
