/*
 * Robolectric tests that walk the booking flow screen by screen: the home screen's branch and date
 * choices lead to the search results (Fase1), the chosen car's extras (Fase2), the customer form
 * or log-in (Fase3) and the conditions screen. Each step clicks a control and then takes the
 * activity that the current screen started, so every helper returns the next screen and calls must
 * nest in the app's own order, as in avanti(scegliAuto(cerca(homeDa(FCO)), "C")). The error tests
 * call StandIn.guasto with an operation name before the step that uses it, then expect the
 * connection-error toast and no next screen. Saved customer data are read and cleared through
 * preferenze(), and the logged-in customer through app().
 */
package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;

import com.evneno.core.Filiale;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.evneno.AppTest;
import com.evneno.evneno.AvvioTest;
import com.evneno.evneno.MainActivity;
import com.evneno.evneno.R;
import com.evneno.stubs.StandIn;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, search to booked: jobs J8-J12 from the home screen against the stand-in, then their error paths. */
public class PrenotazioneTest extends AppTest {
    /**
     * The branch is found in the list by matching this text against each row's description, and
     * Fase1's branch label is compared with it, so it must equal the description exactly.
     */
    private static final String FCO = "Roma Fiumicino Aeroporto";

    // J8: the branch list, its search box, the van and car-sharing filters; the return branch follows the pick-up one
    @Test
    public void filialiConRicercaEFiltri() throws Exception {
        MainActivity home = AvvioTest.home();
        // The list opened from the pick-up button is the one titled with filiale_presa, as the
        // next line checks.
        FilialiActivity filiali = apriFiliali(home, R.id.btnFilialeUscita);
        assertEquals(home.getString(R.string.filiale_presa), filiali.getTitle().toString());
        // With no filter and no query the list holds all four branches in this order; helpers that
        // pick a row by position rely on this order.
        assertEquals(Arrays.asList(FCO, "Roma Stazione Termini", "Milano Centro", "Roma EUR Punto Virtuale"), nomi(filiali));
        ((SearchView) filiali.findViewById(R.id.search)).setQuery("stazione", false);
        assertEquals(Arrays.asList("Roma Stazione Termini"), nomi(filiali));
        // Position 0 counts within the filtered list, so it picks the single match rather than the
        // first branch overall.
        shadowOf(lista(filiali, R.id.listViewFiliali)).performItemClick(0);
        ritorna(home, filiali);
        // Choosing only the pick-up branch also fills the return button with the same branch, as
        // the next assertion shows.
        assertEquals(home.getString(R.string.filiale_presa) + ": Roma Stazione Termini", testo(home, R.id.btnFilialeUscita));
        assertEquals(home.getString(R.string.filiale_consegna) + ": Roma Stazione Termini", testo(home, R.id.btnFilialeRientro));

        ((Switch) home.findViewById(R.id.switchVan)).setChecked(true);
        // The van switch filters the return list as well, leaving one branch.
        assertEquals(Arrays.asList("Milano Centro"), nomi(apriFiliali(home, R.id.btnFilialeRientro)));
        ((Switch) home.findViewById(R.id.switchVan)).setChecked(false);
        ((Switch) home.findViewById(R.id.switchElefast)).setChecked(true);
        filiali = apriFiliali(home, R.id.btnFilialeRientro);
        assertEquals(home.getString(R.string.filiale_consegna), filiali.getTitle().toString());
        assertEquals(Arrays.asList("Roma Stazione Termini", "Roma EUR Punto Virtuale"), nomi(filiali));
        // Position 1 of the two filtered rows is the second one, the EUR branch.
        shadowOf(lista(filiali, R.id.listViewFiliali)).performItemClick(1);
        ritorna(home, filiali);
        // Choosing a return branch leaves the pick-up branch unchanged.
        assertEquals(home.getString(R.string.filiale_presa) + ": Roma Stazione Termini", testo(home, R.id.btnFilialeUscita));
        assertEquals(home.getString(R.string.filiale_consegna) + ": Roma EUR Punto Virtuale", testo(home, R.id.btnFilialeRientro));
    }

