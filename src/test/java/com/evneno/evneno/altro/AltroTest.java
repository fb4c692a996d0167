/*
 * Tests the Altro section, the offices map and the in-app web page, starting each time from
 * AvvioTest.home(). Navigation is checked through recorded intents and through the result code and
 * "activityDaAprire" extra that a screen leaves for the home. Play services is absent here, so
 * MappaRegistrata builds a GoogleMap on dynamic proxies of its delegate interfaces. It hands that
 * map to onMapReady and records the markers and camera move the screen asks for. apriWeb opens the
 * web page by touching the account's promo banner, and the bridge registered as "android" is
 * called directly in place of the page's script.
 */
package com.evneno.evneno.altro;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.evneno.core.AppActivityChiamante;
import com.evneno.evneno.AppTest;
import com.evneno.evneno.AvvioTest;
import com.evneno.evneno.MainActivity;
import com.evneno.evneno.R;
import com.evneno.evneno.account.AccountActivity;
import com.evneno.evneno.codiciPromozionali.CodiciPromozionaliActivity;
import com.evneno.evneno.contratti.ContrattoInCorsoActivity;
import com.evneno.evneno.contratti.StoricoNoleggiActivity;
import com.evneno.evneno.prenotazione.PrenotazioniActivity;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the "Altro" section (J23), the offices map (J24) and the in-app web page (J25). */
public class AltroTest extends AppTest {

    /** J23: each entry opens its screen, with the logged-in customer's data; the menu leads to the other sections. */
    @Test
    public void altroApreLeSueVociEIlMenuLeAltreSezioni() throws Exception {
        MainActivity home = AvvioTest.home();
        // Logging in first makes the listed history and promo codes those of the logged-in
        // customer.
        AccountActivity account = accedi(home, "mario.rossi@example.com", "Mario2024");
        assertTrue(testi(account).contains("Ciao Mario"));
        shadowOf(account).clickMenuItem(R.id.altro);
        ritorna(home, account);
        AltroActivity altro = apriSuccessiva(home, AltroActivity.class);

        premi(altro, altro.getString(R.string.altro_uffici));
        apriSuccessiva(altro, UfficiMapsActivity.class);

        premi(altro, altro.getString(R.string.altro_storico_noleggi));
        StoricoNoleggiActivity storico = apriSuccessiva(altro, StoricoNoleggiActivity.class);
        // The logged-in customer's history holds exactly one contract.
        assertEquals(1, ((ListView) storico.findViewById(R.id.listViewContratti)).getAdapter().getCount());

        premi(altro, altro.getString(R.string.altro_codici_promozionali));
        String codici = testi(apriSuccessiva(altro, CodiciPromozionaliActivity.class));
        assertTrue(codici, codici.contains("PROMO10") && codici.contains("AZIENDA01"));

        int[] voci = {R.id.account, R.id.prenotazioni, R.id.contratti, R.id.cerca};
        AppActivityChiamante[] sezioni = {AppActivityChiamante.Account, AppActivityChiamante.Prenotazioni,
                AppActivityChiamante.Contratto, AppActivityChiamante.Cerca};
        // A null entry marks the Cerca item, for which the home starts nothing because it is
        // itself the Cerca screen.
        Class<?>[] schermate = {AccountActivity.class, PrenotazioniActivity.class, ContrattoInCorsoActivity.class, null};
        for (int i = 0; i < voci.length; i++) {
            // Altro is reopened on every pass because each menu click finishes it with RESULT_OK.
            // The section it names travels in "activityDaAprire", and the home acts on it once
            // ritorna delivers the result.
            shadowOf(home).clickMenuItem(R.id.altro);
            altro = apriSuccessiva(home, AltroActivity.class);
            shadowOf(altro).clickMenuItem(voci[i]);
            assertEquals(Activity.RESULT_OK, shadowOf(altro).getResultCode());
            assertEquals(sezioni[i], shadowOf(altro).getResultIntent().getSerializableExtra("activityDaAprire"));
            ritorna(home, altro);
            Intent aperta = shadowOf(home).getNextStartedActivity();
            if (schermate[i] == null)
                assertNull(aperta);   // "cerca" is the home itself
            else
                assertEquals(schermate[i].getName(), aperta.getComponent().getClassName());
        }
    }

