/*
 * Robolectric tests of the dialog that a long click on the notifications header button opens. One
 * test grants a tier with a number of remaining seconds, checks the dialog's message text, and
 * checks that its positive button starts an activity whose data is the configured pay_url. The
 * other test destroys the activity before anything is run, then checks that no such dialog is
 * showing. The rewardsDialog helper tells this dialog apart from any other dialog by its title,
 * and the @After hook runs Tv.resetStandIn between tests.
 */
package com.evvano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 28: the membership and FREE-rewards dialog shows the stand-in's tier, time, tasks and publications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MembershipDialogTest {

    /**
     * JUnit runs this after every test, pass or fail, so the reset still happens when an assertion
     * throws midway.
     */
    @After
    public void resetStandIn() {
        Tv.resetStandIn();
    }

    /**
     * Returns null for no dialog, a hidden dialog or any other title, so the waitFor predicate
     * stays false until this exact dialog is up. contentEquals compares the CharSequence from
     * getText without converting it to a String.
     */
    private static AlertDialog rewardsDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return title != null && "👑 Membresía & Recompensas FREE".contentEquals(title.getText()) ? (AlertDialog) d : null;
    }

    @Test
    public void longPressOnNotificationsShowsTheStandInsTierTimeAndTasks() {
        // nanoTime modulo 1e9 adds up to nine digits to the name, so each run is unlikely to reuse
        // an earlier user name.
        String name = "free" + System.nanoTime() % 1_000_000_000L;
        Tv.signedInUser(name);
        // 5430 s is 1 h 30 min 30 s, and the expected message reads "1h 30m", so the leftover 30
        // seconds are not shown.
        Tv.grant(name, "access_tier", "FREE_REWARD", "free_reward_remaining_seconds", 5430);
        Tv.operator("config", "{\"stand_in\":{\"rewards\":{\"pay_url\":\"https://tvservice.example/pay/vip-tv\"}}}");
        MainActivity a = Tv.start().get();
        Tv.run(2500);

        a.findViewById(R.id.btnNotifyHeader).performLongClick();
        Tv.waitFor("rewards dialog", () -> rewardsDialog() != null);
        AlertDialog d = rewardsDialog();
        TextView message = d.findViewById(android.R.id.message);
        assertEquals("Nivel de acceso: FREE_REWARD\nTiempo FREE_REWARD restante: 1h 30m\nPublicidad: Activa en plan FREE/FREE_REWARD\n"
                + "Tareas disponibles: 2 · Publicaciones: 1", message.getText().toString());

        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // below can still take it and read its data.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.waitFor("pay link opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("https://tvservice.example/pay/vip-tv", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingTheAppBeforeTheAnswerShowsNoDialog() {
        ActivityController<MainActivity> c = Tv.start();
        // The activity is torn down right after the long click, with no time run in between. The
        // 3000 ms run afterwards must then leave no showing dialog with the rewards title.
        c.get().findViewById(R.id.btnNotifyHeader).performLongClick();
        c.pause().stop().destroy();
        Tv.run(3000);
        assertNull(rewardsDialog());
    }
}