    // J9: the cars free at Fiumicino; tomorrow its Panda is held by booking 1001, ten days on it is free again;
    // a category with no car free comes back Unavailable and is left out, with its own extras and deposit
    @Test
    public void autoPerDueIntervalliDiDate() throws Exception {
        MainActivity home = homeDa(FCO);
        Fase1PrenotazioneActivity fase1 = cerca(home);
        assertEquals(FCO, testo(fase1, R.id.lblFilili));
        // With the default dates only groups C and F come back; group A appears once the dates
        // below are set.
        assertEquals(Arrays.asList("C", "F"), gruppi(fase1));

        // Both are 10:00 exactly, ten and thirteen days from today, so the rental spans three
        // days.
        Calendar uscita = giorno(10), rientro = giorno(13);
        // scegliData also fixes the time at 10:00, matching giorno, so the label checked below
        // equals these two Calendars formatted.
        scegliData(home, R.id.btnDataUscita, uscita);
        scegliData(home, R.id.btnDataRientro, rientro);
        // A fresh search is needed because the earlier Fase1 was opened with the old dates.
        fase1 = cerca(home);
        // The pattern is read from the app's resources, so the expected label follows the same
        // format string the screen uses.
        SimpleDateFormat formato = new SimpleDateFormat(home.getString(R.string.formato_data_ora));
        assertEquals(formato.format(uscita.getTime()) + " - " + formato.format(rientro.getTime()), testo(fase1, R.id.lblDate));
        assertEquals(Arrays.asList("A", "C", "F"), gruppi(fase1));
        assertTrue(testi(lista(fase1, R.id.listVehicleAvail).getAdapter().getView(0, null, null)).contains("Fiat Panda"));
        // Positions follow the groups A, C, F, so position 2 is group F, the last row.
        VehicleAvail giulia = (VehicleAvail) lista(fase1, R.id.listVehicleAvail).getAdapter().getItem(2); // the van follows, Unavailable
        // Its charges are the extras list of the answer, five of them here.
        assertEquals(5, giulia.getCharges().size());
        assertEquals(300f, giulia.getAmountDepositoCauzionale(), 0f);
    }

    // J10: the extras of the chosen car, one ticked and one explained, the total, on to Fase3 with the same total
    @Test
    public void extraSceltiETotale() throws Exception {
        // The row is chosen by group through gruppi, so the test does not depend on where group C
        // sits in the list.
        Fase2PrenotazioneActivity fase2 = scegliAuto(cerca(homeDa(FCO)), "C");
        assertEquals("Volkswagen Golf o similare", testo(fase2, R.id.lblDescrizioneCategoriaMezzo));
        assertEquals("Totale 51.00 €", testo(fase2, R.id.lblImportoPrenotazione)); // 39 a day + the guaranteed cover 12

        // riga builds each row view and returns the first whose texts contain this label.
        View gps = riga(lista(fase2, R.id.listExtra), "Navigatore GPS");
        // Ticking the switch on that row raises the total from 51.00 to 57.00, so this extra adds
        // 6.00.
        gps.findViewById(R.id.switchExta).performClick();
        assertEquals("Totale 57.00 €", testo(fase2, R.id.lblImportoPrenotazione));
        // The info icon opens an alert whose message is the extra's explanation text.
        gps.findViewById(R.id.imgInfo).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Navigatore satellitare con mappe d'Europa", shadowOf(info).getMessage().toString());

        Fase3PrenotazioneActivity fase3 = avanti(fase2);
        // Fase3 shows the amount without the "Totale" prefix, and 57.00 proves the ticked extra
        // was carried over.
        assertEquals("57.00 €", testo(fase3, R.id.lblImportoPrenotazione));
    }

