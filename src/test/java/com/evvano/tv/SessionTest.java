package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 23: session recovery on start (token refresh) and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SessionTest {

    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    @Test
    public void registeredDeviceRefreshesItsTokenOnStartAndReloads() {
        String name = "sess" + System.nanoTime() % 1_000_000_000L;
        JSONObject reg = Tv.signedInUser(name);
        // The access token was dropped (as the paywall's logout does); the refresh token remains.
        Tv.prefs().edit().remove("tv_auth_token").apply();

        MainActivity a = Tv.start().get();
        Tv.waitFor("token refreshed", () -> !Tv.prefs().getString("tv_auth_token", "").isEmpty());
        SharedPreferences p = Tv.prefs();
        JSONArray refreshes = Tv.events("token_refreshes");
        JSONObject last = refreshes.optJSONObject(refreshes.length() - 1);
        assertEquals(name, last.optString("username"));
        assertTrue(last.optBoolean("ok"));
        assertNotEquals(reg.optString("refreshToken"), p.getString("tv_refresh_token", ""));
        Tv.waitFor("catalog reloaded with the token", () -> {
            List<MediaItemModel> movies = Tv.field(a, "fullMovieList");
            for (MediaItemModel m : movies) {
                if ("estreno-vip".equals(m.getSlug())) return m.getVideoUrl().startsWith("https://media-portal.example/");
            }
            return false;
        });
        assertTrue(p.getBoolean("tv_user_registered", false));
    }

    @Test
    public void logoutClearsTheAccountAndReopensTheSignUp() {
        String name = "out" + System.nanoTime() % 1_000_000_000L;
        Tv.signedInUser(name);
        MainActivity a = Tv.start().get();
        Tv.run(2500);
        TextView header = a.findViewById(R.id.btnRegisterHeader);
        assertEquals(name, header.getText().toString());

        header.performClick();
        AlertDialog d = Tv.field(a, "activeTvRegDialog");
        assertTrue(d.isShowing());
        assertNotNull(Tv.findText(d.getWindow().getDecorView(), TextView.class, "✅ Cuenta Activa: @" + name));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        SharedPreferences p = Tv.prefs();
        Tv.waitFor("logged out", () -> !p.contains("tv_user_registered"));
        assertFalse(p.contains("tv_user_registered"));
        assertFalse(p.contains("tv_username"));
        assertFalse(p.contains("tv_email"));
        assertFalse(p.contains("tv_is_vip"));
        assertFalse(p.contains("tv_auth_token"));
        assertFalse(p.contains("tv_refresh_token"));
        assertEquals("", header.getText().toString());
        assertTrue(ShadowToast.showedToast("Sesión cerrada. Se requerirá registro para continuar."));
        Tv.run(500);
        AlertDialog again = Tv.field(a, "activeTvRegDialog");
        assertTrue(again.isShowing());
        assertNotNull(Tv.findText(again.getWindow().getDecorView(), TextView.class, "🔒 Registro / Inicio de Sesión Obligatorio"));
    }
}
