/*
 * Checks that the home screen's apps row shows one tile for each installed package with a
 * MAIN/LAUNCHER activity, and that clicking a tile starts that package. Two packages are
 * registered with Robolectric's package manager before the activity starts, so the row's query
 * finds them. The labels are compared after sorting because the row's order is not asserted, and
 * the tile to click is found by its label.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** Issue 4 / job 21: the apps row lists the installed launchable apps and starts the one clicked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppsRowTest {

    @Test
    public void appsRowListsLaunchableAppsAndClickStartsOne() throws Exception {
        install("com.example.music", "Música");
        install("com.example.files", "Archivos");

        MainActivity a = Tv.start().get();
        RecyclerView row = a.findViewById(R.id.rvAppsPrincipales);
        // The labels are read by child index, so both tiles must be laid out first: getChildAt
        // only sees views attached to the RecyclerView.
        Tv.waitFor("apps row", () -> row.getChildCount() == 2);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            labels.add(((TextView) row.getChildAt(i).findViewById(R.id.tvAppName)).getText().toString());
        }
        assertEquals(List.of("Archivos", "Música"), labels.stream().sorted().toList());

        // The tile index comes from the label because the order is free. For example, labels
        // [Música, Archivos] give index 0.
        int music = labels.indexOf("Música");
        row.getChildAt(music).performClick();
        // Under Robolectric the click does not launch anything; the started intent is recorded on
        // the application shadow and read back here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.music", started.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    /**
     * Registers a package whose activity answers MAIN with CATEGORY_LAUNCHER. Without the intent
     * filter the activity exists but is not launchable, so it would not appear in the row.
     * nonLocalizedLabel gives the label without a resource lookup.
     */
    private static void install(String pkg, String label) throws Exception {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }
}
