package com.evvano.tv;

/**
 * A movie. The id and the other strings may stay null; only the title and the backdrop get
 * fallbacks, because callers hash the title and hero slides read the backdrop alone.
 */
public class MediaItemModel {
    private final String id;
    private final String slug;
    private final String title;
    private final String year;
    private final String genre;
    private final String synopsis;
    private final String duration;
    private final String posterUrl;
    private final String backdropUrl;
    private final String videoUrl;
    private final boolean is4k;
    private final boolean isFeatured;

    public MediaItemModel(String id, String slug, String title, String year, String genre, String synopsis,
                          String duration, String posterUrl, String backdropUrl, String videoUrl,
                          boolean is4k, boolean isFeatured) {
        // The id is kept as given: progress keys fall back to the title hash only when it is null or empty.
        this.id = id;
        this.slug = slug;
        this.title = title != null && !title.trim().isEmpty() ? title : "Película";
        this.year = year;
        this.genre = genre;
        this.synopsis = synopsis;
        this.duration = duration;
        this.posterUrl = posterUrl;
        // A null or empty backdrop takes the poster URL.
        this.backdropUrl = backdropUrl != null && !backdropUrl.isEmpty() ? backdropUrl : posterUrl;
        this.videoUrl = videoUrl;
        this.is4k = is4k;
        this.isFeatured = isFeatured;
    }

    public String getId() { return id; }
    public String getSlug() { return slug; }
    public String getTitle() { return title; }
    public String getYear() { return year; }
    public String getGenre() { return genre; }
    public String getSynopsis() { return synopsis; }
    public String getDuration() { return duration; }
    public String getPosterUrl() { return posterUrl; }
    public String getBackdropUrl() { return backdropUrl; }
    public String getVideoUrl() { return videoUrl; }
    public boolean is4k() { return is4k; }
    public boolean isFeatured() { return isFeatured; }
}
