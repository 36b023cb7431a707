package com.evvano.tv;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private TextView btnHeroPlay;
    private TextView btnOverlayPlayPause;
    private EditText etChannelSearch;
    private LinearLayout floatingNavDrawer;
    private NestedScrollView moviesNestedScrollView;
    private ExoPlayer player;
    private FrameLayout playerHeroBox;
    private SeekBar playerSeekBar;
    private LinearLayout rightChannelGuideLayout;
    private RecyclerView rvDrawerCategoryChips;
    private RecyclerView rvQuickChannels;
    private RecyclerView rvRightGuideChannels;
    private TextView sideNavHome;
    private TextView tabGuideMovies;
    private TextView tabGuideSeries;
    private View tvLeftSidebar;
    private MediaItemModel currentPlayingMovie = null;
    private SeriesModel currentPlayingSeries = null;
    private EpisodeModel currentPlayingEpisode = null;
    /**
     * A held UP or DOWN in the guide or quick-channel list moves at most once per 55 ms, about 18
     * rows per second. Faster repeats are swallowed.
     */
    private static final long TV_CHANNEL_DPAD_MIN_INTERVAL_MS = 55L;
    private long lastChannelDpadMoveMs = 0L;
    private String currentStageMode = "home";
    private List<Channel> masterCatalog = new ArrayList<>();
    private int currentChannelIndex = 0;
    private boolean isFullscreen = false;
    private final Handler guideHideHandler = new Handler(Looper.getMainLooper());
    private final Runnable guideHideRunnable = () -> {
        LinearLayout rightChannelGuideLayout = this.rightChannelGuideLayout;
        if (rightChannelGuideLayout != null) {
            rightChannelGuideLayout.hasFocus();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        
        // Las teclas de volumen, silencio y encendido no se interceptan
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_POWER) {
            return super.dispatchKeyEvent(event);
        }

        // Only ACTION_DOWN is acted on, so each action below runs once per press and once per
        // auto-repeat. Key-up events go to the system untouched.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        // Repetición en las listas de canales (guía / canales rápidos): limitar el ritmo de movimiento.
        if (event.getRepeatCount() > 0
                && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            View cf = getCurrentFocus();
            boolean inGuide = rvRightGuideChannels != null && isViewDescendantOf(cf, rvRightGuideChannels);
            boolean inQuick = rvQuickChannels != null && isViewDescendantOf(cf, rvQuickChannels);
            if (inGuide || inQuick) {
                // uptimeMillis is monotonic and does not jump when the wall clock changes.
                long now = SystemClock.uptimeMillis();
                if (now - lastChannelDpadMoveMs < TV_CHANNEL_DPAD_MIN_INTERVAL_MS) {
                    return true;
                }
                lastChannelDpadMoveMs = now;
            }
        }

        // No cambiar de canal con los números si se está escribiendo en el buscador
        boolean isUserTypingInSearch = (etChannelSearch != null && etChannelSearch.hasFocus());
        
        // Escucha numérica de teclado físico de TV con bloqueo de búsqueda.
        if (!isUserTypingInSearch && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so the subtraction gives the digit, e.g.
            // KEYCODE_7 gives 7. The numpad range below works the same way.
            handleNumericKeyPress(keyCode - KeyEvent.KEYCODE_0); // Mapeo 0-9
            return true; 
        }
        if (!isUserTypingInSearch && keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            handleNumericKeyPress(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            return true;
        }
        
        // Bloqueo de acceso: mientras esté activo, cualquier tecla abre el diálogo de soporte
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", android.content.Context.MODE_PRIVATE);
        // Digits and throttled repeats are handled above this check, so they still act while
        // access is blocked. Every key from here down opens the support dialog instead.
        if (isTvAccessBlocked(prefs)) {
            showSupportDialog();
            return true;
        }
        
        // Botones Menú / Ajustes / Contenidos del mando: abrir o cerrar el drawer
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS || keyCode == KeyEvent.KEYCODE_TV_CONTENTS_MENU) {
            toggleDrawer();
            return true;
        } 
        
        // Botones Guía / Info / Marcador: ficha de la serie en curso o guía de canales
        if (keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_BOOKMARK) {
            if (currentPlayingSeries != null) {
                showSeriesDetailDialog(currentPlayingSeries);
            } else {
                showRightGuide();
            }
            return true;
        }
        
        // Botón Buscar: guía de canales con el foco en el buscador
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            openRightGuideToMode(0);
            if (etChannelSearch != null) etChannelSearch.requestFocus();
            return true;
        }

        // Guía derecha abierta: BACK e IZQUIERDA se gestionan dentro de ella
        boolean isRightGuideVisible = (rightChannelGuideLayout != null && rightChannelGuideLayout.getVisibility() == View.VISIBLE);
        // While the guide is visible, only BACK and LEFT are taken here. Every other key gets
        // normal focus handling, so fullscreen zapping and seeking do not run.
        if (isRightGuideVisible) {
            boolean isSearchFocused = (etChannelSearch != null && etChannelSearch.hasFocus());
            
            // Cancelar el ocultamiento automático de la guía
            guideHideHandler.removeCallbacks(guideHideRunnable);

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // With the search field focused, the first BACK hides the keyboard and moves focus
                // to the list, and a second BACK closes the guide. etChannelSearch is non-null
                // here because isSearchFocused requires it.
                if (isSearchFocused) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(etChannelSearch.getWindowToken(), 0);
                    etChannelSearch.clearFocus();
                    if (rvRightGuideChannels != null) rvRightGuideChannels.requestFocus();
                    return true;
                }
                hideRightGuide();
                if (playerHeroBox != null) playerHeroBox.requestFocus();
                return true;
            }
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                View focused = getCurrentFocus();
                if (isSearchFocused) {
                    // Mientras se escribe en el buscador, la flecha izquierda sigue su curso normal
                    return super.dispatchKeyEvent(event);
                }
                if (focused != null && (focused == tabGuideMovies || focused == tabGuideSeries || focused.getId() == R.id.btnCloseRightGuide)) {
                    return super.dispatchKeyEvent(event);
                }
                // In the chip row, LEFT moves between chips. From the first chip, or when no
                // adapter position is found (-1), it falls through and closes the guide.
                if (rvDrawerCategoryChips != null && isViewDescendantOf(focused, rvDrawerCategoryChips)) {
                    View chip = rvDrawerCategoryChips.findContainingItemView(focused);
                    if (chip != null && rvDrawerCategoryChips.getChildAdapterPosition(chip) > 0) {
                        return super.dispatchKeyEvent(event);
                    }
                }
                // Cerrar la guía y devolver el foco al reproductor
                hideRightGuide();
                if (playerHeroBox != null) playerHeroBox.requestFocus();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // Foco dentro de la barra lateral visible: estas teclas la cierran
        boolean isSidebarVisible = (tvLeftSidebar != null && tvLeftSidebar.getVisibility() == View.VISIBLE);
        // Inside the visible sidebar, BACK, ESC, B and RIGHT close it. Other keys keep normal
        // focus movement within it.
        if (isSidebarVisible && isDescendantOf(getCurrentFocus(), tvLeftSidebar)) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                closeSidebarDrawer(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_M) {
                closeSidebarDrawer(true);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // Drawer flotante de navegación abierto: BACK lo oculta.
        if (floatingNavDrawer != null && floatingNavDrawer.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                floatingNavDrawer.setVisibility(View.GONE);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // Control de zapping, favoritos y reproducción en pantalla completa
        if (isFullscreen) {
            switch (keyCode) {
                // --- Canal siguiente (en VOD: episodio siguiente o foco de controles) ---
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    // With a series loaded, MEDIA_NEXT jumps to the next episode before the VOD
                    // check, so it never moves focus.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT && currentPlayingSeries != null) {
                        playNextSeriesEpisode(true);
                        return true;
                    }
                    // In VOD, UP walks focus upward: overlay control to seek bar, seek bar to the
                    // player box. Otherwise it opens the series sheet, or the guide in mode 1 for
                    // a film.
                    if (isVodActive()) {
                        if (isVodOverlayControlFocused() && playerSeekBar != null) {
                            showFullscreenControls();
                            playerSeekBar.requestFocus();
                            return true;
                        }
                        if (playerSeekBar != null && playerSeekBar.hasFocus() && playerHeroBox != null) {
                            playerHeroBox.requestFocus();
                            showFullscreenControls();
                            return true;
                        }
                        if (currentPlayingSeries != null) {
                            showSeriesDetailDialog(currentPlayingSeries);
                            return true;
                        }
                        openRightGuideToMode(1);
                        return true;
                    }
                    if (masterCatalog != null && !masterCatalog.isEmpty()) {
                        // Wraps at the end. With 5 channels, index 4 goes to 0.
                        playChannelIndex(currentChannelIndex < masterCatalog.size() - 1 ? currentChannelIndex + 1 : 0);
                        showFullscreenControls();
                    }
                    return true;

                // --- Canal anterior (en VOD: foco entre barra de progreso y controles) ---
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (isVodActive()) {
                        showFullscreenControls();
                        if (playerSeekBar != null && playerSeekBar.hasFocus() && btnOverlayPlayPause != null) {
                            btnOverlayPlayPause.requestFocus();
                            return true;
                        }
                        if (playerSeekBar != null && !isVodOverlayControlFocused()) {
                            playerSeekBar.requestFocus();
                        }
                        return true;
                    }
                    if (masterCatalog != null && !masterCatalog.isEmpty()) {
                        // Wraps at the start. With 5 channels, index 0 goes to 4.
                        playChannelIndex(currentChannelIndex > 0 ? currentChannelIndex - 1 : masterCatalog.size() - 1);
                        showFullscreenControls();
                    }
                    return true;

                // --- Favorito del canal actual ---
                case KeyEvent.KEYCODE_STAR:
                case KeyEvent.KEYCODE_F:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_PROG_RED:
                    toggleCurrentChannelFavorite();
                    return true;

                // Clic: en VOD pausa o reanuda, en directo abre la guía
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                    if (isVodActive() && player != null) {
                        // A focused overlay button receives the click itself instead of toggling
                        // playback here.
                        if (isVodOverlayControlFocused()) {
                            return super.dispatchKeyEvent(event);
                        }
                        if (player.getPlayWhenReady()) {
                            player.pause();
                            // The position is saved after pausing, so it records where playback
                            // stopped.
                            saveCurrentMoviePosition();
                            if (btnOverlayPlayPause != null) btnOverlayPlayPause.setText("▶");
                            Toast.makeText(this, SxI18n.t(this, "toast_paused"), Toast.LENGTH_SHORT).show();
                        } else {
                            player.play();
                            if (btnOverlayPlayPause != null) btnOverlayPlayPause.setText("⏸");
                            Toast.makeText(this, SxI18n.t(this, "toast_playing"), Toast.LENGTH_SHORT).show();
                        }
                        showFullscreenControls();
                        return true;
                    }
                    showRightGuide();
                    return true;

                // Salir de pantalla completa (BACK / ESC / B)
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BUTTON_B:
                    if (isVodActive()) {
                        saveCurrentMoviePosition();
                    }
                    toggleFullscreen();
                    return true;

                // --- Reproducir / pausar ---
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_P:
                    if (isVodActive() && player != null) {
                        if (player.getPlayWhenReady()) {
                            player.pause();
                            saveCurrentMoviePosition();
                            if (btnOverlayPlayPause != null) btnOverlayPlayPause.setText("▶");
                            Toast.makeText(this, SxI18n.t(this, "toast_paused"), Toast.LENGTH_SHORT).show();
                        } else {
                            player.play();
                            if (btnOverlayPlayPause != null) btnOverlayPlayPause.setText("⏸");
                            Toast.makeText(this, SxI18n.t(this, "toast_playing"), Toast.LENGTH_SHORT).show();
                        }
                        showFullscreenControls();
                        return true;
                    }
                    if (player != null) {
                        // Live streams refuse pause with a message. For other non-VOD items,
                        // isPlaying is false while buffering, so a press during buffering calls
                        // play().
                        if (player.isCurrentMediaItemLive()) {
                            Toast.makeText(this, "🔴 Emisión en directo continuo 24/7", Toast.LENGTH_SHORT).show();
                        } else if (player.isPlaying()) {
                            player.pause();
                            Toast.makeText(this, SxI18n.t(this, "toast_paused"), Toast.LENGTH_SHORT).show();
                        } else {
                            player.play();
                            Toast.makeText(this, SxI18n.t(this, "toast_live_playing"), Toast.LENGTH_SHORT).show();
                        }
                        showFullscreenControls();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);

                // Izquierda: retroceder 10 s en VOD salvo si hay un control del overlay enfocado
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isVodActive() && player != null) {
                        if (isVodOverlayControlFocused()) {
                            showFullscreenControls();
                            return super.dispatchKeyEvent(event);
                        }
                        // Seeks 10 000 ms, i.e. 10 s, back.
                        seekVodBy(-10000L);
                        return true;
                    }
                    // In live playback LEFT only shows the controls and is always consumed.
                    showFullscreenControls();
                    return true;

                // Derecha: avanzar 10 s en VOD, en directo abre la guía
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isVodActive() && player != null) {
                        if (isVodOverlayControlFocused()) {
                            showFullscreenControls();
                            return super.dispatchKeyEvent(event);
                        }
                        seekVodBy(10000L);
                        return true;
                    }
                    showRightGuide();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                    if (isVodActive() && player != null) {
                        seekVodBy(10000L);
                        return true;
                    }
                    return super.dispatchKeyEvent(event);

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                    if (isVodActive() && player != null) {
                        seekVodBy(-10000L);
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
            }
            // Unhandled keys in fullscreen go to the system and never reach the non-fullscreen
            // switch below.
            return super.dispatchKeyEvent(event);
        }

        // Fuera de pantalla completa
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // When the player is not focused, the key falls through to the system as a normal
                // click.
                if (isPlayerFocused()) {
                    toggleFullscreen();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_M:
                toggleSidebarDrawer();
                return true;

            case KeyEvent.KEYCODE_SETTINGS:
                toggleSidebarDrawer();
                return true;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // In VOD these keys are still consumed but do nothing.
                if (!isVodActive()) {
                    if (masterCatalog != null && !masterCatalog.isEmpty()) {
                        int target = currentChannelIndex < masterCatalog.size() - 1
                                ? currentChannelIndex + 1 : 0;
                        playChannelIndex(target);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (!isVodActive()) {
                    if (masterCatalog != null && !masterCatalog.isEmpty()) {
                        int target = currentChannelIndex <= 0
                                ? masterCatalog.size() - 1 : currentChannelIndex - 1;
                        playChannelIndex(target);
                    }
                }
                return true;

            case KeyEvent.KEYCODE_SEARCH:
                toggleRightGuide();
                return true;

            // Botones de pistas de audio / subtítulos
            case KeyEvent.KEYCODE_CAPTIONS:
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                showPlayerTracksAndQualityDialog();
                return true;
                
            // BACK fuera de pantalla completa: cerrar el drawer, volver al inicio o abrir la barra lateral
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
                if (floatingNavDrawer != null && floatingNavDrawer.getVisibility() == View.VISIBLE) {
                    toggleDrawer();
                    return true;
                }
                // On the home screen with no VOD, BACK scrolls back to the top if scrolled more
                // than 20 px. Otherwise it opens the sidebar, and only then lets the system handle
                // BACK.
                if ("home".equals(currentStageMode) && !isVodActive()) {
                    if (moviesNestedScrollView != null && moviesNestedScrollView.getScrollY() > 20) {
                        moviesNestedScrollView.smoothScrollTo(0, 0);
                        if (btnHeroPlay != null) btnHeroPlay.requestFocus();
                        return true;
                    }
                    // Si el foco no está en la barra lateral, mostrarla al volver
                    if (sideNavHome != null && !isDescendantOf(getCurrentFocus(), tvLeftSidebar)) {
                        openSidebarDrawer();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
                
                // Guardar la posición y pausar si hay contenido VOD en curso
                if (isVodActive()) {
                    saveCurrentMoviePosition();
                }
                if (player != null && isVodActive()) {
                    player.pause();
                }
                
                // Resetear estados de contenido y restaurar la pantalla principal
                currentPlayingMovie = null;
                currentPlayingSeries = null;
                currentPlayingEpisode = null;
                
                switchTvStageMode("home");
                if (btnHeroPlay != null) {
                    // Posting defers the focus request until after the mode switch has been
                    // handled.
                    btnHeroPlay.post(() -> btnHeroPlay.requestFocus());
                }
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reports a command result in the background. Nothing is sent for a blank command id or an
     * empty session id. Network and JSON errors are swallowed and the response code is ignored.
     */
    private void sendTvCommandAckAsync(String commandId, String status, String errorReason) {
        if (commandId == null || commandId.trim().isEmpty()) return;

        // Same preferences file as the access check in dispatchKeyEvent. Both must use this name.
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", android.content.Context.MODE_PRIVATE);
        String deviceKey = prefs.getString("tv_session_id", "").trim();
        if (deviceKey.isEmpty()) return;

        // The username is sent only for registered users, otherwise an empty string.
        final String finalUsername = prefs.getBoolean("tv_user_registered", false)
                ? prefs.getString("tv_username", "")
                : "";
        // Version values are read on the calling thread before the background task starts.
        final String appVersion = ConfigManager.getAppVersionName(this);
        final int buildNum = ConfigManager.getAppBuildCode(this);

        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            try {
                String satelliteUrl = "https://tv-backend.example/api/service/satellite";
                java.net.URL url = new java.net.URL(satelliteUrl);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                ConfigManager.applyTvVersionHeaders(this, conn);
                conn.setRequestProperty("X-Device-Id", deviceKey);
                // Connect and read timeouts of 6 s each, so a stalled request can take about 12 s.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setDoOutput(true);

                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("op", "command_ack");
                payload.put("command_id", commandId.trim());
                payload.put("device_key", deviceKey);
                payload.put("platform", "tv");
                payload.put("app_version", appVersion);
                payload.put("build_num", buildNum);
                payload.put("status", status);
                payload.put("username", finalUsername);
                // The same command, device and status always give the same nonce. For example,
                // "c1", "d9" and "ok" give "c1_d9_ok", so repeated acks of one result share it.
                payload.put("ack_nonce", commandId.trim() + "_" + deviceKey + "_" + status);
                // error_reason is left out of the payload when it is null or empty.
                if (errorReason != null && !errorReason.isEmpty()) {
                    payload.put("error_reason", errorReason);
                }

                conn.getOutputStream().write(payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // Reading the response code forces the request to be sent and waits for the reply.
                // The code itself is discarded.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {
            }
        });
    }
}
