/*
 * Robolectric tests that drive the rental screens from the home screen, one screen at a time:
 * pick-up with or without a car swap, check-out, opening the car, the issued contract, the return
 * checklist and charges, and the contract history. Each test logs a customer in by writing the
 * saved credentials that the account screen reads, opens a section from the menu, then takes each
 * newly started screen and asserts on its labels, list rows, dialogs and toasts. Going back, each
 * finished screen's result is handed to the screen that opened it, innermost first, so that the
 * home screen can start the next section. The helpers return the screen they reached so that the
 * caller can carry on from it.
 */
package com.evneno.evneno.contratti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.evneno.core.contratti.Contratto;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.evneno.AppTest;
import com.evneno.evneno.AvvioTest;
import com.evneno.evneno.MainActivity;
import com.evneno.evneno.R;
import com.evneno.evneno.account.AccountActivity;
import com.evneno.evneno.altro.AltroActivity;
import com.evneno.evneno.altro.ViewPagamentiActivity;
import com.evneno.evneno.prenotazione.PrenotazioniActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs J19-J22: pick-up (car swap, check-out, car opened, contract issued, damage check),
 *  the current contract and its return, the history with a contract's payments and invoice. */
public class NoleggioTest extends AppTest {

    // region helpers
    /** From the app's start: the saved log-in that AccountActivity reads, the account section (which
     *  logs in from it), then the section that its menu item names, opened by the home screen. */
    private static <T extends Activity> T sezione(MainActivity home, String email, String password, int voce, Class<T> classe) {
        // commit() writes the values synchronously, so they are already stored when the account
        // screen reads them after the click below.
        preferenze().edit()
                .putString("email_cliente", email).putString("password_cliente", password).commit();
        shadowOf(home).clickMenuItem(R.id.account);
        // The account screen is opened from the intent that the home started, not built on its
        // own, so that its result can later be handed back to the home screen.
        AccountActivity account = apri(shadowOf(home).getNextStartedActivity());
        // Seeing the e-mail proves that the log-in from the saved preferences worked. Without this
        // check, a failed log-in would only show up later as a missing screen.
        assertTrue(testi(account).contains(email));
        // Choosing the section here sets the account screen's result, and the home screen reacts
        // to that result. Calling ritorna hands the result over, and apriSuccessiva then reads the
        // section that the home screen started as the requested class.
        shadowOf(account).clickMenuItem(voce);
        ritorna(home, account);
        return apriSuccessiva(home, classe);
    }

    /** The customer's bookings, the given one tapped, "Ritiro auto" chosen: the car-swap check. */
    private static VerificaCambioAutoActivity ritiro(PrenotazioniActivity prenotazioni, String numero) {
        // The loop stops only on a matching booking number, so the number must be in the list.
        // Nothing else bounds the scan.
        ListView lv = prenotazioni.findViewById(R.id.listViewPrenotazioni);
        int pos = 0;
        while (!((Prenotazione) lv.getItemAtPosition(pos)).getNumeroPrenotazione().equals(numero))
            pos++;
        tocca(lv, pos);
        // Tapping a booking shows a dialog of choices. The index of "Ritiro auto" among its items
        // is clicked, and indexOf gives -1 when that label is absent.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf("Ritiro auto"));
        // Waits for the work started by the choice to finish before the next started activity is
        // read.
        attendi();
        return apriSuccessiva(prenotazioni, VerificaCambioAutoActivity.class);
    }

