package com.evvano.tv;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

/**
 * Main screen activity. Holds the screen's state fields and the timers,
 * watchdogs and runnables that drive the player, hero carousel, ticker and
 * TV controls.
 */
public class MainActivity extends AppCompatActivity {
    private PlayerView livePlayerView;
    private TextView tvChannelCount;
    private TextView tvChannelNumberOsd;

    // Contenedores Principales de la Barra Superior
    private View topHeaderBar;
    private View bottomFooterBar;

    private View moviesHeaderContainer;
    private View homeSubSectionsContainer;
    private View guideTabsContainer;
    private View guideSearchContainer;
    private View mainScreenContainer;
    private View playerTopControls;
    private View playerBottomControls;

    // Reloj en el header
    private TextView tvHeaderClock;

    // Reproductor Home / Landscape Fullscreen
    private android.widget.FrameLayout playerHeroBox; // Contenedor limpio del player
    private View nowPlayingInfoBar;
    private LinearLayout rightChannelGuideLayout;
    private View rightPreviewFrame;

    // Overlays del Reproductor Full Screen TV Book Style
    private View layoutPlayerTimeline;
    private SeekBar playerSeekBar;
    private TextView tvPlayerCurrentTime;
    private TextView tvPlayerTotalDuration;
    private TextView tvPlayerTitle;
    private TextView tvPlayerSubtitle;
    private TextView tvPlayerFullscreenHint;
    private TextView tvPlayerLiveBadgeInfo;
    private View viewPlayerClickOverlay;
    private View badgeLiveRed;

    // Botones laterales tipo TV Book
    private TextView btnOverlayPlayPause;
    private TextView btnOverlayRewind;
    private TextView btnOverlayForward;
    private TextView btnOverlayFullscreen;
    private TextView btnOverlayNextEp;
    private TextView btnOverlayEpisodes;
    private TextView btnOverlayMovies;

    // Vistas para cambiar el logotipo y nombre del canal dinámicamente según la
    // categoría seleccionada
    private ImageView ivPlayerWatermarkLogo;
    private ImageView imgPlayerChannelLogo;
    private TextView tvPlayerChannelBug;

    // Barra de información del canal en reproducción
    private ImageView ivInfoBarLogo;
    private TextView tvInfoChannelTitle;
    private TextView tvInfoChannelGenre;
    private TextView tvInfoCurrentShow;
    private TextView tvInfoNextShow;
    private TextView tvInfoCurrentTime;
    private TextView tvBottomQualityLabel;
    
    // Header de Movies Estilo Netflix
    private TextView btnProviderPill;
    private TextView btnSearchHeader;
    private TextView btnNotifyHeader;
    private TextView btnLanguageHeader;
    private TextView btnRegisterHeader;
    private TextView btnSupportHeader;
    private TextView btnTvMenuToggle;

    // Estado del Reproductor y Tracks en-línea
    private ExoPlayer player;
    private FreeRewardsTvManager freeRewardsTvManager;
    private MediaItemModel currentPlayingMovie = null;
    private SeriesModel currentPlayingSeries = null;
    /**
     * Final, so the list reference is never replaced.
     */
    private final List<EpisodeModel> currentSeriesEpisodes = new ArrayList<>();
    private EpisodeModel currentPlayingEpisode = null;
    /**
     * -1 means no episode is selected. Otherwise it is an index into currentSeriesEpisodes.
     */
    private int currentEpisodeIndex = -1;
    private List<MediaItemModel> fullMovieList = new ArrayList<>();
    private List<SeriesModel> fullSeriesList = new ArrayList<>();
    /**
     * Every handler here is bound to the main looper, so its runnables can touch views directly.
     */
    private final Handler timelineHandler = new Handler(Looper.getMainLooper());
    private boolean isTrackingSeekBar = false;

    // UI de Películas y Series
    private RecyclerView rvPeliculasRecientes;
    private RecyclerView rvSeriesPopulares;
    private RecyclerView rvCanalesDestacados;
    private RecyclerView rvAppsPrincipales;
    private FeaturedChannelAdapter featuredAdapter;
    
