package com.evvano.tv;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Main screen of the TV interface. The view fields below stay null until initViews runs, and any
 * whose id is missing from the inflated layout stays null afterwards. Listener wiring therefore
 * checks each one before use.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Every field in this block is filled by initViews. The exceptions are mainContentScrollView,
     * playerTopControls and homeSubSectionsContainer, which initViews always sets to null, so any
     * code reading them has to accept null.
     */
    private FrameLayout appRootLayout;
    private View badgeLiveRed;
    private View bottomFooterBar;
    private TextView btnClearSearch;
    private TextView btnCloseTvLeftSidebar;
    private TextView btnDetailMoreInfo;
    private TextView btnDetailMyList;
    private TextView btnDetailPlay;
    private TextView btnHeroMoreInfo;
    private TextView btnHeroMyList;
    private TextView btnHeroNext;
    private TextView btnHeroPlay;
    private TextView btnHeroPrev;
    private TextView btnLanguageHeader;
    private TextView btnNotifyHeader;
    private TextView btnOverlayEpisodes;
    private TextView btnOverlayForward;
    private TextView btnOverlayFullscreen;
    private TextView btnOverlayMovies;
    private TextView btnOverlayNextEp;
    private TextView btnOverlayPlayPause;
    private TextView btnOverlayRewind;
    private TextView btnPlayerDislike;
    private TextView btnPlayerFavorite;
    private TextView btnPlayerLike;
    private TextView btnPlayerMeh;
    private TextView btnPlayerRequestChannel;
    private TextView btnProviderPill;
    private TextView btnRegisterHeader;
    private TextView btnSearchHeader;
    private TextView btnSupportHeader;
    private TextView btnTvMenuToggle;
    private TextView btnViewAllMovies;
    private TextView btnViewAllSeries;
    private View cardSidebarVip;
    private View cardSimilar1;
    private View cardSimilar2;
    private View cardSimilar3;
    private EditText etChannelSearch;
    private LinearLayout floatingNavDrawer;
    private View guideSearchContainer;
    private View guideTabsContainer;
    private View heroBannerCard;
    private View homeQuickGuideContainer;
    private View homeSubSectionsContainer;
    private ImageView imgPlayerChannelLogo;
    private ImageView ivDetailBackdrop;
    private ImageView ivHeroBackdrop;
    private ImageView ivInfoBarLogo;
    private ImageView ivPlayerWatermarkLogo;
    private ImageView ivSimilar1;
    private ImageView ivSimilar2;
    private ImageView ivSimilar3;
    private View layoutPlayerTimeline;
    private View layoutSearchEmpty;
    private View layoutTvSeriesSection;
    private PlayerView livePlayerView;
    private View llDetailSimilarSection;
    private LinearLayout llHeroDots;
    private LinearLayout llTvRemoteShortcuts;
    private LinearLayout llTvTopRemoteShortcuts;
    private NestedScrollView mainContentScrollView;
    private LinearLayout mainHeroContainer;
    private View mainScreenContainer;
    private View moviesHeaderContainer;
    private NestedScrollView moviesNestedScrollView;
    private View nowPlayingInfoBar;
    /**
     * The listeners in initViews check this for null before every use, so they run safely before
     * the player exists.
     */
    private ExoPlayer player;
    private View playerBottomControls;
    private FrameLayout playerHeroBox;
    private SeekBar playerSeekBar;
    private View playerTopControls;
    private LinearLayout rightChannelGuideLayout;
    private View rightPreviewFrame;
    private RecyclerView rvAppsPrincipales;
    private RecyclerView rvCanalesDestacados;
    private RecyclerView rvCategoryChips;
    private RecyclerView rvDrawerCategoryChips;
    private RecyclerView rvMoviesRow2;
    private RecyclerView rvMoviesRow3;
    private RecyclerView rvMoviesRow4;
    private RecyclerView rvPeliculasRecientes;
    private RecyclerView rvQuickChannels;
    private RecyclerView rvRightGuideChannels;
    private RecyclerView rvRightGuideMovies;
    private RecyclerView rvRightGuideSeries;
    private RecyclerView rvSeriesPopulares;
    private RecyclerView rvSeriesRow;
    private TextView sideNavDocs;
    private TextView sideNavHome;
    private TextView sideNavKids;
    private TextView sideNavLanguage;
    private TextView sideNavLiveTv;
    private TextView sideNavMovies;
    private TextView sideNavMyList;
    private TextView sideNavNews;
    private TextView sideNavProfile;
    private TextView sideNavRequestChannel;
    private TextView sideNavSeries;
    private TextView sideNavSports;
    private TextView tabFavorites;
    private TextView tabGuideChannels;
    private TextView tabGuideMovies;
    private TextView tabGuideSeries;
    private TextView tabLiveTv;
    private TextView tabMovies;
    private TextView tabSeries;
    private View tickerBannerLayout;
    private View tileCatDocs;
    private View tileCatKids;
    private View tileCatLiveTv;
    private View tileCatMovies;
    private View tileCatNews;
    private View tileCatSeries;
    private View tileCatSports;
    private View topHeaderBar;
    private TextView tvBottomQualityLabel;
    private TextView tvChannelCount;
    private TextView tvChannelNumberOsd;
    private LinearLayout tvContentRowsContainer;
    private TextView tvDetailGenre;
    private TextView tvDetailLang;
    private TextView tvDetailMeta;
    private TextView tvDetailQualityBadge;
    private TextView tvDetailRatingLine;
    private View tvLeftSidebar;

    /**
     * Binds the views and wires their listeners. It must run after the content view is set,
     * because findViewById only searches the current layout. It also must run only once per
     * activity: every call posts updateTimelineRunnable again. playerHeroBox,
     * viewPlayerClickOverlay and livePlayerView are used without null checks at the end, so the
     * layout must contain those three ids.
     */
    private void initViews() {
        appRootLayout = findViewById(R.id.appRootLayout);
        mainScreenContainer = findViewById(R.id.mainScreenContainer);
        // Assigned null instead of looked up. Nothing here attaches listeners to it.
        mainContentScrollView = null;

        playerHeroBox = findViewById(R.id.playerHeroBox);
        livePlayerView = findViewById(R.id.livePlayerView);
        viewPlayerClickOverlay = findViewById(R.id.viewPlayerClickOverlay);
        playerTopControls = null;
        playerBottomControls = findViewById(R.id.playerBottomControls);

        tvPlayerTitle = findViewById(R.id.tvPlayerTitle);
        tvPlayerSubtitle = findViewById(R.id.tvPlayerSubtitle);
        tvPlayerChannelBug = null;
        // The field name and the resource id differ. This field holds the view with id
        // ivPlayerChannelIcon.
        imgPlayerChannelLogo = findViewById(R.id.ivPlayerChannelIcon);
        tvPlayerFullscreenHint = findViewById(R.id.tvPlayerFullscreenHint);

        floatingNavDrawer = findViewById(R.id.floatingNavDrawer);
        rightChannelGuideLayout = findViewById(R.id.rightChannelGuideLayout);

        tvGuideChannelCount = findViewById(R.id.tvGuideChannelCount);
        etChannelSearch = findViewById(R.id.etChannelSearch);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        rvCategoryChips = findViewById(R.id.rvCategoryChips);
        rvDrawerCategoryChips = findViewById(R.id.rvDrawerCategoryChips);
        rvRightGuideChannels = findViewById(R.id.rvRightGuideChannels);
        layoutSearchEmpty = findViewById(R.id.layoutSearchEmpty);

        rvQuickChannels = findViewById(R.id.rvQuickChannels);
        rvAppsPrincipales = findViewById(R.id.rvAppsPrincipales);
        rvCanalesDestacados = findViewById(R.id.rvCanalesDestacados);
        rvPeliculasRecientes = findViewById(R.id.rvPeliculasRecientes);
        rvMoviesRow2 = findViewById(R.id.rvMoviesRow2);
        rvMoviesRow3 = findViewById(R.id.rvMoviesRow3);
        rvMoviesRow4 = findViewById(R.id.rvMoviesRow4);

        playerSeekBar = findViewById(R.id.playerSeekBar);
        tvPlayerCurrentTime = findViewById(R.id.tvPlayerCurrentTime);
        tvPlayerTotalDuration = findViewById(R.id.tvPlayerTotalDuration);
        btnOverlayRewind = findViewById(R.id.btnOverlayRewind);
        btnOverlayPlayPause = findViewById(R.id.btnOverlayPlayPause);
        btnOverlayForward = findViewById(R.id.btnOverlayForward);
        btnOverlayEpisodes = findViewById(R.id.btnOverlayEpisodes);
        btnOverlayNextEp = findViewById(R.id.btnOverlayNextEp);
        btnOverlayMovies = findViewById(R.id.btnOverlayMovies);
        btnOverlayFullscreen = findViewById(R.id.btnOverlayFullscreen);

        tabGuideChannels = findViewById(R.id.tabGuideChannels);
        tabGuideMovies = findViewById(R.id.tabGuideMovies);
        tabGuideSeries = findViewById(R.id.tabGuideSeries);
        tvGuideHeaderTitle = findViewById(R.id.tvGuideHeaderTitle);
        guideTabsContainer = findViewById(R.id.guideTabsContainer);
        guideSearchContainer = findViewById(R.id.guideSearchContainer);
        rvRightGuideMovies = findViewById(R.id.rvRightGuideMovies);
        rvRightGuideSeries = findViewById(R.id.rvRightGuideSeries);

        moviesNestedScrollView = findViewById(R.id.moviesNestedScrollView);
        layoutTvSeriesSection = findViewById(R.id.layoutTvSeriesSection);
        rvSeriesRow = findViewById(R.id.rvSeriesRow);
        rvSeriesPopulares = findViewById(R.id.rvSeriesPopulares);

        tvHeaderClock = findViewById(R.id.tvHeaderClock);
        tvTickerMessage = findViewById(R.id.tvTickerMessage);
        tvChannelCount = findViewById(R.id.tvChannelCount);
        topHeaderBar = findViewById(R.id.topHeaderBar);
        tickerBannerLayout = findViewById(R.id.tickerBannerLayout);
        // A TextView set to marquee scrolling only moves while it is selected. This keeps the
        // ticker text scrolling without needing focus.
        if (tvTickerMessage != null)
            tvTickerMessage.setSelected(true);

        mainHeroContainer = findViewById(R.id.mainHeroContainer);
        homeQuickGuideContainer = findViewById(R.id.homeQuickGuideContainer);

        homeSubSectionsContainer = null;

        tabLiveTv = findViewById(R.id.tabLiveTv);
        tabMovies = findViewById(R.id.tabMovies);
        tabSeries = findViewById(R.id.tabSeries);
        llTvRemoteShortcuts = findViewById(R.id.llTvRemoteShortcuts);
        tvChannelNumberOsd = findViewById(R.id.tvChannelNumberOsd);

        // Focus feedback is attached only after the lookups above, so each call receives the bound
        // view rather than an unassigned field.
        attachTvFocusFeedback(tabLiveTv);
        attachTvFocusFeedback(tabMovies);
        attachTvFocusFeedback(tabSeries);
        attachTvFocusFeedback(btnOverlayRewind);
        attachTvFocusFeedback(btnOverlayPlayPause);
        attachTvFocusFeedback(btnOverlayForward);
        attachTvFocusFeedback(btnOverlayEpisodes);
        attachTvFocusFeedback(btnOverlayNextEp);
        attachTvFocusFeedback(btnOverlayMovies);
        attachTvFocusFeedback(btnOverlayFullscreen);

        btnSearchHeader = findViewById(R.id.btnSearchHeader);
        tabFavorites = findViewById(R.id.tabFavorites);
        btnPlayerFavorite = findViewById(R.id.btnPlayerFavorite);
        layoutPlayerTimeline = findViewById(R.id.layoutPlayerTimeline);
        tvPlayerLiveBadgeInfo = findViewById(R.id.tvPlayerLiveBadgeInfo);
        ivPlayerWatermarkLogo = findViewById(R.id.ivPlayerWatermarkLogo);
        btnPlayerLike = findViewById(R.id.btnPlayerLike);
        btnPlayerMeh = findViewById(R.id.btnPlayerMeh);
        btnPlayerDislike = findViewById(R.id.btnPlayerDislike);

        btnRegisterHeader = findViewById(R.id.btnRegisterHeader);
        btnSupportHeader = findViewById(R.id.btnSupportHeader);
        btnViewAllMovies = findViewById(R.id.btnViewAllMovies);
        nowPlayingInfoBar = findViewById(R.id.nowPlayingInfoBar);
        ivInfoBarLogo = findViewById(R.id.ivInfoBarLogo);
        tvInfoChannelTitle = findViewById(R.id.tvInfoChannelTitle);
        tvInfoChannelGenre = findViewById(R.id.tvInfoChannelGenre);
        tvInfoCurrentShow = findViewById(R.id.tvInfoCurrentShow);
        tvInfoCurrentTime = findViewById(R.id.tvInfoCurrentTime);
        tvInfoNextShow = findViewById(R.id.tvInfoNextShow);
        moviesHeaderContainer = findViewById(R.id.moviesHeaderContainer);
        bottomFooterBar = findViewById(R.id.bottomFooterBar);

        tvLeftSidebar = findViewById(R.id.tvLeftSidebar);
        tvMainStage = findViewById(R.id.tvMainStage);
        heroBannerCard = findViewById(R.id.heroBannerCard);
        cardSidebarVip = findViewById(R.id.cardSidebarVip);
        tvLiveDockHeader = findViewById(R.id.tvLiveDockHeader);
        tvLiveChannelsHomeSection = findViewById(R.id.tvLiveChannelsHomeSection);

        rightPreviewFrame = findViewById(R.id.rightPreviewFrame);
        vodDetailPreviewBox = findViewById(R.id.vodDetailPreviewBox);
        vodDetailInspectorBody = findViewById(R.id.vodDetailInspectorBody);
        badgeLiveRed = findViewById(R.id.badgeLiveRed);

        tvKpiTotal = findViewById(R.id.tvKpiTotal);
        tvKpiMovies = findViewById(R.id.tvKpiMovies);
        tvKpiSeries = findViewById(R.id.tvKpiSeries);
        tvKpiChannels = findViewById(R.id.tvKpiChannels);

        tvRightPanelHeaderTitle = findViewById(R.id.tvRightPanelHeaderTitle);
        tvRightPanelLiveBadge = findViewById(R.id.tvRightPanelLiveBadge);

        ivDetailBackdrop = findViewById(R.id.ivDetailBackdrop);
        tvDetailTitle = findViewById(R.id.tvDetailTitle);

        tvDetailTypeBadge = findViewById(R.id.tvDetailTypeBadge);
        tvDetailYearBadge = findViewById(R.id.tvDetailYearBadge);
        tvDetailQualityBadge = findViewById(R.id.tvDetailQualityBadge);

        tvDetailSynopsis = findViewById(R.id.tvDetailSynopsis);

        btnDetailPlay = findViewById(R.id.btnDetailPlay);
        btnDetailMyList = findViewById(R.id.btnDetailMyList);

        btnDetailMoreInfo = findViewById(R.id.btnDetailMoreInfo);

        tvDetailGenre = findViewById(R.id.tvDetailGenre);
        tvDetailLang = findViewById(R.id.tvDetailLang);
        tvDetailMeta = findViewById(R.id.tvDetailMeta);
        tvDetailRatingLine = findViewById(R.id.tvDetailRatingLine);

        btnProviderPill = findViewById(R.id.btnProviderPill);

        llDetailSimilarSection = findViewById(R.id.llDetailSimilarSection);

        cardSimilar1 = findViewById(R.id.cardSimilar1);
        cardSimilar2 = findViewById(R.id.cardSimilar2);
        cardSimilar3 = findViewById(R.id.cardSimilar3);

        ivSimilar1 = findViewById(R.id.ivSimilar1);
        ivSimilar2 = findViewById(R.id.ivSimilar2);
        ivSimilar3 = findViewById(R.id.ivSimilar3);

        tvSimilarTitle1 = findViewById(R.id.tvSimilarTitle1);
        tvSimilarTitle2 = findViewById(R.id.tvSimilarTitle2);
        tvSimilarTitle3 = findViewById(R.id.tvSimilarTitle3);

        attachTvFocusFeedback(vodDetailPreviewBox);
        attachTvFocusFeedback(btnDetailPlay);
        attachTvFocusFeedback(btnDetailMyList);
        attachTvFocusFeedback(btnDetailMoreInfo);
        attachTvFocusFeedback(btnProviderPill);

        // The preview box and the detail Play button share one action. Clicking either plays the
        // content currently shown in the inspector.
        if (vodDetailPreviewBox != null)
            vodDetailPreviewBox.setOnClickListener(v -> playInspectedContent());
        if (btnDetailPlay != null)
            btnDetailPlay.setOnClickListener(v -> playInspectedContent());
        if (btnDetailMoreInfo != null)
            btnDetailMoreInfo.setOnClickListener(v -> openInspectedDetails());
        if (btnDetailMyList != null)
            btnDetailMyList.setOnClickListener(v -> toggleInspectedFavorite());
        if (btnProviderPill != null) {
            btnProviderPill.setOnClickListener(v -> Toast
                    .makeText(this, "Proveedor activo: ExampleStream \u2022 Todos los servicios en l\u00ednea",
                            Toast.LENGTH_SHORT)
                    .show());
        }

        setupHomeLiveCategoryChips();

        sideNavHome = findViewById(R.id.sideNavHome);
        sideNavMovies = findViewById(R.id.sideNavMovies);
        sideNavSeries = findViewById(R.id.sideNavSeries);
        sideNavLiveTv = findViewById(R.id.sideNavLiveTv);
        sideNavNews = findViewById(R.id.sideNavNews);
        sideNavSports = findViewById(R.id.sideNavSports);
        sideNavKids = findViewById(R.id.sideNavKids);
        sideNavDocs = findViewById(R.id.sideNavDocs);
        sideNavMyList = findViewById(R.id.sideNavMyList);
        sideNavProfile = findViewById(R.id.sideNavProfile);
        sideNavRequestChannel = findViewById(R.id.sideNavRequestChannel);
        sideNavLanguage = findViewById(R.id.sideNavLanguage);

        btnTvMenuToggle = findViewById(R.id.btnTvMenuToggle);
        btnLanguageHeader = findViewById(R.id.btnLanguageHeader);
        btnCloseTvLeftSidebar = findViewById(R.id.btnCloseTvLeftSidebar);
        btnPlayerRequestChannel = findViewById(R.id.btnPlayerRequestChannel);

        tvSidebarBrandSub = findViewById(R.id.tvSidebarBrandSub);
        tvSidebarVipTitle = findViewById(R.id.tvSidebarVipTitle);
        tvSidebarVipDesc = findViewById(R.id.tvSidebarVipDesc);
        tvSidebarVipCta = findViewById(R.id.tvSidebarVipCta);

        tileCatMovies = findViewById(R.id.tileCatMovies);
        tileCatSeries = findViewById(R.id.tileCatSeries);
        tileCatLiveTv = findViewById(R.id.tileCatLiveTv);
        tileCatSports = findViewById(R.id.tileCatSports);
        tileCatNews = findViewById(R.id.tileCatNews);
        tileCatKids = findViewById(R.id.tileCatKids);
        tileCatDocs = findViewById(R.id.tileCatDocs);
        tvTileCatMovies = findViewById(R.id.tvTileCatMovies);
        tvTileCatSeries = findViewById(R.id.tvTileCatSeries);
        tvTileCatLive = findViewById(R.id.tvTileCatLive);
        tvTileCatSports = findViewById(R.id.tvTileCatSports);
        tvTileCatNews = findViewById(R.id.tvTileCatNews);
        tvTileCatKids = findViewById(R.id.tvTileCatKids);
        tvTileCatDocs = findViewById(R.id.tvTileCatDocs);

        tvBottomQualityLabel = findViewById(R.id.tvBottomQualityLabel);
        tvDrawerMainMenuTitle = findViewById(R.id.tvDrawerMainMenuTitle);

        tvSearchEmptyLabel = findViewById(R.id.tvSearchEmptyLabel);

        tvSplashStatus = findViewById(R.id.tvSplashStatus);

        tvSeriesRowTitle = findViewById(R.id.tvSeriesRowTitle);
        tvMoviesRow1Title = findViewById(R.id.tvMoviesRow1Title);
        tvMoviesRow2Title = findViewById(R.id.tvMoviesRow2Title);
        tvMoviesRow3Title = findViewById(R.id.tvMoviesRow3Title);
        tvMoviesRow4Title = findViewById(R.id.tvMoviesRow4Title);

        ivHeroBackdrop = findViewById(R.id.ivHeroBackdrop);
        tvHeroBadge = findViewById(R.id.tvHeroBadge);
        tvHeroTitle = findViewById(R.id.tvHeroTitle);
        tvHeroQuality = findViewById(R.id.tvHeroQuality);
        tvHeroMeta = findViewById(R.id.tvHeroMeta);
        tvHeroSynopsis = findViewById(R.id.tvHeroSynopsis);
        btnHeroPlay = findViewById(R.id.btnHeroPlay);
        btnHeroMyList = findViewById(R.id.btnHeroMyList);
        btnHeroMoreInfo = findViewById(R.id.btnHeroMoreInfo);
        btnHeroPrev = findViewById(R.id.btnHeroPrev);
        btnHeroNext = findViewById(R.id.btnHeroNext);
        llHeroDots = findViewById(R.id.llHeroDots);
        btnNotifyHeader = findViewById(R.id.btnNotifyHeader);
        btnViewAllSeries = findViewById(R.id.btnViewAllSeries);

        tvStageSectionLabel = findViewById(R.id.tvStageSectionLabel);
        llTvTopRemoteShortcuts = findViewById(R.id.llTvTopRemoteShortcuts);
        tvContentRowsContainer = findViewById(R.id.tvContentRowsContainer);
        tvMoviesRow1Container = findViewById(R.id.tvMoviesRow1Container);

        attachTvFocusFeedback(btnHeroPlay);
        attachTvFocusFeedback(btnHeroMyList);
        attachTvFocusFeedback(btnHeroMoreInfo);
        attachTvFocusFeedback(btnHeroPrev);
        attachTvFocusFeedback(btnHeroNext);
        attachTvFocusFeedback(tileCatMovies);
        attachTvFocusFeedback(tileCatSeries);
        attachTvFocusFeedback(tileCatLiveTv);
        attachTvFocusFeedback(tileCatSports);
        attachTvFocusFeedback(tileCatNews);
        attachTvFocusFeedback(tileCatKids);
        attachTvFocusFeedback(tileCatDocs);
        attachTvFocusFeedback(cardSidebarVip);
        attachTvFocusFeedback(btnTvMenuToggle);
        attachTvFocusFeedback(btnLanguageHeader);
        attachTvFocusFeedback(btnSearchHeader);
        attachTvFocusFeedback(btnNotifyHeader);
        attachTvFocusFeedback(btnRegisterHeader);
        attachTvFocusFeedback(btnSupportHeader);
        attachTvFocusFeedback(btnPlayerRequestChannel);

        // Making the label focusable and clickable lets a D-pad reach it and press OK to open the
        // tracks and quality dialog. Without this it would be plain text.
        if (tvBottomQualityLabel != null) {
            tvBottomQualityLabel.setVisibility(View.VISIBLE);
            tvBottomQualityLabel.setText("\u2699 Audio \u00b7 Subt\u00edtulos \u00b7 Calidad");
            tvBottomQualityLabel.setFocusable(true);
            tvBottomQualityLabel.setClickable(true);
            attachTvFocusFeedback(tvBottomQualityLabel);
            tvBottomQualityLabel.setOnClickListener(v -> showPlayerTracksAndQualityDialog());
        }

        // Returning true consumes the long press, so releasing the button does not also fire an
        // ordinary click.
        if (btnNotifyHeader != null) {
            btnNotifyHeader.setOnLongClickListener(v -> {
                showTvMembershipAndRewardsDialog();
                return true;
            });
        }

        attachTvFocusFeedback(sideNavProfile);
        attachTvFocusFeedback(sideNavRequestChannel);
        attachTvFocusFeedback(sideNavLanguage);

        if (tabLiveTv != null)
            tabLiveTv.setOnClickListener(v -> {
                if (rvQuickChannels != null)
                    rvQuickChannels.requestFocus();
            });
        if (tabMovies != null)
            tabMovies.setOnClickListener(v -> {
                if (rvPeliculasRecientes != null)
                    rvPeliculasRecientes.requestFocus();
            });

        if (btnSearchHeader != null)
            btnSearchHeader.setOnClickListener(v -> toggleRightGuide());

        // The favorite, like, meh and dislike buttons on the player are wired only when
        // tabFavorites exists. If the layout lacks that tab, these buttons get no click listeners
        // even when they are present.
        if (tabFavorites != null) {
            if (btnPlayerFavorite != null)
                btnPlayerFavorite.setOnClickListener(v -> toggleCurrentFavorite());
            if (btnPlayerLike != null)
                btnPlayerLike.setOnClickListener(v -> recordRating("like"));
            if (btnPlayerMeh != null)
                btnPlayerMeh.setOnClickListener(v -> recordRating("meh"));
            if (btnPlayerDislike != null)
                btnPlayerDislike.setOnClickListener(v -> recordRating("dislike"));
            // The filter runs through the debounced path, so tapping the tab several times quickly
            // settles into a single refilter on the Favoritos category.
            tabFavorites.setOnClickListener(v -> {
                selectedCategory = "Favoritos";
                triggerDebouncedFilter();
            });
        }

        if (btnRegisterHeader != null)
            btnRegisterHeader.setOnClickListener(v -> showRegistrationDialog());
        if (btnSupportHeader != null)
            btnSupportHeader.setOnClickListener(v -> showSupportDialog());
        if (btnViewAllMovies != null)
            btnViewAllMovies.setOnClickListener(v -> {
                if (rvPeliculasRecientes != null)
                    rvPeliculasRecientes.requestFocus();
            });

        // Seek bar progress counts whole seconds and the player works in milliseconds. Every
        // conversion therefore multiplies by 1000L. For example, progress 90 becomes 90000 ms. The
        // long literal keeps the product from overflowing int on very long durations.
        if (playerSeekBar != null) {
            playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user rewrite the current time label here. Progress that
                    // code sets on the bar is ignored by this branch.
                    if (fromUser && player != null && tvPlayerCurrentTime != null) {
                        tvPlayerCurrentTime.setText(formatTimeMs(progress * 1000L));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The flag is raised for the whole drag and lowered on release.
                    isTrackingSeekBar = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The flag is cleared before seeking. The seek happens only on release, so a
                    // drag produces one seekTo at the final position instead of one per progress
                    // step.
                    isTrackingSeekBar = false;
                    if (player != null) {
                        player.seekTo(seekBar.getProgress() * 1000L);
                    }
                }
            });
        }
        // Rewind and forward move by 10000 ms, which is ten seconds, in each direction.
        if (btnOverlayRewind != null)
            btnOverlayRewind.setOnClickListener(v -> seekVodBy(-10000L));
        if (btnOverlayForward != null)
            btnOverlayForward.setOnClickListener(v -> seekVodBy(10000L));
        // While a series is playing, this opens its detail dialog with the episode list. Otherwise
        // it opens the right guide in mode 2, the same index the Series tab passes to
        // switchRightGuideTab.
        if (btnOverlayEpisodes != null) {
            btnOverlayEpisodes.setOnClickListener(v -> {
                if (currentPlayingSeries != null) {
                    showSeriesDetailDialog(currentPlayingSeries);
                } else {
                    openRightGuideToMode(2);
                }
            });
        }
        if (btnOverlayNextEp != null)
            btnOverlayNextEp.setOnClickListener(v -> playNextSeriesEpisode(true));

        // The toggle decides from getPlayWhenReady, which reports the requested state rather than
        // whether frames are moving. As a result, a press during buffering still counts as pause.
        // The glyph shows the action the next press will take: ▶ while paused, ⏸ while playing.
        if (btnOverlayPlayPause != null) {
            btnOverlayPlayPause.setOnClickListener(v -> {
                if (player != null) {
                    if (player.getPlayWhenReady()) {
                        player.pause();
                        btnOverlayPlayPause.setText("\u25b6");
                        // The resume position is saved only when pausing, and only for VOD. Live
                        // streams have no position to keep.
                        if (isVodActive())
                            saveCurrentMoviePosition();
                    } else {
                        player.play();
                        btnOverlayPlayPause.setText("\u23f8");
                    }
                    // In fullscreen, the controls are shown again after each play/pause press.
                    if (isFullscreen)
                        showFullscreenControls();
                }
            });
        }
        // Opens the guide in series mode (2) when a series is playing, and in movies mode (1)
        // otherwise. These match the indexes the guide tabs use.
        if (btnOverlayMovies != null)
            btnOverlayMovies.setOnClickListener(
                    v -> openRightGuideToMode(currentPlayingSeries != null ? 2 : 1));
        if (btnOverlayFullscreen != null)
            btnOverlayFullscreen.setOnClickListener(v -> toggleFullscreen());

        // Tab indexes are 0 for channels, 1 for movies and 2 for series. The openRightGuideToMode
        // calls above use the same numbering.
        if (tabGuideChannels != null)
            tabGuideChannels.setOnClickListener(v -> switchRightGuideTab(0));
        if (tabGuideMovies != null)
            tabGuideMovies.setOnClickListener(v -> switchRightGuideTab(1));
        if (tabGuideSeries != null)
            tabGuideSeries.setOnClickListener(v -> switchRightGuideTab(2));

        // Posted once here. Each extra call to initViews queues another run of the timeline
        // updater.
        timelineHandler.post(updateTimelineRunnable);

        // All three player surfaces toggle fullscreen, so a click lands the same way whichever
        // layer receives it.
        playerHeroBox.setOnClickListener(v -> toggleFullscreen());
        viewPlayerClickOverlay.setOnClickListener(v -> toggleFullscreen());
        livePlayerView.setOnClickListener(v -> toggleFullscreen());

        // Focusing the player box draws the focus background and shows the longer OK hint. Losing
        // focus sets the background to null, which removes any background the layout gave the box,
        // not only the focus drawable.
        playerHeroBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                playerHeroBox.setBackgroundResource(R.drawable.bg_player_focused);
                if (tvPlayerFullscreenHint != null)
                    tvPlayerFullscreenHint.setText("[PULSA OK PARA PANTALLA COMPLETA \u26f6]");
            } else {
                playerHeroBox.setBackground(null);
                if (tvPlayerFullscreenHint != null)
                    tvPlayerFullscreenHint.setText("[OK: Pantalla Completa \u26f6] \u2022 [Izquierda: Gu\u00eda]");
            }
        });

    }

}
