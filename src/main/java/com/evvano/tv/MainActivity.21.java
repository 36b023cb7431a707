package com.evvano.tv;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.io.OutputStream;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    // ── Nav lateral ───────────────────────────────────────────────
    private TextView sideNavHome, sideNavMovies, sideNavSeries,
            sideNavLiveTv, sideNavNews, sideNavSports,
            sideNavKids, sideNavDocs, sideNavMyList;
    private void showRequestChannelDialog() {
        // Build a simple dialog layout programmatically
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        layout.setPadding(pad, pad, pad, dpToPx(8));

        EditText etName = new EditText(this);
        etName.setHint(SxI18n.t(this, "req_name_hint"));
        etName.setSingleLine(true);
        layout.addView(etName);

        EditText etCountry = new EditText(this);
        etCountry.setHint(SxI18n.t(this, "req_country_hint"));
        etCountry.setSingleLine(true);
        layout.addView(etCountry);

        Spinner spLanguage = new Spinner(this);
        // langCodes and langLabels are parallel arrays; the same index must name the same language
        // in both.
        String[] langCodes = { "es", "en", "pt", "fr" };
        String[] langLabels = { "Español", "English", "Português", "Français" };
        ArrayAdapter<String> langAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, langLabels);
        spLanguage.setAdapter(langAdapter);
        String currentLang = SxI18n.getActiveLang(this);
        // Preselects the active language. If it is not among langCodes, the spinner keeps index 0.
        for (int i = 0; i < langCodes.length; i++) {
            if (langCodes[i].equals(currentLang)) { spLanguage.setSelection(i); break; }
        }
        layout.addView(spLanguage);

        Spinner spCategory = new Spinner(this);
        // catCodes must stay in the same order as catLabels, because the selected label's index
        // picks the code sent.
        String[] catCodes = { "variedades", "deportes", "noticias",
                "peliculas", "series", "infantil" };
        String[] catLabels = {
                SxI18n.t(this, "chip_general"),
                SxI18n.t(this, "chip_sports"),
                SxI18n.t(this, "chip_news"),
                SxI18n.t(this, "chip_movies"),
                SxI18n.t(this, "chip_series"),
                SxI18n.t(this, "chip_kids")
        };
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, catLabels);
        spCategory.setAdapter(catAdapter);
        layout.addView(spCategory);

        EditText etComment = new EditText(this);
        etComment.setHint(SxI18n.t(this, "req_note_hint"));
        layout.addView(etComment);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(SxI18n.t(this, "req_title"))
                .setView(layout)
                .setPositiveButton(SxI18n.t(this, "req_submit"), null)
                .setNegativeButton(SxI18n.t(this, "req_cancel"), null)
                .create();
        dialog.show();

        // getButton only returns the button once show() has run. Attaching the listener here, with
        // the builder's listener left null, stops a click from closing the dialog, so an empty
        // name can be rejected while the dialog stays open.
        Button sendBtn = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        if (sendBtn == null) return;
        sendBtn.setOnClickListener(v -> {
            String title   = etName.getText().toString().trim();
            if (title.isEmpty()) {
                etName.requestFocus();
                android.widget.Toast.makeText(this,
                        SxI18n.t(this, "req_name_hint"),
                        android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled until the request finishes so repeated presses don't send duplicate
            // requests. It is enabled again only on failure.
            sendBtn.setEnabled(false);

            String country  = etCountry.getText().toString().trim();
            // getSelectedItemPosition can return -1 when nothing is selected. The -1 is clamped to
            // 0, so the first code is used.
            String language = langCodes[Math.max(0, spLanguage.getSelectedItemPosition())];
            String category = catCodes[Math.max(0, spCategory.getSelectedItemPosition())];
            String comment  = etComment.getText().toString().trim();
            // Falls back to "Smart TV" when no username has been stored.
            String userName = getSharedPreferences("evvano_tv_prefs",
                    android.content.Context.MODE_PRIVATE)
                    .getString("tv_username", "Smart TV");

            // Network I/O must not run on the UI thread.
            Executors.newSingleThreadExecutor().execute(() -> {
                boolean ok = false;
                try {
                    java.net.URL url = new java.net.URL(
                            "https://tv-backend.example/api/requests");
                    java.net.HttpURLConnection urlConn =
                            (java.net.HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("POST");
                    urlConn.setDoOutput(true);
                    urlConn.setConnectTimeout(8000);
                    urlConn.setReadTimeout(8000);
                    urlConn.setRequestProperty("Content-Type",
                            "application/json; charset=UTF-8");
                    org.json.JSONObject body = new org.json.JSONObject();
                    body.put("type",      "canal");
                    body.put("title",     title);
                    body.put("country",   country);
                    body.put("language",  language);
                    body.put("category",  category);
                    body.put("comment",   comment);
                    body.put("user_name", userName);
                    body.put("platform",  "smart_tv");
                    byte[] bytes =
                            body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    OutputStream out = urlConn.getOutputStream();
                    out.write(bytes);
                    int code = urlConn.getResponseCode();
                    // Only a 2xx status counts as sent. Any exception above leaves ok false and is
                    // reported as an error.
                    ok = (code >= 200 && code < 300);
                } catch (Exception ignored) { }

                final boolean sent = ok;
                // Toasts, dismiss and button state must be changed on the UI thread.
                runOnUiThread(() -> {
                    if (sent) {
                        android.widget.Toast.makeText(this,
                                SxI18n.t(this, "req_sent"),
                                android.widget.Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        sendBtn.setEnabled(true);
                        android.widget.Toast.makeText(this,
                                SxI18n.t(this, "req_error"),
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            });
        });
    }

    // ── Helpers de layout ─────────────────────────────────────────

    private void updateSidebarFocusRight(int targetId) {
        // Cada item del nav lateral apunta a la derecha al carrusel correcto
        TextView[] items = {
                sideNavHome, sideNavMovies, sideNavSeries,
                sideNavLiveTv, sideNavNews, sideNavSports,
                sideNavKids, sideNavDocs, sideNavMyList
        };
        // Null entries are skipped, so items that are not set are left untouched.
        for (TextView item : items) {
            if (item != null) item.setNextFocusRightId(targetId);
        }
    }

    private void setExtraMovieRowsVisibility(int vis) {
        int[] ids = {
                R.id.tvMoviesRow2Title, R.id.rvMoviesRow2,
                R.id.tvMoviesRow3Title, R.id.rvMoviesRow3,
                R.id.tvMoviesRow4Title, R.id.rvMoviesRow4
        };
        // Rows not found by findViewById are skipped.
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) v.setVisibility(vis);
        }
    }
}
