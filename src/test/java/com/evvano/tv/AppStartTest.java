package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppStartTest {

    @Test
    public void startShowsHomeStageWithEmbeddedCatalog() {
        List<String> counts = new ArrayList<>();
        MainActivity a = Tv.startWatching(R.id.tvChannelCount, counts).get();
        int embedded = ConfigManager.loadCompleteSerieXionCatalog(a).size();
        assertTrue(embedded > 0);
        // The server's list may replace the embedded one at once, so the label's history is checked.
        Tv.waitFor("embedded catalog", () -> counts.stream().anyMatch(t -> t.startsWith(embedded + " ")));
        assertEquals("home", Tv.field(a, "currentStageMode"));
        RecyclerView quick = a.findViewById(R.id.rvQuickChannels);
        assertTrue(quick.getAdapter().getItemCount() == embedded && quick.getChildCount() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvMainStage).getVisibility());

        // Splash hides, hero carousel rotates, rows fill, KPI strip counts what the rows hold
        View splash = a.findViewById(R.id.layoutAppSplash);
        TextView heroTitle = a.findViewById(R.id.tvHeroTitle);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Set<String> heroTitles = new HashSet<>();
        for (int i = 0; i < 18; i++) {
            Tv.run(500);
            heroTitles.add(heroTitle.getText().toString());
        }
        assertEquals(View.GONE, splash.getVisibility());
        assertTrue(heroTitles.toString(), heroTitles.size() > 1);
        for (int id : new int[] {R.id.rvQuickChannels, R.id.rvCanalesDestacados, R.id.rvPeliculasRecientes, R.id.rvSeriesRow}) {
            RecyclerView row = a.findViewById(id);
            assertTrue(a.getResources().getResourceEntryName(id), row.getAdapter().getItemCount() > 0 && row.getChildCount() > 0);
        }
        int channels = Tv.<java.util.List<?>>field(a, "masterCatalog").size();
        int movies = Tv.<java.util.List<?>>field(a, "fullMovieList").size();
        int series = Tv.<java.util.List<?>>field(a, "fullSeriesList").size();
        assertEquals(channels + " canales", Tv.text(a, R.id.tvKpiChannels));
        assertEquals(String.valueOf(movies), Tv.text(a, R.id.tvKpiMovies));
        assertEquals(String.valueOf(series), Tv.text(a, R.id.tvKpiSeries));
        assertEquals((channels + movies + series) + " títulos", Tv.text(a, R.id.tvKpiTotal));

        // The header clock keeps time: a minute on, it shows another time. The window is shown first, as a
        // device's window manager does (Robolectric's never does).
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        String clock = Tv.text(a, R.id.tvHeaderClock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotEquals(clock, Tv.text(a, R.id.tvHeaderClock));
    }
}
