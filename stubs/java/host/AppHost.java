// Stand-in for the Android host (the device that launches the app): starts MainActivity under Robolectric
// as the launcher does, lets its own timers run for a few seconds against the stand-in backend (stubs/),
// prints what the screen shows and saves a screenshot. Start it with `bash build/run.sh start`.
package host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvano.tv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        // The host's wall clock is real time, as on a device (Robolectric's would start at 1970).
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int seconds = Integer.getInteger("host.seconds", 6);
        // Real time for the network threads, the app's clock for its own timers.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        Set<String> texts = new LinkedHashSet<>();
        collectTexts(root, texts);
        System.out.println("=== Screen: " + activity.getTitle() + ", stage " + ReflectionHelpers.getField(activity, "currentStageMode"));
        for (String t : texts) System.out.println("  " + t);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            Set<String> dialogTexts = new LinkedHashSet<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("=== Dialog:");
            for (String t : dialogTexts) System.out.println("  " + t);
        }
        File png = new File(System.getProperty("host.screenshot", "target/screenshot.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png);
    }

    private static void collectTexts(View v, Set<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