    // Vistas del Home
    private TextView tvHeroTitle, tvHeroSynopsis, tvHeroBadge;
    private TextView btnHeroPrev, btnHeroNext, btnHeroPlay, btnHeroMoreInfo, btnHeroMyList;
    private TextView tvHeroQuality, tvHeroMeta;
    private TextView tvKpiSeries, tvKpiMovies, tvKpiChannels, tvKpiTotal;
    private RecyclerView rvQuickChannels;
    private RecyclerView rvSeriesRow;
    private ChannelAdapter quickHomeAdapter;
    private SeriesAdapter seriesRowAdapter;
    private TextView tvSeriesRowTitle;
    private View heroBannerCard;
    private LinearLayout llHeroDots;
    private LinearLayout mainHeroContainer;
    private View homeQuickGuideContainer;
    private NestedScrollView mainContentScrollView;
    private LinearLayout tvContentRowsContainer;
    private View tvLiveChannelsHomeSection;
    private View layoutTvSeriesSection;
    private TextView tvSplashStatus;

    // Accesos rápidos por categoría en el Home
    private View tileCatLiveTv;
    private View tileCatMovies;
    private View tileCatSeries;
    private View tileCatSports;
    private View tileCatNews;
    private View tileCatKids;
    private View tileCatDocs;
    private TextView tvTileCatLive;
    private TextView tvTileCatMovies;
    private TextView tvTileCatSeries;
    private TextView tvTileCatSports;
    private TextView tvTileCatNews;
    private TextView tvTileCatKids;
    private TextView tvTileCatDocs;
    
    // Tabs Superiores de Movies/Series
    private TextView tabLiveTv, tabMovies, tabSeries, tabFavorites;
    
    // Botones Laterales de Acciones Netflix
    private TextView btnPlayerLike, btnPlayerDislike, btnPlayerFavorite, btnPlayerMeh;
    private TextView btnPlayerRequestChannel;
    
    // Cintillo de mensajes y galería expandida principal
    private android.view.View tickerBannerLayout;
    private android.widget.TextView tvTickerMessage;
    private final Handler tickerHandler = new Handler(android.os.Looper.getMainLooper());
    private final Runnable showTickerRunnable = this::showServicesTicker;
    private final Runnable hideTickerRunnable = this::hideServicesTicker;
    /**
     * Guards the ticker show and hide runnables.
     */
    private boolean isTickerRunning = false;
    private long lastTvCommandId = 0L;
    /**
     * A single worker thread, so satellite tasks run one at a time in submission order.
     */
    private final ExecutorService satelliteExecutor = Executors.newSingleThreadExecutor();

    // Estado de la sincronización con el satélite
    private final AtomicBoolean satelliteFetchInFlight = new AtomicBoolean(false);
    private volatile long lastSatelliteSyncSuccessMs = 0L;
    private volatile int lastSatelliteHttpStatus = 0;
    private volatile String lastSatelliteSyncError = "";
    private String lastBroadcastNoticeText = "";
    
    // Sincronización remota en segundo plano
    private final Handler remoteTvHandler = new Handler(Looper.getMainLooper());
    /**
     * Clearing pending posts first keeps a single 30-second chain, even if run() is called
     * directly while a post is already queued.
     */
    private final Runnable remoteTvRunnable = new Runnable() {
        @Override
        public void run() {
            remoteTvHandler.removeCallbacks(this);
            fetchTickerConfigAsync();
            // Programar la próxima consulta en segundo plano cada 30 segundos
            remoteTvHandler.postDelayed(this, 30000);
        }
    };
    
    // === MOTOR DE ACTUALIZACIÓN OTA PARA ANDROID TV ===
    private boolean isTvUpdateDialogShowing = false;
    private AlertDialog activeTvUpdateDialog = null;
    private volatile boolean mandatoryUpdatePending = false;
    private volatile JSONObject lastRemoteUpdateResponse = null;
    private volatile boolean isTvOtaDownloadInProgress = false;
    private File pendingTvOtaApkFile = null;

