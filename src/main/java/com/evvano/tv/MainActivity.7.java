package com.evvano.tv;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Parallel to TV_CATEGORY_LABELS_KEYS: entry i of each array describes the same chip, so both
     * must keep the same length and order.
     */
    private static final String[] TV_CATEGORY_KEYS = new String[]{
            "ALL","FEATURED","ENGLISH","CARIBBEAN","GENERAL","MOVIES","NEWS","SPORTS","MUSIC","KIDS","SERIES","DOCS","RELIGIOUS","FAVORITES"
    };
    private static final String[] TV_CATEGORY_LABELS_KEYS = new String[]{
            "chip_all","chip_featured","chip_english","chip_caribbean","chip_general","chip_movies","chip_news","chip_sports","chip_music","chip_kids","chip_series","chip_docs","chip_religious","chip_favorites"
    };

    // Views
    private TextView tvHeaderClock, tvChannelCount, tvGuideChannelCount;
    private TextView btnClearSearch;
    private RecyclerView rvCategoryChips, rvQuickChannels, rvCanalesDestacados, rvRightGuideChannels, rvDrawerCategoryChips;
    private View layoutSearchEmpty;
    private TextView tvInfoChannelTitle, tvInfoCurrentShow, tvInfoNextShow;
    private ImageView ivInfoBarLogo;
    private EditText etChannelSearch;

    // Adapters
    private ChannelAdapter quickHomeAdapter;
    private FeaturedChannelAdapter featuredAdapter;
    private ChannelAdapter rightGuideAdapter;
    private CategoryChipAdapter categoryAdapter;
    private CategoryChipAdapter drawerCategoryAdapter;

    // Data
    private List<Channel> masterCatalog = new ArrayList<>();
    private List<Channel> filteredCatalog = new ArrayList<>();
    private List<Channel> featuredChannels = new ArrayList<>();
    private Set<String> favoriteSlugs = new HashSet<>();

    // Search debounce and background filtering
    private final Handler searchDebounceHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the catalog load and every filter pass one after another, in the order
     * they were submitted.
     */
    private final ExecutorService filterExecutor = Executors.newSingleThreadExecutor();
    private Runnable searchDebounceRunnable = null;

    // Filters
    private String selectedCategoryKey = "ALL";
    private String selectedCategory = "Todos";
    private String currentSearchQuery = "";

    private String currentStageMode = "home";
    private boolean isFullscreen = false;
    /**
     * An empty string means no channel is playing; autoplay checks for this.
     */
    private String activeChannelId = "";

    private void setupClock() {
        // Twelve-hour time on the first line, date on the second, in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a\nEEE d MMM yyyy", Locale.getDefault());
        tvHeaderClock.setText(sdf.format(new Date()));
    }

    private void configureFastChannelRecyclerView(RecyclerView rv, RecyclerView.RecycledViewPool pool) {
        if (rv == null) return;
        // Keep list virtualization enabled, but disable default animations and keep a small cache.
        TvSafeLinearLayoutManager lm = new TvSafeLinearLayoutManager(this, true, false);
        lm.setInitialPrefetchItemCount(12);
        rv.setLayoutManager(lm);
        rv.setHasFixedSize(true);
        rv.setItemAnimator(null);
        rv.setItemViewCacheSize(16);
        // The list takes focus only when no row accepts it, so D-pad focus lands on a channel row.
        rv.setDescendantFocusability(androidx.recyclerview.widget.RecyclerView.FOCUS_AFTER_DESCENDANTS);
        if (pool != null) rv.setRecycledViewPool(pool);

        // Pause image loading while the list scrolls and resume it once the list is idle.
        rv.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                // Glide.with needs a live activity, so scroll events that arrive after finish are
                // dropped.
                if (isFinishing() || isDestroyed()) return;
                try {
                    if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING
                            || newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_SETTLING) {
                        // Image requests stop while the list is dragged or settling and resume
                        // once it is idle.
                        com.bumptech.glide.Glide.with(MainActivity.this).pauseRequests();
                    } else if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                        com.bumptech.glide.Glide.with(MainActivity.this).resumeRequests();
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    private void loadCatalogData() {
        RecyclerView.RecycledViewPool sharedChannelPool = new RecyclerView.RecycledViewPool();
        // Keep the shared pool of view holders small.
        sharedChannelPool.setMaxRecycledViews(0, 24);

        // Initialize Zone 1: Quick Channels Strip row
        configureFastChannelRecyclerView(rvQuickChannels, sharedChannelPool);
        quickHomeAdapter = new ChannelAdapter(masterCatalog, channel -> {
            // Selecting the channel that is already playing toggles fullscreen instead of
            // restarting it.
            if (channel != null && channel.getId().equals(activeChannelId)) {
                toggleFullscreen();
            } else {
                playChannel(channel);
            }
        });
        rvQuickChannels.setAdapter(quickHomeAdapter);

        // Initialize Zone 1: Featured Recommendation Row tiles
        rvCanalesDestacados.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        featuredAdapter = new FeaturedChannelAdapter(featuredChannels, channel -> {
            if (channel != null && channel.getId().equals(activeChannelId)) {
                toggleFullscreen();
            } else {
                playChannel(channel);
            }
        });
        rvCanalesDestacados.setAdapter(featuredAdapter);

        // Initialize Right Guide Drawer Row
        configureFastChannelRecyclerView(rvRightGuideChannels, sharedChannelPool);
        rightGuideAdapter = new ChannelAdapter(filteredCatalog, channel -> {
            // When a channel is picked from the guide while in fullscreen, the guide closes after
            // playback starts.
            playChannel(channel);
            if (isFullscreen) {
                toggleRightGuide();
            }
        });
        rvRightGuideChannels.setAdapter(rightGuideAdapter);

        // Setup Chips & Tabs
        setupCategoryChips();

        // Setup Search, Logic & Filter combos
        setupSearchLogic();

        // Snapshot of favorites for the background thread.
        final Set<String> favoriteSnapshot = new HashSet<>(favoriteSlugs);

        // Catalog parsing runs on a background thread
        filterExecutor.execute(() -> {
            List<Channel> loaded = ConfigManager.loadCompleteSerieXionCatalog(MainActivity.this);
            List<Channel> local_featured = new ArrayList<>();
            for (Channel c : loaded) {
                if (c.getSlug() != null && favoriteSnapshot.contains(c.getSlug())) {
                    c.setFavorite(true);
                }
                if (c.isFeatured()) {
                    local_featured.add(c);
                }
            }
            // When no channel is marked featured, the first 15 loaded channels fill the row, or
            // fewer if the catalog is smaller.
            if (local_featured.isEmpty() && !loaded.isEmpty()) {
                for (int i = 0; i < Math.min(15, loaded.size()); i++) {
                    local_featured.add(loaded.get(i));
                }
            }

            runOnUiThread(() -> {
                // Skipped if the activity finished while the catalog was loading on the worker
                // thread.
                if (isFinishing() || isDestroyed()) return;
                masterCatalog.clear();
                masterCatalog.addAll(loaded);
                for (Channel c : masterCatalog) {
                    if (c.getSlug() != null && favoriteSlugs.contains(c.getSlug())) {
                        c.setFavorite(true);
                    }
                }
                featuredChannels.clear();
                featuredChannels.addAll(local_featured);
                filteredCatalog.clear();
                filteredCatalog.addAll(masterCatalog);

                int totalCount = masterCatalog.size();
                String channelsLabel = SxI18n.t(MainActivity.this, "guide_channels_count");
                // "%,d" groups thousands by locale, e.g. 1234 shows as "1,234 <label>" in an
                // English locale.
                if (tvChannelCount != null) tvChannelCount.setText(String.format(Locale.getDefault(), "%,d %s", totalCount, channelsLabel));
                if (tvGuideChannelCount != null) tvGuideChannelCount.setText(String.format(Locale.getDefault(), "%,d %s", totalCount, channelsLabel));
                if (quickHomeAdapter != null) quickHomeAdapter.updateData(filteredCatalog);
                if (featuredAdapter != null) featuredAdapter.notifyDataSetChanged();
                if (rightGuideAdapter != null) rightGuideAdapter.updateData(filteredCatalog);

                Channel autoTarget = null;
                // The preview and autoplay target the first featured channel, or else the first
                // catalog channel. With an empty catalog neither runs.
                if (!featuredChannels.isEmpty()) {
                    autoTarget = featuredChannels.get(0);
                } else if (!masterCatalog.isEmpty()) {
                    autoTarget = masterCatalog.get(0);
                }
                if (autoTarget != null) {
                    populateBottomLivePreview(autoTarget);
                    final Channel finalAuto = autoTarget;
                    rvQuickChannels.postDelayed(() -> {
                        // Login state and the playing channel are read when the 250 ms delay ends,
                        // not when it was scheduled. A channel the user starts in that window
                        // stops the autoplay.
                        boolean tvLogged = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).getBoolean("tv_user_registered", false);
                        // Autoplay only for a registered user on the home or live stage, with no VOD and no channel playing yet.
                        if (!isFinishing() && !isDestroyed() && tvLogged
                                && ("home".equals(currentStageMode) || isLiveStageMode()) && !isVodActive()
                                && (activeChannelId == null || activeChannelId.isEmpty())) {
                            playChannel(finalAuto);
                        }
                    }, 250);
                }
                updateKpiStrip();
                // Show the embedded catalog first, then replace it with the server snapshot if available.
                refreshLiveChannelsFromServer();

            });
        });
    }


    private void refreshLiveChannelsFromServer() {
        ConfigManager.fetchOnlineChannels(this, freshChannels -> {
            if (isFinishing() || isDestroyed()) return;
            // A null or empty response keeps the catalog already on screen.
            if (freshChannels == null || freshChannels.isEmpty()) return;
            // Protección contra listas parciales del servidor que pisan el catálogo embebido.
            if (freshChannels.size() < masterCatalog.size()) {
                return;
            }

            masterCatalog.clear();
            masterCatalog.addAll(freshChannels);
            featuredChannels.clear();
            for (Channel c : masterCatalog) {
                // Favorites are only ever set to true here, never cleared.
                if (c.getSlug() != null && favoriteSlugs.contains(c.getSlug())) c.setFavorite(true);
                if (c.isFeatured()) featuredChannels.add(c);
            }
            if (featuredChannels.isEmpty() && !masterCatalog.isEmpty()) {
                for (int i = 0; i < Math.min(15, masterCatalog.size()); i++) featuredChannels.add(masterCatalog.get(i));
            }

            if (featuredAdapter != null) featuredAdapter.notifyDataSetChanged();
            updateKpiStrip();
            // filteredCatalog is not touched directly; the debounced filter rebuilds it from the
            // new masterCatalog with the current category and query.
            triggerDebouncedFilter();

        });
    }

    private void populateBottomLivePreview(Channel c) {
        if (c == null) return;
        if (tvInfoChannelTitle != null) tvInfoChannelTitle.setText(c.getName());
        if (tvInfoCurrentShow != null) tvInfoCurrentShow.setText(SxI18n.t(this, "bottom_now_prefix") + c.getName() + " \u2022 " + SxI18n.t(this, "bottom_continuous_247"));
        if (tvInfoNextShow != null) tvInfoNextShow.setText(SxI18n.t(this, "bottom_press_ok_live"));
        // The logo loads only when a non-empty URL exists; otherwise the image view keeps its
        // current content.
        if (ivInfoBarLogo != null && c.getLogo() != null && !c.getLogo().isEmpty()) {
            Glide.with(this).load(c.getLogo()).dontAnimate().placeholder(R.drawable.logo_seriexion).error(R.drawable.logo_seriexion).into(ivInfoBarLogo);
        }
    }

    private void onCategoryChipClicked(List<String> categories, String category) {
        int pos = 0;
        // Labels were built in the same order as TV_CATEGORY_KEYS, so the index of the clicked
        // label is the index of its key. If no label matches, pos stays 0 and the filter falls
        // back to ALL; the loop also stops at the shorter of the two lists.
        for (int i = 0; i < categories.size() && i < TV_CATEGORY_KEYS.length; i++) {
            if (categories.get(i).equalsIgnoreCase(category)) { pos = i; break; }
        }
        // pos always lies inside the key array, so the "ALL" fallback is never taken.
        selectedCategoryKey = pos >= 0 && pos < TV_CATEGORY_KEYS.length ? TV_CATEGORY_KEYS[pos] : "ALL";
        selectedCategory = category;
        if (categoryAdapter != null) categoryAdapter.setSelectedPosition(pos);
        if (drawerCategoryAdapter != null) drawerCategoryAdapter.setSelectedPosition(pos);
        triggerDebouncedFilter();
    }

    private void setupCategoryChips() {
        List<String> labels = new ArrayList<>();
        for (String k : TV_CATEGORY_LABELS_KEYS) labels.add(SxI18n.t(this, k));
        int selectedPos = 0;
        // Restores the highlight from the stored key, so calling this again rebuilds the labels
        // without losing the selection.
        if (selectedCategoryKey != null) {
            for (int i=0;i<TV_CATEGORY_KEYS.length;i++) if (TV_CATEGORY_KEYS[i].equals(selectedCategoryKey)) { selectedPos = i; break; }
        }
        if (rvCategoryChips != null) {
            if (categoryAdapter == null) {
                rvCategoryChips.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                rvCategoryChips.setHasFixedSize(true);
                rvCategoryChips.setItemAnimator(null);
                categoryAdapter = new CategoryChipAdapter(labels, category -> onCategoryChipClicked(labels, category));
                rvCategoryChips.setAdapter(categoryAdapter);
            } else {
                // On later calls the existing adapters are reused and only their labels are
                // replaced.
                categoryAdapter.updateLabels(labels);
            }
            categoryAdapter.setSelectedPosition(selectedPos);
        }
        if (rvDrawerCategoryChips != null) {
            if (drawerCategoryAdapter == null) {
                rvDrawerCategoryChips.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                rvDrawerCategoryChips.setHasFixedSize(true);
                rvDrawerCategoryChips.setItemAnimator(null);
                drawerCategoryAdapter = new CategoryChipAdapter(labels, category -> onCategoryChipClicked(labels, category));
                rvDrawerCategoryChips.setAdapter(drawerCategoryAdapter);
            } else {
                drawerCategoryAdapter.updateLabels(labels);
            }
            drawerCategoryAdapter.setSelectedPosition(selectedPos);
        }
    }

    private void setupSearchLogic() {
        etChannelSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed, so whitespace alone counts as empty and hides the clear
                // button.
                currentSearchQuery = s != null ? s.toString().trim() : "";
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility(currentSearchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                }
                triggerDebouncedFilter();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                // setText("") already fires the watcher; the extra trigger only restarts the same
                // 200 ms window.
                etChannelSearch.setText("");
                currentSearchQuery = "";
                triggerDebouncedFilter();
            });
        }
    }

    private void triggerDebouncedFilter() {
        if (searchDebounceRunnable != null) {
            searchDebounceHandler.removeCallbacks(searchDebounceRunnable);
        }
        // Each call cancels the pending run, so only the last change in a 200 ms window filters.
        // Handler posts go to the main looper even when the caller is on another thread.
        searchDebounceRunnable = this::applyFiltersAsync;
        searchDebounceHandler.postDelayed(searchDebounceRunnable, 200);
    }

    private void applyFiltersAsync() {
        // Capture all UI state needed by the worker thread before leaving the main thread.
        // The heavy filtering loop must not read or mutate View/Adapters from the background.
        final String capturedQuery = currentSearchQuery;
        final String capturedCategoryKeyRaw = selectedCategoryKey;
        final String capturedCategoryKey = capturedCategoryKeyRaw == null ? "ALL" : capturedCategoryKeyRaw;
        final String capturedCategoryRaw = selectedCategory;
        final String capturedCategory = capturedCategoryRaw == null ? "Todos" : capturedCategoryRaw;
        final String capturedQueryNormalized = Channel.fastNormalize(capturedQuery);

        filterExecutor.execute(() -> {
            final List<Channel> results = new ArrayList<>();
            for (Channel ch : masterCatalog) {
                // Category and language are lowercased with Locale.US so the substring checks
                // below do not depend on the device locale.
                String cat = ch.getCategory() != null ? ch.getCategory().toLowerCase(Locale.US) : "";
                String country = ch.getCountry() != null ? ch.getCountry().toUpperCase(Locale.US) : "";
                String lang = ch.getLanguage() != null ? ch.getLanguage().toLowerCase(Locale.US) : "";
                String searchIndex = ch.getSearchIndex() != null ? ch.getSearchIndex() : "";
                boolean categoryUnlocked;

                // selectedCategory holds the shown chip label, so the Spanish label checks let
                // ALL, FEATURED and FAVORITES match even when the key is missing.
                if ("ALL".equals(capturedCategoryKey) || "Todos".equalsIgnoreCase(capturedCategory)) {
                    categoryUnlocked = true;
                } else if ("FEATURED".equals(capturedCategoryKey) || "Destacados".equalsIgnoreCase(capturedCategory)) {
                    categoryUnlocked = ch.isFeatured();
                } else if ("FAVORITES".equals(capturedCategoryKey) || "Favoritos".equalsIgnoreCase(capturedCategory)) {
                    categoryUnlocked = ch.isFavorite();
                } else if ("ENGLISH".equals(capturedCategoryKey)) {
                    // lang.startsWith("en") accepts values such as "en", "en-US" or "eng". Country
                    // codes were uppercased above, so they are compared in uppercase.
                    categoryUnlocked = lang.startsWith("en") || "US".equals(country) || "GB".equals(country) || "UK".equals(country) || "CA".equals(country) || "AU".equals(country) || "NZ".equals(country) || "JM".equals(country) || "KY".equals(country) || "TT".equals(country) || "BB".equals(country) || "BS".equals(country) || "BZ".equals(country) || searchIndex.contains("english");
                } else if ("CARIBBEAN".equals(capturedCategoryKey)) {
                    categoryUnlocked = "JM".equals(country) || "KY".equals(country) || "TT".equals(country) || "BB".equals(country) || "DO".equals(country) || "PR".equals(country) || "CU".equals(country) || "BS".equals(country) || "HT".equals(country) || "LC".equals(country) || "VC".equals(country) || "GD".equals(country) || "AG".equals(country) || "DM".equals(country) || "KN".equals(country) || "AW".equals(country) || "CW".equals(country) || "SX".equals(country) || "CARIBBEAN".equals(country) || searchIndex.contains("carib");
                } else if ("MOVIES".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("pelicul") || cat.contains("cine") || cat.contains("movie");
                } else if ("NEWS".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("notici") || cat.contains("news") || cat.contains("actual");
                } else if ("SPORTS".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("deport") || cat.contains("sport") || cat.contains("fut");
                } else if ("MUSIC".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("music") || cat.contains("m\u00fasica");
                } else if ("KIDS".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("kid") || cat.contains("infantil") || cat.contains("anim");
                } else if ("SERIES".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("serie");
                } else if ("DOCS".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("docu") || cat.contains("natur");
                } else if ("RELIGIOUS".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("relig");
                } else if ("GENERAL".equals(capturedCategoryKey)) {
                    categoryUnlocked = cat.contains("general") || cat.contains("variedad") || cat.contains("entreten");
                } else {
                    // Fallback: match the category name directly
                    categoryUnlocked = cat.equalsIgnoreCase(capturedCategory);
                }
                if (categoryUnlocked) {
                    // A score above 0 counts as a match. An empty normalized query keeps every
                    // channel in the category.
                    boolean queryUnlocked = capturedQueryNormalized.isEmpty() || ch.smartSearchScore(capturedQueryNormalized) > 0;
                    if (queryUnlocked) results.add(ch);
                }
            }

            // Sorts by score from highest to lowest, and only when there is a query and at least
            // two hits. Each comparison scores both channels again.
            if (!capturedQueryNormalized.isEmpty() && results.size() > 1) {
                results.sort((a, b) -> Integer.compare(b.smartSearchScore(capturedQueryNormalized), a.smartSearchScore(capturedQueryNormalized)));
            }

            runOnUiThread(() -> {
                // Focus is read before the adapter data is replaced, because the focused row may
                // be rebound or removed by the update.
                boolean guideHasFocus = rvRightGuideChannels != null && rvRightGuideChannels.hasFocus();
                filteredCatalog.clear();
                filteredCatalog.addAll(results);
                rightGuideAdapter.updateData(filteredCatalog);
                if (quickHomeAdapter != null) quickHomeAdapter.updateData(filteredCatalog);
                // The empty-search view appears whenever category and query together match
                // nothing, not only for text searches.
                if (layoutSearchEmpty != null) layoutSearchEmpty.setVisibility(filteredCatalog.isEmpty() ? View.VISIBLE : View.GONE);

                if (tvGuideChannelCount != null) {
                    // The guide count shows the filtered size, while tvChannelCount keeps the full
                    // catalog size.
                    tvGuideChannelCount.setText(String.format(Locale.getDefault(), "%,d %s", filteredCatalog.size(), SxI18n.t(MainActivity.this, "guide_channels_count")));
                }
                if (guideHasFocus && rvRightGuideChannels != null && !filteredCatalog.isEmpty()) {
                    // Posted so the new rows are laid out before focus moves. If row 0 has no view
                    // holder yet, the list itself takes focus so D-pad input is not lost.
                    rvRightGuideChannels.post(() -> {
                        RecyclerView.ViewHolder vh = rvRightGuideChannels.findViewHolderForAdapterPosition(0);
                        if (vh != null) vh.itemView.requestFocus(); else rvRightGuideChannels.requestFocus();
                    });
                }
            });
        });
    }

    private String normalizeText(String input) {
        return Channel.fastNormalize(input);
    }

}
