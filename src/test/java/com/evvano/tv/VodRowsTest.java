/*
 * Robolectric tests for the movie rows on a 960x540 dp landscape screen. Focusing a poster in the
 * server's first movie row fills the inspector panel with that movie's details and three similar
 * titles, and clicking a poster opens the detail dialog. A series card that is rebound while its
 * image still loads must end on the logo. The first two tests start MainActivity and call
 * serverMovieRow, which waits until the rvPeliculasRecientes adapter holds 10 items and position 0
 * is laid out, before they read any views. Their expected strings tie them to the order of the
 * catalog the app receives: Horizonte Rojo at position 0 and El Último Faro at position 1.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 10 / issue 4: movie rows, the inspector panel with similar titles, the movie detail dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class VodRowsTest {

    @Test
    public void focusingMoviePosterFillsInspectorWithSimilarTitles() {
        MainActivity a = Tv.start().get();
        RecyclerView row = serverMovieRow(a);
        a.findViewById(R.id.tabMovies).performClick();
        // The wait comes after the tab click and needs position 1 to be bound, because the next
        // line reads its itemView without a null check.
        Tv.waitFor("movies stage rows", () -> row.findViewHolderForAdapterPosition(1) != null);

        View poster = row.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(poster.requestFocus());
        Tv.waitFor("inspector", () -> "El Último Faro".equals(Tv.text(a, R.id.tvDetailTitle)));
        // assertSame compares identity, so the inspected movie must be the very object at index 1
        // of fullMovieList, not an equal copy. Both fields are named here only as strings, so
        // renaming either one in MainActivity does not show up at compile time.
        assertSame(Tv.<java.util.List<MediaItemModel>>field(a, "fullMovieList").get(1), Tv.field(a, "inspectedMovie"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.vodDetailInspectorBody).getVisibility());
        assertEquals("Película", Tv.text(a, R.id.tvDetailTypeBadge));
        assertEquals("2023", Tv.text(a, R.id.tvDetailYearBadge));
        assertEquals("FULL HD", Tv.text(a, R.id.tvDetailQualityBadge));
        assertEquals("Duración: 1h 47m", Tv.text(a, R.id.tvDetailMeta));
        assertEquals("Un farero solitario recibe una visita inesperada durante la tormenta.", Tv.text(a, R.id.tvDetailSynopsis));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llDetailSimilarSection).getVisibility());
        assertEquals("Horizonte Rojo", Tv.text(a, R.id.tvSimilarTitle1));
        assertEquals("Código Sombra", Tv.text(a, R.id.tvSimilarTitle2));
        assertEquals("Risas en Familia", Tv.text(a, R.id.tvSimilarTitle3));
        // A similar title's card shows that movie in the inspector.
        a.findViewById(R.id.cardSimilar2).performClick();
        assertEquals("Código Sombra", Tv.text(a, R.id.tvDetailTitle));
        // After the click, the movie that was inspected before fills the second similar slot, so
        // the similar list is rebuilt for the newly inspected movie.
        assertEquals("El Último Faro", Tv.text(a, R.id.tvSimilarTitle2));
    }

    @Test
    public void clickingMoviePosterOpensDetailDialog() {
        MainActivity a = Tv.start().get();
        RecyclerView row = serverMovieRow(a);
        // No wait is needed before reading position 0, because serverMovieRow already required
        // that holder to be bound.
        View poster = row.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Horizonte Rojo", ((TextView) poster.findViewById(R.id.tvPosterTitle)).getText().toString());
        assertNotNull(((ImageView) poster.findViewById(R.id.imgPoster)).getDrawable());

        poster.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Horizonte Rojo", text(d, R.id.tvDialogTitle));
        assertEquals("4K ULTRA HD", text(d, R.id.tvDialogQuality));
        assertEquals("2024", text(d, R.id.tvDialogYear));
        assertEquals("1h 58m", text(d, R.id.tvDialogDuration));
        assertEquals("ACCIÓN", text(d, R.id.tvDialogGenre));
        assertEquals("Una piloto de rescate queda atrapada tras las líneas enemigas.", text(d, R.id.tvDialogSynopsis));
        assertEquals(SxI18n.t(a, "movie_watch_btn"), text(d, R.id.btnDialogPlayOrResume));
        assertEquals(View.GONE, d.findViewById(R.id.btnDialogRestart).getVisibility());
    }

    // A series card rebound while its image still loads shows the logo for a series with no image.
    @Test
    public void seriesCardReboundWhileItsImageLoadsShowsTheLogo() {
        MainActivity a = Tv.start().get();
        // The first card's image URL carries System.nanoTime(), so it differs on each run. The
        // second card has empty image fields and is the series with no image whose logo the
        // rebound card must show.
        java.util.List<SeriesModel> cards = java.util.List.of(
                new SeriesModel("s1", "s1", "Uno", "", "", "", "https://media.example/img/poster-pending-" + System.nanoTime() + ".png", null, 1, 1, "", false),
                new SeriesModel("s2", "s2", "Dos", "", "", "", "", "", 1, 0, "", false));
        SeriesAdapter.SeriesViewHolder card = Tv.reboundWhileLoading(new SeriesAdapter(cards, s -> {}), a.findViewById(R.id.rvSeriesRow));
        // getCreatedFromResId reads the resource id Robolectric recorded for the drawable, so this
        // passes only when the card's image came from logo_seriexion_3d and was not replaced by
        // the first card's late load.
        assertEquals(R.drawable.logo_seriexion_3d, shadowOf(card.imgPoster.getDrawable()).getCreatedFromResId());
    }

    /** Waits for the server's 10 movies in the first row, laid out. */
    private static RecyclerView serverMovieRow(MainActivity a) {
        RecyclerView row = a.findViewById(R.id.rvPeliculasRecientes);
        Tv.waitFor("server movies", () -> row.getAdapter().getItemCount() == 10
                && row.findViewHolderForAdapterPosition(0) != null);
        return row;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