    /** J24: the map screen loads the branches from the stand-in and zooms to the one named by codice_filiale. */
    @Test
    public void mappaUfficiCaricaLeFilialiEZoomaSuQuellaIndicata() throws Exception {
        MainActivity home = AvvioTest.home();
        shadowOf(home).clickMenuItem(R.id.altro);
        AltroActivity altro = apriSuccessiva(home, AltroActivity.class);
        premi(altro, altro.getString(R.string.altro_uffici));
        // The start recorded by Altro is intercepted and completed with an extra before apri runs
        // it, so that the screen reads the code at creation.
        Intent intent = shadowOf(altro).getNextStartedActivity();
        assertEquals(UfficiMapsActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra("codice_filiale", "rmt");   // read by the screen, put by no caller
        UfficiMapsActivity mappa = apri(intent);

        // Here Play services is missing: its view says so and the map never calls back
        assertTrue(testi(mappa).contains("Google Play services"));
        MappaRegistrata registrata = new MappaRegistrata();
        // onMapReady is called by hand with the proxied map, then attendi lets the branch loading
        // finish and the markers be added.
        mappa.onMapReady(registrata.mappa());
        attendi();

        // The titles are kept in the order of the screen's addMarker calls, one per branch.
        assertEquals(Arrays.asList("Roma Fiumicino Aeroporto", "Roma Stazione Termini", "Milano Centro",
                "Roma EUR Punto Virtuale"), registrata.titoli);
        // These are the LatLng and zoom that the screen passed to newLatLngZoom for the branch
        // named by codice_filiale, as recorded by moveCamera.
        assertEquals(new LatLng(41.9009, 12.5016), registrata.camera);
        assertEquals(15.2f, registrata.zoom, 0.001f);
    }

    /** J25: the Account screen of a logged-in customer shows the promo banner; a tap opens the promo page in the web
     *  page with the customer's data; its menu leads to the sections, and the page's link to My bookings closes it there. */
    @Test
    public void bannerDellAccountApreLaPaginaWebFinoAlleMiePrenotazioni() throws Exception {
        MainActivity home = AvvioTest.home();
        AccountActivity account = accedi(home, "mario.rossi@example.com", "Mario2024");
        assertTrue(testi(account).contains("Ciao Mario"));
        WebView banner = account.findViewById(R.id.webViewPromo);
        assertEquals(View.VISIBLE, banner.getVisibility());
        String link = "https://localhost:8443/wsMobile/promo/ESTATE20.aspx";
        // The banner's loaded HTML must carry the promo link together with its external='False'
        // marker.
        assertTrue(shadowOf(banner).getLastLoadData().data.contains("alt='" + link + "' external='False'"));

        WebClientActivity web = apriWeb(account);
        // The web page receives the link with the customer's e-mail, first name, surname and
        // enabled flag appended as query parameters.
        String pagina = link + "?email=mario.rossi@example.com&nome=Mario&cognome=Rossi&abilitato=true";
        assertEquals(pagina, shadowOf((WebView) web.findViewById(R.id.webViewClient)).getLastLoadedUrl());

        int[] voci = {R.id.account, R.id.prenotazioni, R.id.contratti, R.id.altro};
        Class<?>[] sezioni = {AccountActivity.class, PrenotazioniActivity.class, ContrattoInCorsoActivity.class, AltroActivity.class};
        for (int i = 0; i < voci.length; i++) {
            // A new web page is opened for each menu item, and each must start its section with
            // Cerca as the caller.
            web = apriWeb(account);
            shadowOf(web).clickMenuItem(voci[i]);
            Intent avviata = shadowOf(web).getNextStartedActivity();
            assertEquals(sezioni[i].getName(), avviata.getComponent().getClassName());
            assertEquals(AppActivityChiamante.Cerca, avviata.getSerializableExtra("chiamante"));
        }
        web = apriWeb(account);
        // Cerca does not start a screen: it finishes the web page with RESULT_OK and names Cerca
        // as the activity to open.
        shadowOf(web).clickMenuItem(R.id.cerca);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals(AppActivityChiamante.Cerca, shadowOf(web).getResultIntent().getSerializableExtra("activityDaAprire"));

        // The page's script hands each loaded address to the bridge: the promo page stays, the one its link opens closes it
        web = apriWeb(account);
        WebClientActivity.MyJavaScriptInterface ponte = (WebClientActivity.MyJavaScriptInterface)
                shadowOf((WebView) web.findViewById(R.id.webViewClient)).getJavascriptInterface("android");
        // The address of the promo page itself leaves the page open, while the My bookings address
        // finishes it and starts PrenotazioniActivity, whose list must show booking 1001.
        ponte.onUrlChange(pagina);
        attendi();
        assertFalse(web.isFinishing());
        ponte.onUrlChange("https://localhost:8443/wsMobile/promo/prenotazioni.aspx");
        attendi();
        assertTrue(web.isFinishing());
        PrenotazioniActivity prenotazioni = apriSuccessiva(web, PrenotazioniActivity.class);
        assertTrue(righe(prenotazioni.findViewById(R.id.listViewPrenotazioni)).contains("Nr 1001"));
    }

    /** Taps the account's promo banner: the web page that it opens. */
    private static WebClientActivity apriWeb(AccountActivity account) {
        // A single ACTION_UP event at (0, 0) is dispatched to the banner, and the next line
        // requires that a WebClientActivity start has been recorded.
        account.findViewById(R.id.webViewPromo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return apriSuccessiva(account, WebClientActivity.class);
    }

    /** Plays Play services' part: the map handed to onMapReady, recording the markers and the last camera move. */
    private static class MappaRegistrata implements InvocationHandler {
        /**
         * The recorded values: marker titles in call order, plus the target and zoom of the latest
         * moveCamera call.
         */
        final List<String> titoli = new ArrayList<>();
        LatLng camera;
        float zoom;

        GoogleMap mappa() {
            // The factory proxy given to CameraUpdateFactory.zza and the map proxy share this
            // handler. As a result, newLatLngZoom and the map calls made by the screen both reach
            // invoke.
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
            return new GoogleMap(proxy(IGoogleMapDelegate.class));
        }

        private <T> T proxy(Class<T> tipo) {
            // One handler serves every proxied interface, and tipo.cast gives the caller the typed
            // view.
            return tipo.cast(Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[]{tipo}, this));
        }

        @Override
        public Object invoke(Object proxy, Method metodo, Object[] arg) {
            // newLatLngZoom wraps its own argument array as the camera update, so moveCamera
            // unwraps the same array: for (target, 15.2f), index 0 is the LatLng and index 1 is
            // the boxed zoom. Any other method throws, which makes the test fail if the screen
            // uses a map call not handled here.
            switch (metodo.getName()) {
                case "addMarker":
                    titoli.add(((MarkerOptions) arg[0]).getTitle());
                    return null;
                case "newLatLngZoom":
                    return ObjectWrapper.wrap(arg);
                case "moveCamera":
                    Object[] spostamento = ObjectWrapper.unwrap((IObjectWrapper) arg[0]);
                    camera = (LatLng) spostamento[0];
                    zoom = (Float) spostamento[1];
                    return null;
                default:
                    throw new UnsupportedOperationException(metodo.getName());
            }
        }
    }
}
