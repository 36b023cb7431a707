/*
 * Robolectric tests of the support dialog that MainActivity keeps in its activeTvCoffeeDialog
 * field once the signed-in user is flagged trial_expired or payment_hold on the server.
 * startedAtThePaywall prepares such a user and returns the activity with that dialog up. order
 * reads the user's checkout order back from the operator state, and openedUrl clicks a button and
 * returns the URI of the activity it launched. One test walks the paid path from checkout to VIP
 * confirmation; the other checks that logging out from the dialog drops the session but keeps the
 * device locked.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

/** Job 26: the support dialog (paywall): pay link and QR, checkout token and poll, order status, VIP re-check, links, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PaywallTest {

    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    /**
     * Scans the operator state's orders array for the first entry whose username matches and
     * returns null when none does, which the waits below read as "no order yet"; the state is
     * fetched anew on each call, so later calls see new polls.
     */
    private static JSONObject order(String username) {
        JSONArray orders = Tv.backend("GET", Tv.STAND_IN + "/operator/state", null).optJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (username.equals(orders.optJSONObject(i).optString("username"))) return orders.optJSONObject(i);
        }
        return null;
    }

    /** A new signed-in user whom the stand-in marks with flag (trial_expired, payment_hold), started until the paywall shows. */
    private static MainActivity startedAtThePaywall(String name, String flag) {
        Tv.signedInUser(name);
        // The flag is spliced in as a JSON key, so name and flag must need no escaping; name
        // pay123 with trial_expired gives {"username":"pay123","trial_expired":true}.
        Tv.operator("user", "{\"username\":\"" + name + "\",\"" + flag + "\":true}");
        MainActivity a = Tv.start().get();
        Tv.run(1500);
        Tv.waitFor("paywall", () -> Tv.shown(a, "activeTvCoffeeDialog") != null);
        return a;
    }

    /**
     * getNextStartedActivity hands out each recorded intent once, so every call reads the intent
     * of its own click.
     */
    private static String openedUrl(MainActivity a, Button b) {
        b.performClick();
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void expiredUserGetsThePaywallWhichNeverPaysUntilVipIsSeen() {
        // The nanoTime modulo 10^9 suffix gives each run a fresh user, at most nine digits after
        // the prefix.
        String name = "pay" + System.nanoTime() % 1_000_000_000L;
        MainActivity a = startedAtThePaywall(name, "trial_expired");
        AlertDialog gate = Tv.field(a, "activeTvCoffeeDialog");
        View root = gate.getWindow().getDecorView();
        TextView caption = Tv.findText(root, TextView.class, "📱 Escanear para Pagar VIP");
        // The QR image is taken as child 1 of the caption's parent, so the test depends on that
        // layout order.
        ImageView qr = (ImageView) ((android.view.ViewGroup) caption.getParent()).getChildAt(1);
        Tv.waitFor("pay QR image", () -> qr.getDrawable() != null && qr.getDrawable().getIntrinsicWidth() > 0);

        Tv.waitFor("checkout token on the stand-in", () -> order(name) != null);
        JSONObject created = order(name);
        assertEquals("monthly_vip", created.optString("plan_code"));
        Button buy = Tv.findText(root, Button.class, "👑 Activar membresía VIP");
        // The click sits inside the condition, so any re-check clicks again and reads its own
        // intent; the expected URL embeds the token of the order the dialog created.
        Tv.waitFor("buy link is the checkout", () -> openedUrl(a, buy).equals("https://tvportal.example/pay/checkout?token=" + created.optString("token")));

        Tv.run(8500);
        // last_poll on the order shows the dialog's checkout poll reached the server, while the
        // next assert shows an unpaid poll leaves the gate open.
        Tv.waitFor("checkout polled", () -> order(name).has("last_poll"));
        assertTrue("never paid", gate.isShowing());

        Tv.findText(root, Button.class, "🧾 Consultar estado de mi orden").performClick();
        Tv.waitFor("order status", () -> Tv.findText(root, TextView.class, "Orden " + created.optString("order_code")) != null);
        // The status line pairs the created order_code with pending state and the monthly VIP
        // plan, matching plan_code monthly_vip checked above.
        assertNotNull(Tv.findText(root, TextView.class, "Orden " + created.optString("order_code") + " • Estado: Pendiente de pago • Plan: VIP Mensual"));

        // Only the link prefix is checked; the text query that follows is not.
        assertTrue(openedUrl(a, Tv.findText(root, Button.class, "💬 Confirmar pago por WhatsApp")).startsWith("https://wa.me/15550100000?text="));
        assertEquals("https://tvportal.example/privacidad", openedUrl(a, Tv.findText(root, Button.class, "🛡️ Gestionar mi cuenta")));

        // BACK comes before the re-check, and the isShowing assert after it shows the gate ignores
        // BACK.
        Tv.key(gate, KeyEvent.KEYCODE_BACK);
        Button verify = Tv.findText(root, Button.class, "🔄 Actualizar estado de membresía");
        verify.performClick();
        // No grant exists yet, so this first re-check must end in exactly one not-paid toast.
        Tv.waitFor("not paid yet", () -> Tv.toastCount("⏳ Aún no se detecta tu pago. Completa el pago escaneando el código QR.") == 1);
        assertTrue(gate.isShowing());

        // Only test code marks the user paid on the stand-in; the re-check then opens the way.
        Tv.grant(name, "vip_active", true);
        verify.performClick();
        Tv.waitFor("VIP confirmed", () -> !gate.isShowing());
        assertTrue(Tv.prefs().getBoolean("tv_is_vip", false));
        // The default true means a missing key fails too; the re-check must write the lock flag as
        // false.
        assertFalse(Tv.prefs().getBoolean("tv_expired_device_locked", true));
        assertEquals(1, Tv.toastCount("🎉 ¡Membresía VIP confirmada! Disfruta SerieXion TV sin cortes."));
    }

    @Test
    public void paywallLogoutClearsTheSessionAndKeepsTheLock() {
        String name = "payout" + System.nanoTime() % 1_000_000_000L;
        MainActivity a = startedAtThePaywall(name, "payment_hold");
        AlertDialog gate = Tv.field(a, "activeTvCoffeeDialog");
        View root = gate.getWindow().getDecorView();
        // Logout runs from inside the gate; the asserts below expect session keys removed while
        // the lock and the dialog remain.
        Tv.findText(root, Button.class, "🚪 Cerrar sesión").performClick();

        SharedPreferences p = Tv.prefs();
        // contains is used so the keys must be removed, not merely blanked.
        assertFalse(p.contains("tv_auth_token"));
        assertFalse(p.contains("tv_username"));
        // Each default is the opposite of the expected value, so an unwritten key fails.
        assertFalse(p.getBoolean("tv_user_registered", true));
        assertTrue(p.getBoolean("tv_expired_device_locked", false));
        assertNotNull(Tv.findText(root, TextView.class, "Sesión cerrada. El acceso permanece restringido hasta activar VIP."));
        assertEquals("", Tv.text(a, R.id.btnRegisterHeader));
        assertTrue("the dialog stays open", gate.isShowing());
    }
}
