package com.evvano.tv;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ExoPlayer player;
    private FreeRewardsTvManager freeRewardsTvManager;

    // Navegación
    private TextView btnHeroPlay;
    private View heroBannerCard;
    private LinearLayout mainHeroContainer;
    private FrameLayout playerHeroBox;
    private View layoutTvSeriesSection;
    private NestedScrollView moviesNestedScrollView;
    private RecyclerView rvPeliculasRecientes;
    private LinearLayout tvMoviesRow1Container;
    private LinearLayout llTvRemoteShortcuts;
    private LinearLayout llTvTopRemoteShortcuts;
    private TextView tvChannelNumberOsd;

    // TV Navigation Sidebar
    private View tvLeftSidebar;
    private TextView sideNavHome;
    private TextView sideNavMovies;
    private TextView sideNavSeries;
    private TextView sideNavLiveTv;
    private TextView sideNavNews;
    private TextView sideNavSports;
    private TextView sideNavKids;
    private TextView sideNavDocs;
    private TextView sideNavMyList;

    private List<SeriesModel> fullSeriesList = new ArrayList<>();
    private List<Channel> masterCatalog = new ArrayList<>();
    private int currentChannelIndex = 0;

    private String currentStageMode = "home"; // home, movies, series, live, news, sports, kids, docs, favorites

    // Sidebar & Focus Management
    private View lastFocusedBeforeSidebarDrawer = null;

    // Selector numérico de canal
    private final StringBuilder tvDigitBuffer = new StringBuilder();
    private final Handler tvDigitHandler = new Handler(Looper.getMainLooper());
    private Runnable tvDigitRunnable = null;

    // Control remoto de la plataforma
    private String lastTvShortcutsHash = "";
    private String lastTvHomePos = "row_2";

    private boolean isFullscreen = false;

    // Actualización OTA
    private boolean isTvUpdateDialogShowing = false;
    private AlertDialog activeTvUpdateDialog = null;
    /**
     * These fields are volatile because they are written off the main thread and read in onResume.
     */
    private volatile boolean mandatoryUpdatePending = false;
    private volatile JSONObject lastRemoteUpdateResponse = null;
    private volatile boolean isTvOtaDownloadInProgress = false;
    private File pendingTvOtaApkFile = null;

    // Registro
    private AlertDialog activeTvRegDialog = null;
    private String activeTvDeviceCode = null;
    private final Handler tvGooglePollHandler = new Handler(Looper.getMainLooper());

    private void launchMusicPlayer() {
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // entry, and in that case only a toast is shown.
        android.content.Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.music");
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Reproductor de Música listo", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchBrowser(String url) {
        try {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Abriendo: " + url, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchApkInstaller() {
        android.content.Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.packageinstaller");
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Instalador APK listo para memorias USB", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isVodActive()) {
            // The VOD position is saved before the player is paused.
            saveCurrentMoviePosition();
        }

        if (player != null) {
            player.pause();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pull latest programmable ticker from server
        fetchTickerConfigAsync();

        // Keep reward status fresh on UI.
        if (freeRewardsTvManager != null) {
            freeRewardsTvManager.onResume();
        }

        // ======= 1. Misión 2: Si llega con un APK en disco Y permiso otorgado → abrir instalador =======
        if (pendingTvOtaApkFile != null && pendingTvOtaApkFile.exists()) {
            // Before API 26 there is no per-app install permission to check. From 26 on, the
            // installer opens only once the user has granted it.
            if (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls()) {
                File apkToInstall = pendingTvOtaApkFile;
                // The pending file is cleared before launching, so a later resume does not open
                // the installer again for the same APK.
                pendingTvOtaApkFile = null;
                launchTvPackageInstaller(apkToInstall);
            }
        }

        // ======= 2. Misión 3: Si la actualización es obligatoria, no dejarle escapar =======
        // No reaparecer mientras hay descarga en curso.
        if (!isTvOtaDownloadInProgress && mandatoryUpdatePending && lastRemoteUpdateResponse != null) {
            if (activeTvUpdateDialog == null || !activeTvUpdateDialog.isShowing()) {
                // El diálogo fue cerrado → volver a abrirlo
                isTvUpdateDialogShowing = false;
                checkAppVersionUpdate(lastRemoteUpdateResponse);
            }
        }

        // ======= 3. Registration: resume or restart Google polling =======
        if (activeTvDeviceCode != null) {
            // Pairing dialog is already open — resume Google polling after app switch
            tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
            tvGooglePollHandler.post(tvGooglePollRunnable);
        }

        // ======= 4. Misión 4: Si no está registrado, bloquear y mostrar registro =======
        SharedPreferences tvPrefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        // An unregistered device pauses playback and returns early. Focus and playback restoration
        // below run only after registration.
        if (!tvPrefs.getBoolean("tv_user_registered", false)) {
            if (player != null && player.isPlaying()) player.pause();
            if (activeTvRegDialog == null || !activeTvRegDialog.isShowing()) {
                showRegistrationDialog();
            }
            return; // No continuar con el flujo normal
        }

        // Fuera de los modos en vivo y del Home solo se recupera el foco del hero
        if (!isFullscreen && !isLiveStageMode() && !"home".equals(currentStageMode)) {
            if (btnHeroPlay != null) {
                if (getCurrentFocus() == null) btnHeroPlay.requestFocus();
            }
            return;
        }

        // Si estamos en full screen, no re-asignamos foco de hero/portal/back
        if (!isFullscreen) {
            // On a live stage the player box always takes focus. On home the hero button takes
            // focus only when nothing else is focused.
            if (playerHeroBox != null && isLiveStageMode()) {
                playerHeroBox.requestFocus();
            } else if (btnHeroPlay != null && "home".equals(currentStageMode)) {
                if (getCurrentFocus() == null) btnHeroPlay.requestFocus();
            }
        }


        if (!isVodActive() && masterCatalog != null && !masterCatalog.isEmpty()) {
            if (player != null) {
                // A live channel is restarted when the player is idle or not playing.
                // currentChannelIndex is a zero-based index into masterCatalog.
                if (player.getPlaybackState() == androidx.media3.common.Player.STATE_IDLE || !player.isPlaying()) {
                    playChannelIndex(currentChannelIndex);
                }
            }
        } else if (isVodActive()) {
            // VOD is resumed only when playback is still requested but stalled, so a VOD the user
            // paused stays paused.
            if (player != null && player.getPlayWhenReady() && !player.isPlaying()) {
                player.play();
            }
        }
    }

    // --- Player Control Focus & One-Click Interactions ---


    private boolean isVodOverlayControlFocused() {
        // True only for the VOD overlay and the player rating/favorite buttons.
        if (getCurrentFocus() == null) return false;
        int id = getCurrentFocus().getId();
        return id == R.id.btnOverlayRewind || id == R.id.btnOverlayPlayPause || id == R.id.btnOverlayForward ||
               id == R.id.btnOverlayEpisodes || id == R.id.btnOverlayNextEp || id == R.id.btnOverlayMovies || id == R.id.btnOverlayFullscreen ||
               id == R.id.btnPlayerFavorite || id == R.id.btnPlayerLike || id == R.id.btnPlayerMeh || id == R.id.btnPlayerDislike;
    }

    private void attachTvFocusFeedback(View view) {
        if (view == null) return;
        // This replaces any focus listener already set on the view. A focused view scales to 107%
        // over 120 ms and gains elevation.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.07f).scaleY(1.07f).setDuration(120).start();
                v.setElevation(10f);
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
                v.setElevation(0f);
            }
        });
    }

    // --- Channel Number Selector Helper ---
    private void handleNumericKeyPress(int number) {
        tvDigitBuffer.append(number);
        // Keeps only the last three digits typed, so pressing 1, 2, 3, 4 leaves "234" and the jump
        // goes to channel 234.
        if (tvDigitBuffer.length() > 3) {
            // Mantener solo los últimos 3 dígitos
            tvDigitBuffer.delete(0, tvDigitBuffer.length() - 3);
        }
        String typed = tvDigitBuffer.toString();

        if (tvChannelNumberOsd != null) {
            tvChannelNumberOsd.setText("CH " + typed);
            tvChannelNumberOsd.setVisibility(View.VISIBLE);
            tvChannelNumberOsd.bringToFront();
        }

        if (tvDigitRunnable != null) {
            tvDigitHandler.removeCallbacks(tvDigitRunnable);
        }

        // The jump runs 900 ms after the last digit, because each key press cancels the pending
        // runnable and posts a new one. Typing 0, 1, 2 in quick succession plays channel 12 (index
        // 11), and a lone 0 gives index -1 and shows the "no disponible" toast.
        tvDigitRunnable = () -> {
            try {
                int targetChannel = Integer.parseInt(tvDigitBuffer.toString());
                tvDigitBuffer.setLength(0); // Resetear buffer tras saltar
                if (tvChannelNumberOsd != null) tvChannelNumberOsd.setVisibility(View.GONE);

                // Buscar índice del canal (número CH es base 1)
                int targetIndex = targetChannel - 1;
                if (masterCatalog != null && targetIndex >= 0 && targetIndex < masterCatalog.size()) {
                    playChannelIndex(targetIndex);
                } else {
                    Toast.makeText(MainActivity.this, "Canal #" + targetChannel + " no disponible", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // The buffer and the on-screen number are cleared on failure too, so the next key
                // press starts a new number.
                tvDigitBuffer.setLength(0);
                if (tvChannelNumberOsd != null) tvChannelNumberOsd.setVisibility(View.GONE);
            }
        };

        // Iniciar cronómetro de 900ms para Cambio de Canal
        tvDigitHandler.postDelayed(tvDigitRunnable, 900);
    }

    private void handleTvPlatformControl(JSONObject root) {
        if (root == null) return;
        JSONObject control = root.optJSONObject("seriexion_platform_control");
        if (control == null) return;

        // May be called off the main thread. The view work is posted to the UI thread and skipped
        // if the activity is finishing or destroyed by then. Any exception inside silently stops
        // the remaining sections for this payload.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                // 4.1 Home Layout Control (Series Row)
                JSONObject layout = control.optJSONObject("home_layout");
                if (layout != null && layoutTvSeriesSection != null) {
                    boolean showSeries = layout.optBoolean("show_series_home_row", true);
                    String pos = layout.optString("series_position", "row_2");

                    // Solo actualizar visibilidad si estamos en el Home nativo
                    if ("home".equals(currentStageMode)) {
                        if (!showSeries) {
                            layoutTvSeriesSection.setVisibility(View.GONE);
                        } else {
                            if (!fullSeriesList.isEmpty()) layoutTvSeriesSection.setVisibility(View.VISIBLE);
                        }
                    }

                    // Aplicar reposicionamiento si la posición cambió con respecto a la última vez
                    if (!pos.equals(lastTvHomePos)) {
                        if (layoutTvSeriesSection.getParent() instanceof LinearLayout) {
                            LinearLayout root2 = (LinearLayout) layoutTvSeriesSection.getParent();
                            root2.removeView(layoutTvSeriesSection); // Seguridad absoluta contra crasheos
                            // The view has already been removed at this point, so the child count
                            // excludes it. "row_3" puts it second, or first if it is the only
                            // child, and every other value puts it first.
                            int targetIndex = "row_3".equals(pos) ? Math.min(1, root2.getChildCount()) : 0;
                            root2.addView(layoutTvSeriesSection, targetIndex);
                            lastTvHomePos = pos;
                        }
                    }
                }

                // 4.2 Remote Shortcuts Rendering (Left Sidebar & Top Header)
                JSONArray shortcuts = control.optJSONArray("remote_shortcuts");
                // Rebuilds the buttons only when the JSON text of the array changes. A missing
                // array and an empty array both hash to "[]", and the initial empty hash makes the
                // first payload always render.
                String shHash = shortcuts != null ? shortcuts.toString() : "[]";
                if (!shHash.equals(lastTvShortcutsHash)) {
                    lastTvShortcutsHash = shHash;

                    // 1. Renderizar botones laterales de modo Drawer
                    if (llTvRemoteShortcuts != null) {
                        llTvRemoteShortcuts.removeAllViews();
                        if (shortcuts != null && shortcuts.length() > 0) {
                            llTvRemoteShortcuts.setVisibility(View.VISIBLE);
                            for (int i = 0; i < shortcuts.length(); i++) {
                                JSONObject sh = shortcuts.optJSONObject(i);
                                if (sh == null || !sh.optBoolean("enabled", true)) continue;

                                String icon = sh.optString("icon", "⚡");
                                String label = sh.optString("label", "Acceso");
                                String action = sh.optString("action", "");
                                String target = sh.optString("target", "");
                                String message = sh.optString("message", "");

                                TextView btn = new TextView(this);
                                btn.setText(icon + "  " + label);
                                btn.setTextColor(0xFF00E5FF); // Cian neón futurista
                                btn.setTextSize(13);
                                btn.setBackgroundResource(R.drawable.sidebar_item_selector);
                                btn.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                btn.setPadding(dpToPx(12), 0, dpToPx(8), 0);
                                btn.setFocusable(true);
                                btn.setClickable(true);

                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(36));
                                lp.topMargin = dpToPx(4);
                                btn.setLayoutParams(lp);

                                btn.setOnClickListener(v -> {
                                    // The drawer is toggled before the action runs, so an action
                                    // that moves focus is not undone by the drawer closing
                                    // afterwards.
                                    toggleDrawer(); // Cerrar drawer lateral al disparar acción
                                    executeTvRemoteAction(action, target, label, message);
                                });

                                llTvRemoteShortcuts.addView(btn);
                            }
                        } else {
                            llTvRemoteShortcuts.setVisibility(View.GONE);
                        }
                    }

                    // 2. Renderizar botones premium en la cabecera superior de la pantalla
                    if (llTvTopRemoteShortcuts != null) {
                        llTvTopRemoteShortcuts.removeAllViews();
                        if (shortcuts != null && shortcuts.length() > 0) {
                            int shownCount = 0;
                            for (int i = 0; i < shortcuts.length(); i++) {
                                // At most three header buttons are shown. Disabled entries are
                                // skipped and do not count toward the three.
                                if (shownCount >= 3) break; // Evitar saturación de pantalla

                                JSONObject sh = shortcuts.optJSONObject(i);
                                if (sh == null || !sh.optBoolean("enabled", true)) continue;

                                String icon = sh.optString("icon", "⚡");
                                String label = sh.optString("label", "Acceso");
                                String action = sh.optString("action", "");
                                String target = sh.optString("target", "");
                                String message = sh.optString("message", "");

                                TextView btn = new TextView(this);
                                btn.setText(icon + " " + label);
                                btn.setTextColor(0xFF00E5FF);
                                btn.setTextSize(9.5f);
                                btn.setTypeface(null, android.graphics.Typeface.BOLD);
                                btn.setSingleLine(true);
                                btn.setMaxLines(1);
                                btn.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                btn.setBackgroundResource(R.drawable.bg_top_glass_pill);
                                btn.setGravity(android.view.Gravity.CENTER);
                                btn.setPadding(dpToPx(8), 0, dpToPx(8), 0);
                                btn.setFocusable(true);
                                btn.setClickable(true);

                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(24));
                                lp.setMarginEnd(dpToPx(5));
                                btn.setLayoutParams(lp);

                                // Integración visual premium de focus scaling suave en TV
                                attachTvFocusFeedback(btn);

                                btn.setOnClickListener(v -> executeTvRemoteAction(action, target, label, message));
                                llTvTopRemoteShortcuts.addView(btn);
                                shownCount++;
                            }
                            // Mostrar solo si hay botones
                            llTvTopRemoteShortcuts.setVisibility(shownCount > 0 ? View.VISIBLE : View.GONE);
                        } else {
                            llTvTopRemoteShortcuts.setVisibility(View.GONE);
                        }
                    }
                }

                // 4.3 Procesar comandos pendientes procedentes del mando remoto
                JSONArray pending = control.optJSONArray("pending_commands");
                if (pending != null && pending.length() > 0) {
                    SharedPreferences p = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
                    // The stored set is copied before it is changed, because a set returned by
                    // SharedPreferences.getStringSet must not be modified in place.
                    Set<String> handled = new HashSet<>(p.getStringSet("tv_handled_rc_ids", new HashSet<>()));
                    boolean added = false;
                    
                    for (int i = 0; i < pending.length(); i++) {
                        JSONObject cmd = pending.optJSONObject(i);
                        if (cmd == null) continue;
                        String cmdId = cmd.optString("id", "");
                        if (cmdId.isEmpty() || handled.contains(cmdId)) continue;
                        
                        // Marcar como manejado para evitar duplicados
                        handled.add(cmdId);
                        added = true;

                        try {
                            executeTvRemoteAction(
                                    cmd.optString("action", ""),
                                    cmd.optString("target", ""),
                                    cmd.optString("title", ""),
                                    cmd.optString("message", "")
                            );
                            // Aceptar con estado ejecutado
                            sendTvCommandAckAsync(cmdId, "executed", "");
                        } catch (Exception e) {
                            // Aceptar con estado fallido
                            sendTvCommandAckAsync(cmdId, "failed", e.getMessage());
                        }
                    }
                    
                    // Preferences are written only when a new id was handled, so a payload of
                    // already-handled commands causes no write.
                    if (added) {
                        p.edit().putStringSet("tv_handled_rc_ids", handled).apply();
                    }
                }

            } catch (Exception ignored) { }
        });
    }

    /**
     * These stages play live channels. home, movies, series and favorites do not.
     */
    private boolean isLiveStageMode() {
        return "live".equals(currentStageMode) ||
               "news".equals(currentStageMode) ||
               "sports".equals(currentStageMode) ||
               "kids".equals(currentStageMode) ||
               "docs".equals(currentStageMode);
    }

    /**
     * A view counts as its own descendant. The walk stops at the first parent that is not a View,
     * which is the window root.
     */
    private boolean isDescendantOf(View view, View ancestor) {
        if (view == null || ancestor == null) return false;
        View current = view;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                break;
            }
        }
        return false;
    }

    // Actualiza el color y fondo de item resaltado en la lista lateral izquierda
    private void updateSidebarActiveState(String activeMenuKey) {
        // The items and keys arrays are parallel and must stay in the same order. An unknown key
        // leaves every item in the inactive style.
        TextView[] items = {
            sideNavHome,
            sideNavMovies,
            sideNavSeries,
            sideNavLiveTv,
            sideNavNews,
            sideNavSports,
            sideNavKids,
            sideNavDocs,
            sideNavMyList
        };
        String[] keys = {
            "home", "movies", "series", "live", "news",
            "sports", "kids", "docs", "favorites"
        };

        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            boolean isActive = keys[i].equals(activeMenuKey);
            if (isActive) {
                items[i].setBackgroundResource(R.drawable.bg_sidebar_active_glow);
                items[i].setTextColor(0xFFFFFFFF);
                items[i].setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                items[i].setBackgroundResource(R.drawable.bg_sidebar_item_modern);
                items[i].setTextColor(0xFFCBD5E1);
                items[i].setTypeface(null, android.graphics.Typeface.NORMAL);
            }
        }
    }

    // Abre la barra oculta y atrapa el foco
    private void openSidebarDrawer() {
        if (tvLeftSidebar == null) return;
        if (isFullscreen) return;

        // The return target is recorded only when focus is outside the drawer, so opening the
        // drawer again from inside it does not overwrite where focus should go back to.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            boolean isInsideDrawer = isDescendantOf(currentFocus, tvLeftSidebar);
            if (!isInsideDrawer) {
                lastFocusedBeforeSidebarDrawer = currentFocus;
            }
        }

        // Abrir drawer visualmente
        tvLeftSidebar.setVisibility(View.VISIBLE);

        // Enfocar de forma inteligente el botón activo según el contexto actual
        TextView targetFocus = sideNavHome;
        if ("live".equals(currentStageMode)) {
            targetFocus = sideNavLiveTv;
        } else if ("movies".equals(currentStageMode)) {
            targetFocus = sideNavMovies;
        } else if ("series".equals(currentStageMode)) {
            targetFocus = sideNavSeries;
        } else if ("news".equals(currentStageMode)) {
            targetFocus = sideNavNews;
        } else if ("sports".equals(currentStageMode)) {
            targetFocus = sideNavSports;
        } else if ("kids".equals(currentStageMode)) {
            targetFocus = sideNavKids;
        } else if ("docs".equals(currentStageMode)) {
            targetFocus = sideNavDocs;
        } else if ("favorites".equals(currentStageMode)) {
            targetFocus = sideNavMyList;
        }

        if (targetFocus != null) {
            final TextView finalFocus = targetFocus;
            // Focus is posted so that it runs after the visibility change has been laid out. Any
            // stage not listed falls back to the home item.
            finalFocus.post(finalFocus::requestFocus);
        }
    }

    // Cierra la barra y devuelve el foco
    private void closeSidebarDrawer(boolean restoreFocus) {
        if (tvLeftSidebar == null) return;
        // Mantener visible el Peek/Header fuera de pantalla completa
        if (!isFullscreen) {
            tvLeftSidebar.setVisibility(View.VISIBLE);
        }

        if (restoreFocus) {
            // The remembered target is cleared whether or not it is used. The fallbacks, in order,
            // are: the remembered view, then the hero play button, then the recent-movies list,
            // then the player box.
            View lastTarget = lastFocusedBeforeSidebarDrawer;
            lastFocusedBeforeSidebarDrawer = null;

            boolean isValid = lastTarget != null &&
                    lastTarget.isAttachedToWindow() &&
                    lastTarget.getVisibility() == View.VISIBLE &&
                    lastTarget.isFocusable() &&
                    !isDescendantOf(lastTarget, tvLeftSidebar);

            if (isValid) {
                final View finalTarget = lastTarget;
                finalTarget.post(finalTarget::requestFocus);
                return;
            }

            if (btnHeroPlay != null && heroBannerCard != null && heroBannerCard.getVisibility() == View.VISIBLE) {
                btnHeroPlay.post(() -> btnHeroPlay.requestFocus());
                return;
            }

            if (moviesNestedScrollView != null && moviesNestedScrollView.getVisibility() == View.VISIBLE && rvPeliculasRecientes != null && tvMoviesRow1Container != null && tvMoviesRow1Container.getVisibility() == View.VISIBLE) {
                rvPeliculasRecientes.post(() -> rvPeliculasRecientes.requestFocus());
                return;
            }

            if (mainHeroContainer != null && mainHeroContainer.getVisibility() == View.VISIBLE && playerHeroBox != null) {
                playerHeroBox.post(() -> playerHeroBox.requestFocus());
                return;
            }
        }
    }

    private void toggleSidebarDrawer() {
        if (tvLeftSidebar == null) return;
        View currentFocus = getCurrentFocus();
        // Open or closed is decided by where focus is, not by visibility, because the drawer stays
        // visible outside fullscreen. With no focused view the drawer opens.
        boolean isInsideDrawer = isDescendantOf(currentFocus, tvLeftSidebar);

        if (isInsideDrawer) {
            closeSidebarDrawer(true);
        } else {
            openSidebarDrawer();
        }
    }

}
