/*
 * Drives two dialogs of the main screen as a signed-in user, then checks what the backend
 * recorded. The channel request form refuses an empty name with a toast, then sends its fields
 * with the user and platform. The comment box trims its text, prefixes it and posts it to a
 * feedback room. Each test finds its own event by a value made unique with nanoTime, so events
 * from earlier runs in the same log do not match.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 27: request a channel; comment to the admin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ChannelRequestTest {

    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    /**
     * Scans from the newest event back, so the latest match wins when a value repeats. It returns
     * null when no event's field equals value; value must be non-null or equals throws.
     */
    private static JSONObject lastEvent(String kind, String field, String value) {
        JSONArray all = Tv.events(kind);
        for (int i = all.length() - 1; i >= 0; i--) {
            if (value.equals(all.optJSONObject(i).optString(field))) return all.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void channelRequestSendsItsFields() {
        // nanoTime modulo 10^9 gives a name unique per run, which lastEvent then uses to pick this
        // test's request out of the log.
        String name = "req" + System.nanoTime() % 1_000_000_000L;
        Tv.signedInUser(name);
        MainActivity a = Tv.start().get();
        Tv.run(2500);
        a.findViewById(R.id.sideNavRequestChannel).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View root = d.getWindow().getDecorView();
        Button send = d.getButton(AlertDialog.BUTTON_POSITIVE);

        send.performClick();
        // A blank name must leave the dialog open and show the name hint exactly once; a second
        // toast would mean the refusal ran twice.
        assertTrue("empty name refused", d.isShowing());
        assertEquals(1, Tv.toastCount(SxI18n.t(a, "req_name_hint")));

        String title = "Canal Andino " + name;
        EditText etName = Tv.findText(root, EditText.class, "");
        // The name field is the only EditText whose text starts empty. The other fields are
        // reached by child position in its parent (1 country, 3 category spinner, 4 comment), so
        // reordering the form's layout breaks these casts.
        android.view.ViewGroup form = (android.view.ViewGroup) etName.getParent();
        etName.setText(title);
        ((EditText) form.getChildAt(1)).setText("Perú");
        ((Spinner) form.getChildAt(3)).setSelection(1);
        ((EditText) form.getChildAt(4)).setText("Noticias regionales");
        send.performClick();
        // The dialog closes only after the send succeeds, so the success toast is awaited before
        // isShowing is checked.
        Tv.waitFor("request sent", () -> Tv.toastCount(SxI18n.t(a, "req_sent")) == 1);
        assertFalse(d.isShowing());
        JSONObject req = lastEvent("requests", "title", title);
        assertEquals("canal", req.optString("type"));
        assertEquals("Perú", req.optString("country"));
        assertEquals("the active language is preselected", SxI18n.getActiveLang(a), req.optString("language"));
        // Spinner position 1, selected above, must arrive as the category value deportes.
        assertEquals("deportes", req.optString("category"));
        assertEquals("Noticias regionales", req.optString("comment"));
        assertEquals(name, req.optString("user_name"));
        assertEquals("smart_tv", req.optString("platform"));
        // Counting the error toast as well guards against a send that reports both success and
        // failure.
        assertEquals(0, Tv.toastCount(SxI18n.t(a, "req_error")));
    }

    @Test
    public void commentToTheAdminReachesTheStandIn() {
        String name = "chat" + System.nanoTime() % 1_000_000_000L;
        Tv.signedInUser(name);
        MainActivity a = Tv.start().get();
        Tv.run(2500);
        a.findViewById(R.id.btnRegisterHeader).performClick();
        AlertDialog d = Tv.field(a, "activeTvRegDialog");
        EditText comment = Tv.findText(d.getWindow().getDecorView(), EditText.class, "");
        // Only the first EditText with empty text is taken, and its hint confirms it is the
        // comment box.
        assertEquals("Escribe un comentario o sugerencia para el Admin...", comment.getHint().toString());
        comment.setText("  Falta el canal de cocina  ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Tv.waitFor("comment toast", () -> Tv.toastCount("📨 Comentario enviado al Admin de SERIEXION") == 1);
        JSONObject msg = lastEvent("chat", "username", name);
        assertEquals("seriexion_feedback", msg.optString("room"));
        // The two leading and two trailing spaces are trimmed, and the message gains the platform
        // and @user prefix.
        assertEquals("[Smart TV @" + name + "]: Falta el canal de cocina", msg.optString("message"));
    }
}
