package com.evvano.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private ExoPlayer player;

    private List<Channel> masterCatalog = new ArrayList<>();

    /**
     * Shared by every network call in the gate dialog, which keeps them serialized on one
     * background thread.
     */
    private final ExecutorService filterExecutor = Executors.newSingleThreadExecutor();

    private int currentChannelIndex = 0;
    /**
     * The gate dialog currently open, if any. It is set back to null when a VIP confirmation
     * dismisses it.
     */
    private AlertDialog activeTvCoffeeDialog = null;

    /**
     * Builds and shows the full-screen membership gate. It offers payment links and QR codes, and
     * it polls for payment completion so the gate can close without user input.
     */
    private void showSupportDialog() {
        // Skips the gate when the activity is going away, when a gate is already showing (a second
        // dialog would also start a second poll loop), or when the stored VIP flag is set.
        if (isFinishing() || isDestroyed()) return;
        if (activeTvCoffeeDialog != null && activeTvCoffeeDialog.isShowing()) return;

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isVip = prefs.getBoolean("tv_is_vip", false);
        if (isVip) return;

        // Playback is stopped and its items cleared, so nothing resumes on its own. Only a VIP
        // confirmation calls playChannelIndex again. Player errors are ignored so the gate still
        // opens.
        if (player != null) {
            try {
                player.stop();
                player.clearMediaItems();
            } catch (Exception ignored) {
            }
        }

        String tvUsername = prefs.getString("tv_username", "smarttv_user");
        String tvEmail = prefs.getString("tv_email", "");
        // The user parameter is added only for a non-empty username. The default "smarttv_user"
        // applies only when the key is absent, so this is empty only if an empty name was stored.
        String[] upgradeUrlHolder = {"https://tvportal.example/pay?device=smarttv" + (!tvUsername.isEmpty() ? "&user=" + Uri.encode(tvUsername) : "")};
        final String[] finalUpgradeUrl = upgradeUrlHolder;
        String whatsappUrl = "https://wa.me/15550100000?text=" + Uri.encode("Hola StreamPlus, deseo activar o validar mi membresía VIP en Smart TV. Usuario: @" + tvUsername);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(0xFF070B13);
        scrollView.setFillViewport(true);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(44, 32, 44, 32);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF070B13);
        scrollView.addView(layout);

        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // With width 0, the weights split the row's free width. The text column gets 1.45 / (1.45
        // + 0.85) ≈ 63% and the QR column ≈ 37%.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.45f);
        textParams.setMargins(0, 0, 28, 0);
        textContainer.setLayoutParams(textParams);

        TextView brandBadge = new TextView(this);
        brandBadge.setText("SERIEXION · PANTALLA EXCLUSIVA DE MEMBRESÍA");
        brandBadge.setTextSize(12f);
        brandBadge.setTypeface(null, Typeface.BOLD);
        brandBadge.setTextColor(Color.parseColor("#00FF88"));
        textContainer.addView(brandBadge);

        TextView title = new TextView(this);
        title.setText("Tu período de acceso ha finalizado.");
        title.setTextSize(21f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        title.setPadding(0, 6, 0, 8);
        textContainer.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("¡Gracias por disfrutar de SerieXion!\n\nPara continuar disfrutando de nuestras películas, series y canales de televisión, activa tu membresía VIP.\n\nTu aporte nos permite mantener nuestros servidores activos, mejorar la plataforma, incorporar nuevos contenidos y continuar brindándote un servicio de calidad.\n\nGracias por formar parte de nuestra comunidad y apoyar el crecimiento de SerieXion.\n\n💎 MEMBRESÍAS DESDE US$1.99 · Pago único · Sin renovación automática");
        subtitle.setTextSize(12.5f);
        subtitle.setTextColor(0xFFCBD5E1);
        subtitle.setLineSpacing(3, 1.0f);
        subtitle.setPadding(0, 4, 0, 12);
        textContainer.addView(subtitle);

        TextView activePlans = new TextView(this);
        activePlans.setText("⚡ VIP Semanal (7d): $1.99 USD\n" +
                            "⭐ VIP Mensual (30d · Recomendado): $4.99 USD\n" +
                            "🔥 Oferta Especial (60d): $7.99 USD\n" +
                            "💠 Trimestral (90d): $11.99 USD  •  🔷 Semestral (180d): $19.99 USD  •  💎 Anual (365d): $34.99 USD");
        activePlans.setTextSize(11.5f);
        activePlans.setTextColor(Color.parseColor("#34D399"));
        activePlans.setBackgroundColor(Color.parseColor("#06281E"));
        activePlans.setPadding(16, 12, 16, 12);
        // Hidden until the price-list button toggles it.
        activePlans.setVisibility(View.GONE);
        textContainer.addView(activePlans);

        TextView pendingStatus = new TextView(this);
        pendingStatus.setTextSize(11.5f);
        pendingStatus.setTextColor(Color.parseColor("#FBBF24"));
        pendingStatus.setPadding(0, 4, 0, 6);
        pendingStatus.setVisibility(View.GONE);
        textContainer.addView(pendingStatus);

        Button btnBuy = buildTvGateButton("👑 Activar membresía VIP", true);
        btnBuy.setOnClickListener(v -> launchBrowser(finalUpgradeUrl[0]));
        textContainer.addView(btnBuy);

        Button btnPriceList = buildTvGateButton("🏷️ Consultar planes y precios", false);
        btnPriceList.setOnClickListener(v ->
            activePlans.setVisibility(activePlans.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        textContainer.addView(btnPriceList);

        Button btnManualSend = buildTvGateButton("💬 Confirmar pago por WhatsApp (+1 555-010-0000)", false);
        btnManualSend.setOnClickListener(v -> launchBrowser(whatsappUrl));
        textContainer.addView(btnManualSend);

        Button btnStatusCheck = buildTvGateButton("🧾 Consultar estado de mi orden", false);
        // Only the first order in the reply is reported. The default "no recent orders" text is
        // shown on a non-200 reply, an empty or missing list, or any exception. status_label falls
        // back to status.
        btnStatusCheck.setOnClickListener(v -> {
            pendingStatus.setVisibility(View.VISIBLE);
            pendingStatus.setText("⏳ Consultando órdenes vinculadas a @" + tvUsername + "...");
            filterExecutor.execute(() -> {
                String statusResult = "Sin órdenes activas recientes para @" + tvUsername + ". Escanea el QR para crear una orden.";
                try {
                    java.net.URL checkUrl = new java.net.URL("https://tvportal.example/api/payments/orders?my_orders=1&username=" + Uri.encode(tvUsername) + "&_ts=" + System.currentTimeMillis());
                    java.net.HttpURLConnection checkConn = (java.net.HttpURLConnection) checkUrl.openConnection();
                    checkConn.setConnectTimeout(5000);
                    checkConn.setReadTimeout(5000);
                    // The bearer header is sent only when the stored token is non-empty after
                    // trimming.
                    String checkToken = prefs.getString("tv_auth_token", "").trim();
                    if (!checkToken.isEmpty()) {
                        checkConn.setRequestProperty("Authorization", "Bearer " + checkToken);
                    }
                    if (checkConn.getResponseCode() == 200) {
                        java.io.BufferedReader checkReader = new java.io.BufferedReader(new java.io.InputStreamReader(checkConn.getInputStream()));
                        StringBuilder checkJsonBuilder = new StringBuilder();
                        String line;
                        while ((line = checkReader.readLine()) != null) checkJsonBuilder.append(line);
                        checkReader.close();
                        org.json.JSONObject checkJson = new org.json.JSONObject(checkJsonBuilder.toString());
                        org.json.JSONArray orders = checkJson.optJSONArray("orders");
                        if (orders != null && orders.length() > 0) {
                            org.json.JSONObject first = orders.getJSONObject(0);
                            statusResult = "Orden " + first.optString("order_code", "") + " • Estado: " + first.optString("status_label", first.optString("status", "")) + " • Plan: " + first.optString("plan_title", "");
                        }
                    }
                } catch (Exception ignored) {}
                String finalStatusText = statusResult;
                runOnUiThread(() -> pendingStatus.setText(finalStatusText));
            });
        });
        textContainer.addView(btnStatusCheck);

        Button btnHelp = buildTvGateButton("🛟 Contactar con soporte", false);
        btnHelp.setOnClickListener(v -> launchBrowser(whatsappUrl));
        textContainer.addView(btnHelp);

        Button btnVerify = buildTvGateButton("🔄 Actualizar estado de membresía", false);
        btnVerify.setOnClickListener(v -> verifyTvVipStatusAsync(tvUsername));
        textContainer.addView(btnVerify);

        Button btnPrivacy = buildTvGateButton("🛡️ Gestionar mi cuenta y privacidad", false);
        btnPrivacy.setOnClickListener(v -> launchBrowser("https://tvportal.example/privacidad"));
        textContainer.addView(btnPrivacy);

        Button btnLogout = buildTvGateButton("🚪 Cerrar sesión", false);
        // Clears credentials and marks the device locked but leaves the dialog open. Buttons in
        // this dialog keep using the username captured when it opened.
        btnLogout.setOnClickListener(v -> {
            prefs.edit()
                .remove("tv_auth_token")
                .remove("tv_username")
                .remove("tv_email")
                .putBoolean("tv_user_registered", false)
                .putBoolean("tv_is_vip", false)
                .putBoolean("tv_expired_device_locked", true)
                .apply();
            pendingStatus.setVisibility(View.VISIBLE);
            pendingStatus.setText("Sesión cerrada. El acceso permanece restringido hasta activar VIP.");
            updateHeaderAccountButtonUi();
        });
        textContainer.addView(btnLogout);

        TextView legal = new TextView(this);
        legal.setText("Términos: tvportal.example/terminos  ·  Privacidad: tvportal.example/privacidad  ·  Eliminación: tvportal.example/eliminacion-de-cuenta");
        legal.setTextSize(10f);
        legal.setTextColor(0xFF64748B);
        legal.setPadding(0, 8, 0, 0);
        textContainer.addView(legal);

        LinearLayout qrContainer = new LinearLayout(this);
        qrContainer.setOrientation(LinearLayout.VERTICAL);
        qrContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams qrParamsContainer = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f);
        qrContainer.setLayoutParams(qrParamsContainer);

        TextView qrPayLabel = new TextView(this);
        qrPayLabel.setText("📱 Escanear para Pagar VIP");
        qrPayLabel.setTextSize(12.5f);
        qrPayLabel.setTypeface(null, Typeface.BOLD);
        qrPayLabel.setTextColor(Color.parseColor("#FFD700"));
        qrPayLabel.setGravity(Gravity.CENTER);
        qrContainer.addView(qrPayLabel);

        ImageView qrImage = new ImageView(this);
        int imgSize = dpToPx(150);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(imgSize, imgSize);
        qrParams.setMargins(0, 8, 0, 14);
        qrImage.setLayoutParams(qrParams);
        qrImage.setBackgroundColor(Color.WHITE);
        qrImage.setPadding(6, 6, 6, 6);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrContainer.addView(qrImage);

        // The first QR encodes the generic upgrade link. It is replaced by the checkout link once
        // a token arrives. The 300x300 image is scaled into the 150 dp view by FIT_CENTER.
        String qrUrlData = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&data=" + Uri.encode(finalUpgradeUrl[0]);
        Glide.with(this).load(qrUrlData).into(qrImage);

        TextView qrWaLabel = new TextView(this);
        qrWaLabel.setText("💬 Soporte / Confirmar WhatsApp");
        qrWaLabel.setTextSize(11.5f);
        qrWaLabel.setTypeface(null, Typeface.BOLD);
        qrWaLabel.setTextColor(Color.parseColor("#34D399"));
        qrWaLabel.setGravity(Gravity.CENTER);
        qrContainer.addView(qrWaLabel);

        ImageView qrWaImage = new ImageView(this);
        int imgSizeWa = dpToPx(120);
        LinearLayout.LayoutParams qrParamsWa = new LinearLayout.LayoutParams(imgSizeWa, imgSizeWa);
        qrParamsWa.setMargins(0, 8, 0, 6);
        qrWaImage.setLayoutParams(qrParamsWa);
        qrWaImage.setBackgroundColor(Color.WHITE);
        qrWaImage.setPadding(5, 5, 5, 5);
        qrWaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrContainer.addView(qrWaImage);

        String qrWaUrlData = "https://api.qrserver.com/v1/create-qr-code/?size=240x240&data=" + Uri.encode(whatsappUrl);
        Glide.with(this).load(qrWaUrlData).into(qrWaImage);

        layout.addView(textContainer);
        layout.addView(qrContainer);

        // When access is blocked, the dialog cannot be cancelled by back or outside touch, and the
        // key listener below also consumes escape, menu and search. It then closes only through a
        // VIP confirmation from the poll or from the verify button. Logging out does not close it.
        boolean isExpiredMembership = isTvAccessBlocked(prefs);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            .setView(scrollView)
            .setCancelable(!isExpiredMembership);
        if (!isExpiredMembership) {
            btnBuy.requestFocus();
        }
        activeTvCoffeeDialog = builder.create();
        activeTvCoffeeDialog.setCanceledOnTouchOutside(!isExpiredMembership);

        if (isExpiredMembership) {
            // Swallow keys that would otherwise leave the blocked screen
            activeTvCoffeeDialog.setOnKeyListener((dialog, keyCode, event) ->
                keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_MENU
                    || keyCode == KeyEvent.KEYCODE_SEARCH
            );
        }

        Handler qrPollHandler = new Handler(Looper.getMainLooper());
        final String[] currentQrToken = {""};
        // Polls the checkout token every 8000 ms while the dialog is up. Each run stops quietly if
        // the dialog is gone or the activity is finishing, and does nothing until the token
        // request has stored a token. Inside the executor lambda, `this` still refers to this
        // Runnable, so the postDelayed call re-queues the same poll.
        final Runnable qrPollRunnable = new Runnable() {
            @Override
            public void run() {
                if (activeTvCoffeeDialog == null || !activeTvCoffeeDialog.isShowing() || isFinishing() || isDestroyed()) {
                    return;
                }
                String tokenStr = currentQrToken[0];
                if (tokenStr.isEmpty()) {
                    return;
                }
                filterExecutor.execute(() -> {
                    try {
                        java.net.URL statusUrl = new java.net.URL("https://tvportal.example/api/payments/tv-checkout-token?token=" + Uri.encode(tokenStr));
                        java.net.HttpURLConnection authConn = (java.net.HttpURLConnection) statusUrl.openConnection();
                        authConn.setConnectTimeout(4500);
                        authConn.setReadTimeout(4500);
                        if (authConn.getResponseCode() == 200) {
                            java.io.BufferedReader statReader = new java.io.BufferedReader(new java.io.InputStreamReader(authConn.getInputStream()));
                            StringBuilder respBuilder = new StringBuilder();
                            String line;
                            while ((line = statReader.readLine()) != null) respBuilder.append(line);
                            statReader.close();
                            JSONObject response = new JSONObject(respBuilder.toString());
                            // On VIP the local flags are cleared to an unlocked state, the gate is
                            // closed and playback resumes at the saved channel. The return skips
                            // rescheduling, which ends the loop.
                            if (response.optBoolean("vip_active", false)) {
                                runOnUiThread(() -> {
                                    SharedPreferences currentPrefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
                                    currentPrefs.edit()
                                        .putBoolean("tv_is_vip", true)
                                        .putBoolean("tv_trial_expired", false)
                                        .putBoolean("tv_expired_device_locked", false)
                                        .putBoolean("tv_payment_pending", false)
                                        .apply();
                                    updateHeaderAccountButtonUi();
                                    hideServicesTicker();
                                    if (activeTvCoffeeDialog != null && activeTvCoffeeDialog.isShowing()) {
                                        activeTvCoffeeDialog.dismiss();
                                        activeTvCoffeeDialog = null;
                                    }
                                    Toast.makeText(MainActivity.this, "👑 ¡Membresía VIP activada!", Toast.LENGTH_LONG).show();
                                    if (masterCatalog != null && !masterCatalog.isEmpty()) {
                                        playChannelIndex(currentChannelIndex);
                                    }
                                });
                                return;
                            }
                        }
                    } catch (Exception ignored) {}
                    // Reached on a non-200 reply, on vip_active false, or on any exception, so
                    // polling continues until VIP is seen or the dialog is dismissed. Posting to
                    // the main-looper handler from the executor thread is allowed.
                    qrPollHandler.postDelayed(this, 8000);
                });
            }
        };

        // Removes every pending poll on dismissal. A request already running on the executor can
        // still post one more run, and the guard at the top of run() ends it.
        activeTvCoffeeDialog.setOnDismissListener(dialog -> qrPollHandler.removeCallbacksAndMessages(null));

        // Runs on the same single-thread executor as the polls and the order-status check, so
        // these requests run one at a time in submission order. A slow token request delays a
        // status-check tap by up to its 5000 ms timeouts.
        filterExecutor.execute(() -> {
            try {
                java.net.URL qrTokenUrl = new java.net.URL("https://tvportal.example/api/payments/tv-checkout-token");
                java.net.HttpURLConnection tokConn = (java.net.HttpURLConnection) qrTokenUrl.openConnection();
                tokConn.setRequestMethod("POST");
                tokConn.setRequestProperty("Content-Type", "application/json");
                tokConn.setConnectTimeout(5000);
                tokConn.setReadTimeout(5000);
                tokConn.setDoOutput(true);

                JSONObject postData = new JSONObject();
                postData.put("username", tvUsername);
                postData.put("email", tvEmail);
                postData.put("plan_code", "monthly_vip");
                postData.put("device_id", "smarttv");

                tokConn.getOutputStream().write(postData.toString().getBytes("UTF-8"));

                // Both 200 and 201 count as success for token creation.
                if (tokConn.getResponseCode() == 200 || tokConn.getResponseCode() == 201) {
                    java.io.BufferedReader tokReader = new java.io.BufferedReader(new java.io.InputStreamReader(tokConn.getInputStream()));
                    StringBuilder tokJsonBuilder = new StringBuilder();
                    String line;
                    while ((line = tokReader.readLine()) != null) tokJsonBuilder.append(line);
                    tokReader.close();
                    JSONObject json = new JSONObject(tokJsonBuilder.toString());
                    String checkoutUrl = json.optString("checkout_url", "");
                    String token = json.optString("token", "");
                    // A reply missing either field leaves the generic QR in place and starts no
                    // polling.
                    if (!checkoutUrl.isEmpty() && !token.isEmpty()) {
                        // Both values are one-element arrays so these lambdas can replace them.
                        // The token is stored before the first poll is scheduled, so that poll
                        // never sees an empty token. Once the checkout URL is stored, the buy
                        // button opens it instead of the generic portal link.
                        currentQrToken[0] = token;
                        finalUpgradeUrl[0] = checkoutUrl;
                        String qrImgSrc = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&data=" + Uri.encode(checkoutUrl);
                        runOnUiThread(() -> {
                            // The QR image is swapped and polling started only if the dialog is
                            // still showing. If it was dismissed first, no poll loop begins.
                            if (activeTvCoffeeDialog != null && activeTvCoffeeDialog.isShowing()) {
                                Glide.with(MainActivity.this).load(qrImgSrc).into(qrImage);
                                qrPollHandler.postDelayed(qrPollRunnable, 8000);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {}
        });

        activeTvCoffeeDialog.show();
        // Posted so focus is requested after show() has attached the views, which gives D-pad
        // navigation a starting point in both modes.
        btnBuy.post(btnBuy::requestFocus);
    }

    /**
     * Runs on its own thread rather than the shared executor. A non-200 reply or any exception
     * writes nothing and shows no toast. Preferences are written on the UI thread.
     */
    private void verifyTvVipStatusAsync(String username) {
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
                String email = prefs.getString("tv_email", "").trim();
                String authToken = prefs.getString("tv_auth_token", "").trim();
                int currentBuild = ConfigManager.getAppBuildCode(MainActivity.this);
                // The user parameter is "@" followed by the encoded username. Email is added only
                // when non-empty.
                String urlStr = "https://tvportal.example/api/seriexion/satellite?platform=SERIEXION%20SMART%20TV&user=@" + Uri.encode(username);
                if (!email.isEmpty()) urlStr += "&email=" + Uri.encode(email);
                urlStr += "&build=" + currentBuild;
                java.net.URL authUrl = new java.net.URL(urlStr);
                java.net.HttpURLConnection authConn = (java.net.HttpURLConnection) authUrl.openConnection();
                authConn.setRequestMethod("GET");
                authConn.setConnectTimeout(6000);
                authConn.setReadTimeout(6000);
                ConfigManager.applyTvVersionHeaders(MainActivity.this, authConn);
                if (!authToken.isEmpty()) authConn.setRequestProperty("Authorization", "Bearer " + authToken);

                if (authConn.getResponseCode() == 200) {
                    java.io.BufferedReader statReader = new java.io.BufferedReader(new java.io.InputStreamReader(authConn.getInputStream()));
                    StringBuilder respBuilder = new StringBuilder();
                    String line;
                    while ((line = statReader.readLine()) != null) respBuilder.append(line);
                    statReader.close();
                    JSONObject response = new JSONObject(respBuilder.toString());
                    JSONObject vipStatus = response.optJSONObject("user_vip_status");
                    boolean isVip = vipStatus != null && vipStatus.optBoolean("is_vip", false);
                    boolean isLifetimeVip = vipStatus != null && vipStatus.optBoolean("is_lifetime_vip", false);
                    // -1 stands for "unknown" when the status object or the field is missing or
                    // JSON null.
                    int vipDaysRemaining = vipStatus != null && !vipStatus.isNull("vip_days_remaining") ? vipStatus.optInt("vip_days_remaining", -1) : -1;
                    // Falls back from expires_at to trial_expires_at, then to an empty string.
                    String vipExpiresAt = vipStatus != null ? vipStatus.optString("expires_at", vipStatus.optString("trial_expires_at", "")) : "";
                    boolean trialExpired = vipStatus != null && vipStatus.optBoolean("trial_expired", false);
                    boolean paymentHold = vipStatus != null && vipStatus.optBoolean("payment_verification_hold", false);
                    // If payment_pending is absent, it defaults to true only for a non-VIP account
                    // in an expired trial or a verification hold. It is always false when the
                    // status object is missing.
                    boolean paymentPending = vipStatus != null
                        && vipStatus.optBoolean("payment_pending", (trialExpired || paymentHold) && !isVip);
                    runOnUiThread(() -> {
                        getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).edit()
                            .putBoolean("tv_is_vip", isVip)
                            .putBoolean("tv_trial_expired", trialExpired)
                            .putBoolean("tv_expired_device_locked", isVip ? false : trialExpired)
                            .putBoolean("tv_payment_hold", !isVip && paymentHold)
                            .putBoolean("tv_vip_lifetime", isLifetimeVip)
                            .putInt("tv_vip_days_remaining", vipDaysRemaining)
                            .putString("tv_vip_expires_at", vipExpiresAt)
                            .putBoolean("tv_payment_pending", paymentPending)
                            .apply();
                        updateHeaderAccountButtonUi();
                        if (isVip) {
                            if (activeTvCoffeeDialog != null && activeTvCoffeeDialog.isShowing()) {
                                activeTvCoffeeDialog.dismiss();
                                activeTvCoffeeDialog = null;
                            }
                            Toast.makeText(MainActivity.this,
                                "🎉 ¡Membresía VIP confirmada! Disfruta SerieXion TV sin cortes.",
                                Toast.LENGTH_LONG).show();
                            if (masterCatalog != null && !masterCatalog.isEmpty()) {
                                playChannelIndex(currentChannelIndex);
                            }
                        } else {
                            Toast.makeText(MainActivity.this,
                                "⏳ Aún no se detecta tu pago. Completa el pago escaneando el código QR.",
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Tries the vendor file browser first, then the system documents UI. If neither can be
     * launched, only a toast is shown.
     */
    private void launchFileManager() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.droidlogic.FileBrower");
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage("com.android.documentsui");
        }
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Explorador de Archivos USB abierto", Toast.LENGTH_SHORT).show();
        }
    }

}
