package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppStartTest {

    @Test
    public void startShowsHomeStageWithEmbeddedCatalog() {
        MainActivity a = Tv.start().get();
        int embedded = ConfigManager.loadCompleteSerieXionCatalog(a).size();
        assertTrue(embedded > 0);
        TextView count = a.findViewById(R.id.tvChannelCount);
        Tv.waitFor("embedded catalog", () -> count.getText().toString().startsWith(embedded + " "));
        assertEquals("home", Tv.field(a, "currentStageMode"));
        RecyclerView quick = a.findViewById(R.id.rvQuickChannels);
        assertTrue(quick.getAdapter().getItemCount() == embedded && quick.getChildCount() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvMainStage).getVisibility());
    }
}
