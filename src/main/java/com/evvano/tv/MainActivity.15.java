package com.evvano.tv;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private TextView btnTvMenuToggle;
    private TextView btnLanguageHeader;
    private TextView btnPlayerRequestChannel;
    private View nowPlayingInfoBar;
    private TextView btnCloseTvLeftSidebar;
    private View cardSidebarVip;
    private TextView sideNavHome;
    private TextView sideNavLiveTv;
    private TextView sideNavMovies;
    private TextView sideNavSeries;
    private TextView sideNavNews;
    private TextView sideNavSports;
    private TextView sideNavKids;
    private TextView sideNavDocs;
    private TextView sideNavMyList;
    private TextView sideNavProfile;
    private TextView sideNavLanguage;
    private TextView sideNavRequestChannel;
    private TextView btnViewAllSeries;
    private TextView btnNotifyHeader;
    private TextView btnHeroPrev;
    private TextView btnHeroNext;
    private TextView btnHeroPlay;
    private TextView btnHeroMyList;
    private TextView btnHeroMoreInfo;
    private View tileCatMovies;
    private View tileCatSeries;
    private View tileCatLiveTv;
    private View tileCatSports;
    private View tileCatNews;
    private View tileCatKids;
    private View tileCatDocs;
    private NestedScrollView mainContentScrollView;
    private RecyclerView rvSeriesRow;
    /**
     * Both null and empty count as "no notice" in the notification dialog.
     */
    private String lastBroadcastNoticeText = "";
    private volatile String lastSatelliteSyncError = "";

    private List<Channel> masterCatalog = new ArrayList<>();
    /**
     * A set, so adding the same slug twice keeps one entry.
     */
    private Set<String> favoriteSlugs = new HashSet<>();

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
}
