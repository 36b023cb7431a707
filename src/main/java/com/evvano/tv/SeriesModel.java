/*
 * Holds one series' metadata and normalizes constructor input: null ids and URLs become empty
 * strings, missing text fields get fixed default text, and counts are clamped. The season and
 * episode lists start empty and their getters return the live lists, so callers fill them in
 * place. getEpisodesForSeason filters those episodes into a new list. The featured, recommended,
 * sort-order and view fields are set after construction, with views clamped at zero.
 */
package com.evvano.tv;

import java.util.ArrayList;
import java.util.List;

public class SeriesModel {
    private String id;
    private String slug;
    private String title;
    private String year;
    private String genre;
    private String synopsis;
    private String posterUrl;
    private String backdropUrl;

    private int totalSeasons;
    private int totalEpisodes;
    private String status;
    private boolean is4k;

    private boolean isFeatured;
    private boolean isRecommended;
    /**
     * Defaults to 100 until set; the setter accepts any value, including negatives.
     */
    private int sortOrder = 100;
    private int views;

    /**
     * Final and created empty; adding through getSeasonsList or getEpisodes changes this model
     * directly.
     */
    private final List<Integer> seasonsList = new ArrayList<>();
    private final List<EpisodeModel> episodes = new ArrayList<>();

    public SeriesModel(String id, String slug, String title, String year, String genre, String synopsis,
                       String posterUrl, String backdropUrl, int totalSeasons, int totalEpisodes,
                       String status, boolean is4k) {
        // Id and slug are stored as "" rather than null, so SeriesAdapter.getItemId passes over an
        // empty id to the slug or the position.
        this.id = id != null ? id : "";
        this.slug = slug != null ? slug : "";
        // Title, year, genre, synopsis and status replace null or empty input with fixed default
        // text.
        this.title = title != null && !title.isEmpty() ? title : "Serie HD";
        this.year = year != null && !year.isEmpty() ? year : "2026";
        this.genre = genre != null && !genre.isEmpty() ? genre : "Serie HD";
        this.synopsis = synopsis != null && !synopsis.isEmpty() ? synopsis : "Serie completa disponible por temporadas y capítulos en SERIEXION Smart TV.";
        this.posterUrl = posterUrl != null ? posterUrl : "";
        // Only a null backdrop copies the poster URL; an empty one stays empty, and the adapter
        // then falls back to the poster itself. A null backdrop with poster "p" gives "p".
        this.backdropUrl = backdropUrl != null ? backdropUrl : this.posterUrl;
        // Seasons are at least 1 (0 becomes 1) and episodes at least 0 (-3 becomes 0); the setters
        // apply the same clamps.
        this.totalSeasons = Math.max(1, totalSeasons);
        this.totalEpisodes = Math.max(0, totalEpisodes);
        this.status = status != null && !status.isEmpty() ? status : "En emisión";
        this.is4k = is4k;
    }

    public String getId() { return id; }
    public String getSlug() { return slug; }
    public String getTitle() { return title; }
    public String getYear() { return year; }
    public String getGenre() { return genre; }
    public String getSynopsis() { return synopsis; }
    public String getPosterUrl() { return posterUrl; }
    public String getBackdropUrl() { return backdropUrl; }
    public int getTotalSeasons() { return totalSeasons; }
    public int getTotalEpisodes() { return totalEpisodes; }
    public String getStatus() { return status; }
    public boolean is4k() { return is4k; }
    public List<Integer> getSeasonsList() { return seasonsList; }
    public List<EpisodeModel> getEpisodes() { return episodes; }
    /**
     * Scans every episode in list order and returns a new list, empty when no episode has that
     * season number.
     */
    public List<EpisodeModel> getEpisodesForSeason(int season) {
        List<EpisodeModel> result = new ArrayList<>();
        for (EpisodeModel e : episodes) if (e.getSeasonNumber() == season) result.add(e);
        return result;
    }

    public void setTotalSeasons(int totalSeasons) { this.totalSeasons = Math.max(1, totalSeasons); }
    public void setTotalEpisodes(int totalEpisodes) { this.totalEpisodes = Math.max(0, totalEpisodes); }

    public boolean isFeatured() { return isFeatured; }
    public void setFeatured(boolean featured) { this.isFeatured = featured; }

    public boolean isRecommended() { return isRecommended; }
    public void setRecommended(boolean recommended) { this.isRecommended = recommended; }

    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

    public int getViews() { return views; }
    /**
     * Negative counts are stored as 0.
     */
    public void setViews(int views) { this.views = Math.max(0, views); }
}
