package com.evvano.tv;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private ExoPlayer player;

    private View mainScreenContainer, topHeaderBar, bottomFooterBar, badgeLiveRed, playerBottomControls, playerTopControls;
    private ImageView ivPlayerWatermarkLogo;
    private TextView tabLiveTv, tabMovies, tabSeries, btnOverlayMovies;
    private FrameLayout playerHeroBox;

    private MediaItemModel currentPlayingMovie = null;

    private LinearLayout rightChannelGuideLayout;
    private RecyclerView rvRightGuideChannels;
    private TextView tvPlayerFullscreenHint;
    private List<Channel> filteredCatalog = new ArrayList<>();
    private boolean isFullscreen = false;
    private boolean isControlsVisible = true;
    /**
     * -1 means no guide position has been saved yet.
     */
    private int lastGuideScrollPos = -1;
    private int lastGuideScrollOffset = 0;
    private String lastGuideFocusedChannelId = "";
    /**
     * Both handlers use the main looper, so their runnables touch views on the UI thread.
     */
    private final Handler controlsHideHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler guideHideHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable guideHideRunnable = () -> {
        if (rightChannelGuideLayout != null && rightChannelGuideLayout.hasFocus()) {
            // User is actively using the guide, do NOT auto-close it!
        }
    };
    private final Runnable hideControlsRunnable = this::hideFullscreenControls;

    private View moviesHeaderContainer, rightPreviewFrame;
    private NestedScrollView moviesNestedScrollView;
    private LinearLayout mainHeroContainer;
    private android.widget.TextView btnPlayerLike, btnPlayerMeh, btnPlayerDislike, btnPlayerRequestChannel;
    private View tickerBannerLayout;
    private View tvLeftSidebar, tvMainStage, tvLiveDockHeader, vodDetailPreviewBox, vodDetailInspectorBody, nowPlayingInfoBar;
    private View homeQuickGuideContainer, homeSubSectionsContainer;

    private SeriesModel currentPlayingSeries = null;
    private EpisodeModel currentPlayingEpisode = null;
    private String currentStageMode = "home";
    private String returnStageMode = "home";


    /**
     * Switches between the fullscreen player and the docked layout. When leaving fullscreen with
     * the right guide open, only the guide is closed and fullscreen stays, so the first Back press
     * dismisses the guide.
     */
    private void toggleFullscreen() {
        if (!isFullscreen) {
            // ENTERING FULLSCREEN
            if (tvLeftSidebar != null) tvLeftSidebar.setVisibility(View.GONE);
            if (tvMainStage != null) {
                tvMainStage.setVisibility(View.GONE);
                tvMainStage.setPadding(0, 0, 0, 0);
            }
            if (topHeaderBar != null) topHeaderBar.setVisibility(View.GONE);
            if (tvLiveDockHeader != null) tvLiveDockHeader.setVisibility(View.GONE);
            if (vodDetailPreviewBox != null) vodDetailPreviewBox.setVisibility(View.GONE);
            if (vodDetailInspectorBody != null) vodDetailInspectorBody.setVisibility(View.GONE);
            if (homeQuickGuideContainer != null) homeQuickGuideContainer.setVisibility(View.GONE);
            if (homeSubSectionsContainer != null) homeSubSectionsContainer.setVisibility(View.GONE);
            if (nowPlayingInfoBar != null) nowPlayingInfoBar.setVisibility(View.GONE);
            if (moviesHeaderContainer != null) moviesHeaderContainer.setVisibility(View.GONE);
            if (moviesNestedScrollView != null) moviesNestedScrollView.setVisibility(View.GONE);
            if (bottomFooterBar != null) bottomFooterBar.setVisibility(View.GONE);
            if (mainScreenContainer != null) mainScreenContainer.setPadding(0, 0, 0, 0);

            // Standard fullscreen organization for all devices
            if (mainHeroContainer != null) {
                mainHeroContainer.setVisibility(View.VISIBLE);
                mainHeroContainer.setBackground(null);
                mainHeroContainer.setPadding(0, 0, 0, 0);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                params.setMargins(0, 0, 0, 0);
                mainHeroContainer.setLayoutParams(params);
            }
            if (rightPreviewFrame != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
                params.setMargins(0, 0, 0, 0);
                rightPreviewFrame.setLayoutParams(params);
            }
            if (playerHeroBox != null) {
                playerHeroBox.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(-1, -1);
                playerParams.setMargins(0, 0, 0, 0);
                playerHeroBox.setLayoutParams(playerParams);
                playerHeroBox.setBackground(null);
            }

            // The LIVE badge is shown only for live playback, never for movies or episodes.
            if (badgeLiveRed != null) badgeLiveRed.setVisibility(isVodActive() ? View.GONE : View.VISIBLE);
            if (ivPlayerWatermarkLogo != null) ivPlayerWatermarkLogo.setVisibility(View.VISIBLE);
            if (playerBottomControls != null) {
                ViewGroup.LayoutParams bottomLp = playerBottomControls.getLayoutParams();
                if (bottomLp != null) {
                    // The control bar is 44 dp tall in fullscreen and 26 dp in the docked layout.
                    bottomLp.height = dpToPx(44);
                    playerBottomControls.setLayoutParams(bottomLp);
                }
            }
            if (btnOverlayMovies != null) btnOverlayMovies.setVisibility(View.VISIBLE);
            if (btnPlayerLike != null) btnPlayerLike.setVisibility(View.VISIBLE);
            if (btnPlayerMeh != null) btnPlayerMeh.setVisibility(View.VISIBLE);
            if (btnPlayerDislike != null) btnPlayerDislike.setVisibility(View.VISIBLE);
            if (btnPlayerRequestChannel != null) btnPlayerRequestChannel.setVisibility(View.VISIBLE);

            // Gravity and margins are only set when the ticker sits in a FrameLayout, because the
            // cast needs FrameLayout.LayoutParams.
            if (tickerBannerLayout != null && tickerBannerLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams tickerParams = (FrameLayout.LayoutParams) tickerBannerLayout.getLayoutParams();
                tickerParams.gravity = Gravity.BOTTOM;
                // This 46 dp margin is replaced with 48 dp right away by showFullscreenControls
                // below. Afterwards the ticker switches between 48 (controls shown) and 34
                // (controls hidden).
                tickerParams.bottomMargin = dpToPx(46);
                tickerParams.height = dpToPx(28);
                tickerParams.leftMargin = dpToPx(12);
                tickerParams.rightMargin = dpToPx(12);
                tickerBannerLayout.setLayoutParams(tickerParams);
            }

            
            // The flag is set before the controls are shown, because the auto-hide runnable posted
            // by showFullscreenControls only hides anything while isFullscreen is true.
            isFullscreen = true;
            updatePlayerFavoriteButton();

            // A series takes precedence over a movie. With neither set, the live-TV hint is used.
            if (tvPlayerFullscreenHint != null) {
                if (currentPlayingSeries != null) {
                    tvPlayerFullscreenHint.setText("[OK: Pausa] • [▲: Capítulos] • [▼: Barra] • [Atrás: Salir]");
                } else if (currentPlayingMovie != null) {
                    tvPlayerFullscreenHint.setText("[OK: Pausa] • [◀▶: ±10s] • [▼: Barra] • [Atrás: Salir]");
                } else {
                    tvPlayerFullscreenHint.setText("[OK: Controles] • [Izquierda: Guía de Canales] • [Atrás: Salir]");
                }
            }

            
            showFullscreenControls();
            startFullscreenTicker();
            
            // The series toast needs both a series and an episode. A series without an episode
            // falls through to the movie or live toast.
            if (currentPlayingSeries != null && currentPlayingEpisode != null) {
                Toast.makeText(this, "📚 " + currentPlayingSeries.getTitle() + " • " + currentPlayingEpisode.getEpisodeCode() + "\n[OK: Pausa • ◀▶: ±10s • ▲: Capítulos]", Toast.LENGTH_SHORT).show();
            } else if (currentPlayingMovie != null) {
                Toast.makeText(this, "🎬 " + currentPlayingMovie.getTitle() + "\n[OK: Pausa • ◀▶: ±10s • ▼: Barra]", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "SerieXion LIVE • Pantalla Completa\n[Flecha Izquierda: Guía de Canales]", Toast.LENGTH_SHORT).show();
            }
        } else {

            // While the guide is still sliding out it reports VISIBLE, so an exit request during
            // those 220 ms closes the guide again instead of leaving fullscreen.
            if (rightChannelGuideLayout != null && rightChannelGuideLayout.getVisibility() == View.VISIBLE) {
                toggleRightGuide();
                return;
            }
            // Cancels any pending auto-hide so it cannot run on the main looper after the layout
            // is docked.
            controlsHideHandler.removeCallbacks(hideControlsRunnable);

            if (tvLeftSidebar != null) tvLeftSidebar.setVisibility(View.VISIBLE);
            if (tvMainStage != null) {
                tvMainStage.setVisibility(View.VISIBLE);
                tvMainStage.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(4));
            }
            if (topHeaderBar != null) topHeaderBar.setVisibility(View.VISIBLE);

            if (tvLiveDockHeader != null) tvLiveDockHeader.setVisibility(View.VISIBLE);
            if (nowPlayingInfoBar != null) nowPlayingInfoBar.setVisibility(View.GONE);
            
            if (mainScreenContainer != null) mainScreenContainer.setPadding(0, 0, 0, 0);
            if (badgeLiveRed != null) badgeLiveRed.setVisibility(View.GONE);
            if (ivPlayerWatermarkLogo != null) ivPlayerWatermarkLogo.setVisibility(View.GONE);
            if (tickerBannerLayout != null) tickerBannerLayout.setVisibility(View.GONE);

            if (btnOverlayMovies != null) btnOverlayMovies.setVisibility(View.GONE);
            if (btnPlayerLike != null) btnPlayerLike.setVisibility(View.GONE);
            if (btnPlayerMeh != null) btnPlayerMeh.setVisibility(View.GONE);
            if (btnPlayerDislike != null) btnPlayerDislike.setVisibility(View.GONE);
            if (btnPlayerRequestChannel != null) btnPlayerRequestChannel.setVisibility(View.GONE);

            if (playerBottomControls != null) {
                ViewGroup.LayoutParams bottomLp = playerBottomControls.getLayoutParams();
                if (bottomLp != null) {
                    bottomLp.height = dpToPx(26);
                    playerBottomControls.setLayoutParams(bottomLp);
                }
            }

            if (mainHeroContainer != null) {
                // On home and live stages the docked preview sits 136 dp from the top, overlaying
                // the stage. Other stages use 6 dp. In both cases it is a 228 dp column at the end
                // edge.
                boolean isOverlayMode = "home".equals(currentStageMode) || isLiveStageMode();
                int previewTopMargin = isOverlayMode ? dpToPx(136) : dpToPx(6);
                FrameLayout.LayoutParams heroParams = new FrameLayout.LayoutParams(dpToPx(228), FrameLayout.LayoutParams.MATCH_PARENT);
                heroParams.gravity = Gravity.END;
                heroParams.setMargins(0, previewTopMargin, dpToPx(8), dpToPx(6));
                mainHeroContainer.setLayoutParams(heroParams);
                mainHeroContainer.setBackgroundResource(R.drawable.bg_tv_live_dock_panel);
                int pad = dpToPx(8);
                mainHeroContainer.setPadding(pad, pad, pad, pad);
            }
            if (rightPreviewFrame != null) {
                LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, dpToPx(114));
                previewParams.topMargin = dpToPx(5);
                rightPreviewFrame.setLayoutParams(previewParams);
            }
            if (playerHeroBox != null) {
                playerHeroBox.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                playerHeroBox.setBackgroundResource(R.drawable.bg_player_focused);
            }

            
            isFullscreen = false;
            updatePlayerFavoriteButton();

            if (playerBottomControls != null) playerBottomControls.setVisibility(View.VISIBLE);
            // The bottom controls stay visible in the docked layout, so the flag is kept in sync
            // with them.
            isControlsVisible = true;

            // Leaving fullscreen on VOD saves the position and pauses before the current-item
            // fields are cleared, then returns to the stage the user came from.
            if (isVodActive() && !isLiveStageMode()) {
                saveCurrentMoviePosition();
                if (player != null) player.pause();

                // Clear current playback
                currentPlayingMovie = null;
                currentPlayingSeries = null;
                currentPlayingEpisode = null;
                
                // Return to specific section view
                String targetMode = returnStageMode != null ? returnStageMode : "home";
                switchTvStageMode(targetMode);
            } else {
                // Live TV / Guide / Home: return to the last-active stage layout
                if (!isLiveStageMode()) {
                    String targetMode = returnStageMode != null ? returnStageMode : "home";
                    switchTvStageMode(targetMode);
                } else {
                    setRightPanelMode(true);
                    
                    // Restore the player UX in Guide mode
                    if (moviesNestedScrollView != null) moviesNestedScrollView.setVisibility(View.VISIBLE);
                    if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);
                    
                    playerHeroBox.requestFocus();
                }
            }
        }
    }


    /**
     * Shows both control bars and restarts the 4 s auto-hide timer.
     */
    private void showFullscreenControls() {
        if (playerTopControls != null) playerTopControls.setVisibility(View.VISIBLE);
        if (playerBottomControls != null) playerBottomControls.setVisibility(View.VISIBLE);
        isControlsVisible = true;
        
        // Reset auto-hide timer
        controlsHideHandler.removeCallbacks(hideControlsRunnable);
        // The timer is armed for live TV, when there is no player, or while VOD is playing. A
        // paused VOD keeps its controls on screen.
        if (!isVodActive() || player == null || player.getPlayWhenReady()) {
            controlsHideHandler.postDelayed(hideControlsRunnable, 4000); // Hide after 4 seconds unless VOD is paused
        }
        if (tickerBannerLayout != null && tickerBannerLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams tickerParams = (FrameLayout.LayoutParams) tickerBannerLayout.getLayoutParams();
            tickerParams.bottomMargin = dpToPx(48);
            tickerBannerLayout.setLayoutParams(tickerParams);
        }
    }


    /**
     * Runs from the auto-hide timer. It does nothing outside fullscreen or while the guide is
     * visible.
     */
    private void hideFullscreenControls() {
        if (rightChannelGuideLayout != null && rightChannelGuideLayout.getVisibility() == View.VISIBLE) {
            return; // Never auto-hide controls while the guide is open!
        }
        if (isFullscreen) {
            if (playerTopControls != null) playerTopControls.setVisibility(View.GONE);
            if (playerBottomControls != null) playerBottomControls.setVisibility(View.GONE);
            if (tickerBannerLayout != null && tickerBannerLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams tickerParams = (FrameLayout.LayoutParams) tickerBannerLayout.getLayoutParams();
                tickerParams.bottomMargin = dpToPx(34);
                tickerBannerLayout.setLayoutParams(tickerParams);
            }
            isControlsVisible = false;
        }
    }

    /**
     * Records where the guide list was so it can be restored later. The focused item's position
     * and offset, when present, override the first visible item's.
     */
    private void captureRightGuideScrollState() {
        if (rvRightGuideChannels == null) return;

        // 1. Calculate visible scroll pos and offset
        RecyclerView.LayoutManager layoutManager = rvRightGuideChannels.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int firstPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            // The position is -1 when nothing is laid out. In that case the previously saved
            // values are kept.
            if (firstPos >= 0) {
                lastGuideScrollPos = firstPos;
                android.view.View firstChild = rvRightGuideChannels.getChildAt(0);
                // The offset is the item's top relative to the list and is negative when the item
                // is partly scrolled off, e.g. -20 px.
                lastGuideScrollOffset = firstChild != null ? firstChild.getTop() : 0;
            }
        }

        // 2. Save focused position and focused channel ID safely
        android.view.View focusedView = getCurrentFocus();
        if (focusedView != null && isViewDescendantOf(focusedView, rvRightGuideChannels)) {
            android.view.View itemView = rvRightGuideChannels.findContainingItemView(focusedView);
            int focusedPos = itemView != null ? rvRightGuideChannels.getChildAdapterPosition(itemView) : -1;
            // The size check keeps get() in bounds if the adapter position is beyond
            // filteredCatalog.
            if (focusedPos != RecyclerView.NO_POSITION && focusedPos < filteredCatalog.size()) {
                lastGuideScrollPos = focusedPos;
                lastGuideFocusedChannelId = filteredCatalog.get(focusedPos).getId();
                
                android.view.View focusedItem = layoutManager != null ? layoutManager.findViewByPosition(focusedPos) : null;
                // If the focused item has no laid-out view, a 60 dp offset is used instead.
                lastGuideScrollOffset = focusedItem != null ? focusedItem.getTop() : dpToPx(60);
            }
        }
    }

    /**
     * Slides the guide off to the right and hides it once the animation ends.
     */
    private void hideRightGuide() {
        if (rightChannelGuideLayout != null && rightChannelGuideLayout.getVisibility() == View.VISIBLE) {
            // Scroll state is captured before the animation, while the list still holds its focus
            // and children.
            captureRightGuideScrollState();
            guideHideHandler.removeCallbacks(guideHideRunnable);
            // Before the first layout the width is 0, so 340 dp is used to make sure the panel
            // moves fully off screen.
            int width = rightChannelGuideLayout.getWidth() > 0 ? rightChannelGuideLayout.getWidth() : dpToPx(340);
            rightChannelGuideLayout.animate().translationX(width).setDuration(220).withEndAction(() -> {
                // The view becomes GONE only at the end of the animation. Until then every
                // visibility check still treats the guide as open.
                rightChannelGuideLayout.setVisibility(View.GONE);
                View v = getCurrentFocus();
                if (v != null) {
                    // Hides any soft keyboard still tied to the focused view's window.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Auto-hide was blocked while the guide was open, so the controls are shown again
                // and the timer is re-armed.
                if (isFullscreen) {
                    showFullscreenControls();
                }
            }).start();
        }
    }

    /**
     * Tab 0 is live TV, 1 is movies and 2 is series. Any other value leaves all three tabs
     * inactive.
     */
    private void updateTopNavTabStyles(int activeTab) {
        if (tabLiveTv != null) {
            tabLiveTv.setBackgroundResource(activeTab == 0 ? R.drawable.bg_tab_active_orange : R.drawable.bg_tab_inactive_dark);
        }
        if (tabMovies != null) {
            tabMovies.setBackgroundResource(activeTab == 1 ? R.drawable.bg_tab_active_orange : R.drawable.bg_tab_inactive_dark);
        }
        if (tabSeries != null) {
            tabSeries.setBackgroundResource(activeTab == 2 ? R.drawable.bg_tab_active_orange : R.drawable.bg_tab_inactive_dark);
        }
    }


}
