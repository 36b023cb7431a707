/*
 * Robolectric tests of the registration dialog MainActivity shows in activeTvRegDialog on a device
 * with no registered user. registrationDialogAfterStart checks the dialog is already up at start
 * and that later running keeps the same dialog and device code. The tests then link that device
 * code from the server side, sign up by e-mail, try refused fields and a taken name, and send a
 * suspended account to the support gate in activeTvCoffeeDialog. fillAndSubmit fills the name and
 * e-mail fields and presses the register button.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Job 22 (and #6): the registration dialog of a new device, device-code link and e-mail sign-up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class RegistrationTest {

    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    /** onResume already shows it to an unregistered device; the 2.2-s post finds it open and keeps it (and its code). */
    private static AlertDialog registrationDialogAfterStart(MainActivity a) {
        AlertDialog d = Tv.field(a, "activeTvRegDialog");
        assertNotNull(d);
        assertTrue(d.isShowing());
        String code = Tv.field(a, "activeTvDeviceCode");
        Tv.run(2300);
        // assertSame plus the unchanged code show the later post reused the open dialog instead of
        // building a new one with a new code.
        assertSame(d, Tv.field(a, "activeTvRegDialog"));
        assertEquals(code, Tv.field(a, "activeTvDeviceCode"));
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Finds the estreno-vip entry in fullMovieList and reports whether its video URL starts with
     * the media host, which the tests treat as a catalog loaded with a token; a missing entry or
     * null URL gives false.
     */
    private static boolean hasAuthOnlyLink(MainActivity a) {
        List<MediaItemModel> movies = Tv.field(a, "fullMovieList");
        for (MediaItemModel m : movies) {
            if ("estreno-vip".equals(m.getSlug())) return m.getVideoUrl() != null && m.getVideoUrl().startsWith("https://media-portal.example/");
        }
        return false;
    }

    @Test
    public void newDeviceSignsInWhenItsDeviceCodeIsLinked() {
        MainActivity a = Tv.start().get();
        assertFalse(Tv.prefs().getBoolean("tv_user_registered", false));
        AlertDialog d = registrationDialogAfterStart(a);
        View root = d.getWindow().getDecorView();
        assertNotNull(Tv.findText(root, TextView.class, "🔒 Registro / Inicio de Sesión Obligatorio"));

        // BACK does not close it.
        Tv.key(d, KeyEvent.KEYCODE_BACK);
        // Running 200 ms after BACK lets any close take effect before isShowing is checked.
        Tv.run(200);
        assertTrue(d.isShowing());

        String code = Tv.field(a, "activeTvDeviceCode");
        // The code must be tv_ plus 32 lowercase hex characters; passing it as the message shows
        // the value on a mismatch.
        assertTrue(code, code.matches("tv_[0-9a-f]{32}"));
        TextView caption = Tv.findText(root, TextView.class, "📱 Escanea para Google");
        ImageView qr = (ImageView) ((android.view.ViewGroup) caption.getParent()).getChildAt(1);
        Tv.waitFor("device-code QR image", () -> qr.getDrawable() != null && qr.getDrawable().getIntrinsicWidth() > 0);

        Tv.findText(root, Button.class, "🔵 Continuar con Google").performClick();
        Intent google = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, google.getAction());
        // The Google link ends with this device's code, which the operator call below links to a
        // user.
        assertTrue(google.getDataString(), google.getDataString().endsWith("device_code=" + code));
        // Before sign-in the estreno-vip entry must not carry the media-host URL.
        assertFalse("no HD catalog links before sign-in", hasAuthOnlyLink(a));

        String name = "linked" + System.nanoTime() % 1_000_000_000L;
        Tv.operator("link-device", "{\"device_code\":\"" + code + "\",\"username\":\"" + name + "\"}");
        // Sign-in is observed only through tv_user_registered flipping in prefs.
        Tv.runUntil("poll sign-in", 6000, () -> Tv.prefs().getBoolean("tv_user_registered", false));

        SharedPreferences p = Tv.prefs();
        assertEquals(name, p.getString("tv_username", ""));
        assertFalse(p.getString("tv_auth_token", "").isEmpty());
        Tv.waitFor("header name and dialog gone", () -> !d.isShowing()
                && name.contentEquals(((TextView) a.findViewById(R.id.btnRegisterHeader)).getText()));
        // The device code is cleared once sign-in completes.
        assertNull(Tv.field(a, "activeTvDeviceCode"));
        Tv.waitFor("catalog reloaded with the new token", () -> hasAuthOnlyLink(a));
    }

    @Test
    public void emailSignUpRegistersOnTheStandIn() {
        MainActivity a = Tv.start().get();
        AlertDialog d = registrationDialogAfterStart(a);
        View root = d.getWindow().getDecorView();
        String name = "ana" + System.nanoTime() % 1_000_000_000L;
        String email = name + "@correo.test";
        // The name is padded and capitalised, e.g. " Ana123 " for ana123, while the stored
        // username is expected as ana123, so the app must trim and lower-case it.
        fillAndSubmit(root, " Ana" + name.substring(3) + " ", email);

        Tv.waitFor("registered", () -> Tv.prefs().getBoolean("tv_user_registered", false));
        Tv.waitFor("dialog gone", () -> !d.isShowing());
        SharedPreferences p = Tv.prefs();
        assertEquals(name, p.getString("tv_username", ""));
        assertEquals(email, p.getString("tv_email", ""));
        JSONObject user = Tv.standInUser(name);
        assertNotNull("user exists on the stand-in", user);
        // The stored access and refresh tokens must equal those the server issued for the new
        // user.
        assertEquals(user.optString("access_token"), p.getString("tv_auth_token", ""));
        assertEquals(user.optString("refresh_token"), p.getString("tv_refresh_token", ""));
        // Default true, so the key must be written as false.
        assertFalse(p.getBoolean("tv_trial_expired", true));
        assertEquals(name, Tv.text(a, R.id.btnRegisterHeader));
    }

    @Test
    public void signUpRefusesBadFieldsAndRetriesATakenNameOnce() {
        String taken = "taken" + System.nanoTime() % 1_000_000_000L;
        // Pre-creates the taken name with a different e-mail, so the sign-up below collides on the
        // name only.
        Tv.operator("user", "{\"username\":\"" + taken + "\",\"email\":\"other." + taken + "@example.test\"}");
        MainActivity a = Tv.start().get();
        AlertDialog d = registrationDialogAfterStart(a);
        View root = d.getWindow().getDecorView();
        // Counting first limits the checks to registrations sent by this test.
        int before = Tv.events("registrations").length();

        // A one-letter name after trimming is refused with the name error.
        fillAndSubmit(root, " a ", "x@y.z");
        TextView error = Tv.findText(root, TextView.class, "⚠️ Escribe tu nombre");
        assertNotNull(error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // An e-mail without @ is refused with the e-mail error.
        fillAndSubmit(root, "Carlos", "carlos-sin-arroba.test");
        assertNotNull(Tv.findText(root, TextView.class, "⚠️ Escribe un correo electrónico válido"));
        Tv.run(500);
        // Refused fields must send nothing, so the registration count is unchanged after 500 ms.
        assertEquals("nothing sent for refused fields", before, Tv.events("registrations").length());

        String email = "nuevo." + taken + "@example.test";
        fillAndSubmit(root, taken, email);
        Tv.waitFor("registered under a suffixed name", () -> Tv.prefs().getBoolean("tv_user_registered", false));
        // The retry name is taken + "_" + 1000 + |hash of the lower-cased e-mail| % 9000, in
        // 1000..9999; a hash of -12345 gives 1000 + 3345 = 4345.
        String retried = taken + "_" + (1000 + Math.abs(email.toLowerCase().hashCode()) % 9000);
        assertEquals(retried, Tv.prefs().getString("tv_username", ""));
        JSONArray regs = Tv.events("registrations");
        // Exactly two registrations: the first gets 409 for the taken name, the single retry gets
        // 201.
        assertEquals(before + 2, regs.length());
        assertEquals(409, regs.optJSONObject(before).optInt("status"));
        assertEquals(201, regs.optJSONObject(before + 1).optInt("status"));
        assertNotNull(Tv.standInUser(retried));
    }

    @Test
    public void suspendedAccountSignUpShowsTheLock() {
        MainActivity a = Tv.start().get();
        AlertDialog d = registrationDialogAfterStart(a);
        // The name cuenta_suspendida with a fresh e-mail is expected to end at the support gate
        // instead of a normal sign-in.
        fillAndSubmit(d.getWindow().getDecorView(), "cuenta_suspendida", "otra" + System.nanoTime() + "@example.test");

        Tv.waitFor("support gate", () -> Tv.shown(a, "activeTvCoffeeDialog") != null);
        assertFalse(d.isShowing());
        SharedPreferences p = Tv.prefs();
        // The account counts as registered yet expired and payment-pending, which is what raises
        // the gate.
        assertTrue(p.getBoolean("tv_user_registered", false));
        assertTrue(p.getBoolean("tv_trial_expired", false));
        assertTrue(p.getBoolean("tv_payment_pending", false));
        AlertDialog gate = Tv.field(a, "activeTvCoffeeDialog");
        assertNotNull(Tv.findText(gate.getWindow().getDecorView(), TextView.class, "Tu período de acceso ha finalizado."));
        Tv.key(gate, KeyEvent.KEYCODE_BACK);
        Tv.run(200);
        // BACK is ignored by the gate as it is by the registration dialog.
        assertTrue("the lock keeps BACK", gate.isShowing());
    }

    /**
     * Finds the name field as the EditText with empty text and takes the e-mail field as its next
     * sibling, so it depends on that order in the dialog layout.
     */
    private static void fillAndSubmit(View root, String name, String email) {
        EditText nameInput = Tv.findText(root, EditText.class, "");
        android.view.ViewGroup parent = (android.view.ViewGroup) nameInput.getParent();
        EditText emailInput = (EditText) parent.getChildAt(parent.indexOfChild(nameInput) + 1);
        nameInput.setText(name);
        emailInput.setText(email);
        Tv.findText(root, Button.class, "⚡ Registrarme").performClick();
    }
}