    // J11: a guest books with the form; the data are remembered and the conditions follow
    @Test
    public void prenotazioneComeOspite() throws Exception {
        // prenotaComeOspite presses Avanti on the filled form, so the conditions screen is already
        // the activity Fase3 started.
        CondizioniDiPrenotazioneActivity condizioni = apriSuccessiva(prenotaComeOspite(), CondizioniDiPrenotazioneActivity.class);
        // The booking number must be digits, a dash and four digits.
        assertTrue(condizioni.getIntent().getStringExtra("numeroPrenotazione").matches("\\d+-\\d{4}"));
        // The default is true, so this passes only when the extra is present and false: a guest
        // has no saved card.
        assertFalse(condizioni.getIntent().getBooleanExtra("usa_cc_salvata", true));
        // The remember switch ticked by compilaOspite stores the first name under cliente_nome;
        // the "" default makes a missing key fail.
        assertEquals("Anna", preferenze().getString("cliente_nome", ""));

        // the next booking finds the guest's data already filled in
        Fase3PrenotazioneActivity seconda = avanti(scegliAuto(cerca(homeDa(FCO)), "F"));
        // A second search from a new home screen finds the guest's e-mail already filled in
        // Fase3's form.
        assertEquals("anna.blu@example.com", testo(seconda, R.id.txtEmail));
    }

    // J11: saved credentials log the customer in on the booking screen, which then books
    @Test
    public void prenotazioneConCredenzialiSalvate() throws Exception {
        // commit writes synchronously, so the credentials are stored before Fase3 starts and reads
        // them.
        preferenze().edit().putString("email_cliente", "giulia.verdi@example.com").putString("password_cliente", "Giulia2024").commit();
        Fase3PrenotazioneActivity fase3 = avanti(scegliAuto(cerca(homeDa(FCO)), "C"));
        // Merely reaching Fase3 logged the customer in from the saved credentials.
        assertEquals("giulia.verdi@example.com", app().getUtente().getEmail());
        // No button is pressed: after the log-in Fase3 books by itself, so the conditions screen
        // is already started.
        CondizioniDiPrenotazioneActivity condizioni = apriSuccessiva(fase3, CondizioniDiPrenotazioneActivity.class);
        assertTrue(condizioni.getIntent().getStringExtra("numeroPrenotazione").matches("\\d+-\\d{4}"));
        assertFalse(condizioni.getIntent().getBooleanExtra("usa_cc_salvata", true));
    }

    // J11: logged in from the account section, the booking goes through at once with the customer's promo code
    @Test
    public void prenotazioneDaLoggato() throws Exception {
        MainActivity home = AvvioTest.home();
        // The log-in happens on this home screen before any search.
        accedi(home, "mario.rossi@example.com", "Mario2024");
        assertNotNull(app().getUtente());
        // The branch is picked on this same home, not through homeDa, which would start a new one.
        Fase1PrenotazioneActivity fase1 = cerca(scegliFiliale(home, FCO));
        // The row is built straight from Fase1's adapter, so the discounted price already shows in
        // the search list, before a car is chosen: 35.10 plus 12 gives 47.10.
        assertEquals("47.10 €", testo(rigaAuto(fase1, "C"), R.id.txtImporto)); // PROMO10: 39 less 10%, + the guaranteed cover 12
        Fase3PrenotazioneActivity fase3 = avanti(scegliAuto(fase1, "C"));
        // For a logged-in customer Fase3 has no e-mail field at all, so findViewById gives null.
        assertNull(fase3.findViewById(R.id.txtEmail));
        CondizioniDiPrenotazioneActivity condizioni = apriSuccessiva(fase3, CondizioniDiPrenotazioneActivity.class);
        // The default is false, so this passes only when the extra is present and true.
        assertTrue(condizioni.getIntent().getBooleanExtra("usa_cc_salvata", false));
    }