    /** Mario picks up booking 1001 and chooses the first better car: the swap's confirmation. */
    private static ConfermaCambioAutoActivity cambioAuto(MainActivity home) {
        PrenotazioniActivity prenotazioni = sezione(home, MARIO, "Mario2024", R.id.prenotazioni, PrenotazioniActivity.class);
        VerificaCambioAutoActivity verifica = ritiro(prenotazioni, "1001");
        assertEquals("GA123BC - Fiat Panda", testo(verifica, R.id.lblVeicoloCorrente));
        // The rows of the upgrade list are joined into one string. That string is also the
        // assertion message, so a failure prints every offered car with its price.
        String auto = righe(verifica.findViewById(R.id.listViewUpgradeDisponibili));
        assertTrue(auto, auto.contains("Volkswagen Golf\n30.00 €") && auto.contains("Alfa Romeo Giulia\n150.00 €"));
        // Row 0 is the first upgrade offered. ritiroConCambioAuto then expects its plate GB456CD
        // and its 30.00 € charge on the confirmation screen.
        tocca(verifica.findViewById(R.id.listViewUpgradeDisponibili), 0);
        ConfermaCambioAutoActivity conferma = apriSuccessiva(verifica, ConfermaCambioAutoActivity.class);
        // "Conferma" brings up the PIN dialog, which pin() fills in later. The confirmation screen
        // is returned while still open so that callers can check it afterwards.
        premi(conferma, "Conferma");
        return conferma;
    }

