package com.evvano.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the FREE reward time in a sidebar row beside the host's anchor, refreshes it from the
 * rewards route, counts it down while the host plays, and when it is used up pauses playback and
 * opens the VIP plans (once per grant of time). VIP never counts down.
 */
public class FreeRewardsTvManager {

    public interface TvPlaybackHost {
        boolean isActivelyPlayingOnMainThread();
        void pausePlaybackForDepleted();
        void openVipPlansDialog();
        void attachFocusFeedback(View row);
        View getSidebarAnchorView();
    }

    private static final String REWARDS_URL = "https://tvservice.example/api/rewards?platform=tv";
    private static final String TIER_VIP = "VIP";
    private static final String TIER_FREE_REWARD = "FREE_REWARD";

    private final Context context;
    private final TvPlaybackHost host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Main-thread state
    private TextView row;
    private String tier;
    private long remainingSeconds;
    private boolean depletedHandled;
    private boolean destroyed;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            if (TIER_FREE_REWARD.equals(tier) && host.isActivelyPlayingOnMainThread()) {
                if (remainingSeconds > 0) {
                    remainingSeconds--;
                    updateRow();
                }
                if (remainingSeconds <= 0) handleDepleted();
            }
            mainHandler.postDelayed(this, 1000L);
        }
    };

    public FreeRewardsTvManager(Context context, TvPlaybackHost host) {
        this.context = context;
        this.host = host;
    }

    public void start() {
        if (destroyed) return;
        if (row == null) addRow();
        mainHandler.removeCallbacks(ticker);
        mainHandler.postDelayed(ticker, 1000L);
        fetchStatus();
    }

    public void onResume() {
        if (destroyed) return;
        fetchStatus();
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    // Inserts the row right after the anchor in the anchor's parent; no anchor means no row.
    private void addRow() {
        View anchor = host.getSidebarAnchorView();
        if (anchor == null || !(anchor.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) anchor.getParent();

        TextView tv = new TextView(anchor.getContext());
        tv.setText("FREE");
        tv.setTextColor(0xFFFFFFFF);
        tv.setBackgroundResource(R.drawable.bg_sidebar_item_modern);
        if (anchor instanceof TextView) {
            // Same text size, padding and gravity as the sidebar item above it.
            TextView a = (TextView) anchor;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getTextSize());
            tv.setGravity(a.getGravity());
        }
        tv.setPadding(anchor.getPaddingLeft(), anchor.getPaddingTop(), anchor.getPaddingRight(), anchor.getPaddingBottom());
        tv.setMinimumHeight(anchor.getMinimumHeight());
        tv.setSingleLine(true);
        tv.setFocusable(true);
        tv.setClickable(true);
        tv.setOnClickListener(v -> host.openVipPlansDialog());

        ViewGroup.LayoutParams alp = anchor.getLayoutParams();
        ViewGroup.MarginLayoutParams lp = alp instanceof ViewGroup.MarginLayoutParams
                ? new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) alp)
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(tv, parent.indexOfChild(anchor) + 1, lp);
        host.attachFocusFeedback(tv);
        row = tv;
    }

    // GET the rewards status off the main thread; only a 200 answer changes the state.
    private void fetchStatus() {
        SharedPreferences sp = context.getSharedPreferences("evvano_tv_prefs", Context.MODE_PRIVATE);
        String stored = sp.getString("tv_auth_token", "");
        String token = stored != null ? stored.trim() : "";
        try {
            executor.execute(() -> {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(REWARDS_URL).openConnection();
                    ConfigManager.applyTvVersionHeaders(context, conn);
                    if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) sb.append(line);
                        }
                        JSONObject root = new JSONObject(sb.toString());
                        String newTier = root.optString("access_tier", "FREE").trim().toUpperCase(Locale.US);
                        long secs = Math.max(0L, root.optLong("free_reward_remaining_seconds", 0));
                        mainHandler.post(() -> applyStatus(newTier, secs));
                    }
                    conn.disconnect();
                } catch (Exception ignored) {
                    // Network or parse failure keeps the last known state.
                }
            });
        } catch (Exception ignored) {
            // Executor already shut down.
        }
    }

    private void applyStatus(String newTier, long secs) {
        if (destroyed) return;
        tier = newTier;
        remainingSeconds = secs;
        // New time (or VIP) re-arms the one-shot depletion.
        if (TIER_VIP.equals(tier) || (TIER_FREE_REWARD.equals(tier) && secs > 0)) depletedHandled = false;
        updateRow();
        if (TIER_FREE_REWARD.equals(tier) && secs <= 0 && host.isActivelyPlayingOnMainThread()) handleDepleted();
    }

    private void handleDepleted() {
        if (depletedHandled) return;
        depletedHandled = true;
        host.pausePlaybackForDepleted();
        host.openVipPlansDialog();
    }

    private void updateRow() {
        if (row == null) return;
        if (TIER_VIP.equals(tier)) {
            row.setText("VIP ✓");
        } else if (TIER_FREE_REWARD.equals(tier)) {
            row.setText("FREE  " + formatTime(remainingSeconds));
        } else {
            row.setText("Sin tiempo FREE");
        }
    }

    // 5430 s gives "1:30:30"; under an hour "mm:ss", e.g. 75 s gives "01:15".
    private static String formatTime(long secs) {
        long h = secs / 3600, m = (secs % 3600) / 60, s = secs % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
