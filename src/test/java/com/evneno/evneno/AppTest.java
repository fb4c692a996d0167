package com.evneno.evneno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evneno.core.AppEvneNo;
import com.evneno.evneno.account.AccountActivity;
import com.evneno.stubs.StandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the web-service stand-in runs, and screens are driven as the app chains them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void avviaStandIn() {
        StandIn.start();
        StandIn.reset();
    }

    /** Waits for the AsyncTasks that are running (each talks to the stand-in), then runs what they post. */
    public static void attendi() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiete = 0;
        for (int i = 0; i < 1500 && quiete < 3; i++) {
            ShadowLooper.idleMainLooper();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                quiete++;
            } else {
                quiete = 0;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Creates, starts and resumes the screen that the intent names, then waits for its tasks. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T apri(Intent intent) {
        try {
            Class<T> classe = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(classe, intent).setup().get();
            attendi();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T apri(Class<T> classe) {
        return apri(new Intent(app(), classe));
    }

    /** Opens the screen that the given one started last (as Android would), checking that it is of the given class. */
    public static <T extends Activity> T apriSuccessiva(Activity da, Class<T> classe) {
        Intent intent = shadowOf(da).getNextStartedActivity();
        assertNotNull("nessuna schermata avviata da " + da.getClass().getSimpleName(), intent);
        org.junit.Assert.assertEquals(classe.getName(), intent.getComponent().getClassName());
        return apri(intent);
    }

    /** Hands the result that the child screen set back to the screen that started it. */
    public static void ritorna(Activity genitore, Activity figlio) {
        Intent avvio = figlio.getIntent();
        shadowOf(genitore).receiveResult(avvio, shadowOf(figlio).getResultCode(), shadowOf(figlio).getResultIntent());
        attendi();
    }

    public static AppEvneNo app() {
        return (AppEvneNo) RuntimeEnvironment.getApplication();
    }

    /** Every text that the view tree shows, one per line. */
    public static String testi(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(testi(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    public static String testi(Activity a) {
        return testi(a.getWindow().getDecorView());
    }

    /** The first view of that class in the tree that shows this text (any view of the class when the text is null). */
    public static <V extends View> V trova(View v, Class<V> classe, String testo) {
        if (classe.isInstance(v) && (testo == null || testo.equals(((TextView) v).getText().toString())))
            return classe.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V t = trova(((ViewGroup) v).getChildAt(i), classe, testo);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The text of the screen's view with this id. */
    public static String testo(Activity a, int id) {
        return testo(a.findViewById(id), id);
    }

    /** The text of the view with this id: the given one or one inside it (a list's row). */
    public static String testo(View v, int id) {
        return ((TextView) (v.getId() == id ? v : v.findViewById(id))).getText().toString();
    }

    /** The texts of every row of the list, as its adapter makes them. */
    public static String righe(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            sb.append(testi(lv.getAdapter().getView(i, null, lv)));
        return sb.toString();
    }

    /** Taps the row of the list at that position, then waits for its tasks. */
    public static void tocca(ListView lv, int posizione) {
        lv.performItemClick(lv.getAdapter().getView(posizione, null, lv), posizione, lv.getItemIdAtPosition(posizione));
        attendi();
    }

    /** Clicks the button of the screen that shows this text, then waits for its tasks. */
    public static void premi(Activity a, String testo) {
        Button b = trova(a.getWindow().getDecorView(), Button.class, testo);
        if (b == null)
            fail("nessun pulsante \"" + testo + "\" in " + a.getClass().getSimpleName() + ":\n" + testi(a));
        b.performClick();
        attendi();
    }

    /** Types the text into the screen's field with this id. */
    public static void scrivi(Activity a, int id, String testo) {
        ((EditText) a.findViewById(id)).setText(testo);
    }

    /** Logs in on the account section, opened from the home's menu, with this e-mail and password. */
    public static AccountActivity accedi(MainActivity home, String email, String password) {
        shadowOf(home).clickMenuItem(R.id.account);
        AccountActivity a = apriSuccessiva(home, AccountActivity.class);
        scrivi(a, R.id.txtEmail, email);
        scrivi(a, R.id.txtPassword, password);
        a.findViewById(R.id.btnLogin).performClick();
        attendi();
        return a;
    }

    /** The app's saved settings ("setting_file"): the saved log-in and the guest's data. */
    public static SharedPreferences preferenze() {
        return app().getSharedPreferences("setting_file", Context.MODE_PRIVATE);
    }
}
