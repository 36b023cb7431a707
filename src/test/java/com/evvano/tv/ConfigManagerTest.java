/*
 * Exercises ConfigManager's catalogs and session handling through MainActivity. The bundled movie
 * and series catalogs fill the rows at create time, then the backend's lists replace them. Opening
 * a series detail fetches its episodes into the shared model. A minimum build above the app's
 * build brings a mandatory update dialog. Stored tokens are rotated on startup, or kept when the
 * refresh fails. Row contents are read from each adapter's private items list, and the test that
 * changes the backend config restores it in finally.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 3: ConfigManager's catalogs, backend fetches, 426 hand-off and token refresh, seen through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ConfigManagerTest {

    @Test
    public void startShowsDefaultsThenServerMoviesAndSeriesReplaceThem() {
        // onCreate alone (no looper turn yet): the shipped catalogs are what the rows hold.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = c.get();
        List<String> defaults = titles(ConfigManager.loadDefaultMovies(a));
        // The bundled movie catalog holds eight titles; the later counts of 10 show that the
        // server list took over.
        assertEquals(8, defaults.size());
        assertEquals(defaults, rowTitles(a, R.id.rvPeliculasRecientes));
        assertEquals(titles(ConfigManager.loadDefaultSeries(a)), rowTitles(a, R.id.rvSeriesPopulares));
        assertTrue(ConfigManager.loadCompleteSerieXionCatalog(a).size() > 0);

        // Finishing the lifecycle lets the backend fetches run and their results reach the rows.
        c.start().postCreate(null).resume().visible();
        RecyclerView row1 = a.findViewById(R.id.rvPeliculasRecientes);
        RecyclerView series = a.findViewById(R.id.rvSeriesRow);
        // The server returns 10 movies and 4 series; both adapters must reach those counts before
        // any row is checked.
        Tv.waitFor("server movies and series", () -> row1.getAdapter().getItemCount() == 10
                && series.getAdapter().getItemCount() == 4);
        List<String> server = rowTitles(a, R.id.rvPeliculasRecientes);
        assertEquals("Horizonte Rojo", server.get(0));
        // The first bundled title is gone, so the server list replaced the row's items rather than
        // being appended to them.
        assertFalse(server.contains(defaults.get(0)));
        assertEquals(10, ((RecyclerView) a.findViewById(R.id.rvMoviesRow2)).getAdapter().getItemCount());
        // Row 3 holds the 4K titles: Horizonte Rojo, Galaxia Perdida, Estreno VIP.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.rvMoviesRow3)).getAdapter().getItemCount());
        assertEquals(10, ((RecyclerView) a.findViewById(R.id.rvMoviesRow4)).getAdapter().getItemCount());
        // The KPI texts follow the server counts, not the bundled ones.
        assertEquals("10", Tv.text(a, R.id.tvKpiMovies));
        assertEquals("4", Tv.text(a, R.id.tvKpiSeries));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutTvSeriesSection).getVisibility());
        // Posters with titles on screen.
        Tv.waitFor("poster tiles", () -> row1.getChildCount() > 0);
        // This checks the rendered tile's title, not only the adapter data.
        TextView firstTitle = row1.getChildAt(0).findViewById(R.id.tvPosterTitle);
        assertEquals("Horizonte Rojo", firstTitle.getText().toString());
    }

    @Test
    public void seriesDetailListsItsEpisodesFromTheServer() {
        MainActivity a = Tv.start().get();
        RecyclerView row = a.findViewById(R.id.rvSeriesRow);
        Tv.waitFor("series row", () -> row.getAdapter().getItemCount() == 4 && row.getChildCount() > 0);
        // The model in the activity's list starts without episodes; opening the detail fills this
        // same object, as the size check below shows.
        SeriesModel first = Tv.<List<SeriesModel>>field(a, "fullSeriesList").get(0);
        assertTrue(first.getEpisodes().isEmpty());

        row.getChildAt(0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        RecyclerView eps = d.findViewById(R.id.rvSeriesEpisodes);
        // The list shows 3 episodes while the model holds 6 and there are 2 season tabs, so the
        // list holds one season's episodes at a time.
        Tv.waitFor("episodes", () -> eps.getAdapter() != null && eps.getAdapter().getItemCount() == 3);
        assertEquals(first.getTitle(), ((TextView) d.findViewById(R.id.tvSeriesDetailTitle)).getText().toString());
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.llSeriesSeasonTabs)).getChildCount());
        assertEquals(6, first.getEpisodes().size());
        // Storage keys follow slug + _t<season>_e<episode>, so the first episode of season 1 ends
        // in _t1_e1.
        assertEquals(first.getSlug() + "_t1_e1", first.getEpisodes().get(0).getStorageKey());
        assertTrue(d.findViewById(R.id.btnSeriesPlayMain).isEnabled());
    }

    @Test
    public void http426OnCatalogRequestShowsMandatoryUpdateDialog() {
        // min_build 80 is above the build the app sends (79, as the header check in LiveTvTest
        // shows), so the backend refuses the catalog requests and the app must ask for an update.
        Tv.operator("config",
                "{\"app_releases_config\":{\"tv\":{\"min_build\":80,\"build\":80,\"version\":\"3.2.3\"}}}");
        try {
            MainActivity a = Tv.start().get();
            Tv.waitFor("mandatory update dialog", () -> Tv.shown(a, "activeTvUpdateDialog") != null);
            AlertDialog d = Tv.field(a, "activeTvUpdateDialog");
            // The mandatory flag must be set, not only the dialog shown; the title carries the
            // version from the config.
            assertTrue(Tv.<Boolean>field(a, "mandatoryUpdatePending"));
            assertEquals("¡SERIEXION 3.2.3 YA ESTÁ DISPONIBLE!",
                    ((TextView) d.findViewById(R.id.tvUpdateDialogTitle)).getText().toString());
            // The catalog requests failed, so the shipped movies stay.
            assertEquals(8, ((RecyclerView) a.findViewById(R.id.rvPeliculasRecientes)).getAdapter().getItemCount());
        } finally {
            // Restores the previous release config even when an assertion fails, so later tests
            // see a build the backend accepts.
            Tv.operator("config",
                    "{\"app_releases_config\":{\"tv\":{\"min_build\":70,\"build\":79,\"version\":\"3.2.2\"}}}");
        }
    }

    @Test
    public void sessionRecoveryStoresRefreshedAndRotatedTokens() throws Exception {
        // A per-run name keeps the user and its tokens apart from any user registered earlier.
        String name = "cm_refresh_" + System.nanoTime();
        JSONObject reg = Tv.signedInUser(name);
        SharedPreferences prefs = Tv.prefs();
        String oldRefresh = reg.getString("refreshToken");

        Tv.start();
        // The refresh token changes only when startup has traded it, so the wait ends when the
        // stored value differs from the one issued at sign-in.
        Tv.waitFor("rotated refresh token", () -> !oldRefresh.equals(prefs.getString("tv_refresh_token", "")));
        JSONObject user = Tv.standInUser(name);
        assertNotNull("no user " + name, user);
        // Both stored tokens must equal the backend's current pair for this user, and the access
        // token must differ from the original one.
        assertEquals(user.getString("access_token"), prefs.getString("tv_auth_token", ""));
        assertEquals(user.getString("refresh_token"), prefs.getString("tv_refresh_token", ""));
        assertNotEquals(reg.getString("token"), prefs.getString("tv_auth_token", ""));
    }

    @Test
    public void failedRefreshReturnsEmptyAndKeepsTheStoredSession() {
        // A stored session the stand-in does not know: no access token, an unknown refresh token.
        Tv.signIn("cm_norefresh_" + System.nanoTime(), null, "rt.unknown" + System.nanoTime());
        SharedPreferences prefs = Tv.prefs();
        MainActivity a = Tv.start().get();
        // "" (not null) reaches the session recovery, which then asks to link the account.
        String hint = "🔐 Vincula tu cuenta con Google (Mi Cuenta) para activar todas las películas y canales HD";
        // Polls up to 30 rounds of 500 for the link-account toast that follows the empty refresh
        // result.
        for (int i = 0; i < 30 && !ShadowToast.showedToast(hint); i++) Tv.run(500);
        assertTrue(ShadowToast.showedToast(hint));
        // The failed refresh leaves no access token but keeps the unknown refresh token stored
        // rather than clearing it.
        assertFalse(prefs.contains("tv_auth_token"));
        assertTrue(prefs.getString("tv_refresh_token", "").startsWith("rt.unknown"));
        // With no refresh token stored there is nothing to trade.
        prefs.edit().remove("tv_refresh_token").commit();
        // The call is made on the test thread and returns the empty string, not null, when there
        // is nothing to refresh.
        assertEquals("", ConfigManager.refreshAuthTokenSync(a));
    }

    /**
     * Keeps the items' order, so list equality also checks row order.
     */
    private static List<String> titles(List<MediaItemModel> items) {
        List<String> out = new ArrayList<>();
        for (MediaItemModel m : items) out.add(m.getTitle());
        return out;
    }

    /**
     * Reads the adapter's private items list; the assertNotNull makes a renamed field fail here
     * rather than in a later comparison.
     */
    private static List<String> rowTitles(MainActivity a, int rowId) {
        RecyclerView rv = a.findViewById(rowId);
        List<MediaItemModel> items = Tv.field(rv.getAdapter(), "items");
        assertNotNull(items);
        return titles(items);
    }
}
