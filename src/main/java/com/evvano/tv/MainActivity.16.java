package com.evvano.tv;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private Set<String> favoriteSlugs = new HashSet<>();
    /**
     * Both handlers run on the main looper, so the delayed reopen and the poll runnable can touch
     * views directly.
     */
    private final Handler remoteTvHandler = new Handler(Looper.getMainLooper());
    private AlertDialog activeTvRegDialog = null;
    private String activeTvDeviceCode = null;

    private final Handler tvGooglePollHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared SecureRandom serves every device code, so codes cannot be predicted from earlier
     * ones.
     */
    private static final SecureRandom TV_DEVICE_CODE_RANDOM = new SecureRandom();

    /**
     * Builds a fresh device code: "tv_" plus 16 random bytes as 32 lowercase hex digits, 35
     * characters in all. The & 0xF masks undo sign extension of Java's signed byte, so byte 0xFF,
     * which is -1, gives "ff" and not a negative digit.
     */
    private static String newTvDeviceCode() {
        byte[] bytes = new byte[16];
        TV_DEVICE_CODE_RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("tv_");
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private void showRegistrationDialog() {
        // Showing a dialog on a finishing or destroyed activity's window can throw, so nothing is
        // built then.
        if (isFinishing() || isDestroyed()) return;
        // Only one account dialog at a time. This returns before a new device code is made, so an
        // open dialog keeps the code its QR and buttons already use.
        if (activeTvRegDialog != null && activeTvRegDialog.isShowing()) return;

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        String username = prefs.getString("tv_username", "");
        String email = prefs.getString("tv_email", "");
        boolean isVip = prefs.getBoolean("tv_is_vip", false);
        boolean isLifetime = prefs.getBoolean("tv_vip_lifetime", false);
        int daysRemaining = prefs.getInt("tv_vip_days_remaining", -1);
        String expiresAt = prefs.getString("tv_vip_expires_at", "");
        // A trial that has expired counts as pending payment everywhere below.
        boolean isPending = prefs.getBoolean("tv_payment_pending", false) || prefs.getBoolean("tv_trial_expired", false);
        String authToken = prefs.getString("tv_auth_token", "").trim();
        // The HD-link button and polling show only for a signed-in user with no stored token who
        // is not pending payment.
        boolean needsHdLink = isRegistered && authToken.isEmpty() && !isPending;

        // Device Code fresco para polling en Smart TV
        activeTvDeviceCode = newTvDeviceCode();

        // Only a registered, non-VIP, pending user gets the payment link. Every other case links
        // the device code made just above, so a QR scanned from an earlier dialog points at a code
        // no longer polled.
        String qrLinkUrl;
        if (!isRegistered) {
            // Nuevo usuario en Smart TV -> Forzar inicio de sesión vinculando Código de Dispositivo
            qrLinkUrl = "https://tvportal.example/seriexion?mode=register&device_code=" + activeTvDeviceCode;
        } else if (!isVip && isPending) {
            // Usuario ya abrió sesión antes, pero está en periodo de prueba o pendiente de pago
            qrLinkUrl = "https://tvportal.example/pay?user=" + Uri.encode(username) + "&device=smarttv";
        } else {
            // Resto de casos: enlace de vinculación con Código de Dispositivo
            qrLinkUrl = "https://tvportal.example/seriexion?mode=register&device_code=" + activeTvDeviceCode;
        }

        // --- DISEÑO MODERNO DE TARJETA (OSCURO ELEGANTE) ---
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setPadding(32, 20, 32, 16);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setBackgroundColor(0xFF0F172A); // Slate dark background

        // Sub-layout Izquierdo
        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1.4 lets the left column take whatever room the wrap-content QR
        // column leaves.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
        if (isRegistered && isVip) {
            leftParams.setMargins(0, 0, 0, 0);
        } else {
            leftParams.setMargins(0, 0, 24, 0);
        }
        leftLayout.setLayoutParams(leftParams);

        TextView headerTv = new TextView(this);
        // VIP is checked before pending, so a VIP user with a leftover pending flag still sees the
        // VIP header.
        if (!isRegistered) {
            headerTv.setText("🔒 Registro / Inicio de Sesión Obligatorio");
            headerTv.setTextColor(Color.parseColor("#FF6B00"));
        } else if (isVip) {
            headerTv.setText("👑 Cuenta VIP Activa: @" + username);
            headerTv.setTextColor(Color.parseColor("#FFD700")); // Oro
        } else if (isPending) {
            headerTv.setText("⏳ Pago Pendiente: @" + username);
            headerTv.setTextColor(Color.parseColor("#FBBF24")); // Ambar
        } else {
            headerTv.setText("✅ Cuenta Activa: @" + username);
            headerTv.setTextColor(Color.parseColor("#FF6B00")); // Naranja
        }
        headerTv.setTextSize(15.5f);
        headerTv.setTypeface(null, Typeface.BOLD);
        leftLayout.addView(headerTv);

        TextView subTv = new TextView(this);
        if (!isRegistered) {
            subTv.setText("Para usar SERIEXION Smart TV debes iniciar sesión o registrarte gratis una sola vez (con Google o con tu correo):");
        } else if (isVip) {
            // daysRemaining defaults to -1 when unset, so zero or unset shows "Activa" and not a
            // count.
            String remText = isLifetime ? "Permanente" : (daysRemaining > 0 ? daysRemaining + " días restantes" : "Activa");
            String expText = "";
            // Only the first ten characters are shown. The length check keeps substring from
            // throwing on short values.
            if (!isLifetime && expiresAt != null && expiresAt.length() >= 10) {
                expText = "\n📅 Vigencia hasta: " + expiresAt.substring(0, 10);
            }
            subTv.setText("Correo: " + email +
                    "\n👑 Membresía: VIP ACTIVA (" + remText + ")" + expText +
                    "\n❤️ Canales Favoritos: " + favoriteSlugs.size() +
                    "\n📺 Señal 4K/HD VIP Desbloqueada • Sin anuncios");
        } else {
            subTv.setText("Correo: " + email + "\n" + (isPending ? "⏳ Estado: Pago pendiente — Activa tu plan VIP" : "🎁 Plan actual: Prueba Gratuita 12h") + "\n❤️ Canales Favoritos: " + favoriteSlugs.size());
        }
        subTv.setTextSize(12f);
        subTv.setTextColor(0xFFCBD5E1); // Gris Azulado Slate-300
        subTv.setPadding(0, 4, 0, 8);
        leftLayout.addView(subTv);

        // Campos de entrada
        EditText nameInput = new EditText(this);
        EditText emailInput = new EditText(this);
        // errorTv is only added to the layout in the unregistered branch.
        TextView errorTv = new TextView(this);

        if (!isRegistered) {
            // Botón principal de inicio de sesión con Google en modo TV
            Button googleBtn = new Button(this);
            googleBtn.setText("🔵 Continuar con Google (Iniciar Sesión / Registro)");
            googleBtn.setAllCaps(false);
            googleBtn.setTextSize(12.5f);
            googleBtn.setTextColor(0xFF0F172A);
            googleBtn.setBackgroundColor(0xFFFFFFFF);
            LinearLayout.LayoutParams googleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(38));
            googleParams.setMargins(0, 4, 0, 8);
            googleBtn.setLayoutParams(googleParams);
            googleBtn.setOnClickListener(v -> {
                // The field is read at click time, so the URL carries the same code the QR shows
                // and the poll watches.
                String googleUrl = "https://tvportal.example/api/auth/google?service=seriexion_tv&source=seriexion_tv&device_code=" + activeTvDeviceCode;
                Toast.makeText(MainActivity.this, "Abriendo Google Sign-In... También puedes escanear el código QR con tu teléfono.", Toast.LENGTH_LONG).show();
                launchBrowser(googleUrl);
            });
            leftLayout.addView(googleBtn);

            nameInput.setHint("Tu nombre o usuario (ej: carlos)");
            nameInput.setTextColor(0xFFFFFFFF);
            nameInput.setHintTextColor(0xFF94A3B8);
            nameInput.setSingleLine(true);
            leftLayout.addView(nameInput);

            emailInput.setHint("Tu correo electrónico (ej: correo@gmail.com)");
            emailInput.setTextColor(0xFFFFFFFF);
            emailInput.setHintTextColor(0xFF94A3B8);
            emailInput.setSingleLine(true);
            leftLayout.addView(emailInput);

            errorTv.setTextColor(0xFFFF4757);
            errorTv.setTextSize(11.5f);
            errorTv.setPadding(0, 4, 0, 4);
            errorTv.setVisibility(View.GONE);
            leftLayout.addView(errorTv);

            // Boton principal de registro con correo
            Button registerBtn = new Button(this);
            registerBtn.setText("⚡ Registrarme / Entrar con Correo");
            registerBtn.setAllCaps(false);
            registerBtn.setTextSize(13f);
            registerBtn.setTextColor(0xFF020617);
            registerBtn.setBackgroundColor(0xFF00FF88);
            LinearLayout.LayoutParams regParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40));
            regParams.setMargins(0, 6, 0, 4);
            registerBtn.setLayoutParams(regParams);
            registerBtn.setOnClickListener(v -> {
                String n = nameInput.getText().toString().trim();
                String e = emailInput.getText().toString().trim();

                // Input is trimmed first, so "  a " fails the two-character minimum.
                if (n.length() < 2) {
                    errorTv.setText("⚠️ Escribe tu nombre o usuario (mínimo 2 letras) para continuar.");
                    errorTv.setVisibility(View.VISIBLE);
                    nameInput.requestFocus();
                    return;
                }

                // This only checks that an "@" and a "." appear somewhere. For example, "a.b@c"
                // passes.
                if (e.isEmpty() || !e.contains("@") || !e.contains(".")) {
                    errorTv.setText("⚠️ Escribe un correo electrónico válido (con @) o usa Google / código QR.");
                    errorTv.setVisibility(View.VISIBLE);
                    emailInput.requestFocus();
                    return;
                }

                errorTv.setVisibility(View.GONE);
                // Disabling the button blocks a second submit while the async registration runs.
                registerBtn.setEnabled(false);
                registerBtn.setText("Verificando y activando cuenta...");
                registerSmartTvUserAsync(n, e, registerBtn, errorTv);
            });
            leftLayout.addView(registerBtn);
        } else {
            if (!isVip) {
                // Aviso de activacion VIP real para convertir en premium
                Button vipWarnBtn = new Button(this);
                vipWarnBtn.setText("👑 Activar Cuenta VIP");
                vipWarnBtn.setAllCaps(false);
                vipWarnBtn.setTextSize(12.5f);
                vipWarnBtn.setTypeface(null, Typeface.BOLD);
                vipWarnBtn.setTextColor(0xFF0B0E17);
                vipWarnBtn.setBackgroundColor(Color.parseColor("#FFD700"));
                LinearLayout.LayoutParams vipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(36));
                vipParams.setMargins(0, 2, 0, 8);
                vipWarnBtn.setLayoutParams(vipParams);
                vipWarnBtn.setOnClickListener(v -> {
                    // Nulling the field after dismiss lets the guard at the top allow a later
                    // reopen.
                    if (activeTvRegDialog != null && activeTvRegDialog.isShowing()) {
                        activeTvRegDialog.dismiss();
                        activeTvRegDialog = null;
                    }
                    showSupportDialog();
                });
                leftLayout.addView(vipWarnBtn);
            }

            // Si el usuario no tiene token de autenticación y no tiene pago pendiente
            if (needsHdLink) {
                Button linkBtn = new Button(this);
                linkBtn.setText("🔵 Activar Enlaces HD con Google / QR");
                linkBtn.setAllCaps(false);
                linkBtn.setTextSize(12f);
                linkBtn.setTypeface(null, Typeface.BOLD);
                linkBtn.setTextColor(0xFF0F172A);
                linkBtn.setBackgroundColor(0xFF00E5FF); // Turquesa neon
                LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(36));
                linkParams.setMargins(0, 2, 0, 8);
                linkBtn.setLayoutParams(linkParams);
                linkBtn.setOnClickListener(v -> {
                    String googleUrl = "https://tvportal.example/api/auth/google?service=seriexion_tv&source=seriexion_tv&device_code=" + activeTvDeviceCode;
                    Toast.makeText(MainActivity.this, "Abriendo Google Sign-In... También puedes escanear el código QR con tu teléfono.", Toast.LENGTH_LONG).show();
                    launchBrowser(googleUrl);
                });
                leftLayout.addView(linkBtn);
            }

            // Campo de comentario o sugerencia para el Admin
            nameInput.setHint("Escribe un comentario o sugerencia para el Admin...");
            nameInput.setTextColor(0xFFFFFFFF);
            nameInput.setHintTextColor(0xFF94A3B8);
            nameInput.setSingleLine(true);
            leftLayout.addView(nameInput);
        }

        mainLayout.addView(leftLayout);

        // Sub-layout Derecho (QR Code)
        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setGravity(Gravity.CENTER);
        rightLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The QR column is hidden only for a registered VIP who needs no HD link.
        if (isRegistered && isVip && !needsHdLink) {
            rightLayout.setVisibility(View.GONE);
        } else {
            TextView qrCaption = new TextView(this);
            if (isRegistered && isPending) {
                qrCaption.setText("📱 Escanear para Activar VIP");
                qrCaption.setTextColor(Color.parseColor("#FFD700"));
            } else {
                qrCaption.setText("📱 Escanea para Google");
                qrCaption.setTextColor(0xFF00E5FF);
            }
            qrCaption.setTextSize(11f);
            qrCaption.setGravity(Gravity.CENTER);
            rightLayout.addView(qrCaption);

            ImageView qrImage = new ImageView(this);
            // 200×200 is in raw pixels, unlike the buttons' dpToPx heights. The 250×250 image is
            // scaled down by FIT_CENTER.
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(200, 200);
            qrParams.setMargins(0, 6, 0, 6);
            qrImage.setLayoutParams(qrParams);
            qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rightLayout.addView(qrImage);

            // Generar QR usando qrserver
            String qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=250x250&data=" + Uri.encode(qrLinkUrl);
            // Glide.with(this) ties the load to the activity's lifecycle.
            Glide.with(this).load(qrUrl).into(qrImage);

            TextView qrLinkTv = new TextView(this);
            // Mostrar texto más limpio sin las letras de codigo de dispositivo para no confundir
            qrLinkTv.setText((isRegistered && isPending) ? "tvportal.example/pay" : "tvportal.example/seriexion");
            qrLinkTv.setTextSize(10.5f);
            qrLinkTv.setTextColor(Color.parseColor("#FFA51F"));
            qrLinkTv.setGravity(Gravity.CENTER);
            rightLayout.addView(qrLinkTv);
        }

        mainLayout.addView(rightLayout);

        // --- CONSTRUCCION DEL DIALOGO ---
        AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle("👤 Mi Cuenta • SERIEXION Smart TV")
                .setView(mainLayout);

        if (!isRegistered) {
            // Back cannot dismiss the dialog here. The key listener below also consumes the back
            // press so it can show a reason.
            builder.setCancelable(false); // Forzar registro obligatorio en el primer uso
            builder.setOnKeyListener((dialog, keyCode, event) -> {
                // Only ACTION_DOWN shows the toast, so one press does not toast twice. The
                // matching ACTION_UP falls through to false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Toast.makeText(MainActivity.this, "🔒 Regístrate gratis o inicia sesión con Google para usar SERIEXION.", Toast.LENGTH_SHORT).show();
                    return true; // Consumir evento para impedir el cierre por botón back del mando
                }
                return false;
            });
            // Ejecutar polling para auto-detectar cuando el usuario termine su vinculación con Google
            tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
            // The removeCallbacks just above keeps a single pending poll when the dialog is
            // rebuilt. The first check runs 2.5 s after showing.
            tvGooglePollHandler.postDelayed(tvGooglePollRunnable, 2500);
        } else {
            if (needsHdLink) {
                tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
                // Polling also runs for registered users who still need an HD link, using the same
                // reset-then-post pattern.
                tvGooglePollHandler.postDelayed(tvGooglePollRunnable, 2500);
            }
            builder.setCancelable(true);
            final String finalUsername = username;
            builder.setPositiveButton("📨 Enviar Mensaje al Admin", (dialog, which) -> {
                String msg = nameInput.getText().toString().trim();
                // An empty comment sends nothing and just closes the dialog.
                if (!msg.isEmpty()) {
                    sendTvCommentToAdminAsync(finalUsername, msg);
                }
            });
            // apply() updates the in-memory prefs at once, so the reopened dialog already reads
            // the user as unregistered and shows the locked sign-up form.
            builder.setNeutralButton("Cerrar Sesión", (dialog, which) -> {
                // Borrar sesión localmente
                prefs.edit()
                        .remove("tv_user_registered")
                        .remove("tv_username")
                        .remove("tv_email")
                        .remove("tv_is_vip")
                        .remove("tv_trial_expired")
                        .remove("tv_vip_lifetime")
                        .remove("tv_vip_days_remaining")
                        .remove("tv_vip_expires_at")
                        .remove("tv_payment_pending")
                        .apply();

                updateHeaderAccountButtonUi();
                // Reopening is posted with a delay, not called directly, so the button's own
                // dismissal finishes first and the isShowing guard does not return early.
                Toast.makeText(MainActivity.this, "Sesión cerrada. Se requerirá registro para continuar.", Toast.LENGTH_SHORT).show();

                // Retornar al login de registro tras un breve retraso
                remoteTvHandler.postDelayed(this::showRegistrationDialog, 400);
            });
            builder.setNegativeButton("Listo", null);
        }

        // Kept in a field so the single-dialog guard and the VIP button can find and dismiss it.
        activeTvRegDialog = builder.create();
        // Applies to every state, so a stray touch outside never closes the account card.
        activeTvRegDialog.setCanceledOnTouchOutside(false);
        activeTvRegDialog.show();
    }
}
