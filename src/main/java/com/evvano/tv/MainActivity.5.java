package com.evvano.tv;

import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    // ── Datos y Almacenamientos ─────────────────────────────────────────────
    private MediaItemModel currentPlayingMovie = null;
    private SeriesModel currentPlayingSeries = null;
    private EpisodeModel currentPlayingEpisode = null;
    private List<Channel> masterCatalog = new ArrayList<>();
    private int currentChannelIndex = 0;
    /**
     * Holds keys of three shapes in one set: a channel slug as is, "series_" plus the series slug
     * or id, and a movie id or slug. A collision between them shows up as a shared favorite state.
     */
    private Set<String> favoriteSlugs = new HashSet<>();


    private TextView btnPlayerFavorite;
    private TextView btnPlayerLike, btnPlayerMeh, btnPlayerDislike;

    private ChannelAdapter rightGuideAdapter;
    private ChannelAdapter quickHomeAdapter;

    private boolean isFullscreen = false;

    private String activeChannelId = "";

    private void toggleCurrentChannelFavorite() {
        // Returns without a toast or a write when no channel is selected, so a bad index never
        // reaches the saved set.
        if (masterCatalog == null || currentChannelIndex < 0 || currentChannelIndex >= masterCatalog.size()) return;
        Channel ch = masterCatalog.get(currentChannelIndex);
        if (ch == null) return;
        
        // The new state comes from the channel's own flag, not from favoriteSlugs. A channel whose
        // slug is in the set but whose flag is false toggles to favorite first.
        boolean isNowFavorite = !ch.isFavorite();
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
        final String finalType = type;
        final String finalId = id;
        final String finalTitle = title;
        // The rating is already saved locally, so a failed or slow send only loses the server
        // copy. Each call starts a new single-thread executor.
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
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
                payload.put("content_type", finalType);
                payload.put("id", finalId);
                payload.put("title", finalTitle);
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

        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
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
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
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
                if (conn.getResponseCode() == 200) {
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
}
