package com.evvano.tv;

import java.util.ArrayList;
import java.util.List;

/**
 * Only url, favorite and language change after construction. searchIndex is derived from name,
 * category, country and group.
 */
public class Channel {
    private String id;
    private String name;
    private String slug;
    private String category; // Categoría canónica
    private String group;    // Etiqueta de grupo (suele coincidir con category en mayúsculas)
    // URL del Logotipo Oficial Canal
    private String logo;
    private String country;         // Código tipo country o "INT"
    // Enlace principal del stream
    private String url;
    private String quality;
    private boolean isFeatured;
    private boolean isPlayable;
    private String statusBadge;
    private String statusText;
    private String referer;
    // URLs de respaldo del stream
    private List<String> backupStreams;
    private boolean isFavorite = false;
    // Texto listo para el motor de búsqueda (NFD, sin acentos, minúsculas, sin
    // signos finos). Se precalcula al construir el canal y se recalcula
    // si cambia el idioma.
    private String searchIndex;
    // Idioma del canal
    private String language = "";

    // ----- Funcionalidades de Búsqueda Inteligente (Smart Fuzzy Search) -----

    /**
     * Normaliza texto quitando acentos (NFD), pasando a minúsculas y
     * colapsando caracteres finos a espacios. Se usa para construir
     * searchIndex y para normalizar la consulta del usuario.
     */
    public static String fastNormalize(String inputText) {
        // Null and empty both yield "", so callers never get null back.
        if (inputText == null || inputText.isEmpty()) return "";
        // Locale.ROOT keeps results independent of device language. Example: "Fútbol-TV (HD)"
        // becomes "futbol tv hd": accents split off by NFD and dropped, separators turned into
        // spaces, runs of spaces collapsed.
        String normalized = inputText.toLowerCase(java.util.Locale.ROOT);
        normalized = java.text.Normalizer.normalize(normalized, java.text.Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{M}", "");
        normalized = normalized.replaceAll("[-_./|()\\[\\]+]+", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    /**
     * Construye el índice de búsqueda unificado del canal (nombre + categoría +
     * país + grupo). Se calcula al construir el canal.
     */
    private String computeSearchIndex() {
        StringBuilder sb = new StringBuilder();
        // The extra spaces between parts are collapsed by fastNormalize.
        if (name != null) sb.append(name).append(" ");
        if (category != null) sb.append(category).append(" ");
        if (country != null) sb.append(country).append(" ");
        if (group != null) sb.append(group);
        return fastNormalize(sb.toString());
    }

    /**
     * Puntúa qué tan relevante es este canal para el término introducido por el
     * usuario. Devuelve 0 si alguna palabra no coincide y un score más alto
     * para aciertos exactos o al inicio del nombre.
     */
    public int smartSearchScore(String queryText) {
        String normQuery = fastNormalize(queryText);
        // Returns 1 rather than 0 so an empty query keeps every channel, because 0 means filtered
        // out.
        if (normQuery.isEmpty()) return 1;

        String normName = fastNormalize(name);
        String index = getSearchIndex();

        // 1) Coincidencia exacta o por inicio del nombre: gana siempre.
        if (normName.equals(normQuery)) return 160 + (isPlayable ? 35 : 0);
        if (normName.startsWith(normQuery)) return 110 + (isPlayable ? 35 : 0);

        // 2) Coincidencia por palabra. Mapa compacto de sinónimos frecuentes (barato).
        String[] queryWords = normQuery.split(" ");
        int score = 0;
        for (String word : queryWords) {
            if (word.isEmpty()) continue;
            // Plural handling: "deportes" also tries "deporte", while "cine" also tries "cines".
            // Words of 3 letters or fewer always get an "s" added.
            String variant = word.endsWith("s") && word.length() > 3
                    ? word.substring(0, word.length() - 1)
                    : word + "s";
            String synonymRoots = null;
            if (word.contains("pelicul") || word.equals("cine") || word.contains("movie")) synonymRoots = "pelicul|cine|movie";
            else if (word.contains("deport") || word.contains("sport") || word.contains("futb")) synonymRoots = "deport|sport|futb|espn";
            else if (word.contains("notic") || word.equals("news")) synonymRoots = "notic|news";
            else if (word.contains("infant") || word.contains("kid") || word.contains("caricat")) synonymRoots = "infant|kid|anim";
            else if (word.contains("music") || word.equals("radio")) synonymRoots = "music|radio";

            boolean hitName = normName.contains(word) || normName.contains(variant);
            boolean hitIndex = hitName || index.contains(word) || index.contains(variant);
            // Synonym roots are checked only against the index, and only when the word itself
            // missed. Such a hit scores as a non-name hit.
            if (!hitIndex && synonymRoots != null) {
                for (String synonymRoot : synonymRoots.split("\\|")) {
                    if (index.contains(synonymRoot)) { hitIndex = true; break; }
                }
            }
            // Every query word must match, so one miss drops the channel whatever the other words
            // scored.
            if (!hitIndex) return 0; // palabra no coincide -> no entra en los filtrados

            // Each word adds 45 if found in the name, 22 if only in the index. Example: query
            // "deportes" on a playable https channel named "ESPN 2" in category "deportes" scores
            // 22 + 35 + 6 = 63.
            score += hitName ? 45 : 22;
        }

        if (isPlayable) score += 35;   // Empuja los canales en vivo al tope.
        if (isFeatured) score += 8;
        if (url != null && url.toLowerCase(java.util.Locale.ROOT).startsWith("https://")) score += 6;
        return score;
    }

    public String getSearchIndex() {
        // Computed lazily if still null; both constructors already fill it.
        if (searchIndex == null) searchIndex = computeSearchIndex();
        return searchIndex;
    }

    public void setLanguage(String lang) {
        this.language = lang == null ? "" : lang;
        // Rebuilt from the same fields as at construction.
        this.searchIndex = computeSearchIndex();
    }

    public Channel(String id, String name, String slug, String category, String country, String logo,
                   String url, String quality, boolean isFeatured, boolean isPlayable, String statusBadge,
                   String statusText, String referer, List<String> backupStreams) {
        this.id = id;
        this.name = name;
        // A missing slug falls back to id, category to "general", country to "INT" and quality to
        // "HD".
        this.slug = slug != null ? slug : id;
        this.category = category != null ? category : "general";
        this.country = country != null ? country : "INT";
        // La etiqueta sigue a la categoría
        this.group = this.category != null ? this.category.toUpperCase() : "GENERAL";
        this.logo = logo;
        this.url = url;
        this.quality = quality != null ? quality : "HD";
        this.isFeatured = isFeatured;
        
        // Solo es reproducible si además tiene URL
        this.isPlayable = isPlayable && url != null && !url.isEmpty();
        this.statusBadge = statusBadge != null ? statusBadge : (this.isPlayable ? "EN VIVO" : "EN REVISIÓN");
        this.statusText = statusText != null ? statusText : (this.isPlayable ? "Disponible en directo" : "En revisión técnica");
        
        // Referer vacío si es nulo
        this.referer = referer != null ? referer : "";
        this.backupStreams = backupStreams != null ? backupStreams : new ArrayList<>();

        this.isFavorite = false;
        // Must run last, after every field it reads is set.
        this.searchIndex = computeSearchIndex();
    }

    public Channel(String id, String name, String category, String group, String logoUrl, String streamUrl, String referer) {
        this.id = id;
        this.name = name;
        this.category = category;
        // This constructor keeps category as given, possibly null, and group falls back to it.
        this.group = group != null ? group : category;
        this.logo = logoUrl;
        this.url = streamUrl;
        this.referer = referer;
        this.slug = id;
        this.country = "INT";
        this.quality = "HD";
        this.isFeatured = false;
        // Playability here depends only on having a non-empty stream URL.
        this.isPlayable = streamUrl != null && !streamUrl.isEmpty();
        this.statusBadge = this.isPlayable ? "EN VIVO" : "EN REVISIÓN";
        this.statusText = this.isPlayable ? "Disponible en directo" : "En revisión técnica";
        this.backupStreams = new ArrayList<>();
        this.isFavorite = false;
        this.searchIndex = computeSearchIndex();
    }

    /**
     * A null referer, possible through the second constructor, reads as "".
     */
    public String getReferer() { return referer != null ? referer : ""; }
    public void setFavorite(boolean favorite) { isFavorite = favorite; }
    public boolean isFavorite() { return isFavorite; }

    // Getters / Setters esenciales
    public String getId() { return id; }
    public String getName() { return name; }
    public String getSlug() { return slug; }
    public String getCategory() { return category; }
    public String getGroup() { return group; }
    public String getLogo() { return logo; }
    public String getCountry() { return country; }
    public String getUrl() { return url; }
    /**
     * Only the url changes; isPlayable and the status texts keep their constructed values.
     */
    public void setUrl(String url) { this.url = url; }
    public String getQuality() { return quality; }
    public boolean isFeatured() { return isFeatured; }
    public boolean isPlayable() { return isPlayable; }
    public String getStatusBadge() { return statusBadge; }
    public String getStatusText() { return statusText; }
    public String getLanguage() { return language; }
    
    /**
     * Returns the stored list itself, never null.
     */
    public List<String> getBackupStreams() { return backupStreams; }
}