    // === DIÁLOGO DE APOYO PERIÓDICO ===
    private long lastTvCoffeeCmdId = 0L;
    private int currentTvCoffeeIntervalMin = 0;
    private final Handler tvCoffeeTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * The interval is in minutes. For example, 15 gives 15 * 60 * 1000L = 900,000 ms; the long
     * literal keeps the product out of int range for large values. An interval of 0 or less shows
     * the dialog once and stops the chain. Once the activity is finishing or destroyed, the chain
     * is not rescheduled.
     */
    private final Runnable tvCoffeeTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed()) {
                // Solo se muestra a usuarios registrados
                if (getSharedPreferences("evvano_tv_prefs", 0).getBoolean("tv_user_registered", false)) {
                    showSupportDialog();
                }
                if (currentTvCoffeeIntervalMin > 0) {
                    tvCoffeeTimerHandler.postDelayed(this, currentTvCoffeeIntervalMin * 60 * 1000L);
                }
            }
        }
    };

    // Banner superior de transmisión en vivo
    private TextView tvTopLiveBroadcastBanner = null;
    /**
     * Null-checked because this can be posted before the banner view exists.
     */
    private final Runnable hideTopBannerRunnable = () -> {
        if (tvTopLiveBroadcastBanner != null) {
            tvTopLiveBroadcastBanner.setVisibility(View.GONE);
        }
    };
    
    // === VODS ADMIN DENSE CATEGORIES MATRIX VIEW ===
    private LinearLayout tvMoviesRow1Container;
    private RecyclerView rvMoviesRow2;
    private RecyclerView rvMoviesRow3;
    private RecyclerView rvMoviesRow4;
    private TextView tvMoviesRow1Title;
    private TextView tvMoviesRow2Title;
    private TextView tvMoviesRow3Title;
    private TextView tvMoviesRow4Title;
    private NestedScrollView moviesNestedScrollView;
    private TextView btnViewAllMovies;
    private TextView btnViewAllSeries;

    // Navegación de Categorías para Canales
    private String lastAppliedLang = "";
    private String selectedCategoryKey = "ALL";

    /**
     * Parallel to TV_CATEGORY_LABELS_KEYS. Both hold 14 entries in the same order, and index i of
     * one pairs with index i of the other. Add, remove or reorder entries in both arrays together.
     */
    private static final String[] TV_CATEGORY_KEYS = {
        "ALL","FEATURED","ENGLISH","CARIBBEAN","GENERAL",
        "MOVIES","NEWS","SPORTS","MUSIC","KIDS","SERIES","DOCS","RELIGIOUS","FAVORITES"
    };
    
    // === HERO FOCUS BANNER CAROUSEL ===
    private static class HeroSlide {
        String title;
        String meta;
        String synopsis;
        String badge;
        String imageUrl;
        String action;
        String target;
        String quality;
    }
    private final java.util.List<HeroSlide> heroSlides = new java.util.ArrayList<>();
    private int heroCurrentIndex = 0;
    private boolean hasCustomAdminHeroSlides = false;
    /**
     * Default carousel period in milliseconds. The carousel reads this value on every repost.
     */
    private long heroRotateMs = 7000;

	private String lastHeroSlidesJsonHash = "";
    private final Handler heroCarouselHandler = new Handler(Looper.getMainLooper());
    /**
     * Always reposts after heroRotateMs, even when it does not advance. Rotation therefore resumes
     * without a new post once the screen is back on home, not fullscreen, with two or more slides.
     * It does not clear earlier posts, so each additional post starts another chain.
     */
    private final Runnable heroCarouselRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed() && !isFullscreen && "home".equals(currentStageMode) && heroSlides.size() > 1) {
                stepHeroSlide(1);
            }
            // Repost to keep the carousel rotating
            heroCarouselHandler.postDelayed(this, heroRotateMs);
        }
    };
    /**
     * Label keys indexed in step with TV_CATEGORY_KEYS.
     */
    private static final String[] TV_CATEGORY_LABELS_KEYS = {
        "chip_all","chip_featured","chip_english","chip_caribbean","chip_general",
        "chip_movies","chip_news","chip_sports","chip_music","chip_kids",
        "chip_series","chip_docs","chip_religious","chip_favorites"
    };

    // Buffer de dígitos tecleados con el control remoto
    private final StringBuilder tvDigitBuffer = new StringBuilder();
    private final Handler tvDigitHandler = new Handler(Looper.getMainLooper());
    private Runnable tvDigitRunnable = null;
    
    // Sidebar Izquierda de navegación
    private View tvLeftSidebar;
    private TextView btnCloseTvLeftSidebar;
    private TextView tvSidebarBrandSub;
    private TextView sideNavHome;
    private TextView sideNavLiveTv;
    private TextView sideNavMovies;
    private TextView sideNavSeries;
    private TextView sideNavSports;
    private TextView sideNavNews;
    private TextView sideNavKids;
    private TextView sideNavDocs;
    private TextView sideNavMyList;
    private TextView sideNavProfile;
    private TextView sideNavLanguage;
    private TextView sideNavRequestChannel;
    private View cardSidebarVip;
    private TextView tvSidebarVipTitle;
    private TextView tvSidebarVipDesc;
    private TextView tvSidebarVipCta;
    private View lastFocusedBeforeSidebarDrawer = null;

    // Caché de hash de los shortcuts del TV
    private String lastTvShortcutsHash = "";
    private String lastTvHomePos = "row_2";
    private LinearLayout llTvRemoteShortcuts;
    private LinearLayout llTvTopRemoteShortcuts;
    private View llDetailSimilarSection;

    // Hero banner
    private ImageView ivHeroBackdrop;


    private List<Channel> masterCatalog = new ArrayList<>();
    private List<Channel> filteredCatalog = new ArrayList<>();
    private final android.os.Handler searchDebounceHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single worker thread, so filter passes run in order and never overlap each other.
     */
    private final ExecutorService filterExecutor = Executors.newSingleThreadExecutor();
    private Runnable searchDebounceRunnable = null;
    private List<Channel> featuredChannels = new ArrayList<>();
    private int currentChannelIndex = 0;
    private String selectedCategory = "Todos";
    private String currentSearchQuery = "";
    private Set<String> favoriteSlugs = new HashSet<>();
    /**
     * 0 means no D-pad channel move has been recorded yet.
     */
    private long lastChannelDpadMoveMs = 0L;

                // === MENÚ PREMIUM DE NAVEGACIÓN LATERAL FLOTANTE ===
    private LinearLayout floatingNavDrawer;
    private TextView tvDrawerMainMenuTitle;
    private RecyclerView rvDrawerCategoryChips;
    private CategoryChipAdapter drawerCategoryAdapter;
    private RecyclerView rvCategoryChips;
    private CategoryChipAdapter categoryAdapter;

         // === BÚSQUEDA DE CANALES ===
    private EditText etChannelSearch;
    private TextView btnClearSearch;
    private View layoutSearchEmpty;
    private TextView tvSearchEmptyLabel;

         // === VODS INSPECTOR DRAWER DETALLE ===
    private View vodDetailInspectorBody;
    private View vodDetailPreviewBox;
    private ImageView ivDetailBackdrop;
    private TextView tvDetailTitle;
    private TextView tvDetailMeta;
    private TextView tvDetailSynopsis;
    private TextView tvDetailGenre;
    private TextView tvDetailLang;
    private TextView tvDetailRatingLine;
    private TextView tvDetailTypeBadge;
    private TextView tvDetailYearBadge;
    private TextView tvDetailQualityBadge;
    private TextView btnDetailPlay;
    private TextView btnDetailMoreInfo;
    private TextView btnDetailMyList;
    private View cardSimilar1;
    private View cardSimilar2;
    private View cardSimilar3;
    private ImageView ivSimilar1;
    private ImageView ivSimilar2;
    private ImageView ivSimilar3;
    private TextView tvSimilarTitle1;
    private TextView tvSimilarTitle2;
    private TextView tvSimilarTitle3;
         
     // === TV GUIDE ROWS & STACK SEARCH ===
    private RecyclerView rvRightGuideChannels;
    private RecyclerView rvRightGuideMovies;
    private RecyclerView rvRightGuideSeries;
    private ChannelAdapter rightGuideAdapter;
    private GuideMovieAdapter rightGuideMovieAdapter;
    private GuideSeriesAdapter rightGuideSeriesAdapter;
    private TextView tabGuideChannels;
    private TextView tabGuideMovies;
    private TextView tabGuideSeries;
    private TextView tvGuideHeaderTitle;
    private TextView tvGuideChannelCount;
    private TextView tvRightPanelHeaderTitle;
    private TextView tvRightPanelLiveBadge;

     // Escenario principal
    private View tvMainStage;
    private View tvLiveDockHeader;
    private TextView tvStageSectionLabel;
    private String currentStageMode = "home";
    private String returnStageMode = "home";
    private boolean liveStartedOnce = false;
     
     // Elementos inspeccionados en el detalle VOD
    private MediaItemModel inspectedMovie = null;
    private SeriesModel inspectedSeries = null;
    
    private boolean isFullscreen = false;
    private boolean isControlsVisible = true;
    private String activeChannelId = "";

    private int lastGuideScrollPos = -1;
    private int lastGuideScrollOffset = 0;
    private String lastGuideFocusedChannelId = "";
    private final Handler controlsHideHandler = new Handler(Looper.getMainLooper());
        private final Handler guideHideHandler = new Handler(Looper.getMainLooper());
        private final Runnable guideHideRunnable = () -> {
            if (rightChannelGuideLayout != null && rightChannelGuideLayout.hasFocus()) {
                return;
            }
        };
    private final Runnable hideControlsRunnable = this::hideFullscreenControls;
    /**
     * How long the ticker stays on screen each time it appears.
     */
    private static final long TICKER_DISPLAY_DURATION_MS = 40000L;       // Persistencia de 40 segundos
    /**
     * Delay before the fullscreen controls hide after the last interaction.
     */
    private static final int CONTROLS_AUTOHIDE_MS = 4000;

    private static final String PREFS_NAME = "evvano_tv_prefs";
    private static final String KEY_FAVORITES = "seriexion_favorites";
    private static final String KEY_LAST_CHANNEL_ID = "last_channel_id";

    /**
     * Static and not final, so the value is shared by every instance of the activity. The default
     * is 20 * 60 * 1000 = 1,200,000 ms.
     */
    private static long tickerIntervalMs = 20L * 60 * 1000;    // Aparición cada 20 minutos

    private FrameLayout appRootLayout;

    // Actualiza la línea de tiempo del player cada 500 ms
    private final Runnable updateTimelineRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && !isTrackingSeekBar) {
                long currentPosition = player.getCurrentPosition();
                long duration = player.getDuration();
                // A duration of zero or less covers an unset or unknown length. Together with a
                // live item, it takes the live branch.
                if (!player.isCurrentMediaItemLive() && duration > 0L) {
                    if (tvPlayerCurrentTime != null) {
                        tvPlayerCurrentTime.setText(formatTimeMs(currentPosition));
                    }
                    if (tvPlayerTotalDuration != null) {
                        tvPlayerTotalDuration.setText(formatTimeMs(duration));
                    }
                    if (playerSeekBar != null) {
                        playerSeekBar.setEnabled(true);
                        // The seek bar works in whole seconds. For example, a 5,400,000 ms title
                        // gives max 5400, and a position of 90,500 ms gives progress 90.
                        playerSeekBar.setMax((int) (duration / 1000L));
                        playerSeekBar.setProgress((int) (currentPosition / 1000L));
                    }
                } else {
                    if (tvPlayerCurrentTime != null) {
                        tvPlayerCurrentTime.setText("\u2022 EN VIVO");
                    }
                    if (tvPlayerTotalDuration != null) {
                        tvPlayerTotalDuration.setText("LIVE 24/7");
                    }
                    if (playerSeekBar != null) {
                        // For live items the bar is pinned full at 100/100 and disabled, so it
                        // cannot be used to seek.
                        playerSeekBar.setMax(100);
                        playerSeekBar.setProgress(100);
                        playerSeekBar.setEnabled(false);
                    }
                }
                if (btnOverlayPlayPause != null) {
                    // Shows the pause glyph while playWhenReady is true and the play glyph
                    // otherwise.
                    btnOverlayPlayPause.setText(player.getPlayWhenReady() ? "\u23f8" : "\u25b6");
                }
            }
            timelineHandler.postDelayed(this, 500L);
        }
    };

    // === WATCHDOG DEL STREAM EN VIVO ===
    private int tvStreamRetryCount = 0;
    private int currentChannelBackupIndex = 0;
    private long tvLastWatchdogPos = -1L;
    private int tvFrozenTicks = 0;
    private int tvBufferingTicks = 0;
    private final Handler tvStreamWatchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Checks the player every 4000 ms and always reposts itself, so it keeps running after
     * playback stops. Counters reset when playback is paused or the registration dialog is
     * showing, so a stall can never trigger a recovery behind that dialog.
     */
    private final Runnable tvStreamWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed() && player != null) {
                if (player.getPlayWhenReady() && (activeTvRegDialog == null || !activeTvRegDialog.isShowing())) {
                    int playbackState = player.getPlaybackState();
                    if (playbackState == Player.STATE_BUFFERING) {
                        // Recupera el stream tras varios ciclos seguidos en buffering
                        tvBufferingTicks++;
                        // Three buffering ticks in a row, about 12 s at the 4000 ms period,
                        // trigger a silent reload. Any other state resets the count.
                        if (tvBufferingTicks >= 3) {
                            tvBufferingTicks = 0;
                            recoverCurrentStreamSilently();
                        }
                    } else if (playbackState == Player.STATE_ENDED) {
                        tvBufferingTicks = 0;
                        // A live stream that reports ENDED is reloaded. A VOD that ends is left
                        // alone, so the player does not restart the title.
                        if (!isVodActive()) {
                            recoverCurrentStreamSilently();
                        }
                    } else if (playbackState == Player.STATE_READY && player.isPlaying()) {
                        // Detecta una imagen congelada: la posición no avanza entre ciclos
                        tvBufferingTicks = 0;
                        long currentPosition = player.getCurrentPosition();
                        // Position 0 never counts as frozen. tvLastWatchdogPos changes only when
                        // the position moves, so repeated equal readings keep adding up. For
                        // example, if P is first seen at t=0 and P is read again at t=4 s and t=8
                        // s, the count reaches 2 and recovery runs about 8 s after P first
                        // appeared.
                        if (currentPosition > 0L && currentPosition == tvLastWatchdogPos) {
                            tvFrozenTicks++;
                            if (tvFrozenTicks >= 2) {
                                tvFrozenTicks = 0;
                                recoverCurrentStreamSilently();
                            }
                        } else {
                            tvFrozenTicks = 0;
                            tvLastWatchdogPos = currentPosition;
                        }
                    }
                } else {
                    tvBufferingTicks = 0;
                    tvFrozenTicks = 0;
                }
            }
            // Reposts unconditionally, so the watchdog keeps polling for the life of the handler.
            tvStreamWatchdogHandler.postDelayed(this, 4000L);
        }
    };

    // === REGISTRO DEL DISPOSITIVO TV ===
    private AlertDialog activeTvRegDialog = null;
    private String activeTvDeviceCode = null;
    private final Handler tvGooglePollHandler = new Handler(Looper.getMainLooper());
}
