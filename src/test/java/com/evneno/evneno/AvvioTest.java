/*
 * Drives the app from its launcher intent. The splash screen is started, the test waits until the
 * splash has recorded the start of its successor, and that successor is opened as the MainActivity
 * that the other test classes get through home(). The menu test pairs each menu id with the
 * section class it must start. It then checks that a section result naming another section makes
 * the home start that one. The last test destroys the splash early and checks that no later start
 * is recorded.
 */
package com.evneno.evneno;

import android.app.Activity;
import android.content.Intent;

import com.evneno.core.AppActivityChiamante;
import com.evneno.evneno.account.AccountActivity;
import com.evneno.evneno.altro.AltroActivity;
import com.evneno.evneno.contratti.ContrattoInCorsoActivity;
import com.evneno.evneno.prenotazione.PrenotazioniActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher passes the splash to the home screen, whose menu opens each section. */
public class AvvioTest extends AppTest {

    /** The home screen, reached as the launcher reaches it. */
    public static MainActivity home() throws InterruptedException {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = apri(launcher);
        // Polls at most 100 times with 100 ms of real sleep each, so about 10 s in all, and drains
        // the main looper after each sleep so that delayed work posted by the splash can run; the
        // loop stops as soon as a started activity is recorded.
        for (int i = 0; i < 100 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return apriSuccessiva(splash, MainActivity.class);
    }

    @Test
    public void ilLauncherArrivaAllaHomeEIlMenuApreOgniSezione() throws Exception {
        MainActivity home = home();
        assertTrue(testi(home).contains("Cerca"));

        int[] voci = {R.id.account, R.id.prenotazioni, R.id.contratti, R.id.altro};
        Class<?>[] sezioni = {AccountActivity.class, PrenotazioniActivity.class, ContrattoInCorsoActivity.class, AltroActivity.class};
        // voci and sezioni are paired by index. getNextStartedActivity consumes the recorded
        // intent, so each pass sees only the start caused by its own click.
        for (int i = 0; i < voci.length; i++) {
            shadowOf(home).clickMenuItem(voci[i]);
            Intent avviata = shadowOf(home).getNextStartedActivity();
            assertEquals(sezioni[i].getName(), avviata.getComponent().getClassName());
            // The home passes Cerca as the caller of every section it opens from its menu.
            assertEquals(AppActivityChiamante.Cerca, avviata.getSerializableExtra("chiamante"));
        }

        // A section that names another one in its result makes the home open it in turn
        shadowOf(home).clickMenuItem(R.id.account);
        AccountActivity account = apri(shadowOf(home).getNextStartedActivity());
        shadowOf(account).clickMenuItem(R.id.altro);
        // ritorna hands the account's result to the home, and that result is what makes the home
        // start AltroActivity.
        ritorna(home, account);
        assertEquals(AltroActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user leaves the splash (Home) before its delay: no home screen opens afterwards. */
    @Test
    public void lasciatoLoSplashLaHomeNonSiApre() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        splash.pause().stop().destroy();
        // Real time passes first, then the looper is drained, so any start that the destroyed
        // splash had scheduled would be recorded before the null check.
        Thread.sleep(4000);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }
}
