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
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import android.content.ClipData;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import androidx.core.content.FileProvider;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import android.view.ViewGroup;
import android.text.Editable;
import android.text.TextWatcher;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.bumptech.glide.Glide;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import java.util.Collections;
import java.util.Random;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import java.util.HashMap;
import java.util.Map;
import android.graphics.Typeface;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import android.view.ViewParent;
import androidx.media3.exoplayer.source.MediaSource;
import android.view.inputmethod.InputMethodManager;
import android.graphics.Color;
import java.security.SecureRandom;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import java.io.OutputStream;
import android.widget.ScrollView;
import org.json.JSONArray;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.os.SystemClock;
import android.content.Context;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import java.util.TreeSet;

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
    // Chip labels in the current language; the chip click lambdas read them at click time.
    private List<String> categoryChipLabels = new ArrayList<>();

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

	private String lastHeroSlidesSignature = "";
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

    // Caché de la firma de los shortcuts del TV
    private String lastTvShortcutsSignature = "";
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
    /**
     * One-off background tasks (reports, acks, downloads, token refresh). They may overlap, and a
     * thread left idle for 60 s ends, so no task leaves a thread behind.
     */
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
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

    private boolean isSatelliteSyncFresh() {
        // Zero means never synced; fresh means the last success is within 120 s.
        return lastSatelliteSyncSuccessMs > 0L && (System.currentTimeMillis() - lastSatelliteSyncSuccessMs) <= 120000L;
    }

    private String formatSatelliteSyncSummary() {
        if (lastSatelliteSyncSuccessMs > 0L && lastSatelliteSyncError.isEmpty()) {
            // Clamped at 0 so a clock set backwards never shows negative seconds.
            long sec = Math.max(0L, (System.currentTimeMillis() - lastSatelliteSyncSuccessMs) / 1000L);
            if (sec <= 120L) {
                return "Sincronización verificada (hace " + sec + " s · HTTP " + lastSatelliteHttpStatus + ")";
            }
            return "Última sincronización hace " + sec + " s (revalidando...)";
        }
        // Reached whenever an error is recorded, even after an earlier success.
        if (!lastSatelliteSyncError.isEmpty()) {
            return "Error de comunicación (" + lastSatelliteSyncError + ")";
        }
        return "Sin sincronización confirmada aún";
    }
    private final Runnable tvGooglePollRunnable = new Runnable() {
        @Override
        public void run() {
            if (activeTvDeviceCode == null || isFinishing() || isDestroyed()) return;
            // Snapshot of the code so this request keeps a fixed value even if the field is
            // cleared while the thread runs.
            final String code = activeTvDeviceCode;
            new Thread(() -> {
                try {
                    // The _ts timestamp gives each poll a distinct URL.
                    URL url = new URL("https://tv-portal.example/api/auth/google-poll?device_code=" + Uri.encode(code) + "&_ts=" + System.currentTimeMillis());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // Only HTTP 200 is parsed; any other status or any exception falls through to
                    // the next poll.
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                        br.close();

                        JSONObject resp = new JSONObject(sb.toString());
                        boolean authenticated = resp.optBoolean("authenticated", false);

                        if (authenticated) {
                            // Falls back to the accessToken key, then to an empty string.
                            String token = resp.optString("token", resp.optString("accessToken", ""));
                            String refreshToken = resp.optString("refreshToken", "");
                            JSONObject user = resp.optJSONObject("user");
                            String uname = user != null ? user.optString("username", "usuario_tv") : "usuario_tv";
                            String email = user != null ? user.optString("email", "") : "";
                            boolean isVip = user != null && (user.optBoolean("isVIP", false) || user.optInt("is_vip", 0) == 1);
                            boolean lifetimeVip = user != null && user.optBoolean("is_lifetime_vip", false);
                            // -1 stands for no value, both when the key is missing and when it is
                            // JSON null.
                            int vipDaysRemaining = user != null && !user.isNull("vip_days_remaining") ? user.optInt("vip_days_remaining", -1) : -1;
                            String vipExpiresAt = user != null ? user.optString("trial_expires_at", "") : "";
                            boolean trialExpired = user != null && user.optBoolean("trial_expired", false);
                            boolean paymentHold = user != null && user.optBoolean("payment_verification_hold", false);
                            // When the key is absent, pending defaults to (trial expired or
                            // payment hold) and not VIP, e.g. trialExpired=true, isVip=false gives
                            // true.
                            boolean paymentPending = user != null && user.optBoolean("payment_pending", (trialExpired || paymentHold) && !isVip);

                            SharedPreferences.Editor editor = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).edit()
                                    .putBoolean("tv_user_registered", true)
                                    .putString("tv_username", uname)
                                    .putString("tv_email", email)
                                    .putBoolean("tv_is_vip", isVip)
                                    .putBoolean("tv_vip_lifetime", lifetimeVip)
                                    .putInt("tv_vip_days_remaining", vipDaysRemaining)
                                    .putString("tv_vip_expires_at", vipExpiresAt)
                                    .putBoolean("tv_trial_expired", trialExpired)
                                    .putBoolean("tv_payment_hold", paymentHold && !isVip)
                                    .putBoolean("tv_payment_pending", paymentPending);
                            // Tokens already stored are kept when the response carries none.
                            if (token != null && !token.isEmpty()) editor.putString("tv_auth_token", token);
                            if (refreshToken != null && !refreshToken.isEmpty()) {
                                editor.putString("tv_refresh_token", refreshToken);
                            }
                            editor.apply();

                            // Cleared before the UI work so the repost check below stops polling
                            // and any run() already queued exits at its first guard.
                            activeTvDeviceCode = null;
                            runOnUiThread(() -> {
                                tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
                                if (activeTvRegDialog != null && activeTvRegDialog.isShowing()) {
                                    activeTvRegDialog.dismiss();
                                    activeTvRegDialog = null;
                                }
                                // 1. Update header top account button instantly
                                updateHeaderAccountButtonUi();
                                // 2. Re-sync remote config and reload catalog and live channels
                                fetchTickerConfigAsync();
                                loadMoviesAndSeries();
                                refreshLiveChannelsFromServer();
                                // Playback resumes only when neither the trial has expired nor
                                // payment is on hold.
                                if (!trialExpired && !paymentHold && player != null) {
                                    player.play();
                                }
                                Toast.makeText(MainActivity.this, "🎉 ¡Cuenta vinculada con éxito (@" + uname + ")! Disfruta SERIEXION HD", Toast.LENGTH_LONG).show();
                            });
                            return;
                        }
                    }
                } catch (Exception ignored) {}

                // keep polling until authenticated
                if (activeTvDeviceCode != null) {
                    // Polls every 2.5 s, each time on a new thread, until a device code is no
                    // longer set.
                    tvGooglePollHandler.postDelayed(tvGooglePollRunnable, 2500L);
                }
            }).start();
        }
    };

    private AlertDialog activeTvCoffeeDialog = null;

    private void autoRecoverTvJwtSessionIfNeeded() {
        backgroundExecutor.execute(() -> {
            SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            String token = prefs.getString("tv_auth_token", "").trim();
            String refreshResult = "";
            if (!prefs.getString("tv_refresh_token", "").trim().isEmpty()) {
                // A non-empty result means the refresh produced a new token.
                refreshResult = ConfigManager.refreshAuthTokenSync(this);
            }
            final String sessionFixResult = refreshResult;
            // A refreshed token wins over the stored one.
            final String sessionToken = !sessionFixResult.isEmpty() ? sessionFixResult : token;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Catalog and channels reload only after a successful refresh.
                if (!sessionFixResult.isEmpty()) {
                    loadMoviesAndSeries();
                    refreshLiveChannelsFromServer();
                } else if (sessionToken.isEmpty() && !isTvAccessBlocked(prefs)) {
                    // The link hint waits 3 s and appears only with no token and access not
                    // blocked.
                    remoteTvHandler.postDelayed(() -> {
                        Toast.makeText(MainActivity.this, "🔐 Vincula tu cuenta con Google (Mi Cuenta) para activar todas las películas y canales HD", Toast.LENGTH_LONG).show();
                    }, 3000L);
                }
            });
        });
    }

    private void scheduleRemoteSatelliteSync(long delayMs) {
        // Removed before posting so a reschedule replaces the pending sync instead of adding a
        // second chain.
        remoteTvHandler.removeCallbacks(remoteTvRunnable);
        remoteTvHandler.postDelayed(remoteTvRunnable, delayMs);
    }

    private void startServicesTickerSchedule() {
        tickerHandler.removeCallbacks(showTickerRunnable);
        tickerHandler.removeCallbacks(hideTickerRunnable);

        showServicesTicker();
    }

    /**
     * Outside fullscreen the ticker is hidden and not rescheduled, so the cycle stops until
     * started again.
     */
    private void showServicesTicker() {
        if (tickerBannerLayout == null) return;

        if (!isFullscreen) {
            tickerBannerLayout.setVisibility(View.GONE);
            return;
        }

        startFullscreenTicker();
    }

    private void startFullscreenTicker() {
        tickerHandler.removeCallbacks(showTickerRunnable);
        tickerHandler.removeCallbacks(hideTickerRunnable);

        if (tickerBannerLayout != null) {
            // Position and size are set only when the parent uses FrameLayout params: 50 dp from
            // the bottom, 40 dp side margins, 30 dp tall.
            if (tickerBannerLayout.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams) {
                android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) tickerBannerLayout.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = dpToPx(50);
                params.leftMargin = dpToPx(40);
                params.rightMargin = dpToPx(40);
                params.height = dpToPx(30);
                tickerBannerLayout.setLayoutParams(params);
            }
            tickerBannerLayout.setVisibility(View.VISIBLE);
            tickerBannerLayout.bringToFront();
            // Hidden again after its display time; the next show comes with the interval.
            tickerHandler.postDelayed(hideTickerRunnable, TICKER_DISPLAY_DURATION_MS);
            if (tvTickerMessage != null) {
                // A TextView marquee scrolls only while selected; the posted repeat covers
                // selection lost during layout.
                tvTickerMessage.setSelected(true); // ← arranca el marquee
                tvTickerMessage.post(() -> {
                    if (tvTickerMessage != null) tvTickerMessage.setSelected(true);
                });
            }
        }

        // Reposts itself every tickerIntervalMs (1,200,000 ms = 20 min) while fullscreen.
        tickerHandler.postDelayed(showTickerRunnable, tickerIntervalMs);
        isTickerRunning = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadFavorites();
        initViews();
        setupClock();
        loadCatalogData();
        loadApps();
        loadMoviesAndSeries();
        initPlayer();
        setupNavigationAndButtons();

        // Register 426 UPDATE_REQUIRED listener
        ConfigManager.setUpdateRequiredListener(cfg -> {
            runOnUiThread(() -> showMandatoryUpdateFrom426(cfg));
        });

        // Apply localized UI texts
        applyLocalizedUi();
        rebuildFallbackHeroSlides();
        switchTvStageMode("home");
        // Start auto-rotate carousel
        heroCarouselHandler.removeCallbacks(heroCarouselRunnable);
        heroCarouselHandler.postDelayed(heroCarouselRunnable, heroRotateMs);

        // Prompt login/registration if unregistered
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        if (!isRegistered) {
            // Unregistered users get the dialog after 2.2 s; registered ones get a background
            // session refresh instead.
            remoteTvHandler.postDelayed(this::showRegistrationDialog, 2200L);
        } else {
            autoRecoverTvJwtSessionIfNeeded();
        }

        // The first remote sync runs after 1.5 s; the runnable then repeats itself every 30 s.
        remoteTvHandler.postDelayed(remoteTvRunnable, 1500L);
        freeRewardsTvManager = new FreeRewardsTvManager(this, new FreeRewardsTvManager.TvPlaybackHost() {
            @Override
            public boolean isActivelyPlayingOnMainThread() {
                return player != null && player.isPlaying();
            }

            @Override
            public void pausePlaybackForDepleted() {
                if (player != null) player.pause();
            }

            @Override
            public void openVipPlansDialog() {
                showSupportDialog();
            }

            @Override
            public void attachFocusFeedback(View row) {
                attachTvFocusFeedback(row);
            }

            @Override
            public View getSidebarAnchorView() {
                return sideNavLanguage;
            }
        });
        freeRewardsTvManager.start();

        // Show splash for 2 seconds, then fade out
        View splashLayer = findViewById(R.id.layoutAppSplash);
        if (splashLayer != null) {
            splashLayer.setVisibility(View.VISIBLE);
            splashLayer.setAlpha(1f);
            // The splash shows for 2 s, fades over 700 ms, then goes GONE so it no longer covers
            // the UI.
            splashLayer.postDelayed(() -> {
                splashLayer.animate().alpha(0f).setDuration(700).withEndAction(() -> splashLayer.setVisibility(View.GONE)).start();
            }, 2000);
        }
    }

    private void showMandatoryUpdateFrom426(JSONObject cfg) {
        try {
            if (isFinishing() || isDestroyed()) return;
            mandatoryUpdatePending = true;
            // Wraps the 426 payload in the same shape as a server config so checkAppVersionUpdate
            // handles both paths.
            JSONObject wrapper = new JSONObject();
            JSONObject releases = new JSONObject();
            JSONObject tvRelease = new JSONObject();
            String localVer = ConfigManager.getAppVersionName(this);
            int localBuildNum = ConfigManager.getAppBuildCode(this);
            // With a null cfg, or one missing latest_build and min_build, both default to the
            // local build, so checkAppVersionUpdate finds no update required and resets
            // mandatoryUpdatePending.
            tvRelease.put("version", cfg != null ? cfg.optString("version", localVer) : localVer);
            tvRelease.put("build", cfg != null ? cfg.optInt("latest_build", localBuildNum) : localBuildNum);
            tvRelease.put("min_build", cfg != null ? cfg.optInt("min_build", localBuildNum) : localBuildNum);
            // Treated as mandatory unless the payload says otherwise.
            tvRelease.put("mandatory", cfg == null || cfg.optBoolean("mandatory", true));
            tvRelease.put("download_url", cfg != null
                    ? cfg.optString("download_url", "https://tv-portal.example/downloads/seriexion-tv-v312-b69.apk")
                    : "https://tv-portal.example/downloads/seriexion-tv-v312-b69.apk");
            tvRelease.put("sha256", cfg != null ? cfg.optString("sha256", "") : "");
            tvRelease.put("changelog", cfg != null
                    ? cfg.optString("message", "Tu versión actual ha dejado de ser compatible. Actualiza para continuar disfrutando de SerieXion.")
                    : "Tu versión actual ha dejado de ser compatible.");
            releases.put("tv", tvRelease);
            wrapper.put("app_releases_config", releases);
            checkAppVersionUpdate(wrapper);
        } catch (Exception ignored) { }
    }

    private void checkAppVersionUpdate(JSONObject serverConfig) {
        if (serverConfig == null) return;
        lastRemoteUpdateResponse = serverConfig;

        JSONObject releases = serverConfig.optJSONObject("app_releases_config");
        JSONObject tvCfg = (releases != null) ? releases.optJSONObject("tv") : null;
        int serverBuild = 0;
        int serverMinBuild = 0;
        if (tvCfg != null) {
            serverBuild = tvCfg.optInt("build", 0);
            // min_build defaults to build when absent.
            serverMinBuild = tvCfg.optInt("min_build", serverBuild);
        }

        JSONObject broadcastObj = serverConfig.optJSONObject("seriexion_app_broadcast");
        boolean dismissAllModals = broadcastObj != null
                && "dismiss_all_modals".equals(broadcastObj.optString("action", ""));

        int currentBuild = ConfigManager.getAppBuildCode(this);
        // Example: current build 69 with server build 70 needs an update; so does server build 68
        // with min_build 70.
        boolean updateRequired = serverBuild > currentBuild
                || (serverMinBuild > 0 && currentBuild < serverMinBuild);
        // No update, a build of 0 or less, or a dismiss_all_modals broadcast closes any open
        // update dialog, unless a download is running.
        if (!updateRequired || serverBuild <= 0 || dismissAllModals) {
            mandatoryUpdatePending = false;
            if (!isTvOtaDownloadInProgress
                    && activeTvUpdateDialog != null
                    && activeTvUpdateDialog.isShowing()) {
                runOnUiThread(() -> {
                    try {
                        if (activeTvUpdateDialog != null && activeTvUpdateDialog.isShowing()) {
                            activeTvUpdateDialog.dismiss();
                        }
                    } catch (Exception ignored) { }
                    activeTvUpdateDialog = null;
                    isTvUpdateDialogShowing = false;
                });
            }
            return;
        }

        // An update dialog with a download in progress is never replaced.
        if (isTvOtaDownloadInProgress) return;
        if (isTvUpdateDialogShowing && activeTvUpdateDialog != null && activeTvUpdateDialog.isShowing()) return;
        isTvUpdateDialogShowing = false;

        // tvCfg cannot be null here: serverBuild stays 0 without it, and the return above catches
        // serverBuild <= 0.
        String downloadUrl = tvCfg.optString("download_url", "https://tv-portal.example/downloads/seriexion-tv-v313-b70.apk");
        // Trimmed and lowercased; empty when absent.
        String releaseSha256 = tvCfg.optString("sha256", "").trim().toLowerCase(Locale.US);
        String latestVer = tvCfg.optString("version", ConfigManager.getAppVersionName(this));
        String changelog = tvCfg.optString("changelog", "Actualización oficial obligatoria SerieXion Smart TV.");
        boolean mandatory = tvCfg.optBoolean("mandatory", true);
        mandatoryUpdatePending = mandatory;

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        int skipBuild = prefs.getInt("installed_build_override", 0);
        // An optional update is skipped once the user cancelled the prompt for this build or a
        // later one; the cancel listener stores that build.
        if (!mandatory && skipBuild >= serverBuild) return;

        isTvUpdateDialogShowing = true;
        final int promptedBuild = serverBuild;

        // Dialog work runs on the UI thread because this method can be called from any thread.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                isTvUpdateDialogShowing = false;
                return;
            }
            try {
                // Playback is stopped and its items cleared before the update prompt appears.
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
            } catch (Exception ignored) { }

            try {
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogView = inflater.inflate(R.layout.dialog_seriexion_update, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setCancelable(!mandatory);

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(!mandatory);
                if (mandatory) {
                    // A mandatory dialog swallows BACK and ESCAPE; other keys pass through.
                    dialog.setOnKeyListener((d, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                            return true;
                        }
                        return false;
                    });
                } else {
                    dialog.setOnCancelListener(d -> {
                        isTvUpdateDialogShowing = false;
                        prefs.edit().putInt("installed_build_override", promptedBuild).apply();
                    });
                }
                // Every dismissal clears the flag, whatever closed the dialog.
                dialog.setOnDismissListener(d -> isTvUpdateDialogShowing = false);
                if (dialog.getWindow() != null) {
                    // The transparent window lets the inflated layout supply its own background.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                activeTvUpdateDialog = dialog;

                TextView tvTitle = dialogView.findViewById(R.id.tvUpdateDialogTitle);
                TextView tvMessage = dialogView.findViewById(R.id.tvUpdateDialogMessage);
                Button btnDoNow = dialogView.findViewById(R.id.btnDoUpdateNow);
                Button btnOpenBrowser = dialogView.findViewById(R.id.btnOpenBrowserUpdate);

                View downloadLayout = dialogView.findViewById(R.id.layoutDownloadProgress);
                ProgressBar pbDownload = dialogView.findViewById(R.id.pbDownloadProgress);
                TextView tvDownloadStatus = dialogView.findViewById(R.id.tvDownloadStatus);
                TextView tvDownloadPercent = dialogView.findViewById(R.id.tvDownloadPercent);
                TextView tvDownloadBytes = dialogView.findViewById(R.id.tvDownloadBytes);

                if (tvTitle != null) tvTitle.setText("¡SERIEXION " + latestVer + " YA ESTÁ DISPONIBLE!");
                if (tvMessage != null) tvMessage.setText(mandatory ? changelog
                        : changelog + SxI18n.t(this, "ota_optional_hint"));

                if (btnOpenBrowser != null) {
                    btnOpenBrowser.setOnClickListener(v -> {
                        try {
                            Toast.makeText(this, "Abriendo descarga en el navegador...", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                        } catch (Exception ignored) { }
                    });
                }

                Button btnSupportUpdate = dialogView.findViewById(R.id.btnSupportUpdate);
                if (btnSupportUpdate != null) {
                    final String msg = "Hola Soporte SerieXion, necesito ayuda con la actualización 3.1 FINAL en Smart TV.";
                    // The message is URL-encoded into the text query parameter.
                    final String waUrl = "https://wa.me/15550100000?text=" + android.net.Uri.encode(msg);
                    btnSupportUpdate.setOnClickListener(v -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl)));
                        } catch (Exception ignored) { }
                    });
                }

                if (btnDoNow != null) {
                    btnDoNow.setText(SxI18n.t(this, "ota_update_now"));
                    // Focus starts on the update button for D-pad navigation.
                    btnDoNow.requestFocus();
                    btnDoNow.setOnClickListener(v -> {
                        // Once the download starts the button is disabled and the dialog can't be
                        // cancelled, so it can neither start twice nor be closed midway.
                        btnDoNow.setEnabled(false);
                        btnDoNow.setText(SxI18n.t(this, "ota_downloading"));
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        if (downloadLayout != null) downloadLayout.setVisibility(View.VISIBLE);
                        downloadAndInstallTvApkInApp(downloadUrl, releaseSha256, pbDownload, tvDownloadPercent, tvDownloadBytes, tvDownloadStatus, btnDoNow);
                    });
                }

                dialog.show();
            } catch (Exception e) {
                isTvUpdateDialogShowing = false;
            }
        });
    }

    private void downloadAndInstallTvApkInApp(
            String apkUrl, 
            String expectedSha256, 
            ProgressBar progressBar, 
            TextView percentText, 
            TextView detailsText, 
            TextView statusTitle, 
            Button actionButton
    ) {
        isTvOtaDownloadInProgress = true;
        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
            }
            if (statusTitle != null) statusTitle.setText("Conectando con el servidor...");
            if (percentText != null) percentText.setText("0%");
            if (detailsText != null) detailsText.setText("Iniciando descarga segura...");
        });

        backgroundExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                int responseCode = -1;
                String currentUrl = apkUrl;
                String versionName = com.evvano.tv.ConfigManager.getAppVersionName(this);
                // Follow up to 5 redirects by hand; a redirect without a usable target leaves no connection
                for (int redirects = 0; redirects < 5; redirects++) {
                    URL url = new URL(currentUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 Chrome/124.0.0.0 SerieXionTV/" + versionName
                    );
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(60000);
                    connection.connect();

                    responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
                            responseCode != HttpURLConnection.HTTP_MOVED_TEMP &&
                            responseCode != HttpURLConnection.HTTP_SEE_OTHER &&
                            responseCode != 307 &&
                            responseCode != 308) {
                        break;
                    }
                    String nextUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    if (nextUrl == null || nextUrl.trim().isEmpty()) break;
                    currentUrl = new URL(url, nextUrl.trim()).toString();
                }

                if (connection != null && responseCode == HttpURLConnection.HTTP_OK) {
                    long fileLength = -1;
                    try {
                        String contentLengthHeader = connection.getHeaderField("Content-Length");
                        if (contentLengthHeader != null && !contentLengthHeader.trim().isEmpty()) {
                            fileLength = Long.parseLong(contentLengthHeader.trim());
                        }
                    } catch (Exception ignored) {
                    }
                    if (fileLength <= 0) fileLength = connection.getContentLength();

                    File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (downloadsDir == null) downloadsDir = getCacheDir();
                    File apkFile = new File(downloadsDir, "seriexion_tv_update.apk");

                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    sendTvOtaEventAsync("download_started", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "Descarga APK TV iniciada");
                    long finalFileLength = fileLength;
                    runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setIndeterminate(finalFileLength <= 0);
                        }
                        if (statusTitle != null) statusTitle.setText("Descargando actualización...");
                    });

                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(apkFile)) {

                        byte[] data = new byte[16384];
                        long total = 0;
                        int count;
                        long lastUpdate = 0;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            messageDigest.update(data, 0, count);

                            // Refresh the progress UI at most every 150 ms, and always once the download is complete
                            long now = System.currentTimeMillis();
                            if (now - lastUpdate > 150 || (finalFileLength > 0 && total >= finalFileLength)) {
                                lastUpdate = now;
                                int percent = (finalFileLength > 0) ? (int) Math.min(100, (total * 100 / finalFileLength)) : 0;
                                long downloadedBytes = total;
                                runOnUiThread(() -> {
                                    String downMbString = String.format(Locale.US, "%.1f", downloadedBytes / (1024.0 * 1024.0));
                                    if (finalFileLength > 0) {
                                        if (progressBar != null) {
                                            progressBar.setIndeterminate(false);
                                            progressBar.setProgress(percent);
                                        }
                                        if (percentText != null) percentText.setText(percent + "%");
                                        String totalMbString = String.format(Locale.US, "%.1f", finalFileLength / (1024.0 * 1024.0));
                                        if (detailsText != null) detailsText.setText(downMbString + " MB / " + totalMbString + " MB");
                                    } else {
                                        if (progressBar != null) progressBar.setIndeterminate(true);
                                        if (percentText != null) percentText.setText("...");
                                        if (detailsText != null) detailsText.setText(downMbString + " MB descargados");
                                    }
                                });
                            }
                        }

                        output.flush();
                    }

                    runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(100);
                        }
                        if (statusTitle != null) statusTitle.setText("Verificando integridad SHA-256...");
                        if (percentText != null) percentText.setText("100%");
                    });
                    sendTvOtaEventAsync("download_completed", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "APK TV descargado");

                    if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                        byte[] digest = messageDigest.digest();
                        StringBuilder hexString = new StringBuilder();
                        for (byte b : digest) {
                            hexString.append(String.format(Locale.US, "%02x", b));
                        }
                        String calculatedChecksum = hexString.toString();
                        if (!expectedSha256.equalsIgnoreCase(calculatedChecksum)) {
                            apkFile.delete();
                            sendTvOtaEventAsync("installation_failed", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "SHA-256 inválido");
                            throw new Exception("Firma SHA-256 no coincide. Reintenta.");
                        }
                    }

                    PackageInfo apkPackageInfo = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                    if (apkPackageInfo == null || !getPackageName().equals(apkPackageInfo.packageName)) {
                        apkFile.delete();
                        sendTvOtaEventAsync("installation_failed", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "Paquete incompatible o corrupto");
                        throw new Exception("Paquete incompatible para " + getPackageName());
                    }
                    pendingTvOtaApkFile = apkFile;
                    sendTvOtaEventAsync("integrity_verified", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), apkPackageInfo.versionName != null ? apkPackageInfo.versionName : "", apkPackageInfo.versionCode, "SHA-256 y APK verificados");

                    runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(100);
                        }
                        if (percentText != null) percentText.setText("100%");
                        if (statusTitle != null) statusTitle.setText(com.evvano.tv.SxI18n.t(this, "ota_done"));
                        if (actionButton != null) {
                            actionButton.setEnabled(true);
                            actionButton.setText(com.evvano.tv.SxI18n.t(this, "ota_install"));
                            actionButton.setOnClickListener(v -> launchTvPackageInstaller(apkFile));
                        }
                        launchTvPackageInstaller(apkFile);
                    });
                } else {
                    String safeMessage = (connection != null) ? connection.getResponseMessage() : "Sin respuesta";
                    throw new Exception("HTTP " + responseCode + ": " + safeMessage);
                }
            } catch (Exception e) {
                Log.e("TV_UPDATE", "Error downloading in-app APK", e);
                runOnUiThread(() -> {
                    if (progressBar != null) progressBar.setIndeterminate(false);
                    if (statusTitle != null) statusTitle.setText("Error: " + e.getMessage());
                    if (actionButton != null) {
                        actionButton.setEnabled(true);
                        actionButton.setText(com.evvano.tv.SxI18n.t(this, "ota_retry"));
                        actionButton.setOnClickListener(v -> {
                            actionButton.setEnabled(false);
                            actionButton.setText(com.evvano.tv.SxI18n.t(this, "ota_downloading"));
                            downloadAndInstallTvApkInApp(apkUrl, expectedSha256, progressBar, percentText, detailsText, statusTitle, actionButton);
                        });
                    }
                    Toast.makeText(this, "Error al actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                isTvOtaDownloadInProgress = false;
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void launchTvPackageInstaller(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "El archivo de actualización no fue encontrado", Toast.LENGTH_SHORT).show();
            return;
        }

        pendingTvOtaApkFile = apkFile;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    sendTvOtaEventAsync("authorization_pending", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "Esperando permiso instalar fuentes desconocidas");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Toast.makeText(this, "Autoriza instalar apps para SerieXion TV y vuelve para instalar automáticamente", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            pendingTvOtaApkFile = null;
            getSharedPreferences("evvano_tv_prefs", android.content.Context.MODE_PRIVATE).edit()
                .putInt("tv_pending_ota_from_build", com.evvano.tv.ConfigManager.getAppBuildCode(this))
                .putString("tv_pending_ota_from_ver", com.evvano.tv.ConfigManager.getAppVersionName(this))
                .apply();
            sendTvOtaEventAsync("installer_opened", com.evvano.tv.ConfigManager.getAppVersionName(this), com.evvano.tv.ConfigManager.getAppBuildCode(this), "", 0, "Instalador Android abierto (esperando confirmación en próximo arranque)");

            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.setClipData(ClipData.newRawUri("apk", apkUri));
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
        } catch (Exception e) {
            Log.e("TV_UPDATE", "Error launching package installer", e);
            try {
                Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                installIntent.setData(apkUri);
                installIntent.setClipData(ClipData.newRawUri("apk", apkUri));
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(installIntent);
            } catch (Exception ex) {
                Toast.makeText(this, "No se pudo iniciar el instalador: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showTvLiveBroadcastOverlay(String message) {
        // This does nothing once the activity is finishing or destroyed, or before the root layout
        // exists.
        if (isFinishing() || isDestroyed() || appRootLayout == null) return;

        // The banner view is created once, added to the root layout, and reused for later
        // messages.
        if (tvTopLiveBroadcastBanner == null) {
            tvTopLiveBroadcastBanner = new TextView(this);
            
            tvTopLiveBroadcastBanner.setBackgroundColor(0xF20F172A);
            tvTopLiveBroadcastBanner.setTextColor(0xFFFFFFFF);
            tvTopLiveBroadcastBanner.setTextSize(15.5f);
            tvTopLiveBroadcastBanner.setPadding(36, 18, 36, 18);
            tvTopLiveBroadcastBanner.setGravity(Gravity.CENTER);
            tvTopLiveBroadcastBanner.setElevation(250f);
            
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            lp.topMargin = dpToPx(18);
            lp.leftMargin = dpToPx(32);
            lp.rightMargin = dpToPx(32);
            appRootLayout.addView(tvTopLiveBroadcastBanner, lp);
        }
        
        tvTopLiveBroadcastBanner.setText("📢 AVISO EN VIVO:  " + message);
        tvTopLiveBroadcastBanner.setVisibility(View.VISIBLE);
        
        // Bring to front of siblings
        tvTopLiveBroadcastBanner.bringToFront();
        
        // Reset auto-hide timer (15s)
        tickerHandler.removeCallbacks(hideTopBannerRunnable);
        // Each new message gets a full 15 s, because the pending hide was removed just before.
        tickerHandler.postDelayed(hideTopBannerRunnable, 15000);
    }

    private void updateHeaderAccountButtonUi() {
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        boolean isVip = prefs.getBoolean("tv_is_vip", false);
        String savedUsername = prefs.getString("tv_username", "");

        TextView titleTv = findViewById(R.id.tvTopBrandTitle);
        if (titleTv != null) {
            android.text.SpannableString ss = new android.text.SpannableString("SERIEXION TV");
            // The spans assume the 12-character title: 0–10 covers "SERIEXION " in white, and
            // 10–12 covers "TV" in orange. Changing the string requires changing these offsets.
            ss.setSpan(new android.text.style.ForegroundColorSpan(0xFFFFFFFF), 0, 10, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new android.text.style.ForegroundColorSpan(0xFFFF6B00), 10, 12, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleTv.setText(ss);
        }

        if (btnRegisterHeader != null) {
            // The username is shown only for a registered account with a non-empty name. Otherwise
            // the button text is cleared.
            if (isRegistered && savedUsername != null && !savedUsername.isEmpty()) {
                btnRegisterHeader.setText(savedUsername);
                btnRegisterHeader.setTextColor(isVip ? 0xFFFFD700 : 0xFFFFA51F);
            } else {
                btnRegisterHeader.setText("");
                btnRegisterHeader.setTextColor(0xFFFFA51F);
            }
        }
        if (btnSupportHeader != null) btnSupportHeader.setVisibility(View.GONE);

        // Botón VIP oculto por defecto en TV.
        if (cardSidebarVip != null) {
            // The VIP card is always hidden here, whatever the VIP status. Only its texts follow
            // the status.
            cardSidebarVip.setVisibility(View.GONE);
        }
        if (tvSidebarVipTitle != null) {
            tvSidebarVipTitle.setText(isVip ? "SERIEXION Premium" : "Hazte VIP");
        }
        if (tvSidebarVipCta != null) {
            tvSidebarVipCta.setText(isVip ? "Gestionar plan" : "Activar ahora");
        }
    }

    private void fetchTickerConfigAsync() {
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        
        // Asegurar que la cabecera de cuenta se matiza de inmediato
        updateHeaderAccountButtonUi();

        String cachedTicker = prefs.getString("seriexion_ticker_text", null);
        // The cached text only fills an empty ticker, so it never overwrites text already shown.
        if (cachedTicker != null && !cachedTicker.isEmpty() && tvTickerMessage != null && tvTickerMessage.getText().length() == 0) {
            tvTickerMessage.setText(cachedTicker);
        }
        
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        String userStr = prefs.getString("tv_username", "").trim();
        String emailStr = prefs.getString("tv_email", "").trim();
        // The name falls back from username to email to "usuario_tv". Unregistered devices always
        // send a fixed label instead.
        if (userStr.isEmpty()) userStr = emailStr.isEmpty() ? "usuario_tv" : emailStr;
        final String finalUser = isRegistered ? userStr : "Smart TV (Sin registrar)";
        
        // Generar descripción amigable de la ubicación actual del visualizador en Smart TV
        final String channelLoc;
        // Location priority: an episode with its series, then a movie, then the current channel
        // (only if the index is in range), then a generic label. It is captured before the
        // background task starts.
        if (currentPlayingEpisode != null && currentPlayingSeries != null) {
            channelLoc = "📚 Serie: " + currentPlayingSeries.getTitle() + " (" + currentPlayingEpisode.getEpisodeCode() + ")";
        } else if (currentPlayingMovie != null) {
            channelLoc = "🎬 Película: " + currentPlayingMovie.getTitle();
        } else if (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) {
            channelLoc = "📺 Canal: " + masterCatalog.get(currentChannelIndex).getName();
        } else {
            channelLoc = "Explorando SerieXion TV";
        }

            // Identificador de sesión estable.
            String sessId = prefs.getString("tv_session_id", null);
            if (sessId == null) {
                // The session id is created once and then always reused from prefs. It keeps the
                // last seven digits of the clock, e.g. 1700000123456 % 10_000_000 = 123456, giving
                // "tv_123456".
                sessId = "tv_" + (System.currentTimeMillis() % 10_000_000L);
                prefs.edit().putString("tv_session_id", sessId).apply();
            }
            final String finalSessId = sessId;

            boolean isPlaying = false;
            try {
                // The player is read only on the main looper. Called from any other thread, or if
                // the call throws, the state is reported as not playing instead of reading the
                // player off-thread.
                isPlaying = (Looper.myLooper() == Looper.getMainLooper())
                        && player != null && player.isPlaying();
            } catch (Throwable ignored) {}
            final boolean finalIsPlaying = isPlaying;

            satelliteExecutor.execute(() -> {
                // The executor runs one task at a time, and this flag is cleared only in the
                // finally block below. A sync that finds it already set returns at once and is
                // dropped, not retried.
                if (!satelliteFetchInFlight.compareAndSet(false, true)) {
                    return;
                }
                try {
                    // When access is blocked, the state reports blocked_expired and the location
                    // is sent empty.
                    String playbackState = isTvAccessBlocked(prefs) ? "blocked_expired" : (finalIsPlaying ? "playing" : "browsing");
                    String safeLoc = isTvAccessBlocked(prefs) ? "" : channelLoc;
                    int appBuild = ConfigManager.getAppBuildCode(this);
                    String appVersion = ConfigManager.getAppVersionName(this);
                    String url = "https://tv-backend.example/api/seriexion/satellite?platform=" + Uri.encode("SERIEXION SMART TV") +
                            "&build=" + appBuild +
                            "&user=" + Uri.encode(finalUser) +
                            (emailStr.isEmpty() ? "" : "&email=" + Uri.encode(emailStr)) +
                            "&channel=" + Uri.encode(safeLoc) +
                            "&playback_state=" + Uri.encode(playbackState) +
                            "&sid=" + Uri.encode(finalSessId) +
                            // Anti-caché
                            "&_ts=" + System.currentTimeMillis();

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(12000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; GoogleTV; SmartTV; DemoTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36");
                    conn.setRequestProperty("X-App-Build", String.valueOf(appBuild));
                    conn.setRequestProperty("X-App-Version", appVersion);
                    conn.setRequestProperty("X-App-Platform", "tv");
                    String syncToken = prefs.getString("tv_auth_token", "").trim();
                    if (!syncToken.isEmpty()) {
                        // The bearer header is sent only when a non-empty token is stored.
                        conn.setRequestProperty("Authorization", "Bearer " + syncToken);
                    }

                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // readLine drops the line breaks, which does not change how the JSON
                        // parses.
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        StringBuilder res = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            res.append(line);
                        }
                        br.close();

                        // A body that is not a JSON object throws here. The catch block then
                        // records status 0 and the exception name, even though the server answered
                        // 200.
                        JSONObject json = new JSONObject(res.toString());
                        lastSatelliteSyncSuccessMs = System.currentTimeMillis();
                        lastSatelliteHttpStatus = code;
                        lastSatelliteSyncError = "";
                        int lastReportedBuild = prefs.getInt("tv_last_reported_build", 0);
                        if (lastReportedBuild > 0 && lastReportedBuild < appBuild) {
                            String pendingFromVersion = prefs.getString("tv_pending_ota_from_ver", "");
                            sendTvOtaEventAsync("installation_confirmed", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Compilación superior detectada en arranque real");
                            sendTvOtaEventAsync("new_version_started", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Nueva versión TV iniciada");
                            sendTvOtaEventAsync("reconnected", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Reconexión confirmada post-actualización");
                            sendTvOtaEventAsync("operation_verified", pendingFromVersion, lastReportedBuild, appVersion, appBuild, "Operación verificada tras actualización");
                        }
                        prefs.edit().putInt("tv_last_reported_build", appBuild).apply();

                        SxI18n.applyGeoFallback(this,
                                json.optString("detected_country", ""),
                                json.optString("suggested_language", ""));
                        if (!SxI18n.getActiveLang(this).equals(lastAppliedLang)) {
                            runOnUiThread(this::applyLocalizedUi);
                        }
                        checkAppVersionUpdate(json);
                        handleTvPlatformControl(json);
                        handleTvHeroBanners(json);

                        JSONObject broadcastObj = json.optJSONObject("seriexion_app_broadcast");
                        if (broadcastObj != null && broadcastObj.optBoolean("enabled", false)) {
                            long remoteCmdId = broadcastObj.optLong("command_id", 0);
                            boolean requireRegister = broadcastObj.optBoolean("force_registration_prompt", false);
                            String broadcastMsg = broadcastObj.optString("message", "").trim();

                            // Forzar popup de registro si está solicitado y el usuario aún NO se ha registrado
                            if (requireRegister && !prefs.getBoolean("tv_user_registered", false)) {
                                runOnUiThread(() -> {
                                    if (activeTvRegDialog == null || !activeTvRegDialog.isShowing()) {
                                        showRegistrationDialog();
                                    }
                                });
                            }

                            // Evitar que el boot disparador borre ciclos nuevos seguidos
                            long lastSavedCmdId = prefs.getLong("last_tv_cmd_id", 0L);
                            // A command id of 0 means not yet loaded. It is seeded from prefs so a
                            // restart does not replay the command already handled.
                            if (lastTvCommandId == 0) lastTvCommandId = lastSavedCmdId;

                            // Siempre actualizar el texto corredizo
                            if (!broadcastMsg.isEmpty()) {
                                // The latest non-empty notice text is kept even when the command
                                // id has not changed.
                                lastBroadcastNoticeText = broadcastMsg;
                            }

                            // Any positive id that differs from the last one triggers once,
                            // including a lower id. Repeating the same id does nothing.
                            if (remoteCmdId > 0 && remoteCmdId != lastTvCommandId) {
                                lastTvCommandId = remoteCmdId;
                                prefs.edit().putLong("last_tv_cmd_id", remoteCmdId).apply();

                                runOnUiThread(() -> {
                                    if (!broadcastMsg.isEmpty()) {
                                        // Line breaks are flattened so the ticker stays on one
                                        // line. The message is shown twice with a separator so it
                                        // reads continuously while scrolling.
                                        String singleLine = broadcastMsg.replace('\n', ' ').replace('\r', ' ').trim();
                                        if (tvTickerMessage != null) {
                                            tvTickerMessage.setText("📢 MENSAJE EN VIVO: " + singleLine + "     •     📢 " + singleLine);
                                        }
                                        // Muestra el ticker inmediatamente
                                        showServicesTicker();
                                        // Muestra el aviso superior en vivo
                                        showTvLiveBroadcastOverlay(singleLine);
                                        Toast.makeText(this, "📢 " + singleLine, Toast.LENGTH_LONG).show();
                                    }
                                    else if (requireRegister && !prefs.getBoolean("tv_user_registered", false)) {
                                        showRegistrationDialog();
                                    }
                                });
                            }
                        } else {
                            // Oculta el overlay si ya no hay transmisión
                            runOnUiThread(() -> {
                                if (tvTopLiveBroadcastBanner != null) {
                                    tvTopLiveBroadcastBanner.setVisibility(View.GONE);
                                }
                            });
                        }

                        JSONObject vipStatus = json.optJSONObject("user_vip_status");
                        if (vipStatus != null) {
                            boolean isVip = vipStatus.optBoolean("is_vip", false);
                            boolean trialExpired = vipStatus.optBoolean("trial_expired", false);
                            boolean paymentHold = vipStatus.optBoolean("payment_verification_hold", false);
                            boolean canPlayRestricted = vipStatus.optBoolean("can_play_restricted", true);
                            boolean vipLifetime = vipStatus.optBoolean("is_lifetime_vip", false);
                            // -1 means unknown. It covers both an explicit null and a missing key.
                            int vipDays = vipStatus.isNull("vip_days_remaining")
                                    ? -1
                                    : vipStatus.optInt("vip_days_remaining", -1);
                            String vipExpiresAt = vipStatus.optString("expires_at",
                                    vipStatus.optString("trial_expires_at", ""));
                            // If the server omits payment_pending, it is derived as (expired or on
                            // hold) and not VIP.
                            boolean paymentPending = vipStatus.optBoolean("payment_pending",
                                    (trialExpired || paymentHold) && !isVip);
                            String trialStatus = vipStatus.optString("trial_status", "");
                            boolean entertainmentBlocked = json.optBoolean("entertainment_blocked", false)
                                    || json.optBoolean("force_stop", false);

                            // The server's trial_status overrides its booleans: expired, blocked
                            // or payment_hold always mark the trial expired. They also mark
                            // payment pending for non-VIP users.
                            if ("expired".equals(trialStatus) || "blocked".equals(trialStatus) || "payment_hold".equals(trialStatus)) {
                                trialExpired = true;
                                if (!isVip) paymentPending = true;
                            }
                            // For non-VIP users, a payment hold, a playback restriction, or a
                            // global block/force_stop all count as expired with payment pending.
                            if (!isVip && (paymentHold || !canPlayRestricted || entertainmentBlocked)) {
                                trialExpired = true;
                                paymentPending = true;
                            }

                            prefs.edit()
                                .putBoolean("tv_is_vip", isVip)
                                .putBoolean("tv_trial_expired", trialExpired)
                                .putBoolean("tv_expired_device_locked", !isVip && (trialExpired || prefs.getBoolean("tv_expired_device_locked", false)))
                                .putBoolean("tv_payment_hold", !isVip && paymentHold)
                                .putBoolean("tv_vip_lifetime", vipLifetime)
                                .putInt("tv_vip_days_remaining", vipDays)
                                .putString("tv_vip_expires_at", vipExpiresAt)
                                .putBoolean("tv_payment_pending", paymentPending)
                                .apply();
                            
                            runOnUiThread(this::updateHeaderAccountButtonUi);

                            // VIP cancels the coffee timer. Playback restarts only if a coffee
                            // dialog was actually showing and got dismissed.
                            if (isVip) {
                                runOnUiThread(() -> {
                                    tvCoffeeTimerHandler.removeCallbacks(tvCoffeeTimerRunnable);
                                    if (cardSidebarVip != null) cardSidebarVip.setVisibility(View.GONE);
                                    if (activeTvCoffeeDialog != null && activeTvCoffeeDialog.isShowing()) {
                                        activeTvCoffeeDialog.dismiss();
                                        activeTvCoffeeDialog = null;
                                        if (masterCatalog != null && !masterCatalog.isEmpty()) {
                                            playChannelIndex(currentChannelIndex);
                                        }
                                    }
                                });
                            } else if (trialExpired || paymentHold || !canPlayRestricted) {
                                // Blocked users get playback stopped and the queue cleared before
                                // the support dialog is shown.
                                runOnUiThread(() -> {
                                    // Parar ExoPlayer de forma segura
                                    if (player != null) {
                                        try {
                                            player.stop();
                                            player.clearMediaItems();
                                        } catch (Exception ignored) {}
                                    }
                                    showSupportDialog();
                                });
                            }
                        }

                        // Extracción de ticker independientemente de onda raíz o dentro de objeto config
                        JSONObject tickerConfig = json.optJSONObject("seriexion_ticker_config");
                        if (tickerConfig == null) {
                            JSONObject configObj = json.optJSONObject("config");
                            if (configObj != null) {
                                tickerConfig = configObj.optJSONObject("seriexion_ticker_config");
                            }
                        }

                        if (tickerConfig != null) {
                            String text = tickerConfig.optString("text", "");
                            int interval = tickerConfig.optInt("interval_minutes", 20);
                            boolean enabled = tickerConfig.optBoolean("enabled", true);

                            // toLowerCase uses the device locale. Registered users neither cache
                            // nor see a ticker text that asks them to register.
                            boolean isRegisterPrompt = text.toLowerCase().contains("regístrate");
                            if (!text.isEmpty() && !(isRegisterPrompt && prefs.getBoolean("tv_user_registered", false))) {
                                prefs.edit()
                                    .putString("seriexion_ticker_text", text)
                                    .putInt("seriexion_ticker_interval_min", interval)
                                    .putBoolean("seriexion_ticker_enabled", enabled)
                                    .apply();

                                runOnUiThread(() -> {
                                    if (tvTickerMessage != null) {
                                        String currentText = tvTickerMessage.getText().toString();
                                        // A live broadcast message in the ticker is never replaced
                                        // by the scheduled ticker text. Identical text is not
                                        // reset, which avoids restarting it.
                                        if (!currentText.startsWith("📢 MENSAJE EN VIVO:") && !currentText.equals(text)) {
                                            tvTickerMessage.setText(text);
                                        }
                                    }
                                    // Minutes become milliseconds, e.g. 20 → 1,200,000. A value of
                                    // 0 or less keeps the previous interval. The field is static,
                                    // so it outlives this activity instance.
                                    if (interval > 0) {
                                        tickerIntervalMs = (long) interval * 60 * 1000;
                                    }
                                });
                            }
                        }
                        JSONObject coffeeConfig = json.optJSONObject("seriexion_coffee_config");
                        // This reads the VIP flag written a few lines above, because apply()
                        // updates the in-memory prefs at once. A VIP granted in this same response
                        // therefore suppresses the coffee prompt.
                        boolean isAlreadyVip = prefs.getBoolean("tv_is_vip", false);
                        if (!isAlreadyVip && coffeeConfig != null && coffeeConfig.optBoolean("enabled", false)) {
                            String link = coffeeConfig.optString("paypal_url", "https://tv-backend.example/pay");
                            // Any link containing "paypal." is replaced by the default payment
                            // page before it is stored.
                            if (link.contains("paypal.")) {
                                link = "https://tv-backend.example/pay";
                            }
                            String btn = coffeeConfig.optString("button_text", "👑 Activar Membresía VIP (/pay)");
                            String extra = coffeeConfig.optString("extra_payment_info", "");
                            String msg = coffeeConfig.optString("message", "¡Disfruta TV en vivo HD y cine sin publicidad ni cortes con SerieXion VIP!");
                            int interval = coffeeConfig.optInt("interval_minutes", 0);
                            long remoteCoffeeCmdId = coffeeConfig.optLong("command_id", 0L);

                            prefs.edit()
                                .putString("coffee_paypal_url", link)
                                .putString("coffee_btn_text", btn)
                                .putString("coffee_extra_info", extra)
                                .putString("coffee_message", msg)
                                .putInt("coffee_interval_min", interval)
                                .apply();

                            long lastSavedCoffeeCmdId = prefs.getLong("last_tv_coffee_cmd_id", 0L);
                            if (lastTvCoffeeCmdId == 0) lastTvCoffeeCmdId = lastSavedCoffeeCmdId;

                            if (remoteCoffeeCmdId > 0 && remoteCoffeeCmdId != lastTvCoffeeCmdId) {
                                lastTvCoffeeCmdId = remoteCoffeeCmdId;
                                prefs.edit().putLong("last_tv_coffee_cmd_id", remoteCoffeeCmdId).apply();
                                
                                runOnUiThread(() -> {
                                    // The support dialog is not stacked on top of an open
                                    // registration dialog. The command id is still consumed, so it
                                    // will not be shown later.
                                    if (activeTvRegDialog == null || !activeTvRegDialog.isShowing()) {
                                        showSupportDialog();
                                    }
                                });
                            }

                            // The timer is rescheduled only when the interval changes. 0 or less
                            // cancels it, and 15 minutes posts after 900,000 ms.
                            if (interval != currentTvCoffeeIntervalMin) {
                                currentTvCoffeeIntervalMin = interval;
                                runOnUiThread(() -> {
                                    tvCoffeeTimerHandler.removeCallbacks(tvCoffeeTimerRunnable);
                                    if (currentTvCoffeeIntervalMin > 0) {
                                        tvCoffeeTimerHandler.postDelayed(tvCoffeeTimerRunnable, (long) currentTvCoffeeIntervalMin * 60 * 1000);
                                    }
                                });
                            }
                        }
                    } else {
                        // On a non-200 answer the body is not read, and the last success time is
                        // left unchanged.
                        lastSatelliteHttpStatus = code;
                        lastSatelliteSyncError = "HTTP " + code;
                    }
                } catch (Exception e) {
                    // Status 0 marks a network, parse or other exception rather than an HTTP
                    // answer.
                    lastSatelliteHttpStatus = 0;
                    String em = e.getMessage();
                    lastSatelliteSyncError = e.getClass().getSimpleName() + (em != null && !em.trim().isEmpty() ? ": " + em.trim() : "");
                } finally {
                    satelliteFetchInFlight.set(false);
                }
            });
    }

    private void hideServicesTicker() {
        if (tickerBannerLayout != null) {
            tickerBannerLayout.setVisibility(View.GONE);
        }
    }

    private void toggleCurrentChannelFavorite() {
        // Returns without a toast or a write when no channel is selected, so a bad index never
        // reaches the saved set.
        if (masterCatalog == null || currentChannelIndex < 0 || currentChannelIndex >= masterCatalog.size()) return;
        Channel ch = masterCatalog.get(currentChannelIndex);
        if (ch == null) return;
        
        // The channel counts as favorite when its flag is set or its slug is in favoriteSlugs, as
        // the player's favorite button shows it, so one press removes it.
        boolean isNowFavorite = !(ch.isFavorite() || (ch.getSlug() != null && favoriteSlugs.contains(ch.getSlug())));
        ch.setFavorite(isNowFavorite);
        
        if (isNowFavorite) {
            if (ch.getSlug() != null) favoriteSlugs.add(ch.getSlug());
            Toast.makeText(this, SxI18n.t(this, "toast_fav_added"), Toast.LENGTH_SHORT).show();
        } else {
            if (ch.getSlug() != null) favoriteSlugs.remove(ch.getSlug());
            Toast.makeText(this, SxI18n.t(this, "toast_fav_removed"), Toast.LENGTH_SHORT).show();
        }
        
        // Save and persist backup file on disk
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        // Writes the whole set, so the saved value always mirrors memory after each toggle. The
        // backup file is then overwritten with the same contents.
        prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
        exportFavoritesToBackupFile();
        
        updatePlayerFavoriteButton();
        
        // Refresh adapter if available
        if (quickHomeAdapter != null) {
            quickHomeAdapter.notifyChannelFavoriteChanged(ch.getId());
        }
        if (rightGuideAdapter != null) {
            rightGuideAdapter.notifyChannelFavoriteChanged(ch.getId());
        }
    }



    private void updatePlayerReactionButtons(String type, String id) {
        if (id == null || id.isEmpty()) return;
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String key = "rating_" + type + "_" + id;
        String currentRating = prefs.getString(key, null);
        updateReactionHighlight(currentRating);
        updatePlayerFavoriteButton();
    }

    private void updateReactionHighlight(String rating) {
        if (btnPlayerLike != null) {
            btnPlayerLike.setBackgroundResource("like".equals(rating) ? R.drawable.bg_tab_active_orange : R.drawable.bg_pill_inactive);
        }
        if (btnPlayerMeh != null) {
            btnPlayerMeh.setBackgroundResource("meh".equals(rating) ? R.drawable.bg_tab_active_orange : R.drawable.bg_pill_inactive);
        }
        if (btnPlayerDislike != null) {
            btnPlayerDislike.setBackgroundResource("dislike".equals(rating) ? R.drawable.bg_tab_active_orange : R.drawable.bg_pill_inactive);
        }
    }

    private void recordRating(String rating) {
        String type;
        String id;
        String title;

        // Precedence is series plus episode, then movie, then channel. A series with no current
        // episode is rated as a movie or channel.
        if (currentPlayingSeries != null && currentPlayingEpisode != null) {
            type = "series";
            id = currentPlayingSeries.getId();
            title = currentPlayingSeries.getTitle() + " (" + currentPlayingEpisode.getEpisodeCode() + ")";
        } else if (currentPlayingMovie != null) {
            type = "movie";
            id = currentPlayingMovie.getId();
            title = currentPlayingMovie.getTitle();
        } else {
            type = "channel";
            id = activeChannelId;
            title = (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size())
                    ? masterCatalog.get(currentChannelIndex).getName() : "Canal";
        }

        // With no id nothing is stored and nothing is sent, but the highlight is left unchanged.
        if (id == null || id.isEmpty()) return;

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        // The key is scoped by content type so equal ids do not clash, e.g. type "movie" and id
        // "42" give "rating_movie_42". updatePlayerReactionButtons must build the same key.
        String key = "rating_" + type + "_" + id;
        prefs.edit().putString(key, rating).apply();
        updateReactionHighlight(rating);

        // Any value other than "like" or "meh" is announced as a dislike.
        String ratingEmoji = "like".equals(rating) ? "👍 ¡Te gusta!" : "meh".equals(rating) ? "😐 Regular" : "👎 No te gusta";
        Toast.makeText(this, ratingEmoji + " Valoración guardada", Toast.LENGTH_SHORT).show();

        // Enviar la valoración al servidor en segundo plano
        // The rating is already saved locally, so a failed or slow send only loses the server
        // copy. It runs on the shared background pool.
        backgroundExecutor.execute(() -> {
            try {
                java.net.URL analyticsUrl = new java.net.URL("https://tvapi.example/api/seriexion/analytics");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) analyticsUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("type", "rating");
                payload.put("content_type", type);
                payload.put("id", id);
                payload.put("title", title);
                payload.put("rating", rating);

                byte[] bytes = payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                conn.getOutputStream().write(bytes);

                // HttpURLConnection only sends the body once the response is requested. The code
                // itself is ignored.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                // Falla silenciosa
            }
        });
    }

    private void toggleCurrentFavorite() {
        if (currentPlayingSeries != null && currentPlayingEpisode != null) {
            // Toggle series favorite
            String key = "series_" + (currentPlayingSeries.getSlug() != null && !currentPlayingSeries.getSlug().isEmpty() ? currentPlayingSeries.getSlug() : currentPlayingSeries.getId());
            boolean isNowFavorite = !favoriteSlugs.contains(key);
            
            if (isNowFavorite) {
                favoriteSlugs.add(key);
                Toast.makeText(this, SxI18n.t(this, "toast_series_fav_added"), Toast.LENGTH_SHORT).show();
            } else {
                favoriteSlugs.remove(key);
                Toast.makeText(this, SxI18n.t(this, "toast_series_fav_removed"), Toast.LENGTH_SHORT).show();
            }
            
            // Save and sync
            SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
            exportFavoritesToBackupFile();
            updatePlayerFavoriteButton();
            
            // Report to web analytics
            reportFavoriteAnalytics("series", currentPlayingSeries.getId(), currentPlayingSeries.getTitle(), isNowFavorite);
            return;
        }
        
        if (currentPlayingMovie != null) {
            // Toggle movie favorite
            String key = currentPlayingMovie.getId() != null ? currentPlayingMovie.getId() : currentPlayingMovie.getSlug();
            // Returns with no toast when the movie has neither id nor slug.
            if (key == null || key.isEmpty()) return;
            
            boolean isNowFavorite = !favoriteSlugs.contains(key);
            if (isNowFavorite) {
                favoriteSlugs.add(key);
                Toast.makeText(this, SxI18n.t(this, "toast_movie_fav_added"), Toast.LENGTH_SHORT).show();
            } else {
                favoriteSlugs.remove(key);
                Toast.makeText(this, SxI18n.t(this, "toast_movie_fav_removed"), Toast.LENGTH_SHORT).show();
            }
            
            // Save and sync
            SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
            exportFavoritesToBackupFile();
            updatePlayerFavoriteButton();
            
            // Report to web analytics
            reportFavoriteAnalytics("movie", key, currentPlayingMovie.getTitle(), isNowFavorite);
            return;
        }
        
        // Fallback to channel toggling
        toggleCurrentChannelFavorite();
    }

    private void reportAnalyticsView(String type, String id, String title, String slug) {
        reportAnalyticsView(type, id, title, slug, "");
    }

    private void reportAnalyticsView(String type, String id, String title, String slug, String episodeCode) {
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        // Username and email are read on the calling thread and sent only for a registered user.
        // Otherwise they stay empty and are left out of the payload.
        String username = prefs.getBoolean("tv_user_registered", false) ? prefs.getString("tv_username", "") : "";
        String email = prefs.getBoolean("tv_user_registered", false) ? prefs.getString("tv_email", "") : "";

        backgroundExecutor.execute(() -> {
            try {
                java.net.URL analyticsUrl = new java.net.URL("https://tvapi.example/api/seriexion/analytics");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) analyticsUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                ConfigManager.applyTvVersionHeaders(this, conn);
                conn.setDoOutput(true);
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("type", "view");
                payload.put("content_type", type);
                payload.put("id", id);
                payload.put("title", title);
                payload.put("slug", slug);
                // An empty episode code, as passed by the four-argument overload, omits the field
                // rather than sending an empty string.
                if (episodeCode != null && !episodeCode.isEmpty()) {
                    payload.put("episode_code", episodeCode);
                }
                if (username != null && !username.isEmpty()) {
                    payload.put("username", username);
                }
                if (email != null && !email.isEmpty()) {
                    payload.put("email", email);
                }
                payload.put("platform", "SERIEXION SMART TV");

                byte[] bytes = payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                conn.getOutputStream().write(bytes);
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
            }
        });
    }

    private void reportFavoriteAnalytics(String type, String id, String title, boolean isFavorite) {
        backgroundExecutor.execute(() -> {
            try {
                java.net.URL analyticsUrl = new java.net.URL("https://tvapi.example/api/seriexion/analytics");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) analyticsUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                org.json.JSONObject payload = new org.json.JSONObject();
                payload.put("type", "favorite");
                payload.put("content_type", type);
                payload.put("id", id);
                payload.put("title", title);
                payload.put("is_favorite", isFavorite);

                byte[] bytes = payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                conn.getOutputStream().write(bytes);
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
            }
        });
    }

    private void updatePlayerFavoriteButton() {
        if (btnPlayerFavorite == null) return;
        
        btnPlayerFavorite.setVisibility(View.VISIBLE);
        // Fullscreen adds the "Fav" text next to the heart. Otherwise only the heart is shown.
        String filledLabel = isFullscreen ? "❤️ Fav" : "❤️";
        String emptyLabel = isFullscreen ? "🤍 Fav" : "🤍";
        
        if (currentPlayingSeries != null && currentPlayingEpisode != null) {
            String key = "series_" + (currentPlayingSeries.getSlug() != null && !currentPlayingSeries.getSlug().isEmpty() ? currentPlayingSeries.getSlug() : currentPlayingSeries.getId());
            boolean isFav = favoriteSlugs.contains(key);
            btnPlayerFavorite.setText(isFav ? filledLabel : emptyLabel);
            // ARGB colors: an opaque pink-red when favorite, opaque white when not.
            btnPlayerFavorite.setTextColor(isFav ? 0xFFFF3366 : 0xFFFFFFFF);
            btnPlayerFavorite.setBackgroundResource(isFav ? R.drawable.bg_tab_active_orange : R.drawable.bg_top_icon_clean);
            return;
        }
        
        if (currentPlayingMovie != null) {
            String key = currentPlayingMovie.getId() != null ? currentPlayingMovie.getId() : currentPlayingMovie.getSlug();
            // A movie with null id and null slug looks up null, which is never in the set, so it
            // shows as not favorite.
            if (favoriteSlugs.contains(key)) {
                btnPlayerFavorite.setText(filledLabel);
                btnPlayerFavorite.setTextColor(0xFFFF3366);
                btnPlayerFavorite.setBackgroundResource(R.drawable.bg_tab_active_orange);
            } else {
                btnPlayerFavorite.setText(emptyLabel);
                btnPlayerFavorite.setTextColor(0xFFFFFFFF);
                btnPlayerFavorite.setBackgroundResource(R.drawable.bg_top_icon_clean);
            }
            return;
        }
        
        // Default fallback for live TV channels
        if (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) {
            Channel ch = masterCatalog.get(currentChannelIndex);
            // Either the channel flag or its slug in the set marks it as favorite, because the two
            // can differ after a backend sync or file import.
            if (ch != null && (ch.isFavorite() || (ch.getSlug() != null && favoriteSlugs.contains(ch.getSlug())))) {
                btnPlayerFavorite.setText(filledLabel);
                btnPlayerFavorite.setTextColor(0xFFFF3366);
                btnPlayerFavorite.setBackgroundResource(R.drawable.bg_tab_active_orange);
            } else {
                btnPlayerFavorite.setText(emptyLabel);
                btnPlayerFavorite.setTextColor(0xFFFFFFFF);
                btnPlayerFavorite.setBackgroundResource(R.drawable.bg_top_icon_clean);
            }
        }
    }

    private void loadFavorites() {
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        // Copies into favoriteSlugs instead of keeping the returned set, which must not be
        // modified in place. Later loads merge, never replace.
        Set<String> saved = prefs.getStringSet("seriexion_favorites", null);
        if (saved != null) {
            favoriteSlugs.addAll(saved);
        }
        
        // 1. Import backup JSON if shared prefs are empty (file import support)
        if (favoriteSlugs.isEmpty()) {
            importFavoritesFromBackupFile(prefs);
        }
        
        // 2. Always sync favorites from the server in the background
        syncFavoritesFromBackend(prefs);
    }

    private void exportFavoritesToBackupFile() {
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) return;
            if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                return;
            }
            // Fixed name in the public Downloads folder, so it survives app data being cleared.
            // Every export overwrites it with the full set. Any failure is ignored.
            File file = new File(downloadDir, "seriexion_favorites.json");
            org.json.JSONArray jsonArray = new org.json.JSONArray(favoriteSlugs);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jsonArray.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            fos.close();
        } catch (Exception e) {
            // silently fail
        }
    }

    private void importFavoritesFromBackupFile(SharedPreferences prefs) {
        try {
            // Candidate backup locations, tried in order until one yields favorites
            File[] candidates = {
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "seriexion_favorites.json"),
                    new File("/sdcard/Download/seriexion_favorites.json"),
                    new File("/sdcard/seriexion_favorites.json")
            };
            
            for (File file : candidates) {
                if (file.exists() && file.canRead()) {
                    BufferedReader br = new BufferedReader(new java.io.FileReader(file));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators. That is harmless for a JSON array.
                        sb.append(line);
                    }
                    br.close();
                    
                    // Malformed JSON throws into the outer catch, which ends the whole loop, so
                    // later candidates are not tried.
                    org.json.JSONArray jsonArray = new org.json.JSONArray(sb.toString());
                    Set<String> fromFile = new HashSet<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        fromFile.add(jsonArray.getString(i));
                    }
                    if (!fromFile.isEmpty()) {
                        favoriteSlugs.addAll(fromFile);
                        // Writes the merged set back so later loads no longer fall to this import.
                        prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // silently fail
        }
    }

    private void syncFavoritesFromBackend(SharedPreferences prefs) {
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://tvapi.example/api/iptv/channels?favorites=1");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                ConfigManager.applyTvVersionHeaders(this, conn);
                
                // Authorization token
                String authToken = prefs.getString("tv_auth_token", "").trim();
                if (!authToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                
                // Any status other than 200 is dropped silently. The body is read only on success.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    
                    org.json.JSONObject res = new org.json.JSONObject(sb.toString());
                    // Both "ok" true and a "favorites" array are required. Otherwise local
                    // favorites are left as they are.
                    if (res.optBoolean("ok") && res.has("favorites")) {
                        org.json.JSONArray favsJson = res.getJSONArray("favorites");
                        Set<String> fromServer = new HashSet<>();
                        for (int i = 0; i < favsJson.length(); i++) {
                            fromServer.add(favsJson.getString(i));
                        }
                        
                        if (!fromServer.isEmpty()) {
                            // Apply on the main thread
                            runOnUiThread(() -> {
                                favoriteSlugs.addAll(fromServer);
                                prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
                                
                                // Auto-update boolean flags of loaded channels in-memory
                                if (masterCatalog != null) {
                                    for (Channel ch : masterCatalog) {
                                        if (ch.getSlug() != null && fromServer.contains(ch.getSlug())) {
                                            // Only sets flags to true. A favorite removed on the
                                            // server stays set locally.
                                            ch.setFavorite(true);
                                        }
                                    }
                                }
                                
                                // Refresh lists
                                if (rightGuideAdapter != null) rightGuideAdapter.refreshLocalization();
                                if (quickHomeAdapter != null) quickHomeAdapter.refreshLocalization();
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // network unavailable or server down, ignore
            }
        }).start();
    }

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
                selectedCategoryKey = "FAVORITES";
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
        // The rows share one pool that keeps up to 24 channel view holders.
        sharedChannelPool.setMaxRecycledViews(0, 24);

        // Quick Channels Strip row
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

        // Featured Recommendation Row tiles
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
                            // Resumes the last tuned channel when the catalog now on screen holds it.
                            Channel target = finalAuto;
                            String lastId = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).getString("last_channel_id", "");
                            for (Channel c : masterCatalog) if (c.getId().equals(lastId)) target = c;
                            playChannel(target);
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
            if (tvChannelCount != null) tvChannelCount.setText(String.format(Locale.getDefault(), "%,d %s", masterCatalog.size(), SxI18n.t(MainActivity.this, "guide_channels_count")));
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
        categoryChipLabels = labels;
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
                categoryAdapter = new CategoryChipAdapter(labels, category -> onCategoryChipClicked(categoryChipLabels, category));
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
                drawerCategoryAdapter = new CategoryChipAdapter(labels, category -> onCategoryChipClicked(categoryChipLabels, category));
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
        final List<Channel> capturedCatalog = new ArrayList<>(masterCatalog);

        filterExecutor.execute(() -> {
            final List<Channel> results = new ArrayList<>();
            for (Channel ch : capturedCatalog) {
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

    // ================= APPS PRINCIPALES (LAUNCHER) =================

    private void loadApps() {
        rvAppsPrincipales.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ArrayList<AppItem> appList = new ArrayList<>();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo app : apps) {
            // Skips this app's own package so the launcher row never lists itself; entries without
            // activityInfo are ignored.
            if (app.activityInfo != null && !app.activityInfo.packageName.equals(getPackageName())) {
                String name = app.loadLabel(pm).toString();
                Drawable icon = app.loadIcon(pm);
                appList.add(new AppItem(name, app.activityInfo.packageName, icon));
            }
        }
        rvAppsPrincipales.setAdapter(new AppAdapter(appList));
    }

    // ────────────────────────────────────────────────────────────
    //  FORMAT TIME
    // ────────────────────────────────────────────────────────────
    public String formatTimeMs(long ms) {
        // Negative input is clamped to zero and milliseconds are truncated. 3,725,000 ms gives
        // 3725 s, i.e. 1 h 2 m 5 s, shown as "01:02:05"; 125,000 ms shows "02:05" with no hour
        // field.
        long totalSec = Math.max(0, ms / 1000);
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) {
            return String.format(java.util.Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        } else {
            return String.format(java.util.Locale.getDefault(), "%02d:%02d", m, s);
        }
    }

    // ================= SECCIÓN MOVIES Y SERIES =================

    private void loadMoviesAndSeries() {
        if (rvPeliculasRecientes != null)
            rvPeliculasRecientes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (rvMoviesRow2 != null)
            rvMoviesRow2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (rvMoviesRow3 != null)
            rvMoviesRow3.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        if (rvMoviesRow4 != null)
            rvMoviesRow4.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Cargar películas locales internas
        List<MediaItemModel> localMovies = ConfigManager.loadDefaultMovies(this);
        // A copy is stored so later reassignment of fullMovieList does not touch the loader's
        // list.
        fullMovieList = new ArrayList<>(localMovies);
        distributeMoviesToRows(fullMovieList);
        updateKpiStrip();

        // Sync panel derecha + cargar películas remotas
        if (rvRightGuideMovies != null) {
            rvRightGuideMovies.setLayoutManager(new LinearLayoutManager(this));
            // The guide adapter gets the current list; when remote movies arrive it is refreshed
            // through updateData.
            rightGuideMovieAdapter = new GuideMovieAdapter(fullMovieList, model -> {
                hideRightGuide();
                showMovieDetailDialog(model);
            });
            rvRightGuideMovies.setAdapter(rightGuideMovieAdapter);
        }
        ConfigManager.fetchOnlineMovies(this, remoteList -> {
            // Remote results replace the local list only when non-empty; a null or empty answer
            // keeps the local movies on screen.
            if (remoteList != null && !remoteList.isEmpty()) {
                fullMovieList = new ArrayList<>(remoteList);
                distributeMoviesToRows(fullMovieList);
                // Hero slides and KPIs are rebuilt after every successful remote load so they
                // reflect the new counts.
                rebuildFallbackHeroSlides();
                updateKpiStrip();
                if (rightGuideMovieAdapter != null) rightGuideMovieAdapter.updateData(fullMovieList);
            }
        });

        if (rvSeriesRow != null) {
            rvSeriesRow.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // Cached series are loaded only when the series row exists; otherwise fullSeriesList
            // stays empty until remote series arrive.
            fullSeriesList = ConfigManager.loadCachedSeries(this);
            seriesRowAdapter = new SeriesAdapter(fullSeriesList, this::openSeriesDetail);
            seriesRowAdapter.setOnSeriesFocusListener(this::showSeriesInInspector);
            rvSeriesRow.setAdapter(seriesRowAdapter);
        }
        // Called again so the KPIs include the cached series count.
        updateKpiStrip();

        if (rvRightGuideSeries != null) {
            rvRightGuideSeries.setLayoutManager(new LinearLayoutManager(this));
            rightGuideSeriesAdapter = new GuideSeriesAdapter(fullSeriesList, model -> {
                hideRightGuide();
                openSeriesDetail(model);
            });
            rvRightGuideSeries.setAdapter(rightGuideSeriesAdapter);
        }

        if (layoutTvSeriesSection != null) {
            // The section is hidden when there are no cached series; a non-empty remote result
            // makes it visible.
            layoutTvSeriesSection.setVisibility(fullSeriesList.isEmpty() ? View.GONE : View.VISIBLE);
        }
        ConfigManager.fetchOnlineSeries(this, remoteSeries -> {
            if (remoteSeries != null && !remoteSeries.isEmpty()) {
                fullSeriesList = new ArrayList<>(remoteSeries);
                if (seriesRowAdapter != null) seriesRowAdapter.updateItems(fullSeriesList);
                if (rightGuideSeriesAdapter != null) rightGuideSeriesAdapter.updateData(fullSeriesList);
                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(View.VISIBLE);
                rebuildFallbackHeroSlides();
                updateKpiStrip();
            }
        });

        // Series Populares
        if (rvSeriesPopulares != null) {
            rvSeriesPopulares.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            List<MediaItemModel> localSeries = ConfigManager.loadDefaultSeries(this);
            rvSeriesPopulares.setAdapter(new MediaItemAdapter(localSeries, model ->
                    showMediaDialog("Serie Completa", model.getTitle(), "Temporadas completas en 4K • Audio Latino")
            ));
        }
    }

    /**
     * Builds four movie rows from one list: original order, fixed shuffle, keyword picks, random
     * shuffle.
     */
    private void distributeMoviesToRows(List<MediaItemModel> allMovies) {
        // A null or empty list leaves the existing row adapters untouched, so the rows keep
        // whatever they showed before.
        if (allMovies == null || allMovies.isEmpty()) return;

        // Row 1: la lista completa en su orden original
        List<MediaItemModel> recent = new ArrayList<>(allMovies);

        // Row 2: la lista barajada con semilla fija (orden estable)
        List<MediaItemModel> offer = new ArrayList<>(allMovies);
        // Fixed seed 42 makes row 2 come out in the same shuffled order on every rebuild, so it
        // does not jump when remote data arrives with the same contents.
        Collections.shuffle(offer, new Random(42));

        // Row 3: títulos 4K o destacados por palabra clave; si hay menos de 2, la lista invertida
        List<MediaItemModel> trending = new ArrayList<>();
        for (MediaItemModel m : allMovies) {
            String t = m.getTitle() != null ? m.getTitle().toLowerCase() : "";
            if (m.is4k() || t.contains("avatar") || t.contains("gladiador") || t.contains("batman")
                    || t.contains("mad max") || t.contains("misión") || t.contains("guerra")
                    || t.contains("alien") || t.contains("marvel")) {
                trending.add(m);
            }
        }
        // With zero or one keyword match the row would look empty or lonely, so it falls back to
        // the whole list reversed, e.g. A,B,C becomes C,B,A.
        if (trending.isEmpty() || trending.size() < 2) {
            trending = new ArrayList<>(allMovies);
            Collections.reverse(trending);
        }

        // Row 4: aleatoria
        List<MediaItemModel> exclusive = new ArrayList<>(allMovies);
        // Row 4 is seeded from the clock, so its order changes on each call, unlike row 2.
        Collections.shuffle(exclusive, new Random(System.currentTimeMillis()));

        if (rvPeliculasRecientes != null) {
            MediaItemAdapter ar = new MediaItemAdapter(recent, this::showMovieDetailDialog);
            ar.setOnMediaFocusListener(this::showMovieInInspector);
            rvPeliculasRecientes.setAdapter(ar);
        }
        if (rvMoviesRow2 != null) {
            MediaItemAdapter ao = new MediaItemAdapter(offer, this::showMovieDetailDialog);
            ao.setOnMediaFocusListener(this::showMovieInInspector);
            rvMoviesRow2.setAdapter(ao);
        }
        if (rvMoviesRow3 != null) {
            MediaItemAdapter at = new MediaItemAdapter(trending, this::showMovieDetailDialog);
            at.setOnMediaFocusListener(this::showMovieInInspector);
            rvMoviesRow3.setAdapter(at);
        }
        if (rvMoviesRow4 != null) {
            MediaItemAdapter ae = new MediaItemAdapter(exclusive, this::showMovieDetailDialog);
            ae.setOnMediaFocusListener(this::showMovieInInspector);
            rvMoviesRow4.setAdapter(ae);
        }

        // Precargar inspector con la primera película de la fila de recientes
        if (inspectedMovie == null && inspectedSeries == null && !recent.isEmpty()) {
            showMovieInInspector(recent.get(0));
        }
    }

    private void updateKpiStrip() {
        int movies = fullMovieList != null ? fullMovieList.size() : 0;
        int series = fullSeriesList != null ? fullSeriesList.size() : 0;
        int channels = masterCatalog != null ? masterCatalog.size() : 0;
        // Total is the plain sum of movies, series and live channels.
        int total = movies + series + channels;

        if (tvKpiTotal != null)
            tvKpiTotal.setText(String.format(java.util.Locale.getDefault(), "%,d títulos", total));
        if (tvKpiMovies != null)
            tvKpiMovies.setText(String.format(java.util.Locale.getDefault(), "%,d", movies));
        if (tvKpiSeries != null)
            tvKpiSeries.setText(String.format(java.util.Locale.getDefault(), "%,d", series));
        if (tvKpiChannels != null)
            tvKpiChannels.setText(String.format(java.util.Locale.getDefault(), "%,d canales", channels));

        if (btnViewAllMovies != null)
            btnViewAllMovies.setText("Ver todo (" + movies + ") ›");
        if (btnViewAllSeries != null)
            btnViewAllSeries.setText("Ver todo (" + series + ") ›");
    }

    /**
     * Wires each category chip to restyle all chips and filter the featured live row by keyword.
     */
    private void setupHomeLiveCategoryChips() {
        int[] btnIds = {
                R.id.chipHomeLiveAll,
                R.id.chipHomeLiveNews,
                R.id.chipHomeLiveSports,
                R.id.chipHomeLiveMovies,
                R.id.chipHomeLiveSeries,
                R.id.chipHomeLiveKids,
                R.id.chipHomeLiveMusic
        };
        // Indexed in parallel with btnIds; both arrays must keep the same length and order.
        String[] keywords = {
                "ALL",
                "notic",
                "deport",
                "pelic",
                "serie",
                "infantil|kids",
                "music"
        };

        for (int i = 0; i < btnIds.length; i++) {
            TextView chip = findViewById(btnIds[i]);
            if (chip == null) continue;
            final String key = keywords[i];
            final int myId = btnIds[i];
            chip.setOnClickListener(v -> {
                // Update glow state
                for (int id : btnIds) {
                    TextView c = findViewById(id);
                    if (c != null) {
                        boolean isActive = (id == myId);
                        c.setBackgroundResource(isActive ? R.drawable.bg_btn_cinema_play : R.drawable.bg_top_glass_pill);
                        c.setTextColor(isActive ? 0xFFFFFFFF : 0xFFD1D5DB);
                        c.setTypeface(null, isActive ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                    }
                }

                // Filter live catalog
                if (featuredAdapter == null || masterCatalog == null) return;
                if ("ALL".equals(key)) {
                    featuredAdapter.updateChannels(featuredChannels);
                } else {
                    List<Channel> filtered = new ArrayList<>();
                    // The pipe must be escaped because split takes a regex; "infantil|kids"
                    // matches a channel containing either part.
                    String[] parts = key.split("\\|");
                    for (Channel c : masterCatalog) {
                        String combined = (c.getCategory() != null ? c.getCategory() : "") + " " +
                                (c.getGroup() != null ? c.getGroup() : "") + " " +
                                (c.getName() != null ? c.getName() : "");
                        // Lowercasing with Locale.US keeps the match independent of the device
                        // locale, since the keywords are plain lowercase.
                        combined = combined.toLowerCase(java.util.Locale.US);
                        boolean match = false;
                        for (String p : parts) {
                            if (combined.contains(p)) {
                                match = true;
                                break;
                            }
                        }
                        if (match) {
                            filtered.add(c);
                            // Stops collecting after 25 matching channels.
                            if (filtered.size() >= 25) break;
                        }
                    }
                    // When no channel matches, the featured list is shown instead, so the row is
                    // never blank.
                    if (filtered.isEmpty()) filtered.addAll(featuredChannels);
                    featuredAdapter.updateChannels(filtered);
                }
            });
        }
    }

    // Poblar las tarjetas de títulos similares del inspector con sus portadas
    private void populateSimilarMovies(MediaItemModel current) {
        View[] cards = {cardSimilar1, cardSimilar2, cardSimilar3};
        ImageView[] imgs = {ivSimilar1, ivSimilar2, ivSimilar3};
        TextView[] titles = {tvSimilarTitle1, tvSimilarTitle2, tvSimilarTitle3};

        List<MediaItemModel> similars = new ArrayList<>();
        if (fullMovieList != null) {
            for (MediaItemModel m : fullMovieList) {
                // Skips every movie whose title equals the current one, so duplicates by title are
                // also excluded; at most 3 are taken.
                if (current != null && m.getTitle() != null && m.getTitle().equals(current.getTitle()))
                    continue;
                similars.add(m);
                if (similars.size() >= 3) break;
            }
        }

        if (llDetailSimilarSection != null) {
            llDetailSimilarSection.setVisibility(similars.isEmpty() ? View.GONE : View.VISIBLE);
        }

        for (int i = 0; i < 3; i++) {
            if (cards[i] == null) continue;
            if (i < similars.size()) {
                final MediaItemModel sim = similars.get(i);
                cards[i].setVisibility(View.VISIBLE);
                if (titles[i] != null) titles[i].setText(sim.getTitle());
                if (imgs[i] != null) {
                    String url = sim.getPosterUrl();
                    // Poster falls back to the backdrop, then to the bundled logo when both are
                    // null or empty.
                    if (url == null || url.isEmpty()) url = sim.getBackdropUrl();
                    if (url != null && !url.isEmpty()) {
                        Glide.with(this).load(url).centerCrop().placeholder(R.drawable.logo_seriexion_3d).into(imgs[i]);
                    } else {
                        imgs[i].setImageResource(R.drawable.logo_seriexion_3d);
                    }
                }
                cards[i].setOnClickListener(v -> {
                    // Mostrar la película elegida en el inspector
                    showMovieInInspector(sim);
                });
            } else {
                // INVISIBLE keeps the card's space in the layout, so the remaining cards do not
                // shift when fewer than 3 are found.
                cards[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same as the movie version, using the series list and the series inspector.
     */
    private void populateSimilarSeries(SeriesModel currentSeries) {
        View[] cards = {cardSimilar1, cardSimilar2, cardSimilar3};
        ImageView[] imgs = {ivSimilar1, ivSimilar2, ivSimilar3};
        TextView[] titles = {tvSimilarTitle1, tvSimilarTitle2, tvSimilarTitle3};

        List<SeriesModel> similars = new ArrayList<>();
        if (fullSeriesList != null) {
            for (SeriesModel s : fullSeriesList) {
                if (currentSeries != null && s.getTitle() != null && s.getTitle().equals(currentSeries.getTitle()))
                    continue;
                similars.add(s);
                if (similars.size() >= 3) break;
            }
        }

        if (llDetailSimilarSection != null) {
            llDetailSimilarSection.setVisibility(similars.isEmpty() ? View.GONE : View.VISIBLE);
        }

        for (int i = 0; i < 3; i++) {
            if (cards[i] == null) continue;
            if (i < similars.size()) {
                final SeriesModel sim = similars.get(i);
                cards[i].setVisibility(View.VISIBLE);
                if (titles[i] != null) titles[i].setText(sim.getTitle());
                if (imgs[i] != null) {
                    String url = sim.getPosterUrl();
                    if (url == null || url.isEmpty()) url = sim.getBackdropUrl();
                    if (url != null && !url.isEmpty()) {
                        Glide.with(this).load(url).centerCrop().placeholder(R.drawable.logo_seriexion_3d).into(imgs[i]);
                    } else {
                        imgs[i].setImageResource(R.drawable.logo_seriexion_3d);
                    }
                }
                cards[i].setOnClickListener(v -> {
                    showSeriesInInspector(sim);
                });
            } else {
                cards[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Live mode shows the player and quick guide and hides the VOD detail views; the other mode
     * does the reverse.
     */
    private void setRightPanelMode(boolean showLiveTV) {
        if (vodDetailPreviewBox != null) vodDetailPreviewBox.setVisibility(showLiveTV ? View.GONE : View.VISIBLE);
        if (vodDetailInspectorBody != null) vodDetailInspectorBody.setVisibility(showLiveTV ? View.GONE : View.VISIBLE);

        if (playerHeroBox != null) playerHeroBox.setVisibility(showLiveTV ? View.VISIBLE : View.GONE);
        if (homeQuickGuideContainer != null) homeQuickGuideContainer.setVisibility(showLiveTV ? View.VISIBLE : View.GONE);

        if (tvRightPanelHeaderTitle != null) {
            tvRightPanelHeaderTitle.setText(showLiveTV ? "TV en vivo" : "Detalle del contenido");
        }
        if (tvRightPanelLiveBadge != null) {
            tvRightPanelLiveBadge.setVisibility(showLiveTV ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRightPanelTopOffset(boolean isLiveTV) {
        // Not applied while fullscreen, so fullscreen layout is left alone.
        if (mainHeroContainer == null || isFullscreen) return;
        android.view.ViewGroup.LayoutParams lp = mainHeroContainer.getLayoutParams();
        if (lp instanceof android.widget.FrameLayout.LayoutParams) {
            android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) lp;
            // Live mode pushes the panel 136 dp down; detail mode uses 6 dp.
            int dpAmount = isLiveTV ? 136 : 6; // shift down in Live mode
            int marginPx = dpToPx(dpAmount);
            // Layout params are only reassigned when the margin differs, avoiding a relayout on
            // every call.
            if (flp.topMargin != marginPx) {
                flp.topMargin = marginPx;
                flp.gravity = android.view.Gravity.END;
                mainHeroContainer.setLayoutParams(flp);
            }
        }
    }

    /**
     * Reflects whether the inspected movie or series is in favorites; movies take precedence when
     * both are set.
     */
    private void updateInspectedFavButton() {
        if (btnDetailMyList == null) return;
        boolean isFav = false;
        if (inspectedMovie != null) {
            // Movie favorites are keyed by id, or by slug when id is null or empty.
            String id = (inspectedMovie.getId() != null && !inspectedMovie.getId().isEmpty()) ? inspectedMovie.getId() : inspectedMovie.getSlug();
            isFav = id != null && favoriteSlugs.contains(id);
        } else if (inspectedSeries != null) {
            // Series keys carry a "series_" prefix (slug, else id), so they cannot collide with
            // movie keys in the same set.
            String id = "series_" + (inspectedSeries.getSlug() != null && !inspectedSeries.getSlug().isEmpty() ? inspectedSeries.getSlug() : inspectedSeries.getId());
            isFav = favoriteSlugs.contains(id);
        }
        btnDetailMyList.setText(isFav ? "✓ En Mi Lista" : "+ Mi Lista");
        btnDetailMyList.setTextColor(isFav ? 0xFFFFA51F : 0xFFFFFFFF);
    }

    
        /**
         * Shows a movie in the hero panel and clears inspectedSeries, so at most one inspected
         * item is set. playInspectedContent and openInspectedDetails check the movie first and
         * rely on this.
         */
        private void showMovieInInspector(MediaItemModel m) {
        
            if (m == null) return;
            
            this.inspectedMovie = m;
            this.inspectedSeries = null;
            
            // The panel mode is reset only in the browse modes and only when not fullscreen. Home
            // and fullscreen keep their current layout.
            if (!isFullscreen && ("movies".equals(currentStageMode) || "series".equals(currentStageMode)
                    || "favorites".equals(currentStageMode))) {
                setRightPanelMode(false);
            }
            
            if (tvDetailTitle != null) tvDetailTitle.setText(m.getTitle());
            if (tvDetailTypeBadge != null) tvDetailTypeBadge.setText("Película");
            if (tvDetailYearBadge != null) tvDetailYearBadge.setText((m.getYear() != null && !m.getYear().isEmpty()) ? m.getYear() : "2026");
            if (tvDetailQualityBadge != null) tvDetailQualityBadge.setText(m.is4k() ? "4K UHD" : "FULL HD");
            if (tvDetailSynopsis != null) tvDetailSynopsis.setText(m.getSynopsis());
            if (tvDetailGenre != null) tvDetailGenre.setText("Género: " + (m.getGenre() != null ? m.getGenre() : "Cine HD"));
            if (tvDetailRatingLine != null) {
                // Blank or whitespace-only genres fall back here, but the genre line above only
                // falls back on null. An empty genre therefore shows "Género: " there.
                String genre = (m.getGenre() != null && !m.getGenre().trim().isEmpty()) ? m.getGenre().trim() : "Cine HD";
                tvDetailRatingLine.setText("★ 8.8/10  •  " + genre);
            }
            if (tvDetailLang != null) tvDetailLang.setText("Idioma: Español (Latino)");
            if (tvDetailMeta != null) tvDetailMeta.setText("Duración: " + (m.getDuration() != null ? m.getDuration() : "HD"));
            
            updateInspectedFavButton();
            populateSimilarMovies(m);
            
            if (ivDetailBackdrop != null) {
                String bUrl = m.getBackdropUrl();
                // The backdrop falls back to the poster. With neither URL, the logo is set
                // directly, because Glide's error drawable is only used when a load is attempted.
                if (bUrl == null || bUrl.isEmpty()) bUrl = m.getPosterUrl();
                if (bUrl != null && !bUrl.isEmpty()) {
                    Glide.with(this)
                        .load(bUrl)
                        .centerCrop()
                        .placeholder(R.drawable.bg_hero_banner_card)
                        .error(R.drawable.logo_seriexion_3d)
                        .into(ivDetailBackdrop);
                } else {
                    ivDetailBackdrop.setImageResource(R.drawable.logo_seriexion_3d);
                }
            }
            
        }
    
    
    
        /**
         * Mirrors showMovieInInspector and clears inspectedMovie, so the series branch is the only
         * one taken afterwards.
         */
        private void showSeriesInInspector(SeriesModel s) {
        
            if (s == null) return;
            
            this.inspectedSeries = s;
            this.inspectedMovie = null;
            
            if (!isFullscreen && ("movies".equals(currentStageMode) || "series".equals(currentStageMode)
                    || "favorites".equals(currentStageMode))) {
                setRightPanelMode(false);
            }
            
            if (tvDetailTitle != null) tvDetailTitle.setText(s.getTitle());
            if (tvDetailTypeBadge != null) tvDetailTypeBadge.setText("Serie");
            if (tvDetailYearBadge != null) tvDetailYearBadge.setText((s.getYear() != null && !s.getYear().isEmpty()) ? s.getYear() : "2026");
            // Clamped so a series reporting 0 seasons still shows "1 Temp". Episodes below are
            // clamped at 0 to avoid a negative count.
            if (tvDetailQualityBadge != null) tvDetailQualityBadge.setText(Math.max(1, s.getTotalSeasons()) + " Temp");
            if (tvDetailSynopsis != null) tvDetailSynopsis.setText(s.getSynopsis());
            if (tvDetailGenre != null) tvDetailGenre.setText("Género: " + (s.getGenre() != null ? s.getGenre() : "Serie HD"));
            if (tvDetailRatingLine != null) {
                String genre = (s.getGenre() != null && !s.getGenre().trim().isEmpty()) ? s.getGenre().trim() : "Serie HD";
                tvDetailRatingLine.setText("★ 9.1/10  •  " + genre);
            }
            if (tvDetailLang != null) tvDetailLang.setText("Idioma: Español (Latino)");
            if (tvDetailMeta != null) tvDetailMeta.setText("Episodios: " + Math.max(0, s.getTotalEpisodes()) + " capítulos");
            
            updateInspectedFavButton();
            populateSimilarSeries(s);
            
            if (ivDetailBackdrop != null) {
                String bUrl = s.getBackdropUrl();
                if (bUrl == null || bUrl.isEmpty()) bUrl = s.getPosterUrl();
                if (bUrl != null && !bUrl.isEmpty()) {
                    Glide.with(this)
                        .load(bUrl)
                        .centerCrop()
                        .placeholder(R.drawable.bg_hero_banner_card)
                        .error(R.drawable.logo_seriexion_3d)
                        .into(ivDetailBackdrop);
                } else {
                    ivDetailBackdrop.setImageResource(R.drawable.logo_seriexion_3d);
                }
            }
            
        }
    
    
    private void playInspectedContent() {
        if (inspectedMovie != null) {
            playMovie(inspectedMovie);
        } else if (inspectedSeries != null) {
            // Series are not played directly. Both play and details open the series detail, where
            // an episode is chosen.
            openSeriesDetail(inspectedSeries);
        }
    }
    
    private void openInspectedDetails() {
        if (inspectedMovie != null) {
            showMovieDetailDialog(inspectedMovie);
        } else if (inspectedSeries != null) {
            openSeriesDetail(inspectedSeries);
        }
    }
    
    private void toggleInspectedFavorite() {
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String identifier = null;
        if (inspectedMovie != null) {
            identifier = (inspectedMovie.getId() != null && !inspectedMovie.getId().isEmpty()) ? inspectedMovie.getId() : inspectedMovie.getSlug();
        } else if (inspectedSeries != null) {
            identifier = "series_" + ((inspectedSeries.getSlug() != null && !inspectedSeries.getSlug().isEmpty()) ? inspectedSeries.getSlug() : inspectedSeries.getId());
        }
        // Nothing is stored when neither an id nor a slug gives a non-empty key. Adding then
        // removes the same key, so pressing twice restores the list.
        if (identifier == null || identifier.isEmpty()) return;
        
        boolean isAdding = !favoriteSlugs.contains(identifier);
        if (isAdding) {
            favoriteSlugs.add(identifier);
        } else {
            favoriteSlugs.remove(identifier);
        }
        prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
        updateInspectedFavButton();
        android.widget.Toast.makeText(this, isAdding ? "✓ Agregado a Mi Lista" : "Eliminado de Mi Lista", android.widget.Toast.LENGTH_SHORT).show();
    }
    
    private void showMovieDetailDialog(MediaItemModel movie) {
        if (movie == null) return;

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        // This key must stay identical to the one in playMovie. Otherwise the dialog and the
        // resume check read different saved positions. With no or an empty id, the title's hashCode is used,
        // so two titles with equal hashes share progress.
        String progressKey = "movie_pos_" + (movie.getId() != null && !movie.getId().isEmpty() ? movie.getId() : String.valueOf(movie.getTitle().hashCode()));
        long savedPosMs = prefs.getLong(progressKey, 0);

        try {
            View dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_movie_detail, null);
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setView(dialogView)
                    .create();

            if (dialog.getWindow() != null) {
                // Makes the dialog window's own background transparent, so only the inflated
                // layout's background is visible.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
            TextView tvDialogQuality = dialogView.findViewById(R.id.tvDialogQuality);
            TextView tvDialogYear = dialogView.findViewById(R.id.tvDialogYear);
            TextView tvDialogDuration = dialogView.findViewById(R.id.tvDialogDuration);
            TextView tvDialogGenre = dialogView.findViewById(R.id.tvDialogGenre);
            TextView tvDialogSynopsis = dialogView.findViewById(R.id.tvDialogSynopsis);
            ImageView ivDialogPoster = dialogView.findViewById(R.id.ivDialogPoster);
            Button btnPlay = dialogView.findViewById(R.id.btnDialogPlayOrResume);
            Button btnRestart = dialogView.findViewById(R.id.btnDialogRestart);
            Button btnClose = dialogView.findViewById(R.id.btnDialogClose);

            if (tvDialogTitle != null) tvDialogTitle.setText(movie.getTitle());
            if (tvDialogQuality != null) tvDialogQuality.setText(movie.is4k() ? "4K ULTRA HD" : "FULL HD 1080p");
            if (tvDialogYear != null) tvDialogYear.setText((movie.getYear() != null && !movie.getYear().isEmpty()) ? movie.getYear() : "2026");
            if (tvDialogDuration != null) tvDialogDuration.setText(movie.getDuration() != null && !movie.getDuration().isEmpty() ? movie.getDuration() : "HD");
            if (tvDialogGenre != null) tvDialogGenre.setText(movie.getGenre() != null && !movie.getGenre().isEmpty() ? movie.getGenre().toUpperCase(java.util.Locale.US) : "CINE VIP");
            if (tvDialogSynopsis != null) tvDialogSynopsis.setText(movie.getSynopsis() != null && !movie.getSynopsis().isEmpty() ? movie.getSynopsis() : SxI18n.t(this, "movie_synopsis_default"));

            if (btnRestart != null) btnRestart.setText(SxI18n.t(this, "movie_restart_btn"));
            if (btnClose != null) btnClose.setText(SxI18n.t(this, "movie_close_btn"));

            if (ivDialogPoster != null && movie.getPosterUrl() != null && !movie.getPosterUrl().isEmpty()) {
                Glide.with(this)
                        .load(movie.getPosterUrl())
                        .dontAnimate()
                        .placeholder(R.drawable.logo_seriexion)
                        .error(R.drawable.logo_seriexion)
                        .into(ivDialogPoster);
            }

            // Progress at or below 20 s counts as not started. For example, 125000 ms gives 125 s,
            // which shows as "02:05".
            if (savedPosMs > 20000) { // 20 segundos de progreso mínimo
                long totalSec = savedPosMs / 1000;
                long min = totalSec / 60;
                long sec = totalSec % 60;
                String timeStr = String.format(java.util.Locale.getDefault(), "%02d:%02d", min, sec);

                if (btnPlay != null) {
                    btnPlay.setText(SxI18n.t(this, "movie_continue_btn") + " (" + timeStr + ")");
                    btnPlay.setOnClickListener(v -> {
                        dialog.dismiss();
                        startMoviePlayback(movie, savedPosMs);
                    });
                }

                if (btnRestart != null) {
                    btnRestart.setVisibility(View.VISIBLE);
                    btnRestart.setOnClickListener(v -> {
                        // Restart deletes the saved key before playing from 0, so the next open
                        // shows the plain watch button again.
                        prefs.edit().remove(progressKey).apply();
                        dialog.dismiss();
                        startMoviePlayback(movie, 0L);
                    });
                }
            } else {
                if (btnPlay != null) {
                    btnPlay.setText(SxI18n.t(this, "movie_watch_btn"));
                    btnPlay.setOnClickListener(v -> {
                        dialog.dismiss();
                        startMoviePlayback(movie, 0L);
                    });
                }
                if (btnRestart != null) btnRestart.setVisibility(View.GONE);
            }

            if (btnClose != null) {
                btnClose.setOnClickListener(v -> dialog.dismiss());
            }

            dialog.show();
            // Focus goes to the play button so a remote's center key acts on it right away.
            if (btnPlay != null) btnPlay.requestFocus();
        } catch (Exception ex) {
            // Fallback directo a reproducción si hay error al inflar
            startMoviePlayback(movie, savedPosMs);
        }
    }
    
    private void playMovie(MediaItemModel movie) {
        if (movie == null) return;
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String progressKey = "movie_pos_" + (movie.getId() != null && !movie.getId().isEmpty() ? movie.getId() : String.valueOf(movie.getTitle().hashCode()));
        long savedPosMs = prefs.getLong(progressKey, 0);
        // Uses the same 20 s threshold as the dialog. Above it the user chooses resume or restart;
        // otherwise playback starts at 0 and saved positions up to 20 s are ignored.
        if (savedPosMs > 20000) {
            showMovieDetailDialog(movie);
        } else {
            startMoviePlayback(movie, 0L);
        }
    }

    private void updateVodOverlayButtons(boolean isVod, boolean isSeries) {
        int vodViz = isVod ? View.VISIBLE : View.GONE;
        // The episodes button appears only for series VOD. Live content hides the timeline and
        // jump buttons.
        int episodesViz = (isVod && isSeries) ? View.VISIBLE : View.GONE;
        if (layoutPlayerTimeline != null) {
            layoutPlayerTimeline.setVisibility(vodViz);
        }
        // Ocultar info sobrepuesta de En Vivo si es VOD para evitar duplicidad
        if (tvPlayerLiveBadgeInfo != null) {
           tvPlayerLiveBadgeInfo.setVisibility(isVod ? View.GONE : View.VISIBLE);
        }

        if (btnOverlayRewind != null) btnOverlayRewind.setVisibility(vodViz);
        if (btnOverlayForward != null) btnOverlayForward.setVisibility(vodViz);
        if (btnOverlayEpisodes != null) btnOverlayEpisodes.setVisibility(episodesViz);

        if (btnOverlayNextEp != null) {
           // Shown only when a valid episode is selected and another follows it. For example,
           // index 4 in a list of 5 hides it.
           boolean showNext = isSeries && currentEpisodeIndex >= 0 && currentEpisodeIndex + 1 < currentSeriesEpisodes.size();
           btnOverlayNextEp.setVisibility(showNext ? View.VISIBLE : View.GONE);
        }
    }

    // ==========================================
    // CONTROLES VOD FULL (REWIND/FORWARD/SEEKBAR)
    // ==========================================

    private void seekVodBy(long offsetMs) {
        // A negative position is treated as 0. The result is clamped to [0, duration], but only
        // when duration is known (positive). An unknown duration leaves the upper end open.
        if (!isVodActive() || player == null) return;
        long current = player.getCurrentPosition();
        if (current < 0L) current = 0L;
        long duration = player.getDuration();
        long target = current + offsetMs;
        if (target < 0L) target = 0L;
        if (duration > 0L && target > duration) target = duration;
        player.seekTo(target);

        if (playerSeekBar != null && duration > 0L) {
            // The seek bar counts whole seconds, so 90500 ms sets progress 90. It is left
            // unchanged while duration is unknown.
            playerSeekBar.setProgress((int)(target / 1000L));
        }
        if (tvPlayerCurrentTime != null) {
            tvPlayerCurrentTime.setText(formatTimeMs(target));
        }
        if (isFullscreen) showFullscreenControls();
    }

    private void prepareAndPlayAuthMedia(String url, long startPositionMs) {
        if (player == null || url == null || url.trim().isEmpty()) return;
        String cleanUrl = url.trim();
        // Relative paths are resolved against the portal's HTTPS origin, so they also qualify for
        // the token check below.
        if (cleanUrl.startsWith("/")) {
            cleanUrl = "https://media-portal.example" + cleanUrl;
        }
        
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String token = prefs.getString("tv_auth_token", "").trim();
        Map<String, String> headers = new HashMap<>();
        String appVersion = ConfigManager.getAppVersionName(this);
        int appBuild = ConfigManager.getAppBuildCode(this);
        
        Uri mediaUri = Uri.parse(cleanUrl);
        String mediaHost = mediaUri.getHost();
        // Matches the portal host or any subdomain of it, ignoring case. A host that merely
        // contains the name elsewhere does not match.
        boolean portalHost = mediaHost != null
                && (mediaHost.equalsIgnoreCase("media-portal.example")
                    || mediaHost.toLowerCase(java.util.Locale.US).endsWith(".media-portal.example"));
        // The bearer token is sent only over HTTPS to the portal host. An empty stored token sends
        // no Authorization header.
        boolean sendToken = !token.isEmpty() && portalHost && "https".equalsIgnoreCase(mediaUri.getScheme());
        if (sendToken) {
            headers.put("Authorization", "Bearer " + token);
        }
        headers.put("X-App-Build", String.valueOf(appBuild));
        headers.put("X-App-Version", appVersion);
        headers.put("X-App-Platform", "tv");
        
        String customUA = "Mozilla/5.0 (Linux; GoogleTV; SmartTV; StreamTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36";
        
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(customUA)
                .setDefaultRequestProperties(headers)
                .setAllowCrossProtocolRedirects(!sendToken)
                .setConnectTimeoutMs(20000)
                .setReadTimeoutMs(20000);
                
        DefaultDataSource.Factory dsFactory = new DefaultDataSource.Factory(this, dataSourceFactory);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dsFactory);
        
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(mediaUri)
                .build();
                
        androidx.media3.exoplayer.source.MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
        player.prepare();
        
        // Auto-restore progress if > 5 seconds
        if (startPositionMs > 5000) {
            player.seekTo(startPositionMs);
        } else {
            player.seekTo(0L);
        }
        
        player.setPlayWhenReady(true);
        player.play();
    }

    /**
     * Starts a movie at startPositionMs. When access is blocked, the player is stopped and the
     * support dialog is shown instead. A blank video URL triggers a catalog refresh and one retry
     * rather than playback.
     */
    private void startMoviePlayback(MediaItemModel mediaItem, long startPositionMs) {
        if (mediaItem == null) {
            Toast.makeText(this, "Enlace de video no disponible", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(prefs)) {
            if (player != null) {
                try {
                    player.stop();
                    player.clearMediaItems();
                } catch (Exception ignored) {}
            }
            runOnUiThread(this::showSupportDialog);
            return;
        }

        String url = mediaItem.getVideoUrl();
        if (url == null || url.trim().isEmpty()) {
            String token = prefs.getString("tv_auth_token", "");
            // Without a saved auth token, a refresh would not produce links, so the registration
            // dialog is shown instead.
            if (token.trim().isEmpty()) {
                Toast.makeText(this, "🔐 Vincula tu cuenta con Google (QR) para activar los enlaces HD", Toast.LENGTH_LONG).show();
                runOnUiThread(this::showRegistrationDialog);
                return;
            }

            Toast.makeText(this, "🔄 Actualizando enlace seguro de la película...", Toast.LENGTH_SHORT).show();
            ConfigManager.fetchOnlineMovies(this, refreshedMovies -> {
                // The callback can arrive after the activity is gone. A null or empty result is
                // treated as an unavailable link.
                if (isFinishing() || isDestroyed() || refreshedMovies == null || refreshedMovies.isEmpty()) {
                    Toast.makeText(this, "Enlace de video no disponible", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The whole movie catalog and its rows are replaced with the refreshed list, even
                // when the requested movie is not found in it.
                fullMovieList = new ArrayList<>(refreshedMovies);
                distributeMoviesToRows(fullMovieList);
                MediaItemModel refreshed = null;
                for (MediaItemModel item : refreshedMovies) {
                    if (item == null) continue;
                    // An item matches by case-insensitive slug (only when this item's slug is
                    // non-empty) or by equal id. The first match with a non-blank URL wins.
                    boolean matchSlug = mediaItem.getSlug() != null && !mediaItem.getSlug().isEmpty() && mediaItem.getSlug().equalsIgnoreCase(item.getSlug());
                    boolean matchId = mediaItem.getId() != null && mediaItem.getId().equals(item.getId());
                    // Only items with a non-blank URL are accepted. This means the recursive call
                    // below always gets past the blank-URL branch and cannot refresh again in a
                    // loop.
                    if ((matchSlug || matchId) && item.getVideoUrl() != null && !item.getVideoUrl().trim().isEmpty()) {
                        refreshed = item;
                        break;
                    }
                }
                if (refreshed != null) {
                    startMoviePlayback(refreshed, startPositionMs);
                } else {
                    Toast.makeText(this, "Enlace de video no disponible", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        try {
            // Save previous state before opening movie
            if (!isFullscreen) {
                returnStageMode = currentStageMode;
            }

            // Hide Movies NestedScrollView
            if (moviesNestedScrollView != null) {
                moviesNestedScrollView.setVisibility(View.GONE);
            }

            // Make hero visible
            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);

            // Set movie-specific active props
            currentPlayingSeries = null;
            currentPlayingEpisode = null;
            currentSeriesEpisodes.clear();
            currentEpisodeIndex = -1;
            currentPlayingMovie = mediaItem;

            updateVodOverlayButtons(true, false);
            updateTopNavTabStyles(1);

            if (ivPlayerWatermarkLogo != null) {
                ivPlayerWatermarkLogo.setVisibility(View.VISIBLE);
                ivPlayerWatermarkLogo.setImageResource(R.drawable.logo_seriexion);
            }

            updatePlayerReactionButtons("movie", mediaItem.getId());
            updatePlayerFavoriteButton();
            reportAnalyticsView("movie", mediaItem.getId(), mediaItem.getTitle(), mediaItem.getSlug());
            scheduleRemoteSatelliteSync(2500L);

            // Titles, overlays and playback are updated only when a player exists. The tracking
            // state, buttons and analytics above change regardless.
            if (player != null) {
                player.stop();
                player.clearMediaItems();

                if (tvPlayerTitle != null) {
                    tvPlayerTitle.setText(mediaItem.getTitle());
                }
                if (tvPlayerSubtitle != null) {
                    String g = mediaItem.getGenre() != null ? mediaItem.getGenre() : "PELICULAS";
                    tvPlayerSubtitle.setText(g + " • SerieXion VOD");
                }
                if (tvPlayerChannelBug != null) {
                    String qualityTag = mediaItem.is4k() ? "4K UHD" : "1080p";
                    tvPlayerChannelBug.setText("🎬 " + mediaItem.getTitle() + " • " + qualityTag);
                }

                if (tvInfoChannelTitle != null) {
                    tvInfoChannelTitle.setText("🎬  " + mediaItem.getTitle());
                }
                if (tvInfoChannelGenre != null) {
                    String g = mediaItem.getGenre() != null ? mediaItem.getGenre() : "Cine HD";
                    tvInfoChannelGenre.setText("• PELÍCULA  " + g);
                }
                if (tvInfoCurrentShow != null) {
                    tvInfoCurrentShow.setText("🎬 Reproduciendo: " + mediaItem.getTitle());
                }
                if (tvInfoNextShow != null) {
                    tvInfoNextShow.setText("OK: Pantalla Completa • ⏪⏩ Adelantar/Retroceder 10s");
                }

                prepareAndPlayAuthMedia(mediaItem.getVideoUrl(), startPositionMs);
                // The first play enters fullscreen. When already fullscreen, only the controls are
                // re-shown.
                if (!isFullscreen) {
                    toggleFullscreen();
                } else {
                    showFullscreenControls();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error al reproducir película: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openSeriesDetail(SeriesModel series) {
        if (series == null) return;
        showSeriesDetailDialog(series);
    }

    /**
     * Builds the series detail dialog. If the series has no episodes yet, they are fetched first
     * and the list is rendered when they arrive.
     */
    private void showSeriesDetailDialog(SeriesModel series) {
        if (series == null) return;
        if (isFinishing() || isDestroyed()) return;
        try {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_series_detail, null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            ImageView ivPoster = dialogView.findViewById(R.id.ivSeriesDetailPoster);
            TextView tvTitle = dialogView.findViewById(R.id.tvSeriesDetailTitle);
            TextView tvMeta = dialogView.findViewById(R.id.tvSeriesDetailMeta);
            TextView tvSynopsis = dialogView.findViewById(R.id.tvSeriesDetailSynopsis);
            TextView tvSeasonsLabel = dialogView.findViewById(R.id.tvSeriesSeasonsLabel);
            Button btnPlayMain = dialogView.findViewById(R.id.btnSeriesPlayMain);
            Button btnSwitchOther = dialogView.findViewById(R.id.btnSeriesSwitchOther);
            Button btnClose = dialogView.findViewById(R.id.btnSeriesClose);
            LinearLayout llSeasonTabs = dialogView.findViewById(R.id.llSeriesSeasonTabs);
            TextView tvEmptyEpisodes = dialogView.findViewById(R.id.tvSeriesEpisodesStatus);
            RecyclerView rvEpisodes = dialogView.findViewById(R.id.rvSeriesEpisodes);

            if (tvSeasonsLabel != null) {
                tvSeasonsLabel.setText(SxI18n.t(this, "series_seasons_label"));
            }
            if (btnSwitchOther != null) {
                btnSwitchOther.setText(SxI18n.t(this, "series_other_btn"));
            }
            if (btnClose != null) {
                btnClose.setText(SxI18n.t(this, "movie_close_btn"));
            }

            if (tvTitle != null) tvTitle.setText(series.getTitle());
            if (tvSynopsis != null) tvSynopsis.setText(series.getSynopsis());
            if (ivPoster != null && series.getPosterUrl() != null && !series.getPosterUrl().isEmpty()) {
                Glide.with(this).load(series.getPosterUrl()).dontAnimate()
                        .placeholder(R.drawable.logo_seriexion_3d).error(R.drawable.logo_seriexion_3d).into(ivPoster);
            }

            // The "other series" button is shown only when the catalog holds more than one series.
            // Its list excludes entries whose slug equals this one's, ignoring case.
            if (btnSwitchOther != null && fullSeriesList.size() > 1) {
                btnSwitchOther.setVisibility(View.VISIBLE);
                btnSwitchOther.setOnClickListener(v -> {
                    dialog.dismiss();
                    List<SeriesModel> others = new ArrayList<>();
                    for (SeriesModel item : fullSeriesList) {
                        if (!item.getSlug().equalsIgnoreCase(series.getSlug())) {
                            others.add(item);
                        }
                    }
                    // If every entry shares this slug, the right guide opens in mode 2 instead of
                    // an empty picker.
                    if (others.isEmpty()) {
                        openRightGuideToMode(2);
                        return;
                    }

                    String[] items = new String[others.size()];
                    for (int i = 0; i < others.size(); i++) {
                        items[i] = others.get(i).getTitle() + " (" + others.get(i).getTotalSeasons() + " " + SxI18n.t(this, "temp_prefix").trim() + " • " + others.get(i).getTotalEpisodes() + SxI18n.t(this, "caps_suffix") + ")";
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(SxI18n.t(this, "series_other_btn"))
                            .setItems(items, (d, which) -> openSeriesDetail(others.get(which)))
                            .setNegativeButton(SxI18n.t(this, "close"), null)
                            .show();
                });
            }

            if (btnClose != null) {
                btnClose.setOnClickListener(v -> dialog.dismiss());
            }

            rvEpisodes.setLayoutManager(new LinearLayoutManager(this));
            SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            // Progress keys prefer the slug and fall back to the id when the slug is null or
            // empty.
            String seriesId = series.getSlug() != null && !series.getSlug().isEmpty() ? series.getSlug() : series.getId();
            String currentEpKey = currentPlayingEpisode != null ? currentPlayingEpisode.getStorageKey() : "";

            Runnable renderEpisodesTask = () -> {
                List<EpisodeModel> episodes = new ArrayList<>(series.getEpisodes());
                // Sorts by season, then by episode. The season list built next is therefore
                // ascending, and the resume search visits episodes in viewing order.
                Collections.sort(episodes, (a, b) -> {
                    int cmp = Integer.compare(a.getSeasonNumber(), b.getSeasonNumber());
                    if (cmp == 0) {
                        return Integer.compare(a.getEpisodeNumber(), b.getEpisodeNumber());
                    }
                    return cmp;
                });

                List<Integer> seasons = new ArrayList<>();
                for (EpisodeModel e : episodes) {
                    if (!seasons.contains(e.getSeasonNumber())) {
                        seasons.add(e.getSeasonNumber());
                    }
                }
                // Falls back to the series' own season list, then to a single season 1, so the tab
                // code always has at least one season.
                if (seasons.isEmpty() && !series.getSeasonsList().isEmpty()) {
                    seasons.addAll(series.getSeasonsList());
                }
                if (seasons.isEmpty()) {
                    seasons.add(1);
                }

                if (tvMeta != null) {
                    String meta = series.getYear() + " • " + series.getGenre() + " • " + seasons.size() + " " + SxI18n.t(this, "temp_prefix").trim() + " • " + episodes.size() + SxI18n.t(this, "caps_suffix");
                    tvMeta.setText(meta);
                }

                // With no episodes the play button is disabled and rendering stops before the
                // adapter and tabs are created.
                if (episodes.isEmpty()) {
                    if (tvEmptyEpisodes != null) {
                        tvEmptyEpisodes.setText(SxI18n.t(this, "series_no_eps"));
                        tvEmptyEpisodes.setVisibility(View.VISIBLE);
                    }
                    if (btnPlayMain != null) {
                        btnPlayMain.setEnabled(false);
                        btnPlayMain.setText(SxI18n.t(this, "series_no_eps_btn"));
                    }
                    return;
                } else {
                    if (tvEmptyEpisodes != null) {
                        tvEmptyEpisodes.setVisibility(View.GONE);
                    }
                }

                // Find target playback item (Resume or first)
                String targetKey = prefs.getString("series_last_ep_" + seriesId, "");
                EpisodeModel targetEp = null;
                long resumeMs = 0;
                for (EpisodeModel e : episodes) {
                    long savedPos = prefs.getLong("ep_pos_" + e.getStorageKey(), 0L);
                    // Breaking here lets the last-watched episode override an earlier pick made by
                    // the fallback rule below.
                    if (!targetKey.isEmpty() && targetKey.equals(e.getStorageKey()) && savedPos > 15000) {
                        resumeMs = savedPos;
                        targetEp = e;
                        break;
                    }
                    if (targetEp == null && savedPos > 15000) {
                        resumeMs = savedPos;
                        targetEp = e;
                    }
                }
                if (targetEp == null) {
                    targetEp = episodes.get(0);
                }

                final EpisodeModel playTarget = targetEp;
                final long playResumeMs = resumeMs;

                if (btnPlayMain != null) {
                    btnPlayMain.setEnabled(true);
                    String btnText = "";
                    // resumeMs is either 0 or above 15000, so the continue label appears exactly
                    // when there is a saved position.
                    if (playResumeMs > 15000) {
                        btnText = SxI18n.t(this, "movie_continue_btn") + " " + playTarget.getEpisodeCode();
                    } else {
                        btnText = SxI18n.t(this, "series_watch_btn") + " " + playTarget.getEpisodeCode();
                    }
                    btnPlayMain.setText(btnText);
                    btnPlayMain.setOnClickListener(v -> {
                        dialog.dismiss();
                        startSeriesEpisodePlayback(series, episodes, playTarget, playResumeMs);
                    });
                }

                // Selected season state
                final int[] selectedSeason = new int[1];
                // Opens on the season of the episode currently playing in this series. Otherwise
                // it opens on the resume target's season, and if that season is not in the list,
                // on the first one.
                if (currentPlayingSeries != null && seriesId.equals(currentPlayingSeries.getSlug())
                        && currentPlayingEpisode != null) {
                    selectedSeason[0] = currentPlayingEpisode.getSeasonNumber();
                } else {
                    selectedSeason[0] = playTarget.getSeasonNumber();
                }
                if (!seasons.contains(selectedSeason[0])) {
                    selectedSeason[0] = seasons.get(0);
                }

                // The adapter starts empty. updateSeasonTabs fills it with the selected season's
                // episodes. currentEpKey is the playing episode's key, captured when the dialog
                // was built.
                EpisodeAdapter adapter = new EpisodeAdapter(new ArrayList<>(), currentEpKey, episode -> {
                    long savedPos = prefs.getLong("ep_pos_" + episode.getStorageKey(), 0L);
                    dialog.dismiss();
                    // Positions of 15000 ms or less start the episode from the beginning, matching
                    // the resume rule above.
                    startSeriesEpisodePlayback(series, episodes, episode, savedPos > 15000 ? savedPos : 0);
                });
                rvEpisodes.setAdapter(adapter);

                final List<TextView> seasonTabViews = new ArrayList<>();
                // seasonTabViews.get(i) corresponds to seasons.get(i) because both are filled in
                // the same loop order. If the tab container is absent, only the episode filter
                // runs.
                Runnable updateSeasonTabs = () -> {
                    for (int i = 0; i < seasonTabViews.size(); i++) {
                        int season = seasons.get(i);
                        TextView tab = seasonTabViews.get(i);
                        boolean isSelected = (season == selectedSeason[0]);
                        tab.setBackgroundResource(isSelected ? R.drawable.bg_tab_active_orange : R.drawable.bg_tab_inactive_dark);
                        tab.setTextColor(isSelected ? 0xFFFFFFFF : 0xFF94A3B8);
                    }
                    // Filter episodes for selected season
                    List<EpisodeModel> filtered = new ArrayList<>();
                    for (EpisodeModel e : episodes) {
                        if (e.getSeasonNumber() == selectedSeason[0]) {
                            filtered.add(e);
                        }
                    }
                    adapter.updateEpisodes(filtered);
                };

                if (llSeasonTabs != null) {
                    // Clears any existing tabs before rebuilding one per season.
                    llSeasonTabs.removeAllViews();
                    for (int season : seasons) {
                        TextView tab = new TextView(this);
                        tab.setText(SxI18n.t(this, "series_season_item") + season);
                        tab.setTextSize(11.5f);
                        tab.setTypeface(null, Typeface.BOLD);
                        tab.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
                        tab.setFocusable(true);
                        tab.setClickable(true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, dpToPx(8), 0);
                        tab.setLayoutParams(lp);
                        tab.setOnClickListener(v -> {
                            selectedSeason[0] = season;
                            updateSeasonTabs.run();
                        });
                        llSeasonTabs.addView(tab);
                        seasonTabViews.add(tab);
                    }
                }

                updateSeasonTabs.run();

                // Posted so focus is requested after the list has been laid out, and only when the
                // play button is usable.
                rvEpisodes.post(() -> {
                    if (btnPlayMain != null && btnPlayMain.isEnabled()) {
                        btnPlayMain.requestFocus();
                    }
                });
            };

            // The loaded episodes, seasons and totals are copied into this same series object.
            // Later opens of it then render directly without fetching.
            if (series.getEpisodes().isEmpty()) {
                if (tvMeta != null) {
                    tvMeta.setText(series.getYear() + " • " + series.getGenre() + " • " + SxI18n.t(this, "series_loading_btn"));
                }
                if (tvEmptyEpisodes != null) {
                    tvEmptyEpisodes.setText(SxI18n.t(this, "series_loading_eps"));
                    tvEmptyEpisodes.setVisibility(View.VISIBLE);
                }
                if (btnPlayMain != null) {
                    btnPlayMain.setEnabled(false);
                    btnPlayMain.setText(SxI18n.t(this, "series_loading_btn"));
                }
                ConfigManager.fetchSeriesDetail(this, seriesId, loadedSeries -> {
                    if (loadedSeries != null && !loadedSeries.getEpisodes().isEmpty()) {
                        series.getEpisodes().clear();
                        series.getEpisodes().addAll(loadedSeries.getEpisodes());
                        series.getSeasonsList().clear();
                        series.getSeasonsList().addAll(loadedSeries.getSeasonsList());
                        series.setTotalSeasons(loadedSeries.getTotalSeasons());
                        series.setTotalEpisodes(loadedSeries.getTotalEpisodes());
                        // Renders only if the dialog is still open and the activity alive.
                        // Otherwise the data is kept for the next open.
                        if (dialog.isShowing() && !isFinishing() && !isDestroyed()) {
                            renderEpisodesTask.run();
                        }
                    } else if (dialog.isShowing() && !isFinishing() && !isDestroyed()) {
                        if (tvEmptyEpisodes != null) {
                            tvEmptyEpisodes.setText("No se pudieron cargar los capítulos. Verifica tu conexión.");
                            tvEmptyEpisodes.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                renderEpisodesTask.run();
            }

            // The dialog is shown after it is filled. A pending fetch may update it afterwards.
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(this, "Error abriendo serie: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void startSeriesEpisodePlayback(SeriesModel series, List<EpisodeModel> episodes, EpisodeModel targetEp, long resumeMs) {
        if (series == null || targetEp == null) { Toast.makeText(MainActivity.this, "Enlace de capítulo no disponible", Toast.LENGTH_SHORT).show(); return; }
        SharedPreferences accessPrefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(accessPrefs)) {
            // When access is blocked, playback is stopped and the queue emptied before the support
            // dialog opens, so nothing keeps playing behind it.
            try { if (player != null) { player.stop(); player.clearMediaItems(); } } catch (Exception ignored) {}
            runOnUiThread(this::showSupportDialog);
            return;
        }
        // Sin URL directa: hace falta una sesión vinculada para pedir un enlace nuevo del capítulo.
        if ((targetEp.getVideoUrl() == null || targetEp.getVideoUrl().trim().isEmpty())) {
            String epToken = accessPrefs.getString("tv_auth_token", "").trim();
            // The saved token must be non-empty and contain at least one dot; anything else counts
            // as unlinked and opens the QR registration dialog instead of fetching.
            if (epToken.isEmpty() || !epToken.contains(".")) {
                Toast.makeText(this, "🔐 Vincula tu cuenta con Google (QR) para ver los capítulos en HD", Toast.LENGTH_LONG).show();
                runOnUiThread(this::showRegistrationDialog);
                return;
            }
            Toast.makeText(MainActivity.this, "🔄 Actualizando enlace seguro del capítulo...", Toast.LENGTH_SHORT).show();
            String seriesKey = (series.getSlug() != null && !series.getSlug().isEmpty()) ? series.getSlug() : series.getId();
            // Episode lists are looked up by slug, falling back to id when the slug is empty; the
            // same key names the "series_last_ep_" preference below.
            ConfigManager.fetchSeriesDetail(MainActivity.this, seriesKey, fresh -> {
                if (isFinishing() || isDestroyed() || fresh == null || fresh.getEpisodes().isEmpty()) { Toast.makeText(MainActivity.this, "Enlace de capítulo no disponible", Toast.LENGTH_SHORT).show(); return; }
                // The series' own episode list is replaced in place with the fresh copy, so later
                // reads of series.getEpisodes() see the new links.
                series.getEpisodes().clear();
                series.getEpisodes().addAll(fresh.getEpisodes());
                EpisodeModel freshEp = null;
                for (EpisodeModel e : fresh.getEpisodes()) {
                    if (e != null && targetEp.getStorageKey().equals(e.getStorageKey()) && e.getVideoUrl() != null && !e.getVideoUrl().trim().isEmpty()) {
                        freshEp = e; break;
                    }
                }
                // The recursive call only ever receives an episode with a non-blank URL, so it
                // skips this branch and at most one refetch happens per request.
                if (freshEp != null) startSeriesEpisodePlayback(series, new ArrayList<>(fresh.getEpisodes()), freshEp, resumeMs);
                else Toast.makeText(MainActivity.this, "Enlace de capítulo no disponible", Toast.LENGTH_SHORT).show();
            });
            return;
        }
        try {
            // The stage is only remembered when entering from outside fullscreen; chaining
            // episodes while already fullscreen keeps the original place to return to.
            if (!isFullscreen) returnStageMode = currentStageMode;
            if (moviesNestedScrollView != null) moviesNestedScrollView.setVisibility(View.GONE);
            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);
            currentPlayingMovie = null;
            currentPlayingSeries = series;
            currentSeriesEpisodes.clear();
            // With no list given, the target episode alone becomes the list, so no next episode is
            // offered.
            if (episodes != null) currentSeriesEpisodes.addAll(episodes); else currentSeriesEpisodes.add(targetEp);
            currentPlayingEpisode = targetEp;
            // The index stays -1 when the target's storage key is not in the list, which disables
            // the next-episode lookups here and in playNextSeriesEpisode.
            currentEpisodeIndex = -1;
            for (int i = 0; i < currentSeriesEpisodes.size(); i++) {
                if (currentSeriesEpisodes.get(i).getStorageKey().equals(targetEp.getStorageKey())) { currentEpisodeIndex = i; break; }
            }
            String seriesKey = (series.getSlug() != null && !series.getSlug().isEmpty()) ? series.getSlug() : series.getId();
            accessPrefs.edit().putString("series_last_ep_" + seriesKey, targetEp.getStorageKey()).apply();
            updateVodOverlayButtons(true, true);
            updateTopNavTabStyles(2);
            if (ivPlayerWatermarkLogo != null) { ivPlayerWatermarkLogo.setVisibility(View.VISIBLE); ivPlayerWatermarkLogo.setImageResource(R.drawable.logo_seriexion); }
            updatePlayerReactionButtons("series", series.getId());
            updatePlayerFavoriteButton();
            reportAnalyticsView("series", series.getId(), series.getTitle(), series.getSlug(), targetEp.getEpisodeCode());
            scheduleRemoteSatelliteSync(2500);
            // Labels and playback are only touched when the player exists; without it the series
            // state above is still set but nothing plays.
            if (player != null) {
                player.stop(); player.clearMediaItems();
                if (tvPlayerTitle != null) tvPlayerTitle.setText(series.getTitle() + " • " + targetEp.getEpisodeCode());
                if (tvPlayerSubtitle != null) tvPlayerSubtitle.setText(targetEp.getTitle() + " • " + targetEp.getResolution());
                if (tvPlayerChannelBug != null) tvPlayerChannelBug.setText("📚 " + series.getTitle() + " " + targetEp.getEpisodeCode());
                if (tvInfoChannelTitle != null) tvInfoChannelTitle.setText("📚  " + series.getTitle() + " • " + targetEp.getEpisodeCode());
                if (tvInfoChannelGenre != null) tvInfoChannelGenre.setText("• SERIE  " + series.getGenre() + " • " + targetEp.getResolution());
                if (tvInfoCurrentShow != null) tvInfoCurrentShow.setText("▶ Ahora: " + targetEp.getEpisodeCode() + " - " + targetEp.getTitle());
                if (tvInfoNextShow != null) {
                    if (currentEpisodeIndex >= 0 && currentEpisodeIndex + 1 < currentSeriesEpisodes.size()) {
                        EpisodeModel nextEp = currentSeriesEpisodes.get(currentEpisodeIndex + 1);
                        tvInfoNextShow.setText("Siguiente: " + nextEp.getEpisodeCode() + " - " + nextEp.getTitle());
                    } else tvInfoNextShow.setText("Último capítulo disponible • ARRIBA: Capítulos");
                }
                prepareAndPlayAuthMedia(targetEp.getVideoUrl(), resumeMs);
                // Entering fullscreen on the first episode; later episodes just show the controls
                // again instead of toggling fullscreen off.
                if (!isFullscreen) toggleFullscreen(); else showFullscreenControls();
            }
        } catch (Exception e) { Toast.makeText(MainActivity.this, "Error al reproducir capítulo: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    private boolean playNextSeriesEpisode(boolean notifyNoNext) {
        if (currentPlayingSeries != null && !currentSeriesEpisodes.isEmpty() && currentEpisodeIndex >= 0 && currentEpisodeIndex + 1 < currentSeriesEpisodes.size()) {
            EpisodeModel nextEp = currentSeriesEpisodes.get(currentEpisodeIndex + 1);
            Toast.makeText(MainActivity.this, "⏭ Siguiente capítulo: " + nextEp.getEpisodeCode() + " - " + nextEp.getTitle(), Toast.LENGTH_LONG).show();
            // A copy is passed because startSeriesEpisodePlayback clears currentSeriesEpisodes
            // before refilling it from this argument; passing the field itself would leave it
            // empty.
            startSeriesEpisodePlayback(currentPlayingSeries, new ArrayList<>(currentSeriesEpisodes), nextEp, 0);
            return true;
        }
        if (notifyNoNext) Toast.makeText(MainActivity.this, "Ya estás en el último capítulo disponible", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void clearFinishedEpisodePosition() {
        if (currentPlayingEpisode == null) return;
        getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE).edit()
                .remove("ep_pos_" + currentPlayingEpisode.getStorageKey()).apply();
    }

    private void saveCurrentMoviePosition() {
        if (player == null) return;
        long currentPos = player.getCurrentPosition();
        long duration = player.getDuration();
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (currentPlayingEpisode != null && currentPlayingSeries != null) {
            String epKey = "ep_pos_" + currentPlayingEpisode.getStorageKey();
            // The position is kept only past 5 s and before 95 %, or always past 5 s when the
            // duration is unknown. For a 2,400,000 ms episode the cut-off is 2,280,000 ms; at
            // 2,300,000 ms the entry is removed so it starts from the beginning next time.
            if (currentPos > 5000 && (duration <= 0 || currentPos < duration * 0.95)) {
                prefs.edit().putLong(epKey, currentPos).apply();
            } else if (duration > 0 && currentPos >= duration * 0.95) {
                prefs.edit().remove(epKey).apply();
            }
        } else if (currentPlayingMovie != null) {
            // Movies without an id are keyed by the hash of their title.
            String progressKey = "movie_pos_" + (currentPlayingMovie.getId() != null && !currentPlayingMovie.getId().isEmpty() ? currentPlayingMovie.getId() : String.valueOf(currentPlayingMovie.getTitle().hashCode()));
            if (currentPos > 5000 && (duration <= 0 || currentPos < duration * 0.95)) {
                prefs.edit().putLong(progressKey, currentPos).apply();
            } else if (duration > 0 && currentPos >= duration * 0.95) {
                prefs.edit().remove(progressKey).apply();
            }
        }
    }

    private void recoverCurrentStreamSilently() {
        if (player == null || isFinishing() || isDestroyed()) return;
        try {
            if (isVodActive()) {
                // VOD resumes where it stopped; positions of 2 s or less simply restart from the
                // beginning.
                long resumePos = Math.max(0, player.getCurrentPosition());
                player.prepare();
                if (resumePos > 2000) player.seekTo(resumePos);
                player.setPlayWhenReady(true);
                player.play();
                return;
            }
            if (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) {
                Channel ch = masterCatalog.get(currentChannelIndex);
                // Channels whose slug or name contains "seriexion" are restarted through
                // playLinearChannelSegment instead of re-preparing the current item.
                if (ch != null && ((ch.getSlug() != null && ch.getSlug().contains("seriexion")) || (ch.getName() != null && ch.getName().toLowerCase().contains("seriexion")))) {
                    playLinearChannelSegment(ch);
                    return;
                }
            }
            // For other live streams, jump back to the live edge before preparing again.
            player.seekToDefaultPosition();
            player.prepare();
            player.setPlayWhenReady(true);
            player.play();
        } catch (Exception ignored) {}
    }

    private void initPlayer() {
        if (player != null) return;

        // Renderers sin extensiones, con fallback de decodificador
        androidx.media3.exoplayer.DefaultRenderersFactory renderersFactory = new androidx.media3.exoplayer.DefaultRenderersFactory(this)
                .setExtensionRendererMode(androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .setEnableDecoderFallback(true);

        // Playback starts once 1.2 s are buffered, or 2.2 s after a stall; loading keeps 10–22 s
        // ahead, and with time not prioritized it also stops at 8 MB even below 10 s.
        androidx.media3.exoplayer.DefaultLoadControl loadControl = new androidx.media3.exoplayer.DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        10000,  // minBufferMs
                        22000,  // maxBufferMs
                        1200,   // bufferForPlaybackMs
                        2200    // bufferForPlaybackAfterRebufferMs
                )
                .setTargetBufferBytes(8 * 1024 * 1024) // 8 MB
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false) // sin búfer hacia atrás
                .build();

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .build();
        livePlayerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // A stream that reaches READY resets both retry counters, so each new failure
                    // gets the full four retries.
                    tvStreamRetryCount = 0;
                    tvBufferingTicks = 0;
                    if (masterCatalog != null && currentChannelIndex < masterCatalog.size()) {
                        // Stored so the start-up autoplay can tune this channel again on the next start.
                        getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE)
                                .edit().putString("last_channel_id", masterCatalog.get(currentChannelIndex).getId()).apply();
                    }
                } else if (state == Player.STATE_ENDED) {
                    // Al terminar un capítulo se pasa al siguiente
                    if (currentPlayingEpisode != null && currentPlayingSeries != null) {
                        clearFinishedEpisodePosition();
                        // With no next episode, the series detail dialog opens instead.
                        if (!playNextSeriesEpisode(false)) showSeriesDetailDialog(currentPlayingSeries);
                    } else if (currentPlayingMovie != null) {
                        openRightGuideToMode(1);
                    } else {
                        recoverCurrentStreamSilently();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Falling behind the live window is recovered at once and does not count as a
                // retry.
                if (error.getCause() instanceof BehindLiveWindowException) {
                    recoverCurrentStreamSilently();
                    return;
                }
                // Up to four retries. The first in VOD refreshes the token off the main thread,
                // then posts the recovery back to the main looper; the rest wait 1.2 s.
                if (tvStreamRetryCount < 4) {
                    tvStreamRetryCount++;
                    if (tvStreamRetryCount == 1 && isVodActive()) {
                        // Primer reintento en VOD: refrescar el token fuera del hilo UI y recuperar el stream.
                        backgroundExecutor.execute(() -> {
                            ConfigManager.refreshAuthTokenSync(MainActivity.this);
                            // The media source is rebuilt so the retry carries the refreshed token.
                            tvStreamWatchdogHandler.postDelayed(() -> {
                                String vodUrl = currentPlayingEpisode != null ? currentPlayingEpisode.getVideoUrl() : currentPlayingMovie != null ? currentPlayingMovie.getVideoUrl() : null;
                                if (vodUrl != null && player != null) prepareAndPlayAuthMedia(vodUrl, player.getCurrentPosition());
                                else recoverCurrentStreamSilently();
                            }, 600L);
                        });
                        return;
                    }
                    tvStreamWatchdogHandler.postDelayed(() -> {
                        if (isVodActive()) recoverCurrentStreamSilently();
                        else {
                            // playChannelIndex resets the backup index; keep it so the next backup is tried.
                            int backupIndex = currentChannelBackupIndex;
                            playChannelIndex(currentChannelIndex);
                            currentChannelBackupIndex = backupIndex;
                        }
                    }, 1200);
                    return;
                }
                // After four failures, VOD keeps reconnecting, while live channels move on to
                // backup streams.
                tvStreamRetryCount = 0;
                if (isVodActive()) {
                    Toast.makeText(MainActivity.this, "Reconectando señal...", Toast.LENGTH_SHORT).show();
                    recoverCurrentStreamSilently();
                    return;
                }

                Channel currentCh = (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) ? masterCatalog.get(currentChannelIndex) : null;
                if (currentCh != null && currentCh.getBackupStreams() != null && currentChannelBackupIndex < currentCh.getBackupStreams().size()) {
                    String backupUrl = currentCh.getBackupStreams().get(currentChannelBackupIndex);
                    // The backup index advances even when the entry is blank, so that entry is
                    // never tried again for this channel.
                    currentChannelBackupIndex++;
                    if (backupUrl != null && !backupUrl.trim().isEmpty()) {
                        playChannelWithExplicitUrl(currentCh, backupUrl);
                        return;
                    }
                }

                // Sin respaldo disponible: pasar al siguiente canal
                tvStreamRetryCount = 0;
                    
                    if (masterCatalog != null && !masterCatalog.isEmpty()) {
                    // Wraps around: a failure on the last channel (size - 1) goes to channel 0.
                    int nextIdx = (currentChannelIndex < masterCatalog.size() - 1) ? currentChannelIndex + 1 : 0;
                        playChannelIndex(nextIdx);
                    }
            }
        });
        // Removing first keeps exactly one watchdog pending; the first check runs 4 s after the
        // player is built.
        tvStreamWatchdogHandler.removeCallbacks(tvStreamWatchdogRunnable);
        tvStreamWatchdogHandler.postDelayed(tvStreamWatchdogRunnable, 4000);

        // The catalog is still empty here, so this finds nothing; the start-up autoplay in
        // loadCatalogData resumes the last channel once the catalog is loaded.
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        String lastId = prefs.getString("last_channel_id", "");
        // Channel 0 is used when no channel was saved or the saved id is no longer in the catalog.
        int targetIndex = 0;
        if (!lastId.isEmpty()) {
            for (int i = 0; i < masterCatalog.size(); i++) {
                if (masterCatalog.get(i).getId().equals(lastId)) {
                    targetIndex = i;
                    break;
                }
            }
        }
        playChannelIndex(targetIndex);
    }

    private void showChannelErrorDialog(String reason) {
        if (isFinishing() || isDestroyed()) return;
        // The failed stream is stopped before the dialog is shown.
        if (player != null) player.stop();
        runOnUiThread(() -> {
            new AlertDialog.Builder(MainActivity.this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                    .setTitle("⚠️ Canal no disponible")
                    .setMessage("No se pudo reproducir este canal (" + reason + ").")
                    .setCancelable(true)
                    .setPositiveButton("Reintentar", (d, w) -> playChannelIndex(currentChannelIndex))
                    .setNegativeButton("Abrir Guía", (d, w) -> showRightGuide())
                    .setNeutralButton("Cerrar", null)
                    .show();
        });
    }

    private void playChannel(Channel channel) {
        if (channel == null) return;
        // Al sintonizar un canal se limpia el estado VOD.
        currentPlayingMovie = null;
        currentPlayingSeries = null;
        currentPlayingEpisode = null;
        currentSeriesEpisodes.clear();
        currentEpisodeIndex = -1;

        // Matching is by id first, then by case-insensitive slug or exact URL.
        for (int i = 0; i < masterCatalog.size(); i++) {
            if (masterCatalog.get(i).getId().equals(channel.getId())) {
                playChannelIndex(i);
                return;
            }
        }
        for (int i = 0; i < masterCatalog.size(); i++) {
            if (masterCatalog.get(i).getSlug().equalsIgnoreCase(channel.getSlug())
                    || (channel.getUrl() != null && masterCatalog.get(i).getUrl().equals(channel.getUrl()))) {
                playChannelIndex(i);
                break;
            }
        }
    }

    private void playChannelIndex(int index) {
        if (masterCatalog == null || index < 0 || index >= masterCatalog.size()) return;
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(prefs)) {
            if (player != null) {
                try { player.stop(); player.clearMediaItems(); } catch (Exception ignored) {}
            }
            runOnUiThread(this::showSupportDialog);
            return;
        }
        if (!isFullscreen && !isLiveStageMode()) {
            liveStartedOnce = true;
            setRightPanelMode(true);
            if (!"home".equals(currentStageMode)) {
                currentStageMode = "live";
                updateSidebarActiveState("live");
                if (tvStageSectionLabel != null) {
                    tvStageSectionLabel.setText(SxI18n.t(this, "stage_live"));
                }
            }
            if (mainHeroContainer != null) {
                mainHeroContainer.setVisibility(View.VISIBLE);
            }
        } else if (!isFullscreen) {
            setRightPanelMode(true);
        }

        currentChannelIndex = index;
        currentChannelBackupIndex = 0;
        currentPlayingMovie = null;
        currentPlayingSeries = null;
        currentPlayingEpisode = null;
        currentSeriesEpisodes.clear();
        currentEpisodeIndex = -1;
        updateVodOverlayButtons(false, false);
        updateTopNavTabStyles(0);
        scheduleRemoteSatelliteSync(2500);

        Channel currentChannel = masterCatalog.get(currentChannelIndex);
        activeChannelId = currentChannel.getId();
        updatePlayerFavoriteButton();
        startServicesTickerSchedule();

        if (ivPlayerWatermarkLogo != null) {
            ivPlayerWatermarkLogo.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
            ivPlayerWatermarkLogo.setImageResource(R.drawable.logo_seriexion);
        }
        updatePlayerReactionButtons("channel", currentChannel.getId());
        reportAnalyticsView("channel", currentChannel.getId(), currentChannel.getName(), currentChannel.getSlug());

        if (tvPlayerTitle != null) tvPlayerTitle.setText(currentChannel.getName());
        if (tvPlayerSubtitle != null) {
            String category = currentChannel.getCategory() != null ? currentChannel.getCategory() : "General";
            tvPlayerSubtitle.setText(category.toUpperCase(Locale.US) + " • SerieXion LIVE");
        }
        
        if (tvPlayerChannelBug != null) {
            tvPlayerChannelBug.setText("SERIEXION LIVE");
        }

        if (tvInfoChannelTitle != null) {
            tvInfoChannelTitle.setText(String.format(Locale.getDefault(), "CH %03d  %s", index + 1, currentChannel.getName()));
        }

        if (tvInfoChannelGenre != null) {
            String c = currentChannel.getCategory() != null ? currentChannel.getCategory() : "General";
            tvInfoChannelGenre.setText("• " + SxI18n.t(this, "badge_live") + "  " + c);
        }

        if (ivInfoBarLogo != null) {
            if (currentChannel.getLogo() != null && !currentChannel.getLogo().isEmpty()) {
                Glide.with(this).load(currentChannel.getLogo()).dontAnimate().placeholder(R.drawable.logo_seriexion).error(R.drawable.logo_seriexion).into(ivInfoBarLogo);
            } else {
                ivInfoBarLogo.setImageResource(R.drawable.logo_seriexion);
            }
        }

        if (tvInfoCurrentShow != null) {
            tvInfoCurrentShow.setText("📺 " + SxI18n.t(this, "bottom_now_prefix") + " " + currentChannel.getName() + " HD");
        }

        if (tvInfoNextShow != null) {
            tvInfoNextShow.setText(SxI18n.t(this, "bottom_next_prefix") + " " + SxI18n.t(this, "bottom_continuous_247"));
        }

        if (imgPlayerChannelLogo != null) {
            if (currentChannel.getLogo() != null && !currentChannel.getLogo().isEmpty()) {
                Glide.with(this).load(currentChannel.getLogo()).dontAnimate().placeholder(R.drawable.logo_seriexion).error(R.drawable.logo_seriexion).into(imgPlayerChannelLogo);
            } else {
                imgPlayerChannelLogo.setImageResource(R.drawable.logo_seriexion);
            }
        }

        if (rightGuideAdapter != null) rightGuideAdapter.setActiveChannelId(currentChannel.getId());
        if (quickHomeAdapter != null) quickHomeAdapter.setActiveChannelId(currentChannel.getId());

        if ((currentChannel.getSlug() != null && currentChannel.getSlug().contains("seriexion")) || 
            (currentChannel.getName() != null && currentChannel.getName().toLowerCase().contains("seriexion"))) {

            if (ivInfoBarLogo != null) ivInfoBarLogo.setImageResource(R.drawable.logo_seriexion);
            if (imgPlayerChannelLogo != null) imgPlayerChannelLogo.setImageResource(R.drawable.logo_seriexion);
            
            // The linear channel resolves its current segment from the server
            playLinearChannelSegment(currentChannel);
            if (isFullscreen) showFullscreenControls();
            return;
        }

        if (currentChannel.getUrl() == null || currentChannel.getUrl().isEmpty()) {
            Toast.makeText(this, currentChannel.getName() + ": " + SxI18n.t(this, "badge_review"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (player != null) {
            player.stop();
        }
        if (livePlayerView != null && livePlayerView.getPlayer() != player) {
            livePlayerView.setPlayer(player);
        }

        Map<String, String> reqHeaders = new HashMap<>();
        String jwtToken = prefs.getString("tv_auth_token", "").trim();
        String appVersion = ConfigManager.getAppVersionName(this);
        int appBuild = ConfigManager.getAppBuildCode(this);

        if (!jwtToken.isEmpty() && isServiceHostUrl(currentChannel.getUrl())) {
            reqHeaders.put("Authorization", "Bearer " + jwtToken);
        }

        reqHeaders.put("X-App-Build", String.valueOf(appBuild));
        reqHeaders.put("X-App-Version", appVersion);
        reqHeaders.put("X-App-Platform", "tv");
        if (currentChannel.getReferer() != null && !currentChannel.getReferer().isEmpty()) {
            reqHeaders.put("Referer", currentChannel.getReferer());
            reqHeaders.put("Origin", currentChannel.getReferer());
        }

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; GoogleTV; SmartTV; StreamTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36")
                .setDefaultRequestProperties(reqHeaders)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);

        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(new MediaItem.Builder()
                        .setUri(Uri.parse(currentChannel.getUrl()))
                        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                                .setMaxPlaybackSpeed(1.02f)
                                .setMinPlaybackSpeed(0.98f)
                                .build())
                        .build());

        if (player != null) {
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }

        if (isFullscreen) showFullscreenControls();
    }

    private void playLinearChannelSegment(Channel channel) {
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        if (isTvAccessBlocked(prefs)) {
            if (player != null) {
                try { player.stop(); player.clearMediaItems(); } catch (Exception ignored) {}
            }
            runOnUiThread(this::showSupportDialog);
            return;
        }
        String jwtToken = prefs.getString("tv_auth_token", "").trim();

        if (player != null) player.stop();
        if (livePlayerView != null && livePlayerView.getPlayer() != player) {
            livePlayerView.setPlayer(player);
        }

        backgroundExecutor.execute(() -> {
            String segmentTitle = "SerieXion Cine 24/7";
            String apiAccessState = "";
            String segmentUrl = null;
            long seekOffsetMs = 0;
            boolean apiLocked = false;
            try {
                URL url = new URL("https://tv-service.example/api/seriexion/linear-channel");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                ConfigManager.applyTvVersionHeaders(this, conn);
                if (!jwtToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + jwtToken);
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                );
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject apiResponse = new JSONObject(sb.toString());

                apiLocked = apiResponse.optBoolean("locked", false);
                apiAccessState = apiResponse.optString("access_state", "");
                JSONObject chObj = apiResponse.optJSONObject("channel");

                if (chObj != null) {
                    JSONObject segmentObj = chObj.optJSONObject("current_segment");
                    if (segmentObj != null) {
                        String mediaUrl = segmentObj.optString("media_url");
                        long seekOffsetSeconds = segmentObj.optLong("seek_offset", 0);
                        String title = segmentObj.optString("title");
                        if (mediaUrl != null && !mediaUrl.isEmpty()) {
                            if (!mediaUrl.startsWith("http")) {
                                segmentUrl = "https://tv-service.example" + mediaUrl;
                            } else {
                                segmentUrl = mediaUrl;
                            }
                            seekOffsetMs = seekOffsetSeconds * 1000;
                            if (title != null && !title.isEmpty()) {
                                segmentTitle = title;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("TV_LINEAR", "Error fetching linear channel", e);
            }

            if (apiLocked && ("TRIAL_EXPIRED".equalsIgnoreCase(apiAccessState) || "VIP_EXPIRED".equalsIgnoreCase(apiAccessState) || "ACCOUNT_SUSPENDED".equalsIgnoreCase(apiAccessState) || "PAYMENT_VERIFICATION_HOLD".equalsIgnoreCase(apiAccessState) || "ACCOUNT_DELETED".equalsIgnoreCase(apiAccessState) || "PREVIEW_LIMIT_REACHED".equalsIgnoreCase(apiAccessState))) {
                runOnUiThread(() -> {
                    if (player != null) {
                        try { player.stop(); player.clearMediaItems(); } catch (Exception ignored) {}
                    }
                    showSupportDialog();
                });
                return;
            }

            // Without a server segment the default stream is played from the start
            final String safeUrl = segmentUrl != null ? segmentUrl : "https://tv-service.example/api/iptv/stream/seriexion.mp4";
            final long safeSeekMs = seekOffsetMs;
            final String safeTitle = segmentTitle;

            runOnUiThread(() -> {
                if (activeChannelId == null || !activeChannelId.equals(channel.getId())) return;
                if (tvPlayerSubtitle != null) tvPlayerSubtitle.setText(safeTitle + " • EN VIVO 24/7");
                if (tvInfoCurrentShow != null) tvInfoCurrentShow.setText("🎬 Ahora: " + safeTitle);

                if (player != null) {
                    Map<String, String> reqHeaders = new HashMap<>();
                    String appVersion = ConfigManager.getAppVersionName(this);
                    int appBuild = ConfigManager.getAppBuildCode(this);
                    reqHeaders.put("X-App-Build", String.valueOf(appBuild));
                    reqHeaders.put("X-App-Version", appVersion);
                    reqHeaders.put("X-App-Platform", "tv");
                    if (!jwtToken.isEmpty() && isServiceHostUrl(safeUrl)) {
                        reqHeaders.put("Authorization", "Bearer " + jwtToken);
                    }

                    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                            .setUserAgent("Mozilla/5.0 (Linux; GoogleTV; SmartTV; StreamTV-App/" + appVersion + ") AppleWebKit/537.36 Chrome/124.0.0.0 Safari/537.36")
                            .setDefaultRequestProperties(reqHeaders)
                            .setAllowCrossProtocolRedirects(true)
                            .setConnectTimeoutMs(15000)
                            .setReadTimeoutMs(15000);

                    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
                    MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(Uri.parse(safeUrl)));

                    player.setMediaSource(mediaSource);
                    player.prepare();
                    if (safeSeekMs > 0) {
                        player.seekTo(safeSeekMs);
                    }
                    player.setPlayWhenReady(true);
                }
            });
        });
    }

    private void playChannelWithExplicitUrl(Channel channel, String url) {
        if (channel == null || url == null || url.isEmpty()) return;

        if (player != null) {
            player.stop();
        }

        Map<String, String> reqHeaders = new HashMap<>();
        if (channel.getReferer() != null && !channel.getReferer().isEmpty()) {
            reqHeaders.put("Referer", channel.getReferer());
            reqHeaders.put("Origin", channel.getReferer());
        }

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/124.0.0.0")
                .setDefaultRequestProperties(reqHeaders)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);

        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(new MediaItem.Builder()
                        .setUri(Uri.parse(url))
                        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                                .setMaxPlaybackSpeed(1.02f)
                                .setMinPlaybackSpeed(0.98f)
                                .build())
                        .build());

        if (player != null) {
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    private boolean isPlayerFocused() {
        if (playerHeroBox == null) return false;
        if (playerHeroBox.isFocused()) return true;
        if (viewPlayerClickOverlay != null && viewPlayerClickOverlay.isFocused()) return true;
        if (livePlayerView != null && livePlayerView.isFocused()) return true;
        View focused = getCurrentFocus();
        if (focused != null) {
            ViewParent parent = focused.getParent();
            while (parent != null) {
                if (parent == playerHeroBox) return true;
                parent = parent.getParent();
            }
        }
        return false;
    }

    private void onPlayerClicked() {
        if (!isFullscreen) {
            toggleFullscreen();
        } else {
            if (!isControlsVisible) {
                showFullscreenControls();
            } else {
                hideFullscreenControls();
            }
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private static boolean isServiceHostUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals("tv-service.example") || host.endsWith(".tv-service.example");
    }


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
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                mainHeroContainer.setLayoutParams(params);
            }
            if (rightPreviewFrame != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                rightPreviewFrame.setLayoutParams(params);
            }
            if (playerHeroBox != null) {
                playerHeroBox.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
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
                LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(114));
                previewParams.topMargin = dpToPx(5);
                rightPreviewFrame.setLayoutParams(previewParams);
            }
            if (playerHeroBox != null) {
                playerHeroBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
            controlsHideHandler.postDelayed(hideControlsRunnable, CONTROLS_AUTOHIDE_MS); // Hide after 4 seconds unless VOD is paused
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
        int tab = (currentPlayingSeries != null) ? 2 : (currentPlayingMovie != null ? 1 : 0);
        openRightGuideToMode(tab);
    }

    private void openRightGuideToMode(int tab) {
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
        if (tab == 0 && filteredCatalog.isEmpty() && currentSearchQuery.isEmpty() && !masterCatalog.isEmpty()) {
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
        if (tab == 0 && !focusId.isEmpty()) {
            int foundIdx = -1;
            for (int i = 0; i < filteredCatalog.size(); i++) {
                if (focusId.equals(filteredCatalog.get(i).getId())) {
                    foundIdx = i;
                    break;
                }
            }
            // A remembered channel that the current filter dropped falls back to the first row.
            finalInitPos = (foundIdx >= 0) ? foundIdx : 0;
        } else if (tab == 0 && lastGuideScrollPos >= 0 && lastGuideScrollPos < filteredCatalog.size()) {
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
        switchRightGuideTab(tab); // Setup initial tab correctly

        // Position the channel list before the slide-in animation starts
        if (tab == 0 && rvRightGuideChannels != null && !filteredCatalog.isEmpty()) {
            RecyclerView.LayoutManager lm = rvRightGuideChannels.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(finalInitPos, finalScrollOffset);
            }
        }
        rightChannelGuideLayout.animate().translationX(0).setDuration(180).withEndAction(() -> {
            // Posting runs the focus step after the frame that finishes the animation, when rows
            // have their final positions.
            rightChannelGuideLayout.post(() -> {
                // The SEARCH key focuses the search box during the slide: it keeps the focus.
                if (tab == 0 && etChannelSearch != null && etChannelSearch.hasFocus()) return;
                if (etChannelSearch != null) {
                    etChannelSearch.clearFocus();
                }
                // Focus the list of the opened tab
                if (tab == 2 && rvRightGuideSeries != null) {
                    rvRightGuideSeries.requestFocus();
                } else if (tab == 1 && rvRightGuideMovies != null) {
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

    /**
     * Attaches click and DPAD key listeners to every navigation control. Views that are null are
     * skipped.
     */
    private void setupNavigationAndButtons() {

        View btnHamburger = findViewById(R.id.btnHamburgerMenu);
        // Optional views are null-checked, so a layout without them still completes setup.
        if (btnHamburger != null) btnHamburger.setOnClickListener(v -> toggleDrawer());

        View btnCloseDrawer = findViewById(R.id.btnCloseDrawer);
        if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> toggleDrawer());

        View btnOpenGuide = findViewById(R.id.btnOpenFullGuideFromHome);
        if (btnOpenGuide != null) btnOpenGuide.setOnClickListener(v -> toggleRightGuide());

        View btnCloseRightGuide = findViewById(R.id.btnCloseRightGuide);
        if (btnCloseRightGuide != null) btnCloseRightGuide.setOnClickListener(v -> toggleRightGuide());

        // These views are looked up without a null check, so each ID must exist in the layout.
        // Otherwise setup throws before the remaining listeners are attached.
        findViewById(R.id.tabHome).setOnClickListener(v -> {
            if (mainContentScrollView != null) {
                mainContentScrollView.smoothScrollTo(0, 0);
            }
        });
        findViewById(R.id.tabLiveTv).setOnClickListener(v -> switchTvStageMode("live"));
        findViewById(R.id.tabMovies).setOnClickListener(v -> switchTvStageMode("movies"));
        findViewById(R.id.tabSeries).setOnClickListener(v -> switchTvStageMode("series"));

        if (sideNavHome != null) {
            sideNavHome.setOnClickListener(v -> switchTvStageMode("home"));
        }
        if (sideNavMovies != null) {
            sideNavMovies.setOnClickListener(v -> switchTvStageMode("movies"));
        }
        if (sideNavSeries != null) {
            sideNavSeries.setOnClickListener(v -> switchTvStageMode("series"));
        }
        if (sideNavLiveTv != null) {
            sideNavLiveTv.setOnClickListener(v -> switchTvStageMode("live"));
        }
        if (sideNavNews != null) {
            sideNavNews.setOnClickListener(v -> switchTvStageMode("news"));
        }
        if (sideNavSports != null) {
            sideNavSports.setOnClickListener(v -> switchTvStageMode("sports"));
        }
        if (sideNavKids != null) {
            sideNavKids.setOnClickListener(v -> switchTvStageMode("kids"));
        }
        if (sideNavDocs != null) {
            sideNavDocs.setOnClickListener(v -> switchTvStageMode("docs"));
        }
        if (sideNavMyList != null) {
            sideNavMyList.setOnClickListener(v -> switchTvStageMode("favorites"));
        }
        if (sideNavProfile != null) {
            sideNavProfile.setOnClickListener(v -> {
                // The drawer is closed before the dialog opens, so the dialog is not left stacked
                // over an open sidebar.
                closeSidebarDrawer(false);
                showRegistrationDialog();
            });
        }
        if (sideNavRequestChannel != null) {
            sideNavRequestChannel.setOnClickListener(v -> {
                closeSidebarDrawer(false);
                showRequestChannelDialog();
            });
        }
        if (sideNavLanguage != null) {
            sideNavLanguage.setOnClickListener(v -> {
                closeSidebarDrawer(false);
                showLanguagePickerDialog();
            });
        }
        
        if (btnCloseTvLeftSidebar != null) {
            btnCloseTvLeftSidebar.setOnClickListener(v -> closeSidebarDrawer(true));
        }
        
        if (btnTvMenuToggle != null) {
            btnTvMenuToggle.setOnClickListener(v -> toggleSidebarDrawer());
            
            // Add DPAD right focus event to open drawer
            btnTvMenuToggle.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        openSidebarDrawer();
                        return true;
                    }
                }
                return false;
            });
        }
        
        if (btnLanguageHeader != null) {
            btnLanguageHeader.setOnClickListener(v -> showLanguagePickerDialog());
        }
        if (btnPlayerRequestChannel != null) {
            btnPlayerRequestChannel.setOnClickListener(v -> showRequestChannelDialog());
        }

        // DPAD right inside the sidebar closes it
        View.OnKeyListener sideNavKeyListener = (v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    closeSidebarDrawer(true);
                    return true;
                }
            }
            return false;
        };

        // The close button gets both the click listener and this key listener, so either OK or
        // DPAD right closes the drawer.
        if (btnCloseTvLeftSidebar != null) btnCloseTvLeftSidebar.setOnKeyListener(sideNavKeyListener);
        if (sideNavHome != null) sideNavHome.setOnKeyListener(sideNavKeyListener);
        if (sideNavLiveTv != null) sideNavLiveTv.setOnKeyListener(sideNavKeyListener);
        if (sideNavMovies != null) sideNavMovies.setOnKeyListener(sideNavKeyListener);
        if (sideNavSeries != null) sideNavSeries.setOnKeyListener(sideNavKeyListener);
        if (sideNavNews != null) sideNavNews.setOnKeyListener(sideNavKeyListener);
        if (sideNavSports != null) sideNavSports.setOnKeyListener(sideNavKeyListener);
        if (sideNavKids != null) sideNavKids.setOnKeyListener(sideNavKeyListener);
        if (sideNavDocs != null) sideNavDocs.setOnKeyListener(sideNavKeyListener);
        if (sideNavMyList != null) sideNavMyList.setOnKeyListener(sideNavKeyListener);
        if (sideNavProfile != null) sideNavProfile.setOnKeyListener(sideNavKeyListener);
        if (sideNavRequestChannel != null) sideNavRequestChannel.setOnKeyListener(sideNavKeyListener);
        if (sideNavLanguage != null) sideNavLanguage.setOnKeyListener(sideNavKeyListener);
        if (cardSidebarVip != null) cardSidebarVip.setOnKeyListener(sideNavKeyListener);

        if (tileCatMovies != null) tileCatMovies.setOnClickListener(v -> switchTvStageMode("movies"));
        if (tileCatSeries != null) tileCatSeries.setOnClickListener(v -> switchTvStageMode("series"));
        if (tileCatLiveTv != null) tileCatLiveTv.setOnClickListener(v -> switchTvStageMode("live"));
        if (tileCatSports != null) tileCatSports.setOnClickListener(v -> switchTvStageMode("sports"));
        if (tileCatNews != null) tileCatNews.setOnClickListener(v -> switchTvStageMode("news"));
        if (tileCatKids != null) tileCatKids.setOnClickListener(v -> switchTvStageMode("kids"));
        if (tileCatDocs != null) tileCatDocs.setOnClickListener(v -> switchTvStageMode("docs"));

        if (btnHeroPrev != null) btnHeroPrev.setOnClickListener(v -> stepHeroSlide(-1));
        if (btnHeroNext != null) btnHeroNext.setOnClickListener(v -> stepHeroSlide(1));
        if (btnHeroPlay != null) btnHeroPlay.setOnClickListener(v -> playCurrentHeroSlide());
        if (btnHeroMyList != null) btnHeroMyList.setOnClickListener(v -> toggleCurrentHeroFavorite());
        if (btnHeroMoreInfo != null) btnHeroMoreInfo.setOnClickListener(v -> showCurrentHeroInfo());
        if (cardSidebarVip != null) cardSidebarVip.setOnClickListener(v -> showSupportDialog());
        if (nowPlayingInfoBar != null) nowPlayingInfoBar.setOnClickListener(v -> switchTvStageMode("live"));
        if (btnViewAllSeries != null) btnViewAllSeries.setOnClickListener(v -> {
            // The series row is focused when it exists; otherwise the guide opens in mode 2, the
            // same mode the Series drawer item uses.
            if (rvSeriesRow != null) {
                rvSeriesRow.requestFocus();
            } else {
                openRightGuideToMode(2);
            }
        });
        if (btnNotifyHeader != null) btnNotifyHeader.setOnClickListener(v -> {
            // For example, version name 2.1 and build 40 give "SERIEXION Smart TV v2.1 (Build
            // 40)".
            String versionLine = "SERIEXION Smart TV v" + ConfigManager.getAppVersionName(this) + " (Build " + ConfigManager.getAppBuildCode(this) + ")";
            String message;
            // A broadcast notice always wins; otherwise a fresh sync shows "no new notices", and
            // only a stale or failed sync asks for a new one. The message is built before the sync
            // runs, so it shows the state as of the click.
            if (lastBroadcastNoticeText != null && !lastBroadcastNoticeText.isEmpty()) {
                message = lastBroadcastNoticeText + "\n\n" + versionLine + "\n" + formatSatelliteSyncSummary();
            } else if (isSatelliteSyncFresh()) {
                message = "Sin avisos nuevos.\n\n" + versionLine + "\n" + formatSatelliteSyncSummary();
            } else if (!lastSatelliteSyncError.isEmpty()) {
                message = "Error de comunicación con el servidor (" + lastSatelliteSyncError + ").\n"
                        + "No se pudo verificar si existen avisos o actualizaciones.\n\n"
                        + versionLine + "\nReintentando sincronización ahora...";
                // A delay of 0 requests the sync right away. The dialog still opens without
                // waiting for the result, so the user must reopen it to see the outcome.
                scheduleRemoteSatelliteSync(0L);
            } else {
                message = "Sin sincronización reciente confirmada con el servidor.\n\n"
                        + versionLine + "\n" + formatSatelliteSyncSummary()
                        + "\nVerificando conexión ahora...";
                scheduleRemoteSatelliteSync(0L);
            }
            new AlertDialog.Builder(this)
                .setTitle("🔔 Notificaciones SERIEXION")
                .setMessage(message)
                .setPositiveButton("Entendido", null)
                .show();
        });

        findViewById(R.id.tabApps).setOnClickListener(v -> findViewById(R.id.rvAppsPrincipales).requestFocus());

        // Header icon triggers
        View btnSearch = findViewById(R.id.btnSearchHeader);
        if (btnSearch != null) btnSearch.setOnClickListener(v -> toggleRightGuide());
        View btnSettings = findViewById(R.id.btnSettingsHeader);
        if (btnSettings != null) btnSettings.setOnClickListener(v -> showSettingsDialog());

        // Drawer Items
        findViewById(R.id.menuItemHome).setOnClickListener(v -> {
            toggleDrawer();
            if (mainContentScrollView != null) {
                mainContentScrollView.smoothScrollTo(0, 0);
            }
        });
        findViewById(R.id.menuItemLive).setOnClickListener(v -> { toggleDrawer(); toggleRightGuide(); });
        findViewById(R.id.menuItemMovies).setOnClickListener(v -> { toggleDrawer(); openRightGuideToMode(1); });
        findViewById(R.id.menuItemSeries).setOnClickListener(v -> { toggleDrawer(); openRightGuideToMode(2); });
        findViewById(R.id.menuItemApps).setOnClickListener(v -> { toggleDrawer(); findViewById(R.id.rvAppsPrincipales).requestFocus(); });

        findViewById(R.id.menuItemFiles).setOnClickListener(v -> { toggleDrawer(); launchFileManager(); });
        findViewById(R.id.menuItemMusic).setOnClickListener(v -> { toggleDrawer(); launchMusicPlayer(); });
        findViewById(R.id.menuItemBrowser).setOnClickListener(v -> { toggleDrawer(); launchBrowser("https://tvportal.example"); });
        findViewById(R.id.menuItemApkStore).setOnClickListener(v -> { toggleDrawer(); launchApkInstaller(); });
        findViewById(R.id.menuItemServices).setOnClickListener(v -> { toggleDrawer(); launchBrowser("https://tvportal.example/servicios"); });
        findViewById(R.id.menuItemSettings).setOnClickListener(v -> { toggleDrawer(); showSettingsDialog(); });
    }

    /**
     * The dialog title joins both parts, as in "Película • Canal 5". The positive button only
     * shows a toast.
     */
    private void showMediaDialog(String title, String channelName, String metadata) {
        new AlertDialog.Builder(this)
            .setTitle(title + " • " + channelName)
            .setMessage(metadata + "\n\nSeñal en alta definición lista para streaming.")
            .setPositiveButton("Reproducir en SerieXion", (d, w) -> Toast.makeText(this, "Iniciando " + channelName + "...", Toast.LENGTH_SHORT).show())
            .setNegativeButton("Cerrar", null)
            .show();
    }

    private void showSettingsDialog() {
        // Reads from a private preference file. If the file name or keys change, the values fall
        // back to the defaults and the account shows as unregistered.
        SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isRegistered = prefs.getBoolean("tv_user_registered", false);
        // A registered user with no stored values renders as "@VIP ()", because the username
        // defaults to "VIP" and the email to an empty string.
        String accountStatus = isRegistered ? "@" + prefs.getString("tv_username", "VIP") + " (" + prefs.getString("tv_email", "") + ")" : "Sin vincular (Pulsa Mi Cuenta)";

        new AlertDialog.Builder(this)
            .setTitle("⚙ Ajustes • SERIEXION Smart TV OS")
            .setMessage("Versión: " + ConfigManager.getAppVersionName(this) + " (Build " + ConfigManager.getAppBuildCode(this) + " - Smart TV OS)\n"
                + "Cuenta: " + accountStatus + "\n"
                + "Catálogo SerieXion: " + masterCatalog.size() + " Canales HD\n"
                + "Favoritos Guardados: " + favoriteSlugs.size() + "\n"
                + "Satélite Central: tvportal.example · " + formatSatelliteSyncSummary())
            .setPositiveButton(SxI18n.t(this, "nav_profile"), (d, w) -> showRegistrationDialog())
            .setNeutralButton("🌐 Idioma / Language", (d, w) -> showLanguagePickerDialog())
            .setNegativeButton(SxI18n.t(this, "close"), null)
            .show();
    }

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
            builder.setPositiveButton("📨 Enviar Mensaje al Admin", (dialog, which) -> {
                String msg = nameInput.getText().toString().trim();
                // An empty comment sends nothing and just closes the dialog.
                if (!msg.isEmpty()) {
                    sendTvCommentToAdminAsync(username, msg);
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
                        .remove("tv_auth_token")
                        .remove("tv_refresh_token")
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
                    payload.put("password", new java.math.BigInteger(130, new java.security.SecureRandom()).toString(32));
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
                .remove("tv_refresh_token")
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

        // ======= Si llega con un APK en disco Y permiso otorgado → abrir instalador =======
        if (pendingTvOtaApkFile != null && pendingTvOtaApkFile.exists()) {
            // Before API 26 there is no per-app install permission to check. From 26 on, the
            // installer opens only once the user has granted it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                File apkToInstall = pendingTvOtaApkFile;
                // The pending file is cleared before launching, so a later resume does not open
                // the installer again for the same APK.
                pendingTvOtaApkFile = null;
                launchTvPackageInstaller(apkToInstall);
            }
        }

        // ======= Si la actualización es obligatoria, no dejarle escapar =======
        // No reaparecer mientras hay descarga en curso.
        if (!isTvOtaDownloadInProgress && mandatoryUpdatePending && lastRemoteUpdateResponse != null) {
            if (activeTvUpdateDialog == null || !activeTvUpdateDialog.isShowing()) {
                // El diálogo fue cerrado → volver a abrirlo
                isTvUpdateDialogShowing = false;
                checkAppVersionUpdate(lastRemoteUpdateResponse);
            }
        }

        // ======= Registration: resume or restart Google polling =======
        if (activeTvDeviceCode != null) {
            // Pairing dialog is already open — resume Google polling after app switch
            tvGooglePollHandler.removeCallbacks(tvGooglePollRunnable);
            tvGooglePollHandler.post(tvGooglePollRunnable);
        }

        // ======= Si no está registrado, bloquear y mostrar registro =======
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
            // paused stays paused. A player stopped in onStop is prepared again at its position,
            // so play / OK can start it from there.
            if (player != null && player.getPlaybackState() == androidx.media3.common.Player.STATE_IDLE) {
                player.prepare();
            }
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
                // Home Layout Control (Series Row)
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
                            LinearLayout seriesParent = (LinearLayout) layoutTvSeriesSection.getParent();
                            seriesParent.removeView(layoutTvSeriesSection); // Seguridad absoluta contra crasheos
                            // The view has already been removed at this point, so the child count
                            // excludes it. "row_3" puts it second, or first if it is the only
                            // child, and every other value puts it first.
                            int targetIndex = "row_3".equals(pos) ? Math.min(1, seriesParent.getChildCount()) : 0;
                            seriesParent.addView(layoutTvSeriesSection, targetIndex);
                            lastTvHomePos = pos;
                        }
                    }
                }

                // Remote Shortcuts Rendering (Left Sidebar & Top Header)
                JSONArray shortcuts = control.optJSONArray("remote_shortcuts");
                // Rebuilds the buttons only when the JSON text of the array changes. A missing
                // array and an empty array both give "[]", and the initial empty signature makes the
                // first payload always render.
                String shortcutsSignature = shortcuts != null ? shortcuts.toString() : "[]";
                if (!shortcutsSignature.equals(lastTvShortcutsSignature)) {
                    lastTvShortcutsSignature = shortcutsSignature;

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

                // Procesar comandos pendientes procedentes del mando remoto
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
            // Focus is posted so that it runs after the visibility change has been laid out. Any
            // stage not listed falls back to the home item.
            targetFocus.post(targetFocus::requestFocus);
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
                lastTarget.post(lastTarget::requestFocus);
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

    /**
     * Applies translated strings to all main static texts according to current active language preference.
     */
    private void applyLocalizedUi() {
        // The language is read fresh on every call and stored, so lastAppliedLang always matches
        // the text this pass writes. Only "en" flips the inline literals; every other code,
        // including pt and fr, gets the Spanish literal, while SxI18n.t lookups follow the active
        // language.
        lastAppliedLang = SxI18n.getActiveLang(this);
        boolean en = "en".equalsIgnoreCase(lastAppliedLang);

        // Sidebar (Spanish default, or English when English is active)
        if (sideNavHome != null) sideNavHome.setText(en ? "Home" : "Inicio");
        if (sideNavLiveTv != null) sideNavLiveTv.setText(en ? "Live TV" : "TV en Vivo");
        if (sideNavMovies != null) sideNavMovies.setText(en ? "Movies" : "Películas");
        if (sideNavSeries != null) sideNavSeries.setText("Series");
        if (sideNavNews != null) sideNavNews.setText(SxI18n.t(this, "nav_news"));
        if (sideNavSports != null) sideNavSports.setText(SxI18n.t(this, "nav_sports"));
        if (sideNavKids != null) sideNavKids.setText(SxI18n.t(this, "nav_kids"));
        if (sideNavDocs != null) sideNavDocs.setText(SxI18n.t(this, "nav_docs"));
        if (sideNavMyList != null) sideNavMyList.setText(en ? "My List" : "Mi Lista");
        if (sideNavProfile != null) sideNavProfile.setText(en ? "Account" : "Cuenta");
        if (sideNavRequestChannel != null) sideNavRequestChannel.setText(en ? "Request" : "Solicitar");
        if (sideNavLanguage != null) sideNavLanguage.setText(en ? "Language" : "Idioma");

        if (tvSidebarBrandSub != null) tvSidebarBrandSub.setText("TV");

        // The VIP flag is read from preferences on each call. The file name and key must match
        // wherever the flag is written, or the box falls back to non-VIP.
        android.content.SharedPreferences localSp = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        boolean isVip = localSp.getBoolean("tv_is_vip", false);

        // VIP Box
        if (tvSidebarVipTitle != null) tvSidebarVipTitle.setText(isVip ? "SERIEXION Premium" : (en ? "Go VIP" : "Hazte VIP"));
        // The description is the same for VIP and non-VIP users; only the language changes it.
        if (tvSidebarVipDesc != null) tvSidebarVipDesc.setText(en 
                ? "✓ No ads\n✓ More providers\n✓ Ultra HD quality"
                : "✓ Sin anuncios\n✓ Más proveedores\n✓ Calidad Ultra HD");
        if (tvSidebarVipCta != null) tvSidebarVipCta.setText(isVip ? (en ? "Manage plan" : "Gestionar plan") : (en ? "Activate now" : "Activar ahora"));

        // Header
        if (btnSearchHeader != null) btnSearchHeader.setText("");
        if (btnLanguageHeader != null) btnLanguageHeader.setText(SxI18n.langBadge(this));


        // Hero actions
        if (btnHeroPlay != null) btnHeroPlay.setText(en ? "▶  Explore" : "▶  Explorar");
        if (btnHeroMyList != null) btnHeroMyList.setText(en ? "+ My List" : "+ Mi Lista");
        if (btnHeroMoreInfo != null) btnHeroMoreInfo.setText(en ? "ⓘ  More info" : "ⓘ  Más info");
        if (btnPlayerRequestChannel != null) btnPlayerRequestChannel.setText(SxI18n.t(this, "btn_request_short"));

        // Category tiles
        if (tvTileCatMovies != null) tvTileCatMovies.setText(SxI18n.t(this, "tile_movies"));
        if (tvTileCatSeries != null) tvTileCatSeries.setText(SxI18n.t(this, "tile_series"));
        if (tvTileCatLive != null) tvTileCatLive.setText(SxI18n.t(this, "tile_live"));
        if (tvTileCatSports != null) tvTileCatSports.setText(SxI18n.t(this, "tile_sports"));
        if (tvTileCatNews != null) tvTileCatNews.setText(SxI18n.t(this, "tile_news"));
        if (tvTileCatKids != null) tvTileCatKids.setText(SxI18n.t(this, "tile_kids"));
        if (tvTileCatDocs != null) tvTileCatDocs.setText(SxI18n.t(this, "tile_docs"));

        // Row titles
        if (tvMoviesRow1Title != null && !"movies".equals(currentStageMode) && !"favorites".equals(currentStageMode)) {
            tvMoviesRow1Title.setText(en ? "Most Watched Movies" : "Películas más vistas");
        }
        // Same rule for series and favorites mode: the series row title is kept as it is.
        if (tvSeriesRowTitle != null && !"series".equals(currentStageMode) && !"favorites".equals(currentStageMode)) {
            tvSeriesRowTitle.setText(en ? "Featured Series" : "Series destacadas");
        }
        updateKpiStrip();

        
        // Movie row titles
        if (tvMoviesRow2Title != null) tvMoviesRow2Title.setText(SxI18n.t(this, "row_recommended_movies"));
        if (tvMoviesRow3Title != null) tvMoviesRow3Title.setText(SxI18n.t(this, "row_action_scifi"));
        if (tvMoviesRow4Title != null) tvMoviesRow4Title.setText(SxI18n.t(this, "row_all_movies"));

        // Bottom labels
        if (tvBottomQualityLabel != null) tvBottomQualityLabel.setText(SxI18n.t(this, "bottom_live_quality"));
        if (tvDrawerMainMenuTitle != null) tvDrawerMainMenuTitle.setText(SxI18n.t(this, "drawer_main_menu"));
        if (tvSearchEmptyLabel != null) tvSearchEmptyLabel.setText(SxI18n.t(this, "search_empty"));
        if (tvSplashStatus != null) tvSplashStatus.setText(SxI18n.t(this, "splash_starting"));
        
        // Overlay quick buttons
        if (btnOverlayMovies != null) btnOverlayMovies.setText(SxI18n.t(this, "player_catalog_btn"));
        if (btnOverlayEpisodes != null) btnOverlayEpisodes.setText(SxI18n.t(this, "player_episodes_btn"));
        if (btnOverlayNextEp != null) btnOverlayNextEp.setText(SxI18n.t(this, "player_next_ep_btn"));
        if (tvPlayerLiveBadgeInfo != null) tvPlayerLiveBadgeInfo.setText(SxI18n.t(this, "player_live_hd"));

        // Guide modal labels
        if (tabGuideChannels != null) tabGuideChannels.setText(SxI18n.t(this, "guide_tab_tv"));
        if (tabGuideMovies != null) tabGuideMovies.setText(SxI18n.t(this, "guide_tab_movies"));
        if (tabGuideSeries != null) tabGuideSeries.setText(SxI18n.t(this, "guide_tab_series"));
        if (etChannelSearch != null) etChannelSearch.setHint(SxI18n.t(this, "guide_search_hint"));
        if (tvGuideHeaderTitle != null) tvGuideHeaderTitle.setText(SxI18n.t(this, "guide_title_tv"));
        
        if (tvGuideChannelCount != null && filteredCatalog != null) {
            // An empty filtered list falls back to the master size. With no filter and 1234 master
            // channels this shows "1,234" or "1.234", depending on the device locale's grouping. A
            // filter that matched nothing also shows the master count.
            int c = filteredCatalog.isEmpty() ? masterCatalog.size() : filteredCatalog.size();
            tvGuideChannelCount.setText(String.format(Locale.getDefault(), "%,d %s", c, SxI18n.t(this, "guide_channels_count")));
        }

        // Player overlay live labels (only when no VOD is playing)
        if (tvInfoChannelGenre != null && !isVodActive()) {
            // currentChannelIndex indexes masterCatalog, not filteredCatalog. The bounds check
            // turns an out-of-range or negative index into the generic live labels instead of an
            // exception.
            Channel active = (masterCatalog != null && currentChannelIndex >= 0 && currentChannelIndex < masterCatalog.size()) ? masterCatalog.get(currentChannelIndex) : null;
            if (active != null) {
                tvInfoChannelGenre.setText("• " + SxI18n.t(this, "badge_live") + "  " + (active.getCategory() != null ? active.getCategory() : "General"));
                if (tvInfoCurrentShow != null) {
                    tvInfoCurrentShow.setText("📺 " + SxI18n.t(this, "bottom_now_prefix") + active.getName() + " • " + SxI18n.t(this, "bottom_continuous_247"));
                }
            } else {
                tvInfoChannelGenre.setText(SxI18n.t(this, "badge_live"));
                if (tvInfoCurrentShow != null) {
                    tvInfoCurrentShow.setText(SxI18n.t(this, "bottom_now_prefix") + SxI18n.t(this, "bottom_continuous_247"));
                }
            }
        }
        if (tvInfoNextShow != null && !isVodActive()) {
            tvInfoNextShow.setText(SxI18n.t(this, "bottom_press_ok_live"));
        }

        // Header Account Button Status/Text
        updateHeaderAccountButtonUi();

        // Rebuild category chips
        setupCategoryChips();
        
        // Re-render the current hero slide
        if (!heroSlides.isEmpty()) {
            // Re-renders the slide already showing, so changing language does not reset the hero
            // position. The emptiness check above keeps the index from being used on an empty
            // list.
            renderHeroSlide(heroCurrentIndex);
        }

        // Refresh localized texts in the adapters
        if (rightGuideAdapter != null) rightGuideAdapter.refreshLocalization();
        if (quickHomeAdapter != null) quickHomeAdapter.refreshLocalization();
        if (seriesRowAdapter != null) seriesRowAdapter.refreshLocalization();
        if (rightGuideSeriesAdapter != null) rightGuideSeriesAdapter.refreshLocalization();

        // Only rows whose adapter is a MediaItemAdapter are refreshed. A null row or any other
        // adapter type is skipped.
        RecyclerView[] allRvs = {rvPeliculasRecientes, rvMoviesRow2, rvMoviesRow3, rvMoviesRow4};
        for (RecyclerView rv : allRvs) {
            if (rv != null && rv.getAdapter() instanceof MediaItemAdapter) {
                ((MediaItemAdapter) rv.getAdapter()).refreshLocalization();
            }
        }

        // Update Main Content Header Section Label dynamically
        if (tvStageSectionLabel != null) {
            // A null mode is treated as home. A mode not listed below leaves the section label
            // unchanged.
            String currentMode = (this.currentStageMode != null) ? this.currentStageMode : "home";
            if ("home".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_home"));
            else if ("live".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_live"));
            else if ("news".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_news"));
            else if ("sports".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_sports"));
            else if ("kids".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_kids"));
            else if ("docs".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_docs"));
            else if ("movies".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_movies"));
            else if ("series".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_series"));
            else if ("favorites".equals(currentMode)) tvStageSectionLabel.setText(SxI18n.t(this, "stage_favorites"));
        }

    }

    /**
     * Lists four fixed languages plus automatic and applies the choice immediately. Closing the
     * dialog changes nothing.
     */
    private void showLanguagePickerDialog() {
        String[] labels = {
                "🇪🇸  Español",
                "🇺🇸  English",
                "🇧🇷  Português",
                "🇫🇷  Français",
                "🌐  " + SxI18n.t(this, "lang_auto")
        };
        // codes must stay in the same order and length as labels, because the tapped position
        // indexes both arrays.
        String[] codes = {"es", "en", "pt", "fr", "auto"};
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(SxI18n.t(this, "lang_title"))
                .setItems(labels, (dialog, which) -> {
                    // "auto" clears the manual choice instead of storing "auto" as a language
                    // code.
                    if ("auto".equals(codes[which])) {
                        SxI18n.clearManualLang(this);
                    } else {
                        SxI18n.setManualLang(this, codes[which]);
                    }
                    // Re-applies right away so the new language shows without recreating the
                    // activity. The "auto" label itself was built in the previous language.
                    applyLocalizedUi();
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }
    private void showRequestChannelDialog() {
        // Build a simple dialog layout programmatically
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        layout.setPadding(pad, pad, pad, dpToPx(8));

        EditText etName = new EditText(this);
        etName.setHint(SxI18n.t(this, "req_name_hint"));
        etName.setSingleLine(true);
        layout.addView(etName);

        EditText etCountry = new EditText(this);
        etCountry.setHint(SxI18n.t(this, "req_country_hint"));
        etCountry.setSingleLine(true);
        layout.addView(etCountry);

        Spinner spLanguage = new Spinner(this);
        // langCodes and langLabels are parallel arrays; the same index must name the same language
        // in both.
        String[] langCodes = { "es", "en", "pt", "fr" };
        String[] langLabels = { "Español", "English", "Português", "Français" };
        ArrayAdapter<String> langAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, langLabels);
        spLanguage.setAdapter(langAdapter);
        String currentLang = SxI18n.getActiveLang(this);
        // Preselects the active language. If it is not among langCodes, the spinner keeps index 0.
        for (int i = 0; i < langCodes.length; i++) {
            if (langCodes[i].equals(currentLang)) { spLanguage.setSelection(i); break; }
        }
        layout.addView(spLanguage);

        Spinner spCategory = new Spinner(this);
        // catCodes must stay in the same order as catLabels, because the selected label's index
        // picks the code sent.
        String[] catCodes = { "variedades", "deportes", "noticias",
                "peliculas", "series", "infantil" };
        String[] catLabels = {
                SxI18n.t(this, "chip_general"),
                SxI18n.t(this, "chip_sports"),
                SxI18n.t(this, "chip_news"),
                SxI18n.t(this, "chip_movies"),
                SxI18n.t(this, "chip_series"),
                SxI18n.t(this, "chip_kids")
        };
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, catLabels);
        spCategory.setAdapter(catAdapter);
        layout.addView(spCategory);

        EditText etComment = new EditText(this);
        etComment.setHint(SxI18n.t(this, "req_note_hint"));
        layout.addView(etComment);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(SxI18n.t(this, "req_title"))
                .setView(layout)
                .setPositiveButton(SxI18n.t(this, "req_submit"), null)
                .setNegativeButton(SxI18n.t(this, "req_cancel"), null)
                .create();
        dialog.show();

        // getButton only returns the button once show() has run. Attaching the listener here, with
        // the builder's listener left null, stops a click from closing the dialog, so an empty
        // name can be rejected while the dialog stays open.
        Button sendBtn = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        if (sendBtn == null) return;
        sendBtn.setOnClickListener(v -> {
            String title   = etName.getText().toString().trim();
            if (title.isEmpty()) {
                etName.requestFocus();
                android.widget.Toast.makeText(this,
                        SxI18n.t(this, "req_name_hint"),
                        android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled until the request finishes so repeated presses don't send duplicate
            // requests. It is enabled again only on failure.
            sendBtn.setEnabled(false);

            String country  = etCountry.getText().toString().trim();
            // getSelectedItemPosition can return -1 when nothing is selected. The -1 is clamped to
            // 0, so the first code is used.
            String language = langCodes[Math.max(0, spLanguage.getSelectedItemPosition())];
            String category = catCodes[Math.max(0, spCategory.getSelectedItemPosition())];
            String comment  = etComment.getText().toString().trim();
            // Falls back to "Smart TV" when no username has been stored.
            String userName = getSharedPreferences("evvano_tv_prefs",
                    android.content.Context.MODE_PRIVATE)
                    .getString("tv_username", "Smart TV");

            // Network I/O must not run on the UI thread.
            backgroundExecutor.execute(() -> {
                boolean ok = false;
                try {
                    java.net.URL url = new java.net.URL(
                            "https://tv-backend.example/api/requests");
                    java.net.HttpURLConnection urlConn =
                            (java.net.HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("POST");
                    urlConn.setDoOutput(true);
                    urlConn.setConnectTimeout(8000);
                    urlConn.setReadTimeout(8000);
                    urlConn.setRequestProperty("Content-Type",
                            "application/json; charset=UTF-8");
                    org.json.JSONObject body = new org.json.JSONObject();
                    body.put("type",      "canal");
                    body.put("title",     title);
                    body.put("country",   country);
                    body.put("language",  language);
                    body.put("category",  category);
                    body.put("comment",   comment);
                    body.put("user_name", userName);
                    body.put("platform",  "smart_tv");
                    byte[] bytes =
                            body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    OutputStream out = urlConn.getOutputStream();
                    out.write(bytes);
                    int code = urlConn.getResponseCode();
                    // Only a 2xx status counts as sent. Any exception above leaves ok false and is
                    // reported as an error.
                    ok = (code >= 200 && code < 300);
                } catch (Exception ignored) { }

                final boolean sent = ok;
                // Toasts, dismiss and button state must be changed on the UI thread.
                runOnUiThread(() -> {
                    if (sent) {
                        android.widget.Toast.makeText(this,
                                SxI18n.t(this, "req_sent"),
                                android.widget.Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        sendBtn.setEnabled(true);
                        android.widget.Toast.makeText(this,
                                SxI18n.t(this, "req_error"),
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            });
        });
    }

    // ── Helpers de layout ─────────────────────────────────────────

    private void updateSidebarFocusRight(int targetId) {
        // Cada item del nav lateral apunta a la derecha al carrusel correcto
        TextView[] items = {
                sideNavHome, sideNavMovies, sideNavSeries,
                sideNavLiveTv, sideNavNews, sideNavSports,
                sideNavKids, sideNavDocs, sideNavMyList
        };
        // Null entries are skipped, so items that are not set are left untouched.
        for (TextView item : items) {
            if (item != null) item.setNextFocusRightId(targetId);
        }
    }

    private void setExtraMovieRowsVisibility(int vis) {
        int[] ids = {
                R.id.tvMoviesRow2Title, R.id.rvMoviesRow2,
                R.id.tvMoviesRow3Title, R.id.rvMoviesRow3,
                R.id.tvMoviesRow4Title, R.id.rvMoviesRow4
        };
        // Rows not found by findViewById are skipped.
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) v.setVisibility(vis);
        }
    }

    /**
     * Switches the main stage between home, VOD modes (movies, series, favorites) and live modes.
     * It updates visibility, titles, focus and playback.
     */
    private void switchTvStageMode(String stageMode) {

        // A null or blank mode becomes "home". Modes are trimmed and lowercased with Locale.US, so
        // "Movies" and " movies " both match "movies".
        String safeMode = (stageMode == null || stageMode.trim().isEmpty()) ? "home" : stageMode.trim().toLowerCase(Locale.US);
        
        currentStageMode = safeMode;

        // Activar selección visual en el sidebar izquierdo

        updateSidebarActiveState(safeMode);

        // Cerrar drawer del sidebar
        closeSidebarDrawer(false);

        // Se localizan vistas dinámicamente por ID en el scope local

        View llCategoryTilesRow = findViewById(R.id.llCategoryTilesRow);

        TextView tvMoviesRow1Title = findViewById(R.id.tvMoviesRow1Title);

        TextView tvSeriesRowTitle = findViewById(R.id.tvSeriesRowTitle);

        // Live, news, sports, kids and docs use the live layout. Every other mode, including
        // unknown values, ends in the home branch below.
        if (!"live".equals(safeMode) && !"news".equals(safeMode) && !"sports".equals(safeMode) && !"kids".equals(safeMode) && !"docs".equals(safeMode)) {
            // RESTAURAR VISIBILIDAD DEL SIDEBAR Y ÁREAS PRINCIPALES
            if (tvLeftSidebar != null) tvLeftSidebar.setVisibility(View.VISIBLE);
            if (tvMainStage != null) tvMainStage.setVisibility(View.VISIBLE);
            if (moviesNestedScrollView != null) {
                moviesNestedScrollView.setVisibility(View.VISIBLE);
                moviesNestedScrollView.scrollTo(0, 0);
            }
            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);
            if (tvLiveDockHeader != null) tvLiveDockHeader.setVisibility(View.VISIBLE);

            setRightPanelMode(false);
            if ("movies".equals(safeMode) || "series".equals(safeMode) || "favorites".equals(safeMode)) {
                updateRightPanelTopOffset(false);
                // Entering a VOD browse mode pauses live playback, but only when no VOD is active,
                // so a running VOD is never paused here.
                if (!isVodActive() && player != null && player.isPlaying()) {
                    player.pause();
                }
                if (tvLiveChannelsHomeSection != null) {
                    tvLiveChannelsHomeSection.setVisibility(View.GONE);
                }
            }

            if ("movies".equals(safeMode)) {

                if (tvStageSectionLabel != null) tvStageSectionLabel.setText(SxI18n.t(this, "stage_movies"));

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.GONE);

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                if (tvMoviesRow1Container != null) tvMoviesRow1Container.setVisibility(View.VISIBLE);

                if (tvMoviesRow1Title != null) tvMoviesRow1Title.setText(SxI18n.t(this, "stage_movies"));

                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(View.GONE);

                setExtraMovieRowsVisibility(View.VISIBLE);

                distributeMoviesToRows(fullMovieList);

                // Enfocar el panel inspector de la primera película

                if (fullMovieList != null && !fullMovieList.isEmpty()) {

                    showMovieInInspector(fullMovieList.get(0));

                }

                updateSidebarFocusRight(R.id.rvPeliculasRecientes);

                if (rvPeliculasRecientes != null) {

                    // Focus is posted so it is requested after the current layout pass and adapter
                    // update.
                    rvPeliculasRecientes.post(() -> rvPeliculasRecientes.requestFocus());

                }

            } else if ("series".equals(safeMode)) {

                if (tvStageSectionLabel != null) tvStageSectionLabel.setText(SxI18n.t(this, "stage_series"));

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.GONE);

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                if (tvMoviesRow1Container != null) tvMoviesRow1Container.setVisibility(View.GONE);

                setExtraMovieRowsVisibility(View.GONE);

                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(View.VISIBLE);

                if (tvSeriesRowTitle != null) tvSeriesRowTitle.setText(SxI18n.t(this, "row_popular_series") + " (" + fullSeriesList.size() + ")");

                if (seriesRowAdapter != null) {

                    seriesRowAdapter.updateItems(fullSeriesList);

                }

                // Enfocar el panel inspector de la primera serie

                if (fullSeriesList != null && !fullSeriesList.isEmpty()) {

                    showSeriesInInspector(fullSeriesList.get(0));

                }

                updateSidebarFocusRight(R.id.rvSeriesRow);

                if (rvSeriesRow != null) {

                    rvSeriesRow.post(() -> rvSeriesRow.requestFocus());

                }

            } else if ("favorites".equals(safeMode)) {

                if (tvStageSectionLabel != null) tvStageSectionLabel.setText(SxI18n.t(this, "stage_my_list"));

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.GONE);

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                setExtraMovieRowsVisibility(View.GONE);

                // 1. Filtrar películas favoritas
                java.util.List<MediaItemModel> favoriteMovies = new ArrayList<>();
                for (MediaItemModel m : fullMovieList) {
                    // A movie is matched by its id, or by its slug when the id is null or empty.
                    // The raw slug is also accepted.
                    String id = (m.getId() != null && !m.getId().isEmpty()) ? m.getId() : m.getSlug();
                    if ((id != null && favoriteSlugs.contains(id)) || (m.getSlug() != null && favoriteSlugs.contains(m.getSlug()))) {
                        favoriteMovies.add(m);
                    }
                }

                // 2. Filtrar series favoritas
                java.util.List<SeriesModel> favoriteSeries = new ArrayList<>();
                for (SeriesModel s : fullSeriesList) {
                    // Series favorite keys carry the "series_" prefix and prefer the slug over the
                    // id. This keeps them apart from movie keys.
                    String id = "series_" + ((s.getSlug() != null && !s.getSlug().isEmpty()) ? s.getSlug() : s.getId());
                    if (favoriteSlugs.contains(id)) {
                        favoriteSeries.add(s);
                    }
                }

                // 3. Mostrar películas favoritas en la fila de películas
                if (tvMoviesRow1Container != null) {
                    tvMoviesRow1Container.setVisibility(favoriteMovies.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (tvMoviesRow1Title != null) {
                    tvMoviesRow1Title.setText(SxI18n.t(this, "tile_movies") + " (" + favoriteMovies.size() + ")");
                }
                if (rvPeliculasRecientes != null) {
                    // This replaces the row's adapter with one holding only the favorite movies.
                    MediaItemAdapter adapter = new MediaItemAdapter(favoriteMovies, this::showMovieDetailDialog);
                    adapter.setOnMediaFocusListener(this::showMovieInInspector);
                    rvPeliculasRecientes.setAdapter(adapter);
                }

                // 4. Mostrar series favoritas en la fila de series
                if (layoutTvSeriesSection != null) {
                    layoutTvSeriesSection.setVisibility(favoriteSeries.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (tvSeriesRowTitle != null) {
                    tvSeriesRowTitle.setText(SxI18n.t(this, "tile_series") + " (" + favoriteSeries.size() + ")");
                }
                if (seriesRowAdapter != null) {
                    seriesRowAdapter.updateItems(favoriteSeries);
                }

                // Enfocar Inspector con el primer elemento si existe
                if (!favoriteMovies.isEmpty()) {
                    showMovieInInspector(favoriteMovies.get(0));
                } else if (!favoriteSeries.isEmpty()) {
                    showSeriesInInspector(favoriteSeries.get(0));
                }

                // Dar foco al primer elemento de la lista de favoritos
                int focusId = R.id.sideNavMyList;
                if (!favoriteMovies.isEmpty()) {
                    focusId = R.id.rvPeliculasRecientes;
                } else if (!favoriteSeries.isEmpty()) {
                    focusId = R.id.rvSeriesRow;
                }
                updateSidebarFocusRight(focusId);

                // When there are no movie or series favorites, the screen switches to the
                // FAVORITES channel filter and opens the right guide.
                if (favoriteMovies.isEmpty() && favoriteSeries.isEmpty()) {
                    selectedCategoryKey = "FAVORITES";
                    selectedCategory = "Favoritos";
                    applyFiltersAsync();
                    openRightGuideToMode(0); // Abrir la guía de canales favoritos
                } else {
                    if (!favoriteMovies.isEmpty() && rvPeliculasRecientes != null) {
                        rvPeliculasRecientes.post(() -> rvPeliculasRecientes.requestFocus());
                    } else if (rvSeriesRow != null) {
                        rvSeriesRow.post(() -> rvSeriesRow.requestFocus());
                    }
                }

            } else {

                setRightPanelMode(true);
                updateRightPanelTopOffset(true);
                if (tvStageSectionLabel != null) tvStageSectionLabel.setText("Películas • Series • TV en Vivo");

                // Mostrar bloques de Inicio (Banner Hero y Canales en Vivo)

                if (heroBannerCard != null) heroBannerCard.setVisibility(View.VISIBLE);

                if (tvLiveChannelsHomeSection != null) tvLiveChannelsHomeSection.setVisibility(View.VISIBLE);

                // Ocultar los carriles de categorías

                if (llCategoryTilesRow != null) llCategoryTilesRow.setVisibility(View.GONE);

                if (tvMoviesRow1Container != null) tvMoviesRow1Container.setVisibility(View.VISIBLE);

                // Reestablecer textos de encabezado genéricos

                if (tvMoviesRow1Title != null) tvMoviesRow1Title.setText("Películas más vistas");

                if (tvSeriesRowTitle != null) tvSeriesRowTitle.setText("Series destacadas");

                // The series section is hidden when there are no series.
                if (layoutTvSeriesSection != null) layoutTvSeriesSection.setVisibility(fullSeriesList.isEmpty() ? View.GONE : View.VISIBLE);

                if (seriesRowAdapter != null) {

                seriesRowAdapter.updateItems(fullSeriesList);

                }
                setExtraMovieRowsVisibility(View.VISIBLE);
                distributeMoviesToRows(fullMovieList);

                // Foco automático al botón principal del Hero (Reproducir)

                updateSidebarFocusRight(R.id.btnHeroPlay);

                // ── KPI al entrar a Home ──
                updateKpiStrip();

                // Home starts or resumes live TV only when no VOD is active and the catalog has
                // channels.
                if (!isVodActive() && masterCatalog != null && !masterCatalog.isEmpty()) {

                    // Si el canal ya se inició antes, solo reanudarlo si está detenido.
                    // Si nunca inició, iniciarlo.

                    if (liveStartedOnce && activeChannelId != null && !activeChannelId.isEmpty()) {
                        // Resuming reuses the current MediaItem. Calling prepare again brings back
                        // a stopped or failed player without changing the channel.
                        if (player != null && !player.isPlaying()) {
                            // Reanudar el ExoPlayer sin resetear el MediaItem
                            player.prepare();
                            player.setPlayWhenReady(true);
                            player.play();
                        }
                    } else {
                        // The index is clamped so it is never negative.
                        playChannelIndex(Math.max(0, currentChannelIndex));
                    }

                }

            }

        } else {

            // RESTAURAR VISIBILIDAD DEL SIDEBAR Y ÁREAS PRINCIPALES

            if (tvLeftSidebar != null) tvLeftSidebar.setVisibility(View.VISIBLE);

            if (tvMainStage != null) tvMainStage.setVisibility(View.VISIBLE);

            if (moviesNestedScrollView != null) moviesNestedScrollView.setVisibility(View.VISIBLE);

            if (tvLiveChannelsHomeSection != null) tvLiveChannelsHomeSection.setVisibility(View.VISIBLE);

            if (mainHeroContainer != null) mainHeroContainer.setVisibility(View.VISIBLE);

            setRightPanelMode(true);
            updateRightPanelTopOffset(true);
            updateSidebarFocusRight(R.id.playerHeroBox);

            String targetTitle = SxI18n.t(this, "stage_live");

            String targetKey = "ALL";

            String targetCat = "Todos";

            if ("news".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_news");

                targetKey = "NEWS";

                targetCat = "Noticias";

            } else if ("sports".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_sports");

                targetKey = "SPORTS";

                targetCat = "Deportes";

            } else if ("kids".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_kids");

                targetKey = "KIDS";

                targetCat = "Kids";

            } else if ("docs".equals(safeMode)) {

                targetTitle = SxI18n.t(this, "stage_docs");

                targetKey = "DOCS";

                targetCat = "Documentales";

            }

            if (tvStageSectionLabel != null) tvStageSectionLabel.setText(targetTitle);

            // Filtrar por la categoría del modo elegido

            if (!"live".equals(safeMode) && masterCatalog != null && !masterCatalog.isEmpty()) {

                selectedCategoryKey = targetKey;

                selectedCategory = targetCat;

                applyFiltersAsync();

                // Buscar el primer canal cuya categoría global coincida

                String targetCatLower = targetCat.toLowerCase(java.util.Locale.US);

                for (int i = 0; i < masterCatalog.size(); i++) {

                    Channel c = masterCatalog.get(i);

                    String cCat = (c.getCategory() != null ? c.getCategory() : "").toLowerCase(java.util.Locale.US);

                    String cGrp = (c.getGroup() != null ? c.getGroup() : "").toLowerCase(java.util.Locale.US);

                    boolean match = cCat.contains(targetCatLower) || cGrp.contains(targetCatLower)

                                 || ("kids".equals(safeMode) && (cCat.contains("infantil") || cGrp.contains("infantil")))

                                 || ("docs".equals(safeMode) && (cCat.contains("document") || cGrp.contains("document")));

                    if (match) {

                        playChannelIndex(i);

                        break;

                    }

                }

                openRightGuideToMode(0);

                // This early return skips setting liveStartedOnce and the focus request on
                // playerHeroBox, so category modes leave both untouched.
                return;

            } else {

                // live mode general o catálogo vacío - reiniciar en Live si no hay VOD

                selectedCategoryKey = targetKey;

                selectedCategory = targetCat;

                applyFiltersAsync();

                if (!isVodActive()) {

                    if (liveStartedOnce && activeChannelId != null && !activeChannelId.isEmpty()) {
                        // Reanudar el mismo canal si ya estaba corriendo
                        if (player != null) {
                            player.prepare();
                            player.setPlayWhenReady(true);
                            player.play();
                        }
                    } else {
                        playChannelIndex(Math.max(0, currentChannelIndex));
                    }

                }

            }

            // This is set even when a VOD is active and no playback started. Later visits will
            // then try to resume activeChannelId instead of starting a channel.
            liveStartedOnce = true;

            if (playerHeroBox != null) {

                playerHeroBox.post(() -> playerHeroBox.requestFocus());

            }

        }

    }


    /**
     * Reads the "seriexion_hero_banners" block from the config. When the block is absent, the
     * signature is cleared, so the next block is applied, and only the fallback logic runs.
     */
    private void handleTvHeroBanners(JSONObject config) {
        if (config == null) return;

        JSONObject heroConfig = config.optJSONObject("seriexion_hero_banners");
        if (heroConfig == null) {
            lastHeroSlidesSignature = "";
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;

                // Si ya se muestran los slides de respaldo, no reconstruirlos.
                if (!hasCustomAdminHeroSlides && !heroSlides.isEmpty()) {
                    return;
                }

                hasCustomAdminHeroSlides = false;
                rebuildFallbackHeroSlides();
            });
            return;
        }

        boolean enabled = heroConfig.optBoolean("enabled", true);
        int rotate = heroConfig.optInt("rotate_seconds", 7);
        // rotate_seconds is clamped to 4..30 and then turned into milliseconds. For example, 2
        // gives 4000, 45 gives 30000, and a missing value gives 7000.
        heroRotateMs = Math.max(4, Math.min(30, rotate)) * 1000L;
        JSONArray slidesArr = heroConfig.optJSONArray("slides");

        // This is the full signature string, not a real hash. It joins enabled, the raw unclamped
        // rotate value and the slides JSON, so a repeated identical config returns early without
        // rebuilding the carousel or resetting it to slide 0.
        String newSignature = enabled + "|" + rotate + "|" + (slidesArr != null ? slidesArr.toString() : "[]");
        if (newSignature.equals(lastHeroSlidesSignature)) {
            return;
        }
        lastHeroSlidesSignature = newSignature;

        java.util.List<HeroSlide> parsed = new java.util.ArrayList<>();
        if (enabled && slidesArr != null) {
            for (int i = 0; i < slidesArr.length(); i++) {
                JSONObject s = slidesArr.optJSONObject(i);
                // Null entries and slides with active=false are skipped. A slide without the
                // "active" key counts as active.
                if (s == null || !s.optBoolean("active", true)) continue;

                HeroSlide slide = new HeroSlide();
                slide.badge = s.optString("badge", "👑 ESTRENO EXCLUSIVO");
                slide.title = s.optString("title", "").trim();
                slide.quality = s.optString("quality", "4K UHD");
                slide.meta = s.optString("meta", "HDR • PREMIUM VIP");
                slide.synopsis = s.optString("synopsis", "");

                String img = s.optString("image_url", "").trim();
                // Paths starting with "/" are made absolute on the media host. Any other value,
                // including a full URL, is kept as is.
                if (img.startsWith("/")) {
                    img = "https://media.example" + img;
                }
                slide.imageUrl = img;
                slide.action = s.optString("action", "open_movie");
                slide.target = s.optString("target", "").trim();

                // A slide is kept only if it has a title or an image. Slides where both are empty
                // are dropped.
                if (!slide.title.isEmpty() || !slide.imageUrl.isEmpty()) {
                    parsed.add(slide);
                }
            }
        }

        // Parsing runs on the calling thread, but heroSlides and the flags change only inside
        // runOnUiThread. The finishing or destroyed check stops work on a dead activity.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;

            // An empty result means disabled, no slides, or all filtered out. In every one of
            // these cases the fallback slides are shown instead.
            if (!parsed.isEmpty()) {
                hasCustomAdminHeroSlides = true;
                heroSlides.clear();
                heroSlides.addAll(parsed);
                heroCurrentIndex = 0;
                renderHeroSlide(0);
            } else {
                hasCustomAdminHeroSlides = false;
                rebuildFallbackHeroSlides();
            }
        });
    }

    /**
     * Reconstruye las tarjetas destacadas (HERO) de modo dinámico,
     * extrayendo películas y series de la biblioteca cargada.
     */
    private void rebuildFallbackHeroSlides() {
        // Slides and views are touched only on the main thread, so calls from other threads are
        // re-posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::rebuildFallbackHeroSlides);
            return;
        }

        // Si el administrador ha definido destacados personalizados, no alteramos el carrusel
        if (hasCustomAdminHeroSlides) {
            return;
        }

        List<HeroSlide> dynamicSlides = new ArrayList<>();

        // 1. Extraer películas destacadas (hasta 3)
        if (fullMovieList != null) {
            // Featured movies come first, in list order, capped at 3. Any movie slot left over is
            // filled from the rest of the list, and two series are appended after that, so the
            // carousel holds at most 5 slides.
            int addedMovies = 0;
            for (MediaItemModel movie : fullMovieList) {
                if (movie.isFeatured() && addedMovies < 3) {
                    HeroSlide slide = new HeroSlide();
                    slide.badge = "👑 ESTRENO EXCLUSIVO";
                    slide.title = movie.getTitle();
                    slide.quality = movie.is4k() ? "4K UHD" : "FULL HD";
                    slide.meta = (movie.getYear() != null ? movie.getYear() : "2026") + " • " + (movie.getGenre() != null ? movie.getGenre() : "Cine VIP");
                    slide.synopsis = movie.getSynopsis();
                    slide.imageUrl = movie.getBackdropUrl();
                    slide.action = "open_movie";
                    // The target prefers the slug and falls back to the id. The lookups later
                    // match the target against either one.
                    slide.target = (movie.getSlug() != null && !movie.getSlug().isEmpty()) ? movie.getSlug() : movie.getId();
                    dynamicSlides.add(slide);
                    addedMovies++;
                }
            }

            // Si hay menos de 3 tarjetas, rellenamos con otras películas
            if (dynamicSlides.size() < 3) {
                // Movies are deduplicated by case-insensitive title, which also skips the featured
                // ones already added. Every movie title must be non-null here, since
                // equalsIgnoreCase is called on it.
                for (MediaItemModel movie : fullMovieList) {
                    if (dynamicSlides.size() >= 3) break;
                    boolean alreadyAdded = false;
                    for (HeroSlide existing : dynamicSlides) {
                        if (movie.getTitle().equalsIgnoreCase(existing.title)) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        HeroSlide slide = new HeroSlide();
                        slide.badge = "🔥 DESTACADO SERIEXION";
                        slide.title = movie.getTitle();
                        slide.quality = movie.is4k() ? "4K UHD" : "1080p HD";
                        slide.meta = (movie.getYear() != null ? movie.getYear() : "2026") + " • " + (movie.getGenre() != null ? movie.getGenre() : "Estreno");
                        slide.synopsis = movie.getSynopsis();
                        slide.imageUrl = movie.getBackdropUrl();
                        slide.action = "open_movie";
                        slide.target = (movie.getSlug() != null && !movie.getSlug().isEmpty()) ? movie.getSlug() : movie.getId();
                        dynamicSlides.add(slide);
                    }
                }
            }
        }

        // 2. Añadir las primeras series (hasta 2)
        if (fullSeriesList != null) {
            int addedSeries = 0;
            for (SeriesModel series : fullSeriesList) {
                if (addedSeries >= 2) break;
                HeroSlide slide = new HeroSlide();
                slide.badge = "📺 SERIE POPULAR";
                slide.title = series.getTitle();
                slide.quality = series.is4k() ? "4K UHD" : "HD SERIES";
                slide.meta = series.getTotalSeasons() + " Temp. • " + series.getTotalEpisodes() + " Capítulos • " + (series.getGenre() != null ? series.getGenre() : "Serie");
                slide.synopsis = series.getSynopsis();
                slide.imageUrl = (series.getBackdropUrl() != null && !series.getBackdropUrl().isEmpty()) ? series.getBackdropUrl() : series.getPosterUrl();
                slide.action = "open_series";
                slide.target = (series.getSlug() != null && !series.getSlug().isEmpty()) ? series.getSlug() : series.getId();
                dynamicSlides.add(slide);
                addedSeries++;
            }
        }

        // Fallback si la biblioteca llega vacía
        if (dynamicSlides.isEmpty()) {
            HeroSlide slide = new HeroSlide();
            slide.badge = SxI18n.t(this, "hero_badge_exclusive");
            slide.title = "SerieXion HD";
            slide.quality = "4K UHD";
            slide.meta = SxI18n.t(this, "hero_meta_default");
            slide.synopsis = SxI18n.t(this, "hero_synopsis_default");
            slide.imageUrl = "";
            slide.action = "open_tab";
            slide.target = "movies";
            dynamicSlides.add(slide);
        }

        // Aplicamos las tarjetas rotatorias
        heroSlides.clear();
        heroSlides.addAll(dynamicSlides);
        // After the swap, an index past the new list restarts at the first slide rather than
        // wrapping.
        if (heroCurrentIndex >= heroSlides.size()) {
            heroCurrentIndex = 0;
        }
        renderHeroSlide(heroCurrentIndex);
    }

    /**
     * Builds the key looked up in favoriteSlugs. Movies use the bare id, falling back to the slug.
     * Series use "series_" plus the slug, falling back to the id. A title match alone is enough
     * even when the target is empty. Returns null when nothing matches and the target is blank.
     */
    private String resolveHeroFavoriteKey(HeroSlide slide) {
        if (slide == null) return null;
        String slideTarget = slide.target != null ? slide.target.trim() : "";
        String slideAction = slide.action != null ? slide.action.toLowerCase(java.util.Locale.US) : "";
        // The substring test covers both open_series and play_series.
        boolean isSeries = slideAction.contains("series");

        if (isSeries) {
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!slideTarget.isEmpty() && (slideTarget.equalsIgnoreCase(series.getSlug()) || slideTarget.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    String slug = series.getSlug() != null && !series.getSlug().isEmpty() ? series.getSlug() : series.getId();
                    return "series_" + slug;
                }
            }
            return slideTarget.isEmpty() ? null : "series_" + slideTarget;
        } else {
            for (MediaItemModel movie : fullMovieList) {
                boolean match = (!slideTarget.isEmpty() && (slideTarget.equalsIgnoreCase(movie.getSlug()) || slideTarget.equalsIgnoreCase(movie.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(movie.getTitle()));
                if (match) {
                    return movie.getId() != null && !movie.getId().isEmpty() ? movie.getId() : movie.getSlug();
                }
            }

            // A slide whose action is not a series action can still resolve to a series key if its
            // target or title matches a series.
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!slideTarget.isEmpty() && (slideTarget.equalsIgnoreCase(series.getSlug()) || slideTarget.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    String slug = series.getSlug() != null && !series.getSlug().isEmpty() ? series.getSlug() : series.getId();
                    return "series_" + slug;
                }
            }
            return slideTarget.isEmpty() ? null : slideTarget;
        }
    }

    private void renderHeroSlide(int index) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> renderHeroSlide(index));
            return;
        }
        if (heroSlides.isEmpty()) return;
        int total = heroSlides.size();
        // Java's % keeps the sign of the dividend, so a plain index % total could go negative.
        // This form maps any int into 0..total-1. For example, with total 4, index -1 gives ((-1 %
        // 4) + 4) % 4 = 3, and index 5 gives 1. That lets prev and next wrap around without bounds
        // checks.
        int safeIndex = ((index % total) + total) % total;
        heroCurrentIndex = safeIndex;
        HeroSlide slide = heroSlides.get(safeIndex);

        // Empty or null fields fall back to defaults. Meta is checked only for null, so an empty
        // meta shows as blank. The synopsis is trimmed, and whitespace-only text counts as empty.
        if (tvHeroBadge != null) tvHeroBadge.setText(slide.badge != null && !slide.badge.isEmpty() ? slide.badge : SxI18n.t(this, "hero_badge_exclusive"));
        if (tvHeroTitle != null) tvHeroTitle.setText(slide.title != null && !slide.title.isEmpty() ? slide.title : "SERIEXION");
        if (tvHeroQuality != null) tvHeroQuality.setText(slide.quality != null && !slide.quality.isEmpty() ? slide.quality : "4K UHD");
        if (tvHeroMeta != null) tvHeroMeta.setText(slide.meta != null ? slide.meta : SxI18n.t(this, "hero_meta_default"));
        
        if (tvHeroSynopsis != null) {
            String syn = (slide.synopsis != null && !slide.synopsis.trim().isEmpty()) 
                ? slide.synopsis.trim() 
                : SxI18n.t(this, "hero_synopsis_default");
            tvHeroSynopsis.setText(syn);
        }
        
        if (btnHeroMyList != null) {
            String favoriteKey = resolveHeroFavoriteKey(slide);
            boolean isInList = favoriteKey != null && favoriteSlugs.contains(favoriteKey);
            btnHeroMyList.setText(isInList ? SxI18n.t(this, "btn_in_my_list") : SxI18n.t(this, "btn_my_list"));
        }

        if (ivHeroBackdrop != null) {
            if (slide.imageUrl != null && !slide.imageUrl.isEmpty()) {
                Glide.with(this)
                        .load(slide.imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.bg_hero_banner_card)
                        .error(R.drawable.logo_seriexion_3d)
                        .into(ivHeroBackdrop);
            } else {
                ivHeroBackdrop.setImageResource(R.drawable.logo_seriexion_3d);
            }
        }

        // Arrows and dots appear only with two or more slides. A single slide shows no dots.
        boolean showControls = total > 1;
        if (btnHeroPrev != null) btnHeroPrev.setVisibility(showControls ? View.VISIBLE : View.GONE);
        if (btnHeroNext != null) btnHeroNext.setVisibility(showControls ? View.VISIBLE : View.GONE);

        if (llHeroDots != null) {
            llHeroDots.removeAllViews();
            if (showControls) {
                for (int i = 0; i < total; i++) {
                    View dot = new View(this);
                    boolean active = (i == safeIndex);
                    // The active dot is 16dp wide and the others 5dp, all 4dp high. The 2dp corner
                    // radius rounds them into pills.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            dpToPx(active ? 16 : 5),
                            dpToPx(4)
                    );
                    params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
                    dot.setLayoutParams(params);

                    GradientDrawable dotDrawable = new GradientDrawable();
                    dotDrawable.setCornerRadius(dpToPx(2));
                    // ARGB values: opaque orange for the active dot, semi-transparent white for
                    // the rest.
                    dotDrawable.setColor(active ? 0xFFFF6B00 : 0x77FFFFFF);
                    dot.setBackground(dotDrawable);
                    llHeroDots.addView(dot);
                }
            }
        }
    }


    private void stepHeroSlide(int direction) {
        // Direction is added to the current index, and renderHeroSlide wraps the result.
        if (heroSlides.size() <= 1) return;
        renderHeroSlide(heroCurrentIndex + direction);
    }

    private void playCurrentHeroSlide() {
        if (heroSlides.isEmpty()) {
            switchTvStageMode("movies");
            return;
        }
        // heroCurrentIndex is kept in range by renderHeroSlide and by the rebuild.
        HeroSlide slide = heroSlides.get(heroCurrentIndex);
        String action = slide.action != null ? slide.action.toLowerCase(java.util.Locale.US).trim() : "";
        String target = slide.target != null ? slide.target.trim() : "";

        // When no local series matches, the series is fetched by target, and a null result opens
        // the series tab. With an empty target, control falls through to the movie and title
        // matching below.
        if ("open_series".equals(action) || "play_series".equals(action)) {
            // First try the locally loaded series list
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(series.getSlug()) || target.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    openSeriesDetail(series);
                    return;
                }
            }
            // Fallback to remote fetch if the series is not in our loaded cache
            if (!target.isEmpty()) {
                ConfigManager.fetchSeriesDetail(this, target, series -> {
                    if (series != null) {
                        openSeriesDetail(series);
                    } else {
                        switchTvStageMode("series");
                    }
                });
                return;
            }
        }

        if ("tune_channel".equals(action) || "play_channel".equals(action)) {
            if (masterCatalog != null) {
                for (int i = 0; i < masterCatalog.size(); i++) {
                    Channel channel = masterCatalog.get(i);
                    // The first channel in catalog order wins. The match is an exact slug or id,
                    // or a name containing the target. The empty-target guard matters because
                    // every name contains "".
                    if (target.equalsIgnoreCase(channel.getSlug()) || target.equalsIgnoreCase(channel.getId()) || (!target.isEmpty() && channel.getName().toLowerCase(Locale.US).contains(target.toLowerCase(Locale.US)))) {
                        switchTvStageMode("live");
                        playChannelIndex(i);
                        return;
                    }
                }
            }
            // An unmatched channel still lands on the live tab.
            switchTvStageMode("live");
            return;
        }

        if ("open_tab".equals(action) && !target.isEmpty()) {
            switchTvStageMode(target);
            return;
        }

        if ("open_url".equals(action) && !target.isEmpty()) {
            launchBrowser(target);
            return;
        }

        // Reached for open_movie, for unknown actions, and for open_tab, open_url or series
        // actions that found nothing above. It falls back to the movies tab.
        for (MediaItemModel movie : fullMovieList) {
            boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(movie.getSlug()) || target.equalsIgnoreCase(movie.getId())))
                    || (slide.title != null && slide.title.equalsIgnoreCase(movie.getTitle()));
            if (match) {
                playMovie(movie);
                return;
            }
        }

        for (SeriesModel series : fullSeriesList) {
            if (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle())) {
                openSeriesDetail(series);
                return;
            }
        }

        switchTvStageMode("movies");
    }

    private void toggleCurrentHeroFavorite() {
        if (heroSlides.isEmpty()) return;
        HeroSlide slide = heroSlides.get(heroCurrentIndex);
        String favoriteKey = resolveHeroFavoriteKey(slide);

        // With no key, only the toast is shown and nothing is stored.
        if (favoriteKey == null || favoriteKey.isEmpty()) {
            Toast.makeText(this, "🔖 Elemento guardado", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!favoriteSlugs.contains(favoriteKey)) {
            favoriteSlugs.add(favoriteKey);
            Toast.makeText(this, SxI18n.t(this, "toast_mylist_added"), Toast.LENGTH_SHORT).show();
        } else {
            favoriteSlugs.remove(favoriteKey);
            Toast.makeText(this, SxI18n.t(this, "toast_mylist_removed"), Toast.LENGTH_SHORT).show();
        }

        // The set is persisted and exported, then the slide is re-rendered so the My List label
        // reflects the new state.
        android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
        prefs.edit().putStringSet("seriexion_favorites", favoriteSlugs).apply();
        exportFavoritesToBackupFile();
        renderHeroSlide(heroCurrentIndex);
    }

    private void showCurrentHeroInfo() {
        if (heroSlides.isEmpty()) return;
        HeroSlide slide = heroSlides.get(heroCurrentIndex);
        String action = slide.action != null ? slide.action.toLowerCase(java.util.Locale.US).trim() : "";
        String target = slide.target != null ? slide.target.trim() : "";

        // Only open_series is checked here, not play_series. Other slides go through movie
        // matching, then series matching by title, and finally a dialog built from the slide's own
        // fields.
        if ("open_series".equals(action)) {
            for (SeriesModel series : fullSeriesList) {
                boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(series.getSlug()) || target.equalsIgnoreCase(series.getId())))
                        || (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle()));
                if (match) {
                    openSeriesDetail(series);
                    return;
                }
            }
        }

        for (MediaItemModel movie : fullMovieList) {
            boolean match = (!target.isEmpty() && (target.equalsIgnoreCase(movie.getSlug()) || target.equalsIgnoreCase(movie.getId())))
                    || (slide.title != null && slide.title.equalsIgnoreCase(movie.getTitle()));
            if (match) {
                showMovieDetailDialog(movie);
                return;
            }
        }

        for (SeriesModel series : fullSeriesList) {
            if (slide.title != null && slide.title.equalsIgnoreCase(series.getTitle())) {
                openSeriesDetail(series);
                return;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle((slide.badge != null && !slide.badge.isEmpty() ? slide.badge + " • " : "") + (slide.title != null ? slide.title : "SERIEXION"))
                .setMessage((slide.quality != null ? slide.quality + " • " : "") + (slide.meta != null ? slide.meta : "") + "\n\n" + (slide.synopsis != null ? slide.synopsis : ""))
                .setPositiveButton(SxI18n.t(this, "btn_watch_now"), (dialog, which) -> playCurrentHeroSlide())
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    // =======================================================================
    // == PROCESADOR DE COMANDOS REMOTOS (Alertas, Navegación, VIP, Updates) ==
    // =======================================================================
    private void executeTvRemoteAction(String action, String target, String title, String message) {
        String cleanAction = action != null ? action.toLowerCase(java.util.Locale.US).trim() : "";
        String safeTarget = target != null ? target.trim() : "";

        // The message is preferred over the title. Nothing is shown when both are empty.
        if ("toast".equals(cleanAction) || "banner".equals(cleanAction)) {
            String msgToShow = message != null && !message.isEmpty() ? message : title;
            if (msgToShow != null && !msgToShow.isEmpty()) {
                showTvLiveBroadcastOverlay(msgToShow);
                Toast.makeText(this, "📢 " + msgToShow, Toast.LENGTH_LONG).show();
            }
        } else if ("modal_notice".equals(cleanAction)) {
            String finalTitle = title != null && !title.isEmpty() ? title : "📢 Aviso SERIEXION";
            // When the message is empty, the target becomes the modal text.
            String finalMsg = message != null && !message.isEmpty() ? message : safeTarget;
            new AlertDialog.Builder(this)
                    .setTitle(finalTitle)
                    .setMessage(finalMsg)
                    .setPositiveButton("OK", null)
                    .show();
        } else if ("refresh_catalog".equals(cleanAction)) {
            loadMoviesAndSeries();
            Toast.makeText(this, "🔄 " + SxI18n.t(this, "stage_home"), Toast.LENGTH_SHORT).show();
        } else if ("prompt_update".equals(cleanAction) || "force_update".equals(cleanAction)) {
            // Update commands are ignored while a download runs. Otherwise the build override and
            // the dialog flag are cleared, and config is fetched at once instead of waiting for
            // the next tick.
            if (isTvOtaDownloadInProgress) return;
            android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            prefs.edit().putInt("installed_build_override", 0).apply();
            isTvUpdateDialogShowing = false;
            fetchTickerConfigAsync();
        } else if ("open_series".equals(cleanAction) && !safeTarget.isEmpty()) {
            boolean foundLocal = false;
            for (SeriesModel series : fullSeriesList) {
                if (safeTarget.equalsIgnoreCase(series.getSlug()) || safeTarget.equalsIgnoreCase(series.getId())) {
                    openSeriesDetail(series);
                    foundLocal = true;
                    break;
                }
            }
            if (!foundLocal) {
                // Unlike the hero path, a null remote result does nothing here.
                ConfigManager.fetchSeriesDetail(this, safeTarget, series -> {
                    if (series != null) openSeriesDetail(series);
                });
            }
        } else if ("open_movie".equals(cleanAction) && !safeTarget.isEmpty()) {
            // Movies are looked up locally only. No match means no action.
            for (MediaItemModel movie : fullMovieList) {
                if (safeTarget.equalsIgnoreCase(movie.getSlug()) || safeTarget.equalsIgnoreCase(movie.getId())) {
                    showMovieDetailDialog(movie);
                    return;
                }
            }
        } else if ("tune_channel".equals(cleanAction) && !safeTarget.isEmpty()) {
            if (masterCatalog != null) {
                for (int i = 0; i < masterCatalog.size(); i++) {
                    Channel channel = masterCatalog.get(i);
                    // Channel names must be non-null, since they are lowercased here.
                    if (safeTarget.equalsIgnoreCase(channel.getSlug()) || safeTarget.equalsIgnoreCase(channel.getId()) || channel.getName().toLowerCase(Locale.US).contains(safeTarget.toLowerCase(Locale.US))) {
                        switchTvStageMode("live");
                        playChannelIndex(i);
                        return;
                    }
                }
            }
        } else if ("open_tab".equals(cleanAction)) {
            // Only these five tab names switch the stage. Any other target, including an empty
            // one, opens the right guide at mode 0.
            if ("home".equalsIgnoreCase(safeTarget) || "movies".equalsIgnoreCase(safeTarget) || "series".equalsIgnoreCase(safeTarget) || "live".equalsIgnoreCase(safeTarget) || "favorites".equalsIgnoreCase(safeTarget)) {
                switchTvStageMode(safeTarget.toLowerCase(Locale.US));
            } else {
                openRightGuideToMode(0);
            }
        } else if ("open_url".equals(cleanAction) && !safeTarget.isEmpty()) {
            launchBrowser(safeTarget);
        } else if ("recheck_vip".equals(cleanAction)) {
            // Removing and then posting runs the sync at once and restarts the 30-second period
            // from now.
            remoteTvHandler.removeCallbacks(remoteTvRunnable);
            remoteTvHandler.post(remoteTvRunnable);
            Toast.makeText(this, "✅ Estado VIP sincronizado", Toast.LENGTH_SHORT).show();
        } else if ("restart_player".equals(cleanAction)) {
            recoverCurrentStreamSilently();
        } else if ("force_logout".equals(cleanAction)) {
            android.content.SharedPreferences prefs = getSharedPreferences("evvano_tv_prefs", MODE_PRIVATE);
            prefs.edit().putBoolean("tv_user_registered", false).remove("tv_username").remove("tv_email")
                    .remove("tv_auth_token").remove("tv_refresh_token").apply();
            showRegistrationDialog();
        }
    }

    // ===========================================================================
    // == UTILIDADES INTERNAS                                                   ==
    // ===========================================================================

    // Indica si la vista es el ancestro dado o cuelga de él en la jerarquía
    private boolean isViewDescendantOf(View view, View ancestor) {
        if (view != null && ancestor != null) {
            if (view == ancestor) {
                return true;
            }
            // The walk stops when a parent is null or is not a View, which is what happens at the
            // top of the hierarchy.
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent == ancestor) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * A held UP or DOWN in the guide or quick-channel list moves at most once per 55 ms, about 18
     * rows per second. Faster repeats are swallowed.
     */
    private static final long TV_CHANNEL_DPAD_MIN_INTERVAL_MS = 55L;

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
        // Inside the visible sidebar, BACK, ESC, B, RIGHT, MENU and M close it. Other keys keep
        // normal focus movement within it.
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

        backgroundExecutor.execute(() -> {
            try {
                java.net.URL url = new java.net.URL("https://tv-backend.example/api/service/satellite");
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

    /**
     * Fire-and-forget. Nothing is sent without a stored session id, and the username is blank
     * unless the user is registered. Each call runs on the background executor, and all
     * failures are ignored.
     */
    private void sendTvOtaEventAsync(String stage, String fromVersion, int fromBuild, String toVersion, int toBuild, String detail) {
        SharedPreferences sp = getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE);
        String deviceKey = sp.getString("tv_session_id", "").trim();
        if (deviceKey.isEmpty()) return;
        String username = sp.getBoolean("tv_user_registered", false)
                ? sp.getString("tv_username", "") : "";
        backgroundExecutor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://tvservice.example/api/seriexion/satellite").openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                ConfigManager.applyTvVersionHeaders(this, c);
                c.setRequestProperty("X-Device-Id", deviceKey);
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setDoOutput(true);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("op", "ota_event");
                body.put("device_key", deviceKey);
                body.put("platform", "tv");
                body.put("username", username);
                // Null versions are sent as empty strings so the JSON keys are always present.
                body.put("from_version", fromVersion != null ? fromVersion : "");
                body.put("from_build", fromBuild);
                body.put("to_version", toVersion != null ? toVersion : "");
                body.put("to_build", toBuild);
                body.put("stage", stage);
                // True only when the stage is exactly "installer_opened".
                body.put("installer_opened_only", "installer_opened".equals(stage));
                body.put("detail", detail != null ? detail : "");
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                // Reading the status code makes the request complete. The response body is not
                // used.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Option order matters: positions 0–3 map to audio, subtitles, quality and membership in the
     * click handler.
     */
    private void showPlayerTracksAndQualityDialog() {
        if (player == null) {
            Toast.makeText(this, "Reproductor no inicializado", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] options = {
                "🎵 Pista de Audio",
                "💬 Subtítulos / Idioma (CC)",
                "📺 Calidad de Video (Solo disponibles)",
                "🎁 Membresía, Horas FREE y VIP"
        };
        new AlertDialog.Builder(this)
                .setTitle("⚙ Reproductor & Membresía SerieXion")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        showTvTrackPicker(C.TRACK_TYPE_AUDIO, "🎵 Seleccionar Pista de Audio");
                    } else if (which == 1) {
                        showTvTrackPicker(C.TRACK_TYPE_TEXT, "💬 Seleccionar Subtítulos");
                    } else if (which == 2) {
                        showTvVideoQualityPicker();
                    } else {
                        showTvMembershipAndRewardsDialog();
                    }
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    /**
     * Shows the FREE defaults if there is no token, the request fails or the status is not 200.
     * The network call runs off the UI thread.
     */
    private void showTvMembershipAndRewardsDialog() {
        SharedPreferences sp = getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE);
        String token = sp.getString("tv_auth_token", "").trim();
        Toast.makeText(this, "Consultando estado de membresía y tareas FREE...", Toast.LENGTH_SHORT).show();
        
        backgroundExecutor.execute(() -> {
            String membershipMessage = "Membresía actual: FREE\nCompleta tareas verificadas o activa VIP para eliminar anuncios y tareas.";
            String vipPayUrl = "https://tvservice.example/pay";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://tvservice.example/api/rewards?platform=tv").openConnection();
                ConfigManager.applyTvVersionHeaders(this, conn);
                if (!token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    org.json.JSONObject root = new org.json.JSONObject(sb.toString());
                    String tier = root.optString("access_tier", "FREE");
                    long secsRem = root.optLong("free_reward_remaining_seconds", 0);
                    int tasksCount = root.optJSONArray("tasks") != null ? root.optJSONArray("tasks").length() : 0;
                    int pubsCount = root.optJSONArray("publications") != null ? root.optJSONArray("publications").length() : 0;
                    if (root.optJSONObject("vip_cta") != null) {
                        // If vip_cta lacks pay_url, the default payment URL is kept.
                        vipPayUrl = root.optJSONObject("vip_cta").optString("pay_url", "https://tvservice.example/pay");
                    }
                    // Seconds are split into hours and leftover minutes; 5430 s shows "1h 30m".
                    // Ads are reported as active unless ads_required is explicitly false.
                    membershipMessage = "Nivel de acceso: " + tier + "\nTiempo FREE_REWARD restante: " + (secsRem / 3600) + "h " + ((secsRem % 3600) / 60) + "m\n"
                            + "Publicidad: " + (root.optBoolean("ads_required", true) ? "Activa en plan FREE/FREE_REWARD" : "0 anuncios (VIP)") + "\n"
                            + "Tareas disponibles: " + tasksCount + " · Publicaciones: " + pubsCount;
                }
                conn.disconnect();
            } catch (Exception ignored) {
            }
            String finalMsg = membershipMessage;
            String finalVipUrl = vipPayUrl;
            // The dialog must be built on the UI thread because this code runs on the executor.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                new AlertDialog.Builder(this)
                        .setTitle("👑 Membresía & Recompensas FREE")
                        .setMessage(finalMsg)
                        .setPositiveButton("👑 Activar VIP (Sin Anuncios ni Tareas)", (d, w) -> {
                            // startActivity throws if no app can open the URL; the tap then does
                            // nothing.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalVipUrl));
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        })
                        .setNegativeButton(SxI18n.t(this, "close"), null)
                        .show();
            });
        });
    }

    private void showTvTrackPicker(int trackType, String title) {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();

        // A null override marks the "subtitles off" entry
        if (trackType == C.TRACK_TYPE_TEXT) {
            labels.add("🚫 Desactivados (Sin subtítulos)");
            overrides.add(null);
        }

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                String lang = (format.language != null && !format.language.isEmpty()) ? format.language.toUpperCase(Locale.US) : "UND";
                // The fallback number counts entries already listed, including the "off" entry for
                // subtitles, so the first unlabeled text track is "Pista 2".
                String label = (format.label != null && !format.label.isEmpty()) ? format.label : ("Pista " + (labels.size() + 1));
                labels.add((group.isTrackSelected(i) ? "✓ " : "") + label + " [" + lang + "]");
                overrides.add(new TrackSelectionOverride(trackGroup, i));
            }
        }

        // For subtitles the "off" entry is always present, so this toast can only appear for
        // audio.
        if (labels.isEmpty()) {
            Toast.makeText(this, "Este contenido no tiene pistas alternativas disponibles", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                    // Only the subtitle list holds a null entry. Any real track re-enables its
                    // type and replaces earlier overrides, so one override per type is active at a
                    // time.
                    if (trackType == C.TRACK_TYPE_TEXT && overrides.get(which) == null) {
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                    } else {
                        builder.setTrackTypeDisabled(trackType, false);
                        builder.clearOverridesOfType(trackType);
                        builder.addOverride(overrides.get(which));
                    }
                    player.setTrackSelectionParameters(builder.build());
                    Toast.makeText(this, "Preferencia aplicada: " + labels.get(which).replace("✓ ", ""), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    private void showTvVideoQualityPicker() {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        labels.add("⚡ Automática (Adaptativa)");
        // Index 0 is the automatic entry and is handled by clearing constraints, so these sizes
        // are never applied; they only keep sizes aligned index-for-index with labels.
        sizes.add(new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE});

        // Used only to drop repeated heights; labels keep the order in which tracks are met, not
        // this set's descending order.
        Set<Integer> uniqueHeights = new TreeSet<>(Collections.reverseOrder());
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                int h = format.height;
                int w = format.width;
                // The first supported track with a given height supplies the width for that entry;
                // later tracks of the same height are skipped.
                if (h > 0 && !uniqueHeights.contains(h)) {
                    uniqueHeights.add(h);
                    // For example, 2160 gives "2160p (4K)", 1080 gives "1080p Full HD", 720 gives
                    // "720p HD" and 480 gives "480p SD".
                    String qualityName = h + "p" + (h >= 2160 ? " (4K)" : (h >= 1080 ? " Full HD" : (h >= 720 ? " HD" : " SD")));
                    labels.add(qualityName);
                    // An unknown width (0 or less) becomes MAX_VALUE, so only the height caps
                    // selection. A 1280x720 track gives setMaxVideoSize(1280, 720).
                    sizes.add(new int[]{w > 0 ? w : Integer.MAX_VALUE, h});
                }
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("📺 Calidades Disponibles en Este Stream")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                    if (which == 0) {
                        builder.clearVideoSizeConstraints();
                    } else {
                        builder.setMaxVideoSize(sizes.get(which)[0], sizes.get(which)[1]);
                    }
                    player.setTrackSelectionParameters(builder.build());
                    if (tvBottomQualityLabel != null) {
                        // Strips the leading ⚡ and spaces so the bottom label reads "⚙ Automática
                        // (Adaptativa)" rather than repeating the icon.
                        tvBottomQualityLabel.setText("⚙ " + labels.get(which).replaceAll("^⚡\\s*", ""));
                    }
                    Toast.makeText(this, "Calidad seleccionada: " + labels.get(which), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(SxI18n.t(this, "close"), null)
                .show();
    }

    @Override
    protected void onStop() {
        // The playback position is saved before the player is stopped, so the stored position is
        // still current.
        super.onStop();
        if (isVodActive()) {
            saveCurrentMoviePosition();
        }
        // The channel index and fullscreen state are stored here for the next start.
        getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("last_channel_index", currentChannelIndex)
                .putBoolean("last_is_fullscreen", isFullscreen)
                .apply();
        // The player is only stopped here; it is released in onDestroy.
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are removed before the player is released so no queued runnable
        // touches a released or null player.
        tickerHandler.removeCallbacksAndMessages(null);
        remoteTvHandler.removeCallbacksAndMessages(null);
        searchDebounceHandler.removeCallbacksAndMessages(null);
        heroCarouselHandler.removeCallbacksAndMessages(null);
        tvStreamWatchdogHandler.removeCallbacksAndMessages(null);
        timelineHandler.removeCallbacks(updateTimelineRunnable);
        if (freeRewardsTvManager != null) {
            freeRewardsTvManager.destroy();
            freeRewardsTvManager = null;
        }
        // shutdownNow also interrupts a filter task that is running.
        filterExecutor.shutdownNow();
        controlsHideHandler.removeCallbacks(hideControlsRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Playback counts as VOD when either a movie or an episode is set; otherwise no position is
     * saved.
     */
    private boolean isVodActive() {
        return currentPlayingMovie != null || currentPlayingEpisode != null;
    }
}