    // J11: a booking being changed once the customer is logged out: the log-in comes first, then the change (not a new booking)
    @Test
    public void modificaDopoLUscitaChiedeLAccesso() throws Exception {
        MainActivity home = AvvioTest.home();
        accedi(home, "mario.rossi@example.com", "Mario2024");
        // The menu item on the home screen opens the customer's bookings list.
        shadowOf(home).clickMenuItem(R.id.prenotazioni);
        PrenotazioniActivity prenotazioni = apriSuccessiva(home, PrenotazioniActivity.class);
        // mostraOperazioni is called directly with the first booking in the list, which shows the
        // operations dialog.
        prenotazioni.mostraOperazioni((Prenotazione) lista(prenotazioni, R.id.listViewPrenotazioni).getAdapter().getItem(0)); // 1001
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Modifica
        // The search screen for the change is the one the bookings screen started, not one opened
        // from home.
        Fase2PrenotazioneActivity fase2 = scegliAuto(apriSuccessiva(prenotazioni, Fase1PrenotazioneActivity.class), "C");
        app().setUtente(null); // logged out meanwhile: no customer, no saved log-in
        // Clearing the preferences as well matters: saved credentials alone would let Fase3 log in
        // by itself, as prenotazioneConCredenzialiSalvate shows.
        preferenze().edit().clear().commit();
        Fase3PrenotazioneActivity fase3 = avanti(fase2);
        scrivi(fase3, R.id.txtEmail, "mario.rossi@example.com");
        scrivi(fase3, R.id.txtPassword, "Mario2024");
        // Pressing "Accedi" logs in from Fase3's form; the change then goes ahead without a
        // further press.
        premi(fase3, "Accedi");
        CondizioniDiPrenotazioneActivity condizioni = apriSuccessiva(fase3, CondizioniDiPrenotazioneActivity.class);
        // The extra holding the booking being changed reaches the conditions screen, and the
        // number keeps the existing booking's prefix, so this is a change and not a new booking.
        assertNotNull(condizioni.getIntent().getSerializableExtra("prenotazioneDaModificare"));
        assertTrue(condizioni.getIntent().getStringExtra("numeroPrenotazione").startsWith("1001-"));
    }

    // J12: in English, a car with the box and a customer without promo codes get the English conditions
    @Test
    @Config(qualifiers = "en")
    public void condizioniInIngleseConBox() throws Exception {
        MainActivity home = AvvioTest.home();
        accedi(home, "laura.bianchi@example.com", "Laura2024");
        // Group A at the Termini branch is the car with the box.
        Fase3PrenotazioneActivity fase3 = avanti(scegliAuto(cerca(scegliFiliale(home, "Roma Stazione Termini")), "A"));
        CondizioniDiPrenotazioneActivity condizioni = apriSuccessiva(fase3, CondizioniDiPrenotazioneActivity.class);
        // The WebView's last loaded address must be exactly the English page for this kind of
        // booking.
        assertEquals("http://condizioni.example/Elefast/condizioni-noleggio-elefast-en.html",
                shadowOf((WebView) condizioni.findViewById(R.id.webViewCondizioni)).getLastLoadedUrl());
    }

    // J12: refused conditions close with no result; the code goes back to the booking form (Fase3), not to the search
    @Test
    public void condizioniRifiutate() throws Exception {
        Fase3PrenotazioneActivity fase3 = prenotaComeOspite();
        CondizioniDiPrenotazioneActivity condizioni = apriSuccessiva(fase3, CondizioniDiPrenotazioneActivity.class);
        // Pressing the refusal button closes the conditions screen.
        premi(condizioni, "Non accetto");
        assertTrue(condizioni.isFinishing());
        // The result is RESULT_CANCELED and, by the next line, no other screen is started.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(condizioni).getResultCode());
        assertNull(shadowOf(condizioni).getNextStartedActivity());
        // After the result is handed back, Fase3 stays open with its form panel visible.
        ritorna(fase3, condizioni);
        assertFalse(fase3.isFinishing());
        assertEquals(View.VISIBLE, fase3.findViewById(R.id.panelPrenotazione).getVisibility());
    }

