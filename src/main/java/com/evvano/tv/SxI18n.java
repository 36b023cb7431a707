/*
 * Chooses one of four UI languages (Spanish, English, Portuguese, French) and returns display
 * strings in that language. On every lookup it works out the active language from private
 * SharedPreferences, in a fixed order: a stored manual choice, then the device locale, then a
 * stored geo-derived language, then Spanish. setManualLang and clearManualLang write or remove the
 * manual entry. applyGeoFallback writes the geo entry from a country code or a suggested language
 * tag. t works out the language and sends the key to one per-language switch. The English,
 * Portuguese and French tables fall back to the Spanish one, which falls back to returning the key
 * itself.
 */
package com.evvano.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sistema i18n mínimo sin dependencias.
 * Idioma activo: override manual persistido en SharedPreferences (key "sx_lang_manual")
 * -> locale del teléfono -> geo -> default "es", y diccionario de cadenas.
 * Idiomas soportados: es (default), en, pt, fr.
 */
public final class SxI18n {

    /**
     * Both preference keys below live in this file. The constant is public, so other classes can
     * read it. Changing its value would leave earlier stored manual and geo choices unread,
     * because every read and write here opens the file by this name.
     */
    public static final String PREFS_NAME = "evvano_tv_prefs";
    /**
     * Holds the user's explicit language. When it normalizes to a supported code, getActiveLang
     * returns it before looking at the device locale or the geo value.
     */
    private static final String KEY_MANUAL = "sx_lang_manual";
    /**
     * Holds the language that applyGeoFallback derived. getActiveLang reads it only when the
     * manual entry is absent or unsupported and the device locale is also unsupported.
     */
    private static final String KEY_GEO = "sx_lang_geo";

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private SxI18n() {}

    // ---------- Mapa país (código de dos letras) -> idioma por defecto ----------
    private static final Map<String, String> COUNTRY_TO_LANG = new HashMap<String, String>();
    static {
        // Inglés
        for (String c : new String[]{"US", "CA", "GB", "UK", "AU", "NZ", "IE", "JM", "KY",
                "TT", "BB", "BS", "BZ", "AG", "DM", "GD", "KN", "LC", "VC", "VG", "VI",
                "TC", "BM", "AI", "MS", "GY", "SX"}) {
            // Keys are stored in upper case, which matches the upper-casing applyGeoFallback does
            // before lookup. put overwrites, so a code listed in two loops would keep the later
            // loop's language. As written, each code appears in exactly one list.
            COUNTRY_TO_LANG.put(c, "en");
        }
        // Francés
        for (String c : new String[]{"FR", "HT", "GP", "MQ", "GF", "MC", "BE", "CH", "LU",
                "SN", "CI"}) {
            // Countries such as BE and CH are fixed to French here. A code missing from all four
            // lists gives null from the lookup, and applyGeoFallback then tries suggestedLang.
            COUNTRY_TO_LANG.put(c, "fr");
        }
        // Portugués
        for (String c : new String[]{"BR", "PT", "AO", "MZ", "CV"}) {
            // Portuguese list of five codes. For example, country "BR" resolves to "pt" in
            // applyGeoFallback.
            COUNTRY_TO_LANG.put(c, "pt");
        }
        // Español
        for (String c : new String[]{"DO", "VE", "CO", "MX", "AR", "CL", "PE", "EC", "PA",
                "CR", "GT", "HN", "SV", "NI", "UY", "PY", "BO", "CU", "PR", "ES", "GQ"}) {
            // The Spanish list matters only when a lookup hits one of these codes. Spanish is also
            // the final default in getActiveLang whether or not the country is listed.
            COUNTRY_TO_LANG.put(c, "es");
        }
    }

    /** Normaliza un código de idioma a uno de los soportados; null si no encaja. */
    public static String normalizeLang(String raw) {
        // Null input gives null. Every caller reads null as "no supported language" and moves on
        // to its next source.
        if (raw == null) return null;
        // Trimming and lower-casing with Locale.US keeps the result independent of the device's
        // locale-specific case rules. For example, " EN-gb " becomes "en-gb" before the prefix
        // checks.
        String s = raw.trim().toLowerCase(Locale.US);
        // Matching is by prefix, so region-qualified tags collapse to the base code: "es-419",
        // "es_MX" and "es" all give "es". Any string that starts with these two letters matches,
        // not only well-formed tags.
        if (s.startsWith("es")) return "es";
        if (s.startsWith("en")) return "en";
        if (s.startsWith("pt")) return "pt";
        // The four prefixes are disjoint, so the order of these checks does not change any result.
        if (s.startsWith("fr")) return "fr";
        // Everything else gives null, including the empty string that serves as the preferences
        // default and codes such as "de" or "it".
        return null;
    }

    /** Idioma del teléfono (si está entre los soportados). */
    public static String detectDeviceLang() {
        // Locale.getLanguage returns only the language part, for example "pt" on a pt-BR device,
        // so the region never affects the result. An unsupported device language such as "ja"
        // gives null.
        return normalizeLang(Locale.getDefault().getLanguage());
    }

    /**
     * Idioma activo: manual (si existe) -> locale del dispositivo ->
     * geo (si lo hubo) -> "es".
     */
    public static String getActiveLang(Context context) {
        // With a context, the full four-step chain runs. Without one, only the device locale and
        // the Spanish default are available.
        if (context != null) {
            // Preferences are read again on every call. Because SharedPreferences.apply updates
            // the in-memory copy at once, t and langBadge reflect writes from setManualLang,
            // clearManualLang or applyGeoFallback immediately.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key returns "", which normalizes to null. So an absent entry and a stored
            // value that is no longer supported behave the same way and fall through.
            String manual = normalizeLang(prefs.getString(KEY_MANUAL, ""));
            if (manual != null) return manual;
            // The device locale outranks the stored geo value. A phone set to English in a country
            // mapped to Spanish still gets "en".
            String device = detectDeviceLang();
            if (device != null) return device;
            // Reached only when there is no usable manual choice and the device language is
            // unsupported. Example: no manual entry, device "de", stored geo "fr" gives "fr".
            String geo = normalizeLang(prefs.getString(KEY_GEO, ""));
            if (geo != null) return geo;
            // Final default. The method therefore never returns null, and its result is always one
            // of "es", "en", "pt" or "fr".
            return "es";
        }
        // The null-context path consults no stored preferences. For example, device "fr" gives
        // "fr" and device "ja" gives "es".
        String device = detectDeviceLang();
        return device != null ? device : "es";
    }

