package com.evvano.tv;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private final Handler controlsHideHandler = new Handler(Looper.getMainLooper());
    private List<MediaItemModel> fullMovieList = new ArrayList<>();
    private List<SeriesModel> fullSeriesList = new ArrayList<>();

    // Right Sidebar Channel Guide elements
    private RecyclerView rvRightGuideChannels;
    private RecyclerView rvRightGuideMovies;
    private RecyclerView rvRightGuideSeries;
    private TextView tvGuideHeaderTitle;
    private EditText etChannelSearch; // Channel search input
    private RecyclerView rvDrawerCategoryChips; // Category chips
    private View guideSearchContainer; // Search bar of the channels tab
    private View guideTabsContainer; // Tab switcher for channels, movies and series
    private TextView tabGuideChannels;
    private TextView tabGuideMovies;
    private TextView tabGuideSeries;
    private LinearLayout rightChannelGuideLayout;
    private LinearLayout floatingNavDrawer;

    private ChannelAdapter rightGuideAdapter;
    private TextView tvGuideChannelCount;

    // State Data
    private MediaItemModel currentPlayingMovie = null; // Movie currently playing
    private SeriesModel currentPlayingSeries = null; // Series currently playing
    private List<Channel> masterCatalog = new ArrayList<>();
    private List<Channel> filteredCatalog = new ArrayList<>();
    private String currentSearchQuery = "";
    private String activeChannelId = "";
    private int lastGuideScrollPos = -1;
    private int lastGuideScrollOffset = 0;
    private String lastGuideFocusedChannelId = "";
    private final Handler guideHideHandler = new Handler(Looper.getMainLooper());
    // Only queries the guide's focus state; it does not hide the guide
    private final Runnable guideHideRunnable = () -> {
        if (rightChannelGuideLayout != null) {
            rightChannelGuideLayout.hasFocus();
        }
    };

    private final Runnable hideControlsRunnable = this::hideFullscreenControls;

    /**
     * Tabs are 0 channels, 1 movies, 2 series. Any other value hides all three lists and the
     * search bar but still writes the channels header.
     */
    private void switchRightGuideTab(int tab) {
        TextView[] tabs = {tabGuideChannels, tabGuideMovies, tabGuideSeries};
        for (int i = 0; i < 3; i++) {
            if (tabs[i] != null) {
                boolean isActive = (i == tab);
                tabs[i].setBackgroundResource(isActive ? R.drawable.bg_tab_active_orange : R.drawable.bg_tab_inactive_dark);
                tabs[i].setTextColor(isActive ? 0xFFFFFFFF : 0xFF94A3B8);
            }
        }
        
        // Show/Hide corresponding RecyclerView
        if (rvRightGuideChannels != null) rvRightGuideChannels.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        if (rvRightGuideMovies != null) rvRightGuideMovies.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        if (rvRightGuideSeries != null) rvRightGuideSeries.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        
        // Search bar and category chips only apply to the channels tab
        if (guideSearchContainer != null) guideSearchContainer.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        if (rvDrawerCategoryChips != null) rvDrawerCategoryChips.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        
        // Update Header Title and Count appropriately
        if (tab == 2) {
            if (tvGuideHeaderTitle != null) tvGuideHeaderTitle.setText(SxI18n.t(this, "guide_title_series"));
            if (tvGuideChannelCount != null) tvGuideChannelCount.setText(fullSeriesList.size() + " " + SxI18n.t(this, "guide_series_count"));
            if (rvRightGuideSeries != null) rvRightGuideSeries.requestFocus();
        } else if (tab == 1) {
            if (tvGuideHeaderTitle != null) tvGuideHeaderTitle.setText(SxI18n.t(this, "guide_title_movies"));
            if (tvGuideChannelCount != null) tvGuideChannelCount.setText(fullMovieList.size() + " " + SxI18n.t(this, "guide_movies_count"));
            if (rvRightGuideMovies != null) rvRightGuideMovies.requestFocus();
        } else {
            if (tvGuideHeaderTitle != null) tvGuideHeaderTitle.setText(SxI18n.t(this, "guide_title_tv"));
            // An empty filtered list counts the full catalog, so the count is never shown as zero
            // while channels exist.
            int activeCount = filteredCatalog.isEmpty() ? masterCatalog.size() : filteredCatalog.size();
            if (tvGuideChannelCount != null) tvGuideChannelCount.setText(String.format(Locale.getDefault(), "%,d %s", activeCount, SxI18n.t(this, "guide_channels_count")));
            if (rvRightGuideChannels != null) rvRightGuideChannels.requestFocus();
        }
    }

    private void showRightGuide() {
        // The tab follows what is playing. A series wins over a movie, and nothing playing opens
        // channels.
        int initPos = (currentPlayingSeries != null) ? 2 : (currentPlayingMovie != null ? 1 : 0);
        openRightGuideToMode(initPos);
    }

    private void openRightGuideToMode(int initPos) {
        if (rightChannelGuideLayout == null) return;

        // Drop any pending guide check and running animation so a half-finished slide cannot fight
        // this one.
        guideHideHandler.removeCallbacks(guideHideRunnable);
        rightChannelGuideLayout.animate().cancel();

        if (etChannelSearch != null) {
            // Keep the search field from holding focus so the list receives it.
            etChannelSearch.clearFocus();
        }

        // Seed the list only when no search is active, so a query that matched nothing keeps its
        // empty result instead of showing every channel.
        if (initPos == 0 && filteredCatalog.isEmpty() && currentSearchQuery.isEmpty() && !masterCatalog.isEmpty()) {
            filteredCatalog.addAll(masterCatalog);
            if (rightGuideAdapter != null) {
                rightGuideAdapter.updateData(filteredCatalog);
            }
        }

        // Pick the channel row to focus: last focused channel, else the active one
        final int finalInitPos;
        // Priority for the row to focus: the last focused channel, then the active channel. An
        // empty id means neither is known.
        String focusId = (lastGuideFocusedChannelId != null && !lastGuideFocusedChannelId.isEmpty()) ? lastGuideFocusedChannelId : (activeChannelId != null ? activeChannelId : "");
        if (initPos == 0 && !focusId.isEmpty()) {
            int foundIdx = -1;
            for (int i = 0; i < filteredCatalog.size(); i++) {
                if (focusId.equals(filteredCatalog.get(i).getId())) {
                    foundIdx = i;
                    break;
                }
            }
            // A remembered channel that the current filter dropped falls back to the first row.
            finalInitPos = (foundIdx >= 0) ? foundIdx : 0;
        } else if (initPos == 0 && lastGuideScrollPos >= 0 && lastGuideScrollPos < filteredCatalog.size()) {
            finalInitPos = lastGuideScrollPos;
        } else {
            finalInitPos = 0;
        }

        final int defaultOffset = 80;
        // The saved offset is reused only when restoring the exact saved row. Otherwise the row
        // sits 80dp from the top, converted by dpToPx.
        final int finalScrollOffset = (lastGuideScrollPos == finalInitPos && lastGuideScrollOffset != 0) ? lastGuideScrollOffset : dpToPx(defaultOffset);

        // Slide in panel coming from the right
        final int panelWidthPx = rightChannelGuideLayout.getWidth() > 0 ? rightChannelGuideLayout.getWidth() : dpToPx(340);
        rightChannelGuideLayout.setTranslationX(panelWidthPx);
        rightChannelGuideLayout.setVisibility(View.VISIBLE);
        // Draw the panel above sibling overlays.
        rightChannelGuideLayout.bringToFront();

        if (guideTabsContainer != null) guideTabsContainer.setVisibility(View.VISIBLE);
        switchRightGuideTab(initPos); // Setup initial tab correctly

        // Position the channel list before the slide-in animation starts
        if (initPos == 0 && rvRightGuideChannels != null && !filteredCatalog.isEmpty()) {
            RecyclerView.LayoutManager lm = rvRightGuideChannels.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(finalInitPos, finalScrollOffset);
            }
        }
        rightChannelGuideLayout.animate().translationX(0).setDuration(180).withEndAction(() -> {
            // Posting runs the focus step after the frame that finishes the animation, when rows
            // have their final positions.
            rightChannelGuideLayout.post(() -> {
                if (etChannelSearch != null) {
                    etChannelSearch.clearFocus();
                }
                // Focus the list of the opened tab
                if (initPos == 2 && rvRightGuideSeries != null) {
                    rvRightGuideSeries.requestFocus();
                } else if (initPos == 1 && rvRightGuideMovies != null) {
                    rvRightGuideMovies.requestFocus();
                } else if (rvRightGuideChannels != null) {
                    // The holder is null if the row is not bound yet. In that case scroll to it
                    // and retry on the next frame. If it is still unbound, focus the list itself
                    // so focus never stays on the search field.
                    RecyclerView.ViewHolder holder = rvRightGuideChannels.findViewHolderForAdapterPosition(finalInitPos);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    } else {
                        rvRightGuideChannels.scrollToPosition(finalInitPos);
                        rvRightGuideChannels.post(() -> {
                            RecyclerView.ViewHolder retryHolder = rvRightGuideChannels.findViewHolderForAdapterPosition(finalInitPos);
                            if (retryHolder != null) {
                                retryHolder.itemView.requestFocus();
                            } else {
                                rvRightGuideChannels.requestFocus();
                            }
                        });
                    }
                }
            });
        }).start();

        guideHideHandler.removeCallbacks(guideHideRunnable);
        // Keep pending auto-hide of the fullscreen controls from firing while the guide is open.
        controlsHideHandler.removeCallbacks(hideControlsRunnable);
    }

    private void toggleRightGuide() {
        if (rightChannelGuideLayout == null) return;
        // Visibility alone decides whether the guide is treated as open.
        if (rightChannelGuideLayout.getVisibility() == View.VISIBLE) {
            hideRightGuide();
        } else {
            showRightGuide();
        }
    }

    private void toggleDrawer() {
        if (floatingNavDrawer == null) return;
        if (floatingNavDrawer.getVisibility() == View.VISIBLE) {
            floatingNavDrawer.setVisibility(View.GONE);
        } else {
            floatingNavDrawer.setVisibility(View.VISIBLE);
            floatingNavDrawer.bringToFront();
            // Move focus into the drawer so navigation starts on the first menu item.
            View menuItemHome = findViewById(R.id.menuItemHome);
            if (menuItemHome != null) {
                menuItemHome.requestFocus();
            }
        }
    }
}