    // Error: a search without branches shows a message and opens nothing
    @Test
    public void ricercaSenzaFiliale() throws Exception {
        MainActivity home = AvvioTest.home();
        // The home screen has no branch chosen here, so the search stops at a toast.
        premi(home, "Cerca");
        assertEquals(home.getString(R.string.cerca_scegli_filiali), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // Error: no car free (Milano's only van is booked by 1002 from day 10 to 13): an empty list, with no message
    @Test
    public void nessunaAutoLibera() throws Exception {
        MainActivity home = homeDa("Milano Centro");
        // Days 11 to 12 fall inside the days 10 to 13 held by booking 1002, so no car is free.
        scegliData(home, R.id.btnDataUscita, giorno(11));
        scegliData(home, R.id.btnDataRientro, giorno(12));
        Fase1PrenotazioneActivity fase1 = cerca(home);
        assertEquals("Milano Centro", testo(fase1, R.id.lblFilili));
        // The spinner is hidden even though nothing came back.
        assertEquals(View.GONE, fase1.findViewById(R.id.loadingPanel).getVisibility());
        // The count is 0 although the van's category exists, since a category with no free car is
        // left out of the list.
        assertEquals(0, lista(fase1, R.id.listVehicleAvail).getAdapter().getCount());
    }

    // Error: the availability service fails: the spinner goes and the connection error shows
    @Test
    public void disponibilitaNonRaggiungibile() throws Exception {
        MainActivity home = homeDa(FCO);
        // Armed after the branch is chosen and before cerca, so the search that Fase1 makes on
        // start is the call that fails.
        StandIn.guasto("OTA_VehAvailRateRS");
        Fase1PrenotazioneActivity fase1 = cerca(home);
        // The spinner is hidden on failure too, not left running.
        assertEquals(View.GONE, fase1.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(fase1.getString(R.string.errore_connessione), ShadowToast.getTextOfLatestToast());
    }

    // Error: the booking service fails: the guest form comes back with the connection error
    @Test
    public void prenotazioneNonRaggiungibile() throws Exception {
        // Only the booking operation fails, so the search and car choice before it still work.
        StandIn.guasto("OTA_VehResRS");
        Fase3PrenotazioneActivity fase3 = prenotaComeOspite();
        // The form panel is visible again after the failed booking, ready for another try.
        assertEquals(View.VISIBLE, fase3.findViewById(R.id.panelPrenotazione).getVisibility());
        assertEquals(fase3.getString(R.string.errore_connessione), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fase3).getNextStartedActivity());
    }

    // Error: a web booking (conditions not shown) whose data the service can't give shows the connection error
    @Test
    public void prenotazioneWebNonRaggiungibile() throws Exception {
        StandIn.guasto("getInfoPrenotazione");
        // The conditions screen is opened directly, with a web booking flag, the conditions
        // hidden, a booking number and an empty VehicleAvail, rather than through the booking
        // flow.
        CondizioniDiPrenotazioneActivity condizioni = apri(new Intent(app(), CondizioniDiPrenotazioneActivity.class)
                .putExtra("prenotazioneWeb", true).putExtra("nonMostrareCondizioni", true)
                .putExtra("numeroPrenotazione", "1001-2026").putExtra("vehicleAvail", new VehicleAvail()));
        assertEquals(condizioni.getString(R.string.errore_connessione), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(condizioni).getNextStartedActivity());
    }

    // Error: the guest form with an empty phone number marks the field and books nothing
    @Test
    public void campoVuotoNelModuloOspite() throws Exception {
        Fase3PrenotazioneActivity fase3 = avanti(scegliAuto(cerca(homeDa(FCO)), "C"));
        // An empty phone number is the only missing field, since compilaOspite fills the rest.
        compilaOspite(fase3, "");
        assertEquals(fase3.getString(R.string.campo_obbligatorio), ((EditText) fase3.findViewById(R.id.txtTelefono)).getError().toString());
        // Only the empty field is marked; the filled first-name field has no error.
        assertNull(((EditText) fase3.findViewById(R.id.txtNome)).getError());
        assertNull(shadowOf(fase3).getNextStartedActivity());
        assertFalse(fase3.isFinishing());
    }

    // Helpers

    private static MainActivity homeDa(String filiale) throws Exception {
        // Each call starts a new home screen, so no choice made on an earlier one carries over.
        return scegliFiliale(AvvioTest.home(), filiale);
    }

    private static MainActivity scegliFiliale(MainActivity home, String nome) {
        FilialiActivity filiali = apriFiliali(home, R.id.btnFilialeUscita);
        // The branch's position is looked up by its description in the list as it is shown.
        shadowOf(lista(filiali, R.id.listViewFiliali)).performItemClick(nomi(filiali).indexOf(nome));
        ritorna(home, filiali);
        return home;
    }

    private static FilialiActivity apriFiliali(MainActivity home, int bottone) {
        // The button decides which list opens: btnFilialeUscita for pick-up, btnFilialeRientro for
        // return.
        home.findViewById(bottone).performClick();
        return apriSuccessiva(home, FilialiActivity.class);
    }

    private static List<String> nomi(FilialiActivity filiali) {
        List<String> nomi = new ArrayList<>();
        ListAdapter a = lista(filiali, R.id.listViewFiliali).getAdapter();
        // Rows are read from the adapter, so after a search query or a switch only the filtered
        // branches are listed, in shown order.
        for (int i = 0; i < a.getCount(); i++)
            nomi.add(((Filiale) a.getItem(i)).getDescrizione());
        return nomi;
    }

    /** Sets a date on the home screen through its date and time dialogs, at 10:00. */
    private static void scegliData(MainActivity home, int bottone, Calendar data) {
        home.findViewById(bottone).performClick();
        // The date dialog is the latest one right after the click.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // attendi runs after each confirm, before the next dialog is looked up, since the time
        // dialog is shown only once the date is confirmed.
        attendi();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is always 10:00, the same hour giorno sets.
        t.updateTime(10, 0);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attendi();
    }

    private static Calendar giorno(int traGiorni) {
        // Counts from now, so giorno(10) called at any hour today gives 10:00:00.000 ten days
        // ahead.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, traGiorni);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        // Seconds and milliseconds are zeroed so the Calendar formats the same as a date picked
        // through the dialogs.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Fase1PrenotazioneActivity cerca(MainActivity home) {
        // The search button is found by its text and must start Fase1.
        premi(home, "Cerca");
        return apriSuccessiva(home, Fase1PrenotazioneActivity.class);
    }

    private static List<String> gruppi(Fase1PrenotazioneActivity fase1) {
        List<String> gruppi = new ArrayList<>();
        ListAdapter a = lista(fase1, R.id.listVehicleAvail).getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            gruppi.add(((VehicleAvail) a.getItem(i)).getVendorCarType());
        return gruppi;
    }

    private static View rigaAuto(Fase1PrenotazioneActivity fase1, String gruppo) {
        ListView l = lista(fase1, R.id.listVehicleAvail);
        // A fresh row view is built for the group's position, with the list as parent.
        return l.getAdapter().getView(gruppi(fase1).indexOf(gruppo), null, l);
    }

    private static Fase2PrenotazioneActivity scegliAuto(Fase1PrenotazioneActivity fase1, String gruppo) {
        // The click goes to the group's position, which opens Fase2 for that car.
        shadowOf(lista(fase1, R.id.listVehicleAvail)).performItemClick(gruppi(fase1).indexOf(gruppo));
        return apriSuccessiva(fase1, Fase2PrenotazioneActivity.class);
    }

    private static Fase3PrenotazioneActivity avanti(Fase2PrenotazioneActivity fase2) {
        // The button is found by its text; Fase3 is the activity Fase2 started.
        premi(fase2, "Avanti");
        return apriSuccessiva(fase2, Fase3PrenotazioneActivity.class);
    }

    /**
     * The phone number is a parameter so a test can leave it empty; pressing Avanti at the end
     * starts the booking.
     */
    private static void compilaOspite(Fase3PrenotazioneActivity fase3, String telefono) {
        scrivi(fase3, R.id.txtNome, "Anna");
        scrivi(fase3, R.id.txtCognome, "Blu");
        scrivi(fase3, R.id.txtEmail, "anna.blu@example.com");
        scrivi(fase3, R.id.txtTelefono, telefono);
        ((Switch) fase3.findViewById(R.id.switchRicordaDati)).setChecked(true);
        premi(fase3, "Avanti");
    }

    /** A guest books the Golf at Fiumicino for tomorrow; the conditions are then the screen that Fase3 started. */
    private static Fase3PrenotazioneActivity prenotaComeOspite() throws Exception {
        // Group C at FCO with the home screen's default dates.
        Fase3PrenotazioneActivity fase3 = avanti(scegliAuto(cerca(homeDa(FCO)), "C"));
        compilaOspite(fase3, "3331112222");
        return fase3;
    }

    /** The row of a list whose texts contain the given one. */
    private static View riga(ListView l, String testo) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Rows are built one by one through the adapter, since the list has no laid-out
            // children to search.
            View v = l.getAdapter().getView(i, null, l);
            if (testi(v).contains(testo))
                return v;
        }
        // Failing here names the missing text instead of failing later on a null view.
        throw new AssertionError("nessuna riga " + testo);
    }

    private static ListView lista(Activity a, int id) {
        // The cast assumes the id belongs to a ListView.
        return (ListView) a.findViewById(id);
    }
}