    /** Guarda override manual (es, en, pt, fr); un valor no soportado guarda "es". */
    public static void setManualLang(Context context, String lang) {
        // Without a context nothing is written, and the call returns quietly.
        if (context == null) return;
        // Only the base code is stored, so "pt-BR" is saved as "pt" and later reads need no
        // further normalization.
        String normalized = normalizeLang(lang);
        // An unsupported or null argument stores "es" instead of removing the override, so the
        // device locale stops applying. clearManualLang is the call that returns to automatic
        // detection.
        if (normalized == null) {
            normalized = "es";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // following getActiveLang in this process already sees the new value.
        prefs.edit().putString(KEY_MANUAL, normalized).apply();
    }

    /** Borra el override manual (vuelve a auto-detectar). */
    public static void clearManualLang(Context context) {
        // With a null context there is no preferences file to open, so nothing is removed.
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // After removal, getActiveLang falls through to the device locale, then the stored geo
        // value, then "es". Any earlier geo value is left in place.
        prefs.edit().remove(KEY_MANUAL).apply();
    }

    /**
     * Aplica el resultado de detección geo. Si hay un país reconocido, lo usa para
     * derivar el idioma. Si no, intenta el idioma sugerido;
     * si tampoco, deja lo previo intacto. Devuelve el idioma activo resultante.
     */
    public static String applyGeoFallback(Context context, String country, String suggestedLang) {
        // Without a context nothing can be stored. The result is the device language or "es", and
        // both arguments are ignored.
        if (context == null) return getActiveLang(null);
        String guessed = null;
        // A null country skips the table lookup and goes straight to suggestedLang.
        if (country != null) {
            // The code is trimmed and upper-cased before lookup, so " br " finds "BR" and yields
            // "pt". An unknown code such as "DE" returns null.
            guessed = COUNTRY_TO_LANG.get(country.trim().toUpperCase(Locale.US));
        }
        if (guessed == null) {
            // Used only when the country is null or not in the table. For example, country "DE"
            // with suggestedLang "en-GB" gives "en".
            guessed = normalizeLang(suggestedLang);
        }
        // If neither source yields a supported language, the stored geo entry is left untouched
        // and any earlier value is kept.
        if (guessed != null) {
            // This is the same file as the manual entry. The two keys are independent, and
            // getActiveLang reads each one separately.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Each successful call overwrites the previous geo value. The manual entry is never
            // touched here.
            prefs.edit().putString(KEY_GEO, guessed).apply();
        }
        // The return value comes from the full resolution order, not necessarily the geo guess,
        // because a manual choice or a supported device locale still wins. Example: device "en"
        // with country "BR" stores "pt" but returns "en".
        return getActiveLang(context);
    }

    /** Etiqueta corta del idioma actual en mayúsculas (ES/EN/PT/FR). */
    public static String langBadge(Context context) {
        // getActiveLang never returns null, so the badge is always "ES", "EN", "PT" or "FR".
        // Locale.US keeps the upper-casing free of locale-specific case rules.
        return getActiveLang(context).toUpperCase(Locale.US);
    }

    // ---------- Diccionario ----------
    // Cada llave devuelve el texto en el idioma activo. Si no hay traducción, vuelve a es;
    // si tampoco existe en es, devuelve la propia llave.

    public static String t(Context context, String key) {
        // The language is resolved on each call, which reads preferences every time. Translating
        // many keys in a row repeats this lookup once per key.
        String lang = getActiveLang(context);
        // lang is always one of the four supported codes, so each case below can be reached. The
        // default branch only shares the Spanish path.
        switch (lang) {
            case "en":
                return getEn(key);
            case "pt":
                return getPt(key);
            case "fr":
                return getFr(key);
            case "es":
            // "es" and default share the Spanish table. Since getActiveLang returns only the four
            // codes, the default label is in practice just a guard.
            default:
                return getEs(key);
        }
    }

    // ---------------- ESPAÑOL (default) ----------------
    private static String getEs(String key) {
        // Spanish is the base table that the other three fall back to for keys they lack. A null
        // key throws NullPointerException, as any switch on a null String does.
        switch (key) {
            // Drawer / navegación
            case "drawer_main_menu": return "MENÚ PRINCIPAL";
            // Navigation labels are an emoji, two spaces, then the text. The other tables keep the
            // same spacing, so labels line up the same way in every language.
            case "nav_home": return "🏠  Inicio";
            case "nav_live": return "📡  TV en Vivo";
            case "nav_movies": return "🎬  Películas";
            case "nav_series": return "📺  Series";
            case "nav_sports": return "⚽  Deportes";
            case "nav_news": return "📰  Noticias";
            case "nav_docs": return "🌿  Documentales";
            case "nav_kids": return "🧸  Infantil";
            case "nav_favorites": return "❤️  Favoritos";
            case "nav_request": return "➕  Solicitar canal";
            case "nav_profile": return "👤  Perfil";
            // The language entry shows both the Spanish and the English word, so it stays
            // recognizable whichever language is active. The other tables do the same with their
            // own word.
            case "nav_language": return "🌐  Idioma / Language ›";

            // Stage / portadas
            case "stage_home": return "Cine • Series • TV en Vivo";
            case "stage_live": return "📡  TV en Vivo • Emisión 24/7";
            case "stage_movies": return "🎬  Catálogo de Películas HD";
            case "stage_series": return "📺  Series Exclusivas";
            case "stage_sports": return "⚽  Deportes en Vivo HD";
            case "stage_favorites": return "❤️  Favoritos y Mi Lista";
            case "stage_news": return "📰  Noticias en Vivo";
            case "stage_docs": return "🌿  Documentales";
            case "stage_kids": return "🧸  Infantil";
            case "stage_my_list": return "🔖  Mi Lista & Favoritos";

            // Chips
            case "chip_all": return "Todos";
            case "chip_general": return "General";
            case "chip_movies": return "Películas";
            case "chip_series": return "Series";
            case "chip_sports": return "Deportes";
            case "chip_news": return "Noticias";
            case "chip_docs": return "Documentales";
            case "chip_kids": return "Kids";
            case "chip_english": return "Inglés";
            case "chip_favorites": return "Favoritos";
            case "chip_music": return "Música";
            case "chip_religious": return "Religioso";
            case "chip_featured": return "Destacados";
            case "chip_caribbean": return "Caribe";

            // Sections / rows
            case "row_featured_channels": return "📡  Canales Destacados";
            case "row_featured_movies": return "▶  Estrenos de la Semana";
            case "row_recommended_movies": return "⭐  Películas Recomendadas";
            case "row_all_movies": return "🍿  Todo el Cine / Selección Variada";
            case "row_popular_series": return "📺  Series Populares";
            case "row_action_scifi": return "💥  Acción, Adrenalina & Sci-Fi";
            case "row_my_list": return "🔖  Mi Lista y Favoritos";
            case "see_all": return "Ver todo ›";

            // Badges
            case "badge_live": return "EN VIVO";
            case "badge_featured": return "★ TOP";
            case "badge_premiere": return "ESTRENO";
            case "badge_recommended": return "💡 REC";
            case "badge_featured_series": return "★ DESTACADA";
            case "badge_recommended_series": return "💡 RECOMENDADA";
            case "badge_review": return "EN REVISIÓN";

            // Hero / portadas
            case "hero_badge_exclusive": return "👑 ESTRENO EXCLUSIVO";
            case "hero_meta_default": return "HDR • 2026 • Cine y Series";
            case "hero_synopsis_default": return "Disfruta los estrenos de cine, temporadas completas y canales 24/7 en tu televisor.";
            case "movie_synopsis_default": return "Disfruta de este estreno exclusivo en SerieXion con máxima resolución y audio original.";
            case "btn_watch_now": return "▶ Ver Ahora";

            // Buttons
            case "btn_more_info": return "ℹ Más Info";
            case "btn_my_list": return "+ Mi Lista";
            // btn_my_list and btn_in_my_list form a toggle pair, the "+" label for adding and the
            // check-mark label for an item already in the list. Each table keeps both.
            case "btn_in_my_list": return "✓  En Mi Lista";
            case "btn_register": return "👤 Registrarse";
            case "btn_search": return "🔍 Buscar";
            case "btn_request_short": return "+ Solicitar canal";
            case "close": return "Cerrar";
            case "movie_close_btn": return "✕ Cerrar";
            case "movie_watch_btn": return "▶ Reproducir Película";

            // Player UI
            case "player_live_hd": return "🔴 EN VIVO • SEÑAL HD";
            // player_fav_btn and player_fav_active_btn differ only in the heart, empty for the off
            // state and filled for the on state. Every table repeats the pair unchanged.
            case "player_fav_btn": return "🤍 Fav";
            case "player_fav_active_btn": return "❤️ Fav";
            case "player_episodes_btn": return "📚 Caps";
            case "player_next_ep_btn": return "⏭ Sig.";
            case "player_catalog_btn": return "🎬 Catálogo";

            // Guide header
            case "guide_tab_tv": return "📡 Canales TV";
            case "guide_tab_movies": return "🎬 Cine";
            case "guide_tab_series": return "📚 Series";
            case "guide_search_hint": return "Buscar canal, película o serie...";
            // guide_empty and search_empty hold identical text in this table and in the other
            // three.
            case "guide_empty": return "No se encontraron resultados";
            case "guide_title_tv": return "📡 GUÍA DE CANALES TV";
            case "guide_title_movies": return "🎬 CATÁLOGO DE PELÍCULAS";
            case "guide_title_series": return "📚 CATÁLOGO DE SERIES";
            case "guide_channels_count": return "Canales";
            case "guide_movies_count": return "Películas";
            case "guide_series_count": return "Series";

            // Tiles
            case "tile_live": return "TV en Vivo";
            case "tile_movies": return "Películas";
            case "tile_series": return "Series";
            case "tile_sports": return "Deportes";
            case "tile_news": return "Noticias";
            case "tile_docs": return "Documentales";
            case "tile_kids": return "Infantil";

            // Series / movie details, various
            case "temp_prefix": return "TEMP. ";
            // Series strings come in pairs of a full message and a short button label:
            // series_no_eps with series_no_eps_btn, and series_loading_eps with
            // series_loading_btn.
            case "series_no_eps": return "No hay episodios disponibles todavía para esta serie.";
            case "series_no_eps_btn": return "Sin episodios";
            case "series_loading_eps": return "⏳ Cargando temporadas y capítulos...";
            case "series_loading_btn": return "Cargando...";
            case "series_watch_btn": return "▶ Reproducir";
            case "series_other_btn": return "📚 Otras Series";
            case "series_seasons_label": return "📚 TEMPORADAS:";
            // The text ends with a space, so a number appended directly reads correctly, for
            // example "Temporada " plus 3 gives "Temporada 3". temp_prefix above has the same
            // trailing space.
            case "series_season_item": return "Temporada ";
            case "movie_continue_btn": return "▶ Continuar";
            case "movie_restart_btn": return "↺ Reiniciar";
            // The text starts with a space so it can follow a count directly, for example "12"
            // plus " Caps" gives "12 Caps".
            case "caps_suffix": return " Caps";
            case "brand_sub": return "CINE • SERIES • TV";

            // Toasts / feedback
            case "toast_fav_added": return "Canal añadido a Favoritos ❤️";
            // Toast texts come in added/removed pairs for channels, movies, series and the list,
            // using the filled and empty heart respectively.
            case "toast_fav_removed": return "Canal eliminado de Favoritos 🤍";
            case "toast_movie_fav_added": return "Película añadida a Favoritos ❤️";
            case "toast_movie_fav_removed": return "Película eliminada de Favoritos 🤍";
            case "toast_series_fav_added": return "Serie añadida a Favoritos ❤️";
            case "toast_series_fav_removed": return "Serie eliminada de Favoritos 🤍";
            case "toast_mylist_added": return "❤️ Añadido a Mi Lista";
            case "toast_mylist_removed": return "🤍 Eliminado de Mi Lista";
            case "toast_live_playing": return "▶ En vivo";
            case "toast_playing": return "▶ Reproduciendo";
            case "toast_paused": return "⏸ Pausa";

            // Language dialog
            case "lang_title": return "🌐 Seleccionar Idioma";
            case "lang_auto": return "Detección automática";

            // VIP plans
            case "vip_title": return "👑 Hazte VIP";
            case "vip_desc": return "Sin anuncios, 4K UHD y acceso total";
            case "vip_cta": return "Activar ahora ›";

            // Bottom bar
            case "bottom_now_prefix": return "Ahora: ";
            // Like bottom_now_prefix, it ends with a colon and a space so appended text follows
            // directly, for example "Siguiente: " plus a programme title.
            case "bottom_next_prefix": return "Siguiente: ";
            case "bottom_press_ok_live": return "Pulsa OK para ver TV en Vivo";
            case "bottom_live_quality": return "📶 Calidad: 4K UHD";
            case "bottom_continuous_247": return "Cine y Series sin interrupción • Emisión Continua 24/7";

            // Channel request dialog
            case "req_title": return "📺 Solicitar un canal";
            case "req_name_hint": return "Nombre del canal (ej. TVJ Jamaica, ESPN...)";
            case "req_country_hint": return "País o región (ej. Jamaica, Caribe, US)";
            case "req_note_hint": return "Categoría o detalle adicional (opcional)";
            case "req_cancel": return "Cancelar";
            case "req_submit": return "Enviar solicitud";
            case "req_sent": return "✅ Solicitud enviada correctamente";
            // req_sent and req_error are the success and failure messages for the same request
            // dialog. Each table provides both.
            case "req_error": return "⚠️ No se pudo enviar la solicitud";

            // OTA
            case "ota_downloading": return "⏳ Descargando...";
            case "ota_done": return "✅ Descarga completa. Abriendo instalador...";
            case "ota_install": return "⚡ Instalar Actualización";
            case "ota_update_now": return "⚡ ACTUALIZAR AHORA";
            case "ota_retry": return "⚡ Reintentar Descarga";
            // Begins with two newlines, so when appended to another message it shows as a separate
            // paragraph. Every table keeps the leading "\n\n".
            case "ota_optional_hint": return "\n\n(Presiona ATRÁS para omitir por ahora)";

            // Splash
            case "splash_starting": return "CONECTANDO A SERIEXION SMART TV...";

            // Search
            case "search_empty": return "No se encontraron resultados";

            // Last step of the fallback chain: an unknown key comes back unchanged. For example,
            // t(context, "foo_bar") returns "foo_bar" in any language, so a missing entry shows
            // its key on screen.
            default: return key;
        }
    }

    // ---------------- ENGLISH ----------------
    private static String getEn(String key) {
        // The English table covers the same keys as the Spanish one. Any key it lacks is answered
        // by getEs.
        switch (key) {
            // Drawer / navigation
            case "drawer_main_menu": return "MAIN MENU";
            // Same emoji-plus-two-spaces layout as the Spanish navigation labels.
            case "nav_home": return "🏠  Home";
            case "nav_live": return "📡  Live TV";
            case "nav_movies": return "🎬  Movies";
            case "nav_series": return "📺  Series";
            case "nav_sports": return "⚽  Sports";
            case "nav_news": return "📰  News";
            case "nav_docs": return "🌿  Docs";
            case "nav_kids": return "🧸  Kids";
            case "nav_favorites": return "❤️  Favorites";
            case "nav_request": return "➕  Request a Channel";
            case "nav_profile": return "👤  Profile";
            case "nav_language": return "🌐  Language / Idioma ›";

            // Stage / covers
            case "stage_home": return "Movies • Series • Live TV";
            case "stage_live": return "📡  Live TV • 24/7 Stream";
            case "stage_movies": return "🎬  HD Movies Catalog";
            case "stage_series": return "📺  Exclusive Series";
            case "stage_sports": return "⚽  Live Sports HD";
            case "stage_favorites": return "❤️  Favorites & My List";
            case "stage_news": return "📰  Live News";
            case "stage_docs": return "🌿  Documentaries";
            case "stage_kids": return "🧸  Kids";
            case "stage_my_list": return "🔖  My List & Favorites";

            // Chips
            case "chip_all": return "All";
            case "chip_general": return "General";
            case "chip_movies": return "Movies";
            case "chip_series": return "Series";
            case "chip_sports": return "Sports";
            case "chip_news": return "News";
            case "chip_docs": return "Docs";
            case "chip_kids": return "Kids";
            case "chip_english": return "English";
            case "chip_favorites": return "Favorites";
            case "chip_music": return "Music";
            case "chip_religious": return "Religious";
            case "chip_featured": return "Featured";
            case "chip_caribbean": return "Caribbean";

            // Sections / rows
            case "row_featured_channels": return "📡  Featured Channels";
            case "row_featured_movies": return "▶  New Releases This Week";
            case "row_recommended_movies": return "⭐  Recommended Movies";
            case "row_all_movies": return "🍿  All Movies / Curated Picks";
            case "row_popular_series": return "📺  Popular Series";
            case "row_action_scifi": return "💥  Action, Adrenaline & Sci-Fi";
            case "row_my_list": return "🔖  My List & Favorites";
            case "see_all": return "See all ›";

            // Badges
            case "badge_live": return "LIVE";
            case "badge_featured": return "★ TOP";
            case "badge_premiere": return "PREMIERE";
            case "badge_recommended": return "💡 REC";
            case "badge_featured_series": return "★ FEATURED";
            case "badge_recommended_series": return "💡 RECOMMENDED";
            case "badge_review": return "UNDER REVIEW";

            // Hero / covers
            case "hero_badge_exclusive": return "👑 EXCLUSIVE PREMIERE";
            case "hero_meta_default": return "HDR • 2026 • Movies & Series";
            case "hero_synopsis_default": return "Enjoy weekly movie premieres, full series seasons and 24/7 live TV on your screen.";
            case "movie_synopsis_default": return "Watch this exclusive SerieXion premiere in full HD resolution and crisp stereo audio.";
            case "btn_watch_now": return "▶ Watch Now";

            // Buttons
            case "btn_more_info": return "ℹ More Info";
            case "btn_my_list": return "+ My List";
            case "btn_in_my_list": return "✓  In My List";
            case "btn_register": return "👤 Sign In";
            case "btn_search": return "🔍 Search";
            case "btn_request_short": return "+ Request a Channel";
            case "close": return "Close";
            case "movie_close_btn": return "✕ Close";
            case "movie_watch_btn": return "▶ Play Movie";

            // Player UI
            case "player_live_hd": return "🔴 LIVE • HD STREAM";
            case "player_fav_btn": return "🤍 Fav";
            case "player_fav_active_btn": return "❤️ Fav";
            case "player_episodes_btn": return "📚 Eps";
            case "player_next_ep_btn": return "⏭ Next";
            case "player_catalog_btn": return "🎬 Catalog";

            // Guide header
            case "guide_tab_tv": return "📡 Live TV";
            case "guide_tab_movies": return "🎬 Movies";
            case "guide_tab_series": return "📚 Series";
            case "guide_search_hint": return "Search channel, movie or series...";
            case "guide_empty": return "No results found";
            case "guide_title_tv": return "📡 LIVE TV CHANNEL GUIDE";
            case "guide_title_movies": return "🎬 MOVIES CATALOG";
            case "guide_title_series": return "📚 SERIES CATALOG";
            case "guide_channels_count": return "Channels";
            case "guide_movies_count": return "Movies";
            case "guide_series_count": return "Series";

            // Tiles
            case "tile_live": return "Live TV";
            case "tile_movies": return "Movies";
            case "tile_series": return "Series";
            case "tile_sports": return "Sports";
            case "tile_news": return "News";
            case "tile_docs": return "Docs";
            case "tile_kids": return "Kids";

            // Series / movie details, various
            case "temp_prefix": return "SEASON ";
            case "series_no_eps": return "No episodes available yet for this series.";
            case "series_no_eps_btn": return "No episodes";
            case "series_loading_eps": return "⏳ Loading seasons and episodes...";
            case "series_loading_btn": return "Loading...";
            case "series_watch_btn": return "▶ Play";
            case "series_other_btn": return "📚 Other Series";
            case "series_seasons_label": return "📚 SEASONS:";
            // Trailing space kept, for example "Season " plus 2 gives "Season 2".
            case "series_season_item": return "Season ";
            case "movie_continue_btn": return "▶ Resume";
            case "movie_restart_btn": return "↺ Restart";
            // Leading space kept so a count reads "12 Eps".
            case "caps_suffix": return " Eps";
            case "brand_sub": return "MOVIES • SERIES • LIVE TV";

            // Toasts / feedback
            case "toast_fav_added": return "Channel added to Favorites ❤️";
            case "toast_fav_removed": return "Channel removed from Favorites 🤍";
            case "toast_movie_fav_added": return "Movie added to Favorites ❤️";
            case "toast_movie_fav_removed": return "Movie removed from Favorites 🤍";
            case "toast_series_fav_added": return "Series added to Favorites ❤️";
            case "toast_series_fav_removed": return "Series removed from Favorites 🤍";
            case "toast_mylist_added": return "❤️ Added to My List";
            case "toast_mylist_removed": return "🤍 Removed from My List";
            case "toast_live_playing": return "▶ Live";
            case "toast_playing": return "▶ Playing";
            case "toast_paused": return "⏸ Paused";

            // Language dialog
            case "lang_title": return "🌐 Select Language";
            case "lang_auto": return "Automatic detection";

            // VIP plans
            case "vip_title": return "👑 Go VIP";
            case "vip_desc": return "Ad-free, 4K UHD and full access";
            case "vip_cta": return "Activate now ›";

            // Bottom bar
            case "bottom_now_prefix": return "Now: ";
            // Trailing space kept so appended text follows, as in the Spanish prefixes.
            case "bottom_next_prefix": return "Up next: ";
            case "bottom_press_ok_live": return "Press OK to watch Live TV";
            case "bottom_live_quality": return "📶 Quality: 4K UHD";
            case "bottom_continuous_247": return "Non-stop Movies & Series • 24/7 Continuous Broadcast";

            // Channel request dialog
            case "req_title": return "📺 Request a Channel";
            case "req_name_hint": return "Channel name (e.g. TVJ Jamaica, SportsMax...)";
            case "req_country_hint": return "Country / region (e.g. Jamaica, Caribbean, US)";
            case "req_note_hint": return "Category or extra details (optional)";
            case "req_cancel": return "Cancel";
            case "req_submit": return "Submit Request";
            case "req_sent": return "✅ Request sent! Our team will review it.";
            case "req_error": return "⚠️ Could not send request";

            // OTA
            case "ota_downloading": return "⏳ Downloading...";
            case "ota_done": return "✅ Download complete. Opening installer...";
            case "ota_install": return "⚡ Install Update";
            case "ota_update_now": return "⚡ UPDATE NOW";
            case "ota_retry": return "⚡ Retry Download";
            // Same leading "\n\n" as the Spanish hint, so the appended text still starts a new
            // paragraph.
            case "ota_optional_hint": return "\n\n(Press BACK to skip for now)";

            // Splash
            case "splash_starting": return "CONNECTING TO SERIEXION SMART TV...";

            // Search
            case "search_empty": return "No results found";

            // Unlike the Spanish table, the default here delegates to getEs. A key missing in
            // English shows Spanish text, and only a key missing from both tables comes back as
            // itself.
            default: return getEs(key);
        }
    }

    // ---------------- PORTUGUÊS ----------------
    private static String getPt(String key) {
        // Portuguese table. Keys not listed here fall back to getEs and then to the key.
        switch (key) {
            case "drawer_main_menu": return "MENU PRINCIPAL";
            case "nav_home": return "🏠  Início";
            case "nav_live": return "📡  TV ao Vivo";
            case "nav_movies": return "🎬  Filmes";
            case "nav_series": return "📺  Séries";
            case "nav_sports": return "⚽  Esportes";
            case "nav_news": return "📰  Notícias";
            case "nav_docs": return "🌿  Documentários";
            case "nav_kids": return "🧸  Infantil";
            case "nav_favorites": return "❤️  Favoritos";
            case "nav_request": return "➕  Solicitar canal";
            case "nav_profile": return "👤  Perfil";
            // As in the other tables, the language entry keeps the English word next to the local
            // one.
            case "nav_language": return "🌐  Idioma / Language ›";

            case "stage_home": return "Filmes • Séries • TV ao Vivo";
            case "stage_live": return "📡  TV ao Vivo • 24/7";
            case "stage_movies": return "🎬  Catálogo de Filmes";
            case "stage_series": return "📺  Séries Populares";
            case "stage_sports": return "⚽  Esportes ao Vivo";
            case "stage_favorites": return "❤️  Favoritos";
            case "stage_news": return "📰  Notícias ao Vivo";
            case "stage_docs": return "🌿  Documentários";
            case "stage_kids": return "🧸  Infantil";
            case "stage_my_list": return "🔖  Minha Lista & Favoritos";

            case "chip_all": return "Todos";
            case "chip_general": return "Geral";
            case "chip_movies": return "Filmes";
            case "chip_series": return "Séries";
            case "chip_sports": return "Esportes";
            case "chip_news": return "Notícias";
            case "chip_docs": return "Documentários";
            case "chip_kids": return "Infantil";
            case "chip_english": return "Inglês";
            case "chip_favorites": return "Favoritos";
            case "chip_music": return "Música";
            case "chip_religious": return "Religioso";
            case "chip_featured": return "Destaques";
            case "chip_caribbean": return "Caribe";

            case "row_featured_channels": return "📡  Canais em Destaque";
            case "row_featured_movies": return "▶  Estreias da Semana";
            case "row_recommended_movies": return "⭐  Filmes Recomendados";
            case "row_all_movies": return "🍿  Todos os Filmes / Seleção";
            case "row_popular_series": return "📺  Séries Populares";
            case "row_action_scifi": return "💥  Ação, Adrenalina & Ficção";
            case "row_my_list": return "🔖  Minha Lista & Favoritos";
            case "see_all": return "Ver tudo ›";

            case "badge_live": return "AO VIVO";
            case "badge_featured": return "★ TOP";
            case "badge_premiere": return "ESTREIA";
            case "badge_recommended": return "💡 REC";
            case "badge_featured_series": return "★ DESTAQUE";
            case "badge_recommended_series": return "💡 RECOMENDADO";
            case "badge_review": return "EM ANÁLISE";

            case "hero_badge_exclusive": return "👑 ESTREIA EXCLUSIVA";
            case "hero_meta_default": return "HDR • 2026 • Filmes e Séries";
            case "hero_synopsis_default": return "Aproveite estreias semanais, temporadas completas e TV ao vivo 24/7 na sua TV.";
            case "movie_synopsis_default": return "Assista a esta estreia exclusiva no SerieXion em alta definição e áudio estéreo.";
            case "btn_watch_now": return "▶ Assistir Agora";

            case "btn_more_info": return "ℹ Mais Info";
            case "btn_my_list": return "+ Minha Lista";
            case "btn_in_my_list": return "✓  Na Minha Lista";
            case "btn_register": return "👤 Entrar";
            case "btn_search": return "🔍 Buscar";
            case "btn_request_short": return "+ Solicitar canal";
            case "close": return "Fechar";
            case "movie_close_btn": return "✕ Fechar";
            case "movie_watch_btn": return "▶ Assistir Filme";

            case "player_live_hd": return "🔴 AO VIVO • SINAL HD";
            case "player_fav_btn": return "🤍 Fav";
            case "player_fav_active_btn": return "❤️ Fav";
            case "player_episodes_btn": return "📚 Eps";
            case "player_next_ep_btn": return "⏭ Próx.";
            case "player_catalog_btn": return "🎬 Catálogo";

            case "guide_tab_tv": return "📡 Canais TV";
            case "guide_tab_movies": return "🎬 Filmes";
            case "guide_tab_series": return "📚 Séries";
            case "guide_search_hint": return "Buscar canal, filme ou série...";
            case "guide_empty": return "Nenhum resultado encontrado";
            case "guide_title_tv": return "📡 GUIA DE CANAIS DE TV";
            case "guide_title_movies": return "🎬 CATÁLOGO DE FILMES";
            case "guide_title_series": return "📚 CATÁLOGO DE SÉRIES";
            case "guide_channels_count": return "Canais";
            case "guide_movies_count": return "Filmes";
            case "guide_series_count": return "Séries";

            case "tile_live": return "TV ao Vivo";
            case "tile_movies": return "Filmes";
            case "tile_series": return "Séries";
            case "tile_sports": return "Esportes";
            case "tile_news": return "Notícias";
            case "tile_docs": return "Documentários";
            case "tile_kids": return "Infantil";

            // Portuguese reuses the Spanish abbreviation, trailing space included, so a season
            // number can follow.
            case "temp_prefix": return "TEMP. ";
            case "series_no_eps": return "Nenhum episódio disponível ainda para esta série.";
            case "series_no_eps_btn": return "Sem episódios";
            case "series_loading_eps": return "⏳ Carregando temporadas e episódios...";
            case "series_loading_btn": return "Carregando...";
            case "series_watch_btn": return "▶ Assistir";
            case "series_other_btn": return "📚 Outras Séries";
            case "series_seasons_label": return "📚 TEMPORADAS:";
            case "series_season_item": return "Temporada ";
            case "movie_continue_btn": return "▶ Continuar";
            case "movie_restart_btn": return "↺ Reiniciar";
            // Leading space kept, the same as in the other tables.
            case "caps_suffix": return " Eps";
            case "brand_sub": return "FILMES • SÉRIES • TV";

            case "toast_fav_added": return "Canal adicionado aos Favoritos ❤️";
            case "toast_fav_removed": return "Canal removido dos Favoritos 🤍";
            case "toast_movie_fav_added": return "Filme adicionado aos Favoritos ❤️";
            case "toast_movie_fav_removed": return "Filme removido dos Favoritos 🤍";
            case "toast_series_fav_added": return "Série adicionada aos Favoritos ❤️";
            case "toast_series_fav_removed": return "Série removida dos Favoritos 🤍";
            case "toast_mylist_added": return "❤️ Adicionado à Minha Lista";
            case "toast_mylist_removed": return "🤍 Removido da Minha Lista";
            case "toast_live_playing": return "▶ Ao vivo";
            case "toast_playing": return "▶ Reproduzindo";
            case "toast_paused": return "⏸ Pausado";

            case "lang_title": return "🌐 Selecionar Idioma";
            case "lang_auto": return "Detecção automática";

            case "vip_title": return "👑 Seja VIP";
            case "vip_desc": return "Sem anúncios, 4K UHD e acesso total";
            case "vip_cta": return "Ativar agora ›";

            case "bottom_now_prefix": return "Agora: ";
            case "bottom_next_prefix": return "A seguir: ";
            case "bottom_press_ok_live": return "Pressione OK para ver TV ao Vivo";
            case "bottom_live_quality": return "📶 Qualidade: 4K UHD";
            case "bottom_continuous_247": return "Filmes e Séries sem interrupção • Transmissão 24/7";

            case "req_title": return "📺 Solicitar um canal";
            case "req_name_hint": return "Nome do canal (ex.: Globo, ESPN...)";
            case "req_country_hint": return "País ou região (opcional)";
            case "req_note_hint": return "Categoria ou detalhes (opcional)";
            case "req_cancel": return "Cancelar";
            case "req_submit": return "Enviar solicitação";
            case "req_sent": return "✅ Solicitação enviada com sucesso!";
            case "req_error": return "⚠️ Não foi possível enviar";

            case "ota_downloading": return "⏳ Baixando...";
            case "ota_done": return "✅ Download concluído. Instalando...";
            case "ota_install": return "⚡ Instalar Atualização";
            case "ota_update_now": return "⚡ ATUALIZAR AGORA";
            case "ota_retry": return "⚡ Tentar Novamente";
            // Leading "\n\n" kept so the hint stays a separate paragraph when appended.
            case "ota_optional_hint": return "\n\n(Pressione VOLTAR para pular)";

            case "splash_starting": return "CONECTANDO AO SERIEXION SMART TV...";

            case "search_empty": return "Nenhum resultado encontrado";

            // A missing Portuguese key shows Spanish text. Only a key absent in Spanish as well
            // returns the key.
            default: return getEs(key);
        }
    }

    // ---------------- FRANÇAIS ----------------
    private static String getFr(String key) {
        // French table. Keys not listed here fall back to getEs and then to the key.
        switch (key) {
            case "drawer_main_menu": return "MENU PRINCIPAL";
            case "nav_home": return "🏠  Accueil";
            case "nav_live": return "📡  TV en direct";
            case "nav_movies": return "🎬  Films";
            case "nav_series": return "📺  Séries";
            case "nav_sports": return "⚽  Sports";
            case "nav_news": return "📰  Actualités";
            case "nav_docs": return "🌿  Documentaires";
            case "nav_kids": return "🧸  Enfants";
            case "nav_favorites": return "❤️  Favoris";
            case "nav_request": return "➕  Demander une chaîne";
            case "nav_profile": return "👤  Profil";
            // Keeps the English word next to the French one, as the other tables do for their
            // language entry.
            case "nav_language": return "🌐  Langue / Language ›";

            case "stage_home": return "Films • Séries • TV en direct";
            case "stage_live": return "📡  TV en direct • 24/7";
            case "stage_movies": return "🎬  Catalogue Films";
            case "stage_series": return "📺  Séries Populaires";
            case "stage_sports": return "⚽  Sports en direct";
            case "stage_favorites": return "❤️  Favoris";
            case "stage_news": return "📰  Actualités en direct";
            case "stage_docs": return "🌿  Documentaires";
            case "stage_kids": return "🧸  Enfants";
            case "stage_my_list": return "🔖  Ma Liste & Favoris";

            case "chip_all": return "Toutes";
            case "chip_general": return "Général";
            case "chip_movies": return "Films";
            case "chip_series": return "Séries";
            case "chip_sports": return "Sports";
            case "chip_news": return "Actualités";
            case "chip_docs": return "Documentaires";
            case "chip_kids": return "Enfants";
            case "chip_english": return "Anglais";
            case "chip_favorites": return "Favoris";
            case "chip_music": return "Musique";
            case "chip_religious": return "Religieux";
            case "chip_featured": return "Sélections";
            case "chip_caribbean": return "Caraïbes";

            case "row_featured_channels": return "📡  Chaînes en Vedette";
            case "row_featured_movies": return "▶  Nouveautés de la Semaine";
            case "row_recommended_movies": return "⭐  Films Recommandés";
            case "row_all_movies": return "🍿  Tous les Films / Sélection";
            case "row_popular_series": return "📺  Séries Populaires";
            case "row_action_scifi": return "💥  Action, Adrénaline & Sci-Fi";
            case "row_my_list": return "🔖  Ma Liste & Favoris";
            case "see_all": return "Voir tout ›";

            case "badge_live": return "EN DIRECT";
            case "badge_featured": return "★ TOP";
            case "badge_premiere": return "NOUVEAU";
            case "badge_recommended": return "💡 REC";
            case "badge_featured_series": return "★ SÉLECTION";
            case "badge_recommended_series": return "💡 RECOMMANDÉ";
            case "badge_review": return "EN RÉVISION";

            case "hero_badge_exclusive": return "👑 AVANT-PREMIÈRE";
            case "hero_meta_default": return "HDR • 2026 • Films & Séries";
            case "hero_synopsis_default": return "Profitez des nouveautés cinéma, séries complètes et TV en direct 24/7 sur votre TV.";
            case "movie_synopsis_default": return "Profitez de cette exclusivité SerieXion en haute définition et audio stéréo.";
            case "btn_watch_now": return "▶ Regarder";

            case "btn_more_info": return "ℹ Plus d’infos";
            case "btn_my_list": return "+ Ma Liste";
            case "btn_in_my_list": return "✓  Dans Ma Liste";
            case "btn_register": return "👤 Connexion";
            case "btn_search": return "🔍 Rechercher";
            case "btn_request_short": return "+ Demander une chaîne";
            case "close": return "Fermer";
            case "movie_close_btn": return "✕ Fermer";
            case "movie_watch_btn": return "▶ Regarder le Film";

            case "player_live_hd": return "🔴 EN DIRECT • SIGNAL HD";
            case "player_fav_btn": return "🤍 Fav";
            case "player_fav_active_btn": return "❤️ Fav";
            case "player_episodes_btn": return "📚 Ép.";
            case "player_next_ep_btn": return "⏭ Suiv.";
            case "player_catalog_btn": return "🎬 Catalogue";

            case "guide_tab_tv": return "📡 Chaînes TV";
            case "guide_tab_movies": return "🎬 Films";
            case "guide_tab_series": return "📚 Séries";
            case "guide_search_hint": return "Rechercher chaîne, film ou série...";
            case "guide_empty": return "Aucun résultat trouvé";
            case "guide_title_tv": return "📡 GUIDE DES CHAÎNES TV";
            case "guide_title_movies": return "🎬 CATALOGUE DE FILMS";
            case "guide_title_series": return "📚 CATALOGUE DE SÉRIES";
            case "guide_channels_count": return "Chaînes";
            case "guide_movies_count": return "Films";
            case "guide_series_count": return "Séries";

            case "tile_live": return "TV en direct";
            case "tile_movies": return "Films";
            case "tile_series": return "Séries";
            case "tile_sports": return "Sports";
            case "tile_news": return "Actualités";
            case "tile_docs": return "Documentaires";
            case "tile_kids": return "Enfants";

            // Trailing space kept so a season number can follow directly, for example "SAISON 2".
            case "temp_prefix": return "SAISON ";
            case "series_no_eps": return "Aucun épisode disponible pour cette série.";
            case "series_no_eps_btn": return "Aucun épisode";
            case "series_loading_eps": return "⏳ Chargement des saisons et épisodes...";
            case "series_loading_btn": return "Chargement...";
            case "series_watch_btn": return "▶ Regarder";
            case "series_other_btn": return "📚 Autres Séries";
            // Uses a space before the colon, following French typography, as do the bottom-bar
            // prefixes and several messages below.
            case "series_seasons_label": return "📚 SAISONS :";
            case "series_season_item": return "Saison ";
            case "movie_continue_btn": return "▶ Reprendre";
            case "movie_restart_btn": return "↺ Recommencer";
            // Leading space kept so the suffix follows a count, for example "12 Ép.".
            case "caps_suffix": return " Ép.";
            case "brand_sub": return "FILMS • SÉRIES • TV";

            case "toast_fav_added": return "Chaîne ajoutée aux Favoris ❤️";
            case "toast_fav_removed": return "Chaîne retirée des Favoris 🤍";
            case "toast_movie_fav_added": return "Film ajouté aux Favoris ❤️";
            case "toast_movie_fav_removed": return "Film retiré des Favoris 🤍";
            case "toast_series_fav_added": return "Série ajoutée aux Favoris ❤️";
            case "toast_series_fav_removed": return "Série retirée des Favoris 🤍";
            case "toast_mylist_added": return "❤️ Ajouté à Ma Liste";
            case "toast_mylist_removed": return "🤍 Retiré de Ma Liste";
            case "toast_live_playing": return "▶ En direct";
            case "toast_playing": return "▶ Lecture";
            case "toast_paused": return "⏸ Pause";

            case "lang_title": return "🌐 Choisir la langue";
            case "lang_auto": return "Détection automatique";

            case "vip_title": return "👑 Devenir VIP";
            case "vip_desc": return "Sans pub, 4K UHD et accès complet";
            case "vip_cta": return "Activer maintenant ›";

            // Ends with a spaced colon and a trailing space, so appended text follows directly.
            case "bottom_now_prefix": return "En cours : ";
            case "bottom_next_prefix": return "À suivre : ";
            case "bottom_press_ok_live": return "Appuyez sur OK pour regarder en direct";
            case "bottom_live_quality": return "📶 Qualité : 4K UHD";
            case "bottom_continuous_247": return "Films et Séries en continu • Diffusion 24/7";

            case "req_title": return "📺 Demander une chaîne";
            case "req_name_hint": return "Nom de la chaîne (ex. France 24, TVJ...)";
            case "req_country_hint": return "Pays ou région (optionnel)";
            case "req_note_hint": return "Catégorie ou détails (optionnel)";
            case "req_cancel": return "Annuler";
            case "req_submit": return "Envoyer la demande";
            case "req_sent": return "✅ Demande envoyée avec succès !";
            case "req_error": return "⚠️ Échec de l'envoi";

            case "ota_downloading": return "⏳ Téléchargement...";
            case "ota_done": return "✅ Téléchargement terminé...";
            case "ota_install": return "⚡ Installer la mise à jour";
            case "ota_update_now": return "⚡ METTRE À JOUR";
            case "ota_retry": return "⚡ Réessayer";
            // Same leading "\n\n" as the other tables, keeping the hint a separate paragraph.
            case "ota_optional_hint": return "\n\n(Appuyez sur RETOUR pour ignorer)";

            case "splash_starting": return "CONNEXION À SERIEXION SMART TV...";

            case "search_empty": return "Aucun résultat trouvé";

            // A missing French key shows Spanish text, and the key itself is returned only if
            // Spanish lacks it too.
            default: return getEs(key);
        }
    }
}
