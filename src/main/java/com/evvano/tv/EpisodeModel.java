/*
 * Episode record whose constructor normalizes every input, so no string getter returns null and
 * season and episode numbers are at least 1. A missing code, title, duration or resolution gets a
 * derived default, and the thumbnail and poster URLs fall back to each other. No setters change a
 * field after construction. getStorageKey builds the per-episode key that the episode list uses to
 * look up saved playback progress.
 */
package com.evvano.tv;

import androidx.annotation.NonNull;

import java.util.Locale;

public class EpisodeModel {
    private String id;
    private String seriesId;
    private String seriesSlug;
    private String seriesTitle;
    private int seasonNumber;
    private int episodeNumber;
    private String code;
    private String title;
    private String synopsis;
    private String duration;
    private int durationSec;
    private String resolution;
    private boolean is4k;
    private String videoUrl;
    private String thumbUrl;
    private String posterUrl;

    public EpisodeModel(String id, String seriesId, String seriesSlug, String seriesTitle,
                        int seasonNumber, int episodeNumber, String code, String title,
                        String synopsis, String duration, int durationSec, String resolution,
                        boolean is4k, String videoUrl, String thumbUrl, String posterUrl) {
        this.id = id != null ? id : "";
        this.seriesId = seriesId != null ? seriesId : "";
        this.seriesSlug = seriesSlug != null ? seriesSlug : "";
        this.seriesTitle = seriesTitle != null ? seriesTitle : "";
        this.seasonNumber = Math.max(1, seasonNumber);
        this.episodeNumber = Math.max(1, episodeNumber);
        // The default code pads both numbers to two digits after clamping: a null code with season
        // 0 and episode 3 becomes T01E03.
        this.code = (code != null && !code.isEmpty()) ? code : String.format(Locale.US, "T%02dE%02d", this.seasonNumber, this.episodeNumber);
        this.title = (title != null && !title.isEmpty()) ? title : ("Episodio " + this.episodeNumber);
        this.synopsis = synopsis != null ? synopsis : "";
        // A missing duration becomes a fixed 45-minute label, independent of durationSec.
        this.duration = (duration != null && !duration.isEmpty()) ? duration : "45 min";
        this.durationSec = Math.max(0, durationSec);
        // An empty resolution is derived from is4k, choosing the 4K UHD label only when that flag
        // is set.
        this.resolution = (resolution != null && !resolution.isEmpty()) ? resolution : (is4k ? "4K UHD" : "1080p Full HD");
        this.is4k = is4k;
        this.videoUrl = videoUrl != null ? videoUrl : "";
        // The thumbnail falls back to the poster even when the poster is empty, and then the
        // poster falls back to the resolved thumbnail; when both are missing, both end up as empty
        // strings.
        this.thumbUrl = (thumbUrl != null && !thumbUrl.isEmpty()) ? thumbUrl : (posterUrl != null ? posterUrl : "");
        this.posterUrl = (posterUrl != null && !posterUrl.isEmpty()) ? posterUrl : this.thumbUrl;
    }

    /**
     * Display form with spaces and no padding, for example T1 • E3, unlike the stored code.
     */
    public String getEpisodeCode() {
        return "T" + seasonNumber + " • E" + episodeNumber;
    }

    @NonNull
    public String getStorageKey() {
        // Prefers the slug over the series id, so slug show with season 1 and episode 3 gives
        // show_t1_e3.
        String base = (seriesSlug != null && !seriesSlug.isEmpty()) ? seriesSlug : seriesId;
        return base + "_t" + seasonNumber + "_e" + episodeNumber;
    }

    public String getCode() { return code; }
    public String getDuration() { return duration; }
    public int getDurationSec() { return durationSec; }
    public int getEpisodeNumber() { return episodeNumber; }
    public String getId() { return id; }
    public String getPosterUrl() { return posterUrl; }
    public String getResolution() { return resolution; }
    public int getSeasonNumber() { return seasonNumber; }
    public String getSeriesId() { return seriesId; }
    public String getSeriesSlug() { return seriesSlug; }
    public String getSeriesTitle() { return seriesTitle; }
    public String getSynopsis() { return synopsis; }
    public String getThumbUrl() { return thumbUrl; }
    public String getTitle() { return title; }
    public String getVideoUrl() { return videoUrl; }
    public boolean is4k() { return is4k; }
}