    /** Types the PIN into the dialog that ConfermaCambioAutoActivity shows, and confirms. */
    private static void pin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The PIN field is located by its type inside the dialog's window, not by an id.
        trova(dialog.getWindow().getDecorView(), EditText.class, null).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi();
    }

    /** Laura's contract in progress, "Termina noleggio" pressed: the return checklist. */
    private static ContrattoTerminaActivity riconsegna(MainActivity home, ContrattoInCorsoActivity[] inCorso) {
        inCorso[0] = sezione(home, "laura.bianchi@example.com", "Laura2024", R.id.contratti, ContrattoInCorsoActivity.class);
        premi(inCorso[0], "Termina noleggio");
        return apriSuccessiva(inCorso[0], ContrattoTerminaActivity.class);
    }

    /**
     * Used only as a login and for comparison with the e-mail shown on the account screen.
     */
    private static final String MARIO = "mario.rossi@example.com";
    /**
     * The four return-checklist switches. listaRiconsegnaIncompleta pairs them by index with its
     * messages, so their order matters.
     */
    private static final int[] CHECKLIST = {R.id.switchParcheggi, R.id.switchLasciaChiavi, R.id.switchPrendiOggetti, R.id.switchChiudiFinestrini};
    // endregion

    /** J19: the booked car swapped for a better one with the new car's PIN; the pick-up goes on with it. */
    @Test
    public void ritiroConCambioAuto() throws Exception {
        ConfermaCambioAutoActivity conferma = cambioAuto(AvvioTest.home());
        assertEquals("GB456CD - Volkswagen Golf", testo(conferma, R.id.lblNuovaAuto));
        // The charge shown is the price that the upgrade list gave for the chosen car, 30.00 €.
        assertEquals("30.00 €", testo(conferma, R.id.txtImporto));
        // "2222" is accepted, while pinErrato shows that "2223" is refused.
        pin("2222");

        // The booking, reloaded from the stand-in, now holds the new car, and the check-out shows its (no) damage
        CheckOutVeicoloActivity checkOut = apriSuccessiva(conferma, CheckOutVeicoloActivity.class);
        // The booking handed to the check-out screen in its intent already carries the new plate,
        // not the booked one.
        assertEquals("GB456CD", ((Prenotazione) checkOut.getIntent().getSerializableExtra("prenotazione")).getTargaMezzo());
        assertTrue(testi(checkOut).contains("Nessun danno registrato"));
    }

    /** J19 without a swap, then J20: check-out, car opened, contract issued, damage check, the contracts section. */
    @Test
    public void ritiroCheckOutContrattoEmessoEVerificaDanni() throws Exception {
        MainActivity home = AvvioTest.home();
        PrenotazioniActivity prenotazioni = sezione(home, MARIO, "Mario2024", R.id.prenotazioni, PrenotazioniActivity.class);
        VerificaCambioAutoActivity verifica = ritiro(prenotazioni, "1001");
        // Keeping the booked car skips the swap, so check-out opens with the booked car's recorded
        // damage.
        premi(verifica, "Continua con la mia auto");
        CheckOutVeicoloActivity checkOut = apriSuccessiva(verifica, CheckOutVeicoloActivity.class);
        assertTrue(righe(checkOut.findViewById(R.id.listViewDanni)).contains("Graffio paraurti posteriore"));

        premi(checkOut, "Continua");
        ApriVeicoloActivity apri = apriSuccessiva(checkOut, ApriVeicoloActivity.class);
        premi(apri, "Apri veicolo");
        ContrattoEmessoActivity emesso = apriSuccessiva(apri, ContrattoEmessoActivity.class);
        // The contract number is kept so that it can be compared later with the in-progress
        // screen. Its "FCO" part matches the pick-up branch of booking 1001.
        String numero = testo(emesso, R.id.lblNumeroContratto);
        assertTrue(numero, numero.startsWith("Nr FCO "));
        assertEquals("GA123BC - Fiat Panda", testo(emesso, R.id.lblTargaVeicolo));

        premi(emesso, "Verifica danni");
        CheckInVeicoloActivity checkIn = apriSuccessiva(emesso, CheckInVeicoloActivity.class);
        // The damage row on the check-in screen carries a position label ahead of the same
        // description that check-out listed.
        assertTrue(righe(checkIn.findViewById(R.id.listViewDanni)).contains("Posizione 1\nGraffio paraurti posteriore"));
        premi(checkIn, "Fine");

        // Every screen of the chain passes the result up, and the home screen opens the contracts section
        ritorna(emesso, checkIn);
        // The order is required: each ritorna gives a parent the result of the child it opened.
        // With the order reversed, the home screen would never receive the result it needs to open
        // the contracts section.
        ritorna(apri, emesso);
        ritorna(checkOut, apri);
        ritorna(verifica, checkOut);
        ritorna(prenotazioni, verifica);
        ritorna(home, prenotazioni);
        ContrattoInCorsoActivity inCorso = apriSuccessiva(home, ContrattoInCorsoActivity.class);
        // The same contract number that the issued-contract screen showed must appear on the
        // in-progress screen, which ties the two screens to one contract.
        assertEquals(numero, testo(inCorso, R.id.lblNumeroContratto));
        assertEquals("GA123BC - Fiat Panda", testo(inCorso, R.id.lblTargaVeicolo));
        // The starting kilometres are read from the contract in progress, as the home screen
        // opened it.
        assertEquals("Km iniziali: 15200", testo(inCorso, R.id.lblKmIniziali));
    }

    /** J20 for a customer with an accented letter in the password: the check-out and the opening reach the service. */
    @Test
    public void ritiroConPasswordAccentata() throws Exception {
        // The accented letter in the password goes through both service calls. Reaching the
        // issued-contract screen below is the whole check.
        PrenotazioniActivity prenotazioni = sezione(AvvioTest.home(), "niccolo.rossi@example.com", "Niccolò2024", R.id.prenotazioni, PrenotazioniActivity.class);
        VerificaCambioAutoActivity verifica = ritiro(prenotazioni, "1005");
        premi(verifica, "Continua con la mia auto");
        CheckOutVeicoloActivity checkOut = apriSuccessiva(verifica, CheckOutVeicoloActivity.class);
        premi(checkOut, "Continua");
        ApriVeicoloActivity apri = apriSuccessiva(checkOut, ApriVeicoloActivity.class);
        premi(apri, "Apri veicolo");
        apriSuccessiva(apri, ContrattoEmessoActivity.class);
    }

    /** J20: the stand-in refuses to open the car of a contract already closed: its reason shows, no contract issued. */
    @Test
    public void aperturaRifiutata() throws Exception {
        AltroActivity altro = sezione(AvvioTest.home(), MARIO, "Mario2024", R.id.altro, AltroActivity.class);
        premi(altro, altro.getString(R.string.altro_storico_noleggi));
        StoricoNoleggiActivity storico = apriSuccessiva(altro, StoricoNoleggiActivity.class);
        // Row 0 of the history is an already closed contract. Its code is put straight into the
        // opening screen's intent, skipping the pick-up chain.
        Contratto chiuso = (Contratto) ((ListView) storico.findViewById(R.id.listViewContratti)).getItemAtPosition(0);
        ApriVeicoloActivity apri = apri(new Intent(app(), ApriVeicoloActivity.class).putExtra("codiceContratto", chiuso.getCodice()));
        premi(apri, "Apri veicolo");
        assertEquals("Contratto non trovato", ShadowToast.getTextOfLatestToast());
        // Nothing is started after the refusal, so no contract screen follows.
        assertNull(shadowOf(apri).getNextStartedActivity());
    }

    /** J21: Laura's contract in progress, returned with 30 of 45 litres a day late: the return charges,
     *  then no contract in progress. */
    @Test
    public void contrattoInCorsoERiconsegna() throws Exception {
        // A one-element array lets riconsegna return the return screen and also hand back the
        // in-progress screen, which is needed later for passing results and reading labels.
        ContrattoInCorsoActivity[] inCorso = new ContrattoInCorsoActivity[1];
        ContrattoTerminaActivity termina = riconsegna(AvvioTest.home(), inCorso);
        String contratto = testi(inCorso[0]);
        assertTrue(contratto, contratto.contains("Nr RMT ") && contratto.contains("GF678MN - Fiat Tipo")
                && contratto.contains("Roma Stazione Termini") && contratto.contains("Serbatoio (litri): 40/45"));

        ((SeekBar) termina.findViewById(R.id.seekBarCarburante)).setProgress(30);
        assertEquals("Carburante (litri): 30/45", testo(termina, R.id.lblLivelloCarburante));
        // All four switches are turned on, because with any switch off "Continua" is refused, as
        // listaRiconsegnaIncompleta checks.
        for (int id : CHECKLIST)
            ((Switch) termina.findViewById(id)).setChecked(true);
        premi(termina, "Continua");

        ConfermaChiusuraActivity chiusura = apriSuccessiva(termina, ConfermaChiusuraActivity.class);
        // Each row ends with a newline: 10 litres of refuelling cost 19.00 €, and one day late
        // costs 39.00 €.
        assertEquals("Rifornimento carburante: 10 litri\n19.00 €\nGiorni di ritardo: 1\n39.00 €\n",
                righe(chiusura.findViewById(R.id.listViewConteggi)));
        premi(chiusura, "Fine");
        // Once the results are handed back, the in-progress screen shows that no contract is
        // running.
        ritorna(termina, chiusura);
        ritorna(inCorso[0], termina);
        assertEquals("Nessun noleggio in corso", testo(inCorso[0], R.id.lblNessunContratto));
    }

    /** J22: the history from the Altro section, a contract's detail, its payments and its invoice. */
    @Test
    public void storicoDettaglioPagamentiEFattura() throws Exception {
        AltroActivity altro = sezione(AvvioTest.home(), MARIO, "Mario2024", R.id.altro, AltroActivity.class);
        premi(altro, altro.getString(R.string.altro_storico_noleggi));
        StoricoNoleggiActivity storico = apriSuccessiva(altro, StoricoNoleggiActivity.class);
        ListView lv = storico.findViewById(R.id.listViewContratti);
        // The history's first row gives the contract's prefix, number, car class and pick-up
        // branch.
        assertTrue(righe(lv), righe(lv).startsWith("RA: FCO 701\nCompatta\nRoma Fiumicino Aeroporto"));
        tocca(lv, 0);

        // The closed contract went out with a full 50-litre tank and came back with 40 litres
        ContrattoStoricoActivity dettaglio = apriSuccessiva(storico, ContrattoStoricoActivity.class);
        assertEquals("Nr FCO 701", testo(dettaglio, R.id.lblNumeroContratto));
        assertEquals("GB456CD - Volkswagen Golf", testo(dettaglio, R.id.lblTargaVeicolo));
        // The tank went out at 50 of 50 litres and came back at 40 of 50.
        assertEquals("Serbatoio (litri): 50/50", testo(dettaglio, R.id.lblSerbatoioUscita));
        assertEquals("Serbatoio (litri): 40/50", testo(dettaglio, R.id.lblSerbatoioRientro));
        assertEquals("Km finali: 12450", testo(dettaglio, R.id.lblKmFinali));
        // The contract total is 154.00 €, and the payments screen below lists a 135.00 € card
        // payment among its rows.
        assertEquals("154.00 €", testo(dettaglio, R.id.lblImportoContratto));

        premi(dettaglio, "Pagamenti");
        ViewPagamentiActivity pagamenti = apriSuccessiva(dettaglio, ViewPagamentiActivity.class);
        String righePagamenti = righe(pagamenti.findViewById(R.id.listPgamenti));
        assertTrue(righePagamenti, righePagamenti.contains("Pagamento con carta di credito\n135.00 €"));

        // "Fattura" is pressed on the detail screen, not on the payments screen, which was opened
        // separately.
        premi(dettaglio, "Fattura");
        Intent vista = shadowOf(dettaglio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        // The invoice opens outside the app as a view intent. Only the action and the start of the
        // address are checked, because the query that follows varies.
        assertTrue(vista.getDataString(), vista.getDataString().startsWith("https://localhost:8443/wsMobile/getFattura.aspx?"));
    }

    /** A wrong PIN for the new car: its message, the PIN asked again, nothing booked or opened. */
    @Test
    public void pinErrato() throws Exception {
        ConfermaCambioAutoActivity conferma = cambioAuto(AvvioTest.home());
        // The first dialog is kept so the test can prove that a new PIN dialog appears after the
        // wrong PIN, and not just the same dialog still open.
        AlertDialog prima = ShadowAlertDialog.getLatestAlertDialog();
        pin("2223");
        assertEquals("PIN errato, riprova", ShadowToast.getTextOfLatestToast());
        AlertDialog dopo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dopo != prima && dopo.isShowing());
        // No next screen is started and the confirmation screen stays open, so nothing was booked
        // or opened.
        assertNull(shadowOf(conferma).getNextStartedActivity());
        assertFalse(conferma.isFinishing());
    }

    /** Booking 1002's security deposit is not registered: no car to swap at MIC, so the check-out opens by itself and the stand-in
     *  refuses it; its reason shows and no car is opened. */
    @Test
    public void checkOutRifiutato() throws Exception {
        PrenotazioniActivity prenotazioni = sezione(AvvioTest.home(), MARIO, "Mario2024", R.id.prenotazioni, PrenotazioniActivity.class);
        // Booking 1002 offers no upgrade, so the check screen goes on to check-out without a tap.
        VerificaCambioAutoActivity verifica = ritiro(prenotazioni, "1002");
        CheckOutVeicoloActivity checkOut = apriSuccessiva(verifica, CheckOutVeicoloActivity.class);
        premi(checkOut, "Continua");
        assertEquals("Deposito cauzionale non registrato", ShadowToast.getTextOfLatestToast());
        // After the refusal no screen follows check-out.
        assertNull(shadowOf(checkOut).getNextStartedActivity());
    }

    /** The return checklist: each switch left off shows its own message, and the return does not go on. */
    @Test
    public void listaRiconsegnaIncompleta() throws Exception {
        // A fresh one-element array is passed, because this test never needs the in-progress
        // screen afterwards.
        ContrattoTerminaActivity termina = riconsegna(AvvioTest.home(), new ContrattoInCorsoActivity[1]);
        int[] messaggi = {R.string.alert_parcheggio, R.string.alert_chiavi, R.string.alert_oggetti, R.string.alert_finestrini};
        for (int i = 0; i < CHECKLIST.length; i++) {
            for (int id : CHECKLIST)
                ((Switch) termina.findViewById(id)).setChecked(id != CHECKLIST[i]);
            premi(termina, "Continua");
            assertEquals(termina.getString(messaggi[i]), ShadowToast.getTextOfLatestToast());
            // No screen is started on any pass, so a single missing item is enough to stop the
            // return.
            assertNull(shadowOf(termina).getNextStartedActivity());
        }
    }
}
