package com.evvano.tv;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ExoPlayer player;
    private AlertDialog activeTvRegDialog = null;
    private String activeTvDeviceCode = null;
    private final Handler tvGooglePollHandler = new Handler(Looper.getMainLooper());
    
    private void registerSmartTvUserAsync(String username, String email, Button btnSubmit, TextView tvMsg) {
        new Thread(() -> {
            try {
                String safeUsername = username.replaceAll("[^a-zA-Z0-9_.-]", "_").toLowerCase();
                if (safeUsername.length() < 3) safeUsername = safeUsername + "_tv";

                String responseText = "";
                int allocatedStatusCode = 0;
                // Retry once with a suffixed username when the name is already taken.
                for (int attempt = 0; attempt < 2; attempt++) {
                    URL url = new URL("https://tvservice.example/api/auth/register");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    JSONObject payload = new JSONObject();
                    payload.put("username", safeUsername);
                    payload.put("email", email);
                    payload.put("password", "TV_DEFAULT_PASSWORD_PLACEHOLDER");
                    payload.put("signupService", "seriexion_tv");
                    payload.put("signupSource", "seriexion_tv");
                    payload.put("country", "VE");

                    OutputStream stream = connection.getOutputStream();
                    stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));

                    int statusCode = connection.getResponseCode();
                    InputStream is = (statusCode >= 200 && statusCode < 300) 
                            ? connection.getInputStream() 
                            : connection.getErrorStream();
                    
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                        StringBuilder sbBuf = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sbBuf.append(line);
                        }
                        reader.close();
                        responseText = sbBuf.toString();
                    }
                    allocatedStatusCode = statusCode;
                    
                    if (statusCode == 409 && attempt == 0 && responseText.contains("USERNAME_EXISTS")) {
                        int suffixRandom = 1000 + (Math.abs(email.toLowerCase().hashCode()) % 9000);
                        String baseName = safeUsername.length() > 22 ? safeUsername.substring(0, 22) : safeUsername;
                        safeUsername = baseName + "_" + suffixRandom;
                        continue;
                    }
                    break;
                }
                int statusCode = allocatedStatusCode;

                // Account exists but its access has expired: store the locked state and show support.
                if (statusCode == 403 && responseText.contains("ACCOUNT_SUSPENDED_EXPIRED")) {
                    getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE)
                            .edit()
                            .putBoolean("tv_user_registered", true)
                            .putString("tv_username", safeUsername)
                            .putString("tv_email", email)
                            .putBoolean("tv_is_vip", false)
                            .putBoolean("tv_trial_expired", true)
                            .putBoolean("tv_payment_pending", true)
                            .apply();
                    runOnUiThread(() -> {
                        tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
                        if (activeTvRegDialog != null && activeTvRegDialog.isShowing()) {
                            activeTvRegDialog.dismiss();
                            activeTvRegDialog = null;
                        }
                        updateHeaderAccountButtonUi();
                        showSupportDialog();
                    });
                    return;
                }

                if (statusCode == 200 || statusCode == 201 || statusCode == 409) {
                    String parsedToken = "";
                    String parsedRefresh = "";
                    boolean parsedIsVip = false;
                    boolean parsedIsLifetime = false;
                    boolean paymentPendingSnapshot = false;
                    int parsedDaysRemaining = -1;
                    String parsedTrialExpires = "";
                    try {
                        JSONObject res = new JSONObject(responseText);
                        if (res.optBoolean("requiresVerification", false)) {
                            runOnUiThread(() -> {
                                if (btnSubmit != null) { btnSubmit.setEnabled(true); btnSubmit.setText("⚡ Registrarme / Entrar con Correo"); }
                                if (tvMsg != null) {
                                    tvMsg.setVisibility(View.VISIBLE);
                                    tvMsg.setText("✉️ Revisa tu correo (" + email + ") y haz clic en el enlace o ingresa el código de verificación en tvservice.example para activar tu prueba gratuita.");
                                }
                            });
                            return;
                        }

                        parsedToken = res.optString("token", res.optString("accessToken", ""));
                        parsedRefresh = res.optString("refreshToken", "");
                        JSONObject userRaw = res.optJSONObject("user");
                        if (userRaw != null) {
                            parsedIsVip = userRaw.optBoolean("isVIP", false) || userRaw.optInt("is_vip", 0) == 1;
                            parsedIsLifetime = userRaw.optBoolean("is_lifetime_vip", false);
                            paymentPendingSnapshot = userRaw.optBoolean("payment_verification_hold", false);
                            parsedDaysRemaining = userRaw.optInt("vip_days_remaining", -1);
                            if (userRaw.isNull("vip_days_remaining")) {
                                parsedDaysRemaining = -1;
                            }
                            parsedTrialExpires = userRaw.optString("trial_expires_at", "");
                        }
                    } catch (Exception ignore) {}

                    if (statusCode == 409 && (parsedToken == null || parsedToken.trim().isEmpty())) {
                        runOnUiThread(() -> {
                            if (btnSubmit != null) { btnSubmit.setEnabled(true); btnSubmit.setText("⚡ Registrarme / Entrar con Correo"); }
                            if (tvMsg != null) {
                                tvMsg.setVisibility(View.VISIBLE);
                                tvMsg.setText("⚠️ Esta cuenta ya existe. Escanea el código QR o pulsa 'Continuar con Google' para iniciar sesión con acceso HD.");
                            }
                        });
                        return;
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).edit();
                    editor.putBoolean("tv_user_registered", true)
                            .putString("tv_username", safeUsername)
                            .putString("tv_email", email)
                            .putBoolean("tv_is_vip", parsedIsVip)
                            .putBoolean("tv_vip_lifetime", parsedIsLifetime)
                            .putInt("tv_vip_days_remaining", parsedDaysRemaining)
                            .putString("tv_vip_expires_at", parsedTrialExpires)
                            .putBoolean("tv_trial_expired", false)
                            .putBoolean("tv_payment_hold", !parsedIsVip && paymentPendingSnapshot)
                            .putBoolean("tv_payment_pending", !parsedIsVip && paymentPendingSnapshot);
                    if (parsedToken != null && !parsedToken.isEmpty()) {
                        editor.putString("tv_auth_token", parsedToken);
                    }
                    if (parsedRefresh != null && !parsedRefresh.isEmpty()) {
                        editor.putString("tv_refresh_token", parsedRefresh);
                    }
                    editor.apply();
                    activeTvDeviceCode = null;

                    final boolean finalPaymentHold = !parsedIsVip && paymentPendingSnapshot;
                    final String finalSafeUsername = safeUsername;
                    runOnUiThread(() -> {
                        tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
                        if (activeTvRegDialog != null && activeTvRegDialog.isShowing()) {
                            activeTvRegDialog.dismiss();
                            activeTvRegDialog = null;
                        }
                        updateHeaderAccountButtonUi();
                        fetchTickerConfigAsync();
                        loadMoviesAndSeries();
                        refreshLiveChannelsFromServer();
                        if (!finalPaymentHold && player != null) {
                            player.play();
                        }
                        Toast.makeText(this, "🎉 ¡Bienvenido a SERIEXION Smart TV, @" + finalSafeUsername + "!", 
                                Toast.LENGTH_LONG).show();
                    });
                } else {
                    runOnUiThread(() -> {
                        if (btnSubmit != null) { btnSubmit.setEnabled(true); btnSubmit.setText("⚡ Registrarme / Entrar con Correo"); }
                        if (tvMsg != null) {
                            tvMsg.setVisibility(View.VISIBLE);
                            tvMsg.setText("⚠️ No se pudo verificar el correo (Código " + statusCode + "). Revisa tus datos.");
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (btnSubmit != null) { btnSubmit.setEnabled(true); btnSubmit.setText("⚡ Registrarme / Entrar con Correo"); }
                    if (tvMsg != null) {
                        tvMsg.setVisibility(View.VISIBLE);
                        tvMsg.setText("⚠️ Error de red: verifica la conexión Wi-Fi de tu Smart TV.");
                    }
                });
            }
        }).start();
    }

    /**
     * Posts a Smart TV user's comment to the admin feedback chat room.
     */
    private void sendTvCommentToAdminAsync(String username, String message) {
        new Thread(() -> {
            try {
                URL url = new URL("https://tvservice.example/api/chat/messages");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                JSONObject payload = new JSONObject();
                payload.put("room", "seriexion_feedback");
                payload.put("username", username);
                payload.put("message", "[Smart TV @" + username + "]: " + message);

                OutputStream stream = connection.getOutputStream();
                stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                connection.getResponseCode();

                runOnUiThread(() -> Toast.makeText(this, "📨 Comentario enviado al Admin de SERIEXION", Toast.LENGTH_LONG).show());
            } catch (Exception ignored) {}
        }).start();
    }

    private boolean isTvAccessBlocked(SharedPreferences prefs) {
        if (prefs == null) return true;
        if (prefs.getBoolean("tv_is_vip", false)) return false;
        return prefs.getBoolean("tv_expired_device_locked", false)
                || prefs.getBoolean("tv_trial_expired", false)
                || prefs.getBoolean("tv_payment_pending", false)
                || prefs.getBoolean("tv_payment_hold", false);
    }

    private boolean isTvTrialExpired(SharedPreferences prefs) {
        if (prefs.getBoolean("tv_is_vip", false)) return false;
        return prefs.getBoolean("tv_trial_expired", false)
                || prefs.getBoolean("tv_expired_device_locked", false);
    }

    private Button buildTvGateButton(String text, boolean primary) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setTextSize(13.5f);
        btn.setTypeface(null, android.graphics.Typeface.BOLD);
        btn.setPadding(22, 16, 22, 16);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 6, 0, 6);
        btn.setLayoutParams(params);

        GradientDrawable defaultShape = new GradientDrawable();
        defaultShape.setCornerRadius(dpToPx(10));
        defaultShape.setColor(Color.parseColor(primary ? "#00E676" : "#111827"));
        defaultShape.setStroke(2, primary ? Color.parseColor("#00FF88") : Color.parseColor("#334155"));

        GradientDrawable focusShape = new GradientDrawable();
        focusShape.setCornerRadius(dpToPx(10));
        focusShape.setColor(Color.parseColor(primary ? "#34D399" : "#1E293B"));
        focusShape.setStroke(4, Color.parseColor("#00FF88"));

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, focusShape);
        selector.addState(new int[]{}, defaultShape);

        btn.setBackground(selector);
        btn.setTextColor(Color.parseColor(primary ? "#04120B" : "#F1F5F9"));
        return btn;
    }

}
