/*
 * Robolectric tests for paying a booking by new card, by saved card or by direct remittance, and
 * for the steps that follow. Each test walks from the home screen through branch, search, car,
 * extras, customer data and conditions to a payment screen, pays, then checks the completion
 * screen, the bookings list, deposits or the payments recorded for a booking. Every screen opened
 * along the way is kept in catena, starting with the home screen: avanti appends the screen that
 * the last one started, and risali hands results back from the last screen to the first. Before
 * paying, tests register the card number with CardGateway.approva. The declined-card test leaves
 * that step out.
 */
package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evneno.core.CodicePromozionale;
import com.evneno.core.Filiale;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.evneno.AppTest;
import com.evneno.evneno.AvvioTest;
import com.evneno.evneno.MainActivity;
import com.evneno.evneno.R;
import com.evneno.evneno.altro.AltroActivity;
import com.evneno.evneno.altro.ViewPagamentiActivity;
import com.evneno.evneno.codiciPromozionali.CodiciPromozionaliActivity;
import com.evneno.stubs.CardGateway;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J18: a booking paid by new card, saved card or direct remittance, completed, its deposit, and the bookings list. */
public class PagamentoTest extends AppTest {
    /**
     * The card numbers are only used as values for CardGateway.approva and the card field. The
     * saved card's last four digits are what the masked "**** 1111" shows.
     */
    private static final String CARTA_NUOVA = "5555555555554444";
    private static final String CARTA_SALVATA = "4111111111111111";

    /** The screens as each opened the next, the home first: results go back along it. */
    private final List<Activity> catena = new ArrayList<>();

    @Test
    public void j13OspitePagaConCartaNuova() throws Exception {
        entra(null, null);
        CondizioniDiPrenotazioneActivity condizioni = condizioni("FCO", "Golf");
        PrenotazionePagaOnlineActivity paga = accetta(condizioni, PrenotazionePagaOnlineActivity.class);
        // The booking number is issued at the conditions step and must reach the payment screen
        // unchanged.
        String numero = condizioni.getIntent().getStringExtra("numeroPrenotazione");
        assertEquals(numero, paga.getIntent().getStringExtra("numeroPrenotazione"));
        CardGateway.approva(CARTA_NUOVA);
        compilaCarta(paga, CARTA_NUOVA);
        premi(paga, "Paga ora");

        CompletamentoPrenotazioneActivity fine = avanti(CompletamentoPrenotazioneActivity.class);
        // A guest paying for a normal booking sees the no_elefast confirmation text.
        assertTrue(testi(fine).contains(fine.getString(R.string.info_conferma_prenotazione_no_elefast)));
    }

    @Test
    public void j14PagaConLaCartaSalvata() throws Exception {
        entra("mario.rossi@example.com", "Mario2024");
        PrenotazionePagaOnlineClienteRegActivity paga = accetta(condizioni("FCO", "Golf"), PrenotazionePagaOnlineClienteRegActivity.class);
        assertTrue(testi(paga), testi(paga).contains("**** 1111"));
        CardGateway.approva(CARTA_SALVATA);
        scrivi(paga, R.id.txtCvv, "123");
        premi(paga, "Paga ora");

        CompletamentoPrenotazioneActivity fine = avanti(CompletamentoPrenotazioneActivity.class);
        assertTrue(testi(fine).contains(fine.getString(R.string.prenotazione) + " "));
    }

    @Test
    public void j15RimessaDirettaColCodiceAziendale() throws Exception {
        // Leaves the corporate code as the current one, so the conditions below are accepted
        // automatically and payment goes by remittance.
        codiceAziendale();

        PrenotazionePagaRimessaDirettaActivity rimessa = accetta(condizioni("FCO", "Golf"), PrenotazionePagaRimessaDirettaActivity.class);
        // The secret-fare text shows that the corporate code's fare is applied.
        assertTrue(testi(rimessa).contains(rimessa.getString(R.string.tariffa_segreta)));
        premi(rimessa, "Conferma");
        premi(avanti(CompletamentoPrenotazioneActivity.class), "Fine");
        // Returns every result back to the home screen, leaving only the home screen in catena.
        risali();

        // From My bookings, that the home opens, the paid 1001 (Panda, 123.00) becomes a Giulia (Premium,
        // 237.45 with AZIENDA01): the remittance is the balance
        PrenotazioniActivity prenotazioni = avanti(PrenotazioniActivity.class);
        premi(accetta(modifica(prenotazioni, "1001", "Giulia"), PrenotazionePagaRimessaDirettaActivity.class), "Conferma");
        premi(avanti(CompletamentoPrenotazioneActivity.class), "Fine");
        risali();
        // Worked out: the new total of 237.45 minus the 123.00 already paid gives the 114.45
        // remittance. Both amounts must appear as separate rows.
        String pagato = pagamenti(prenotazioni, "1001");
        assertTrue(pagato, pagato.contains("\n123.00 €\n") && pagato.contains("\n114.45 €\n"));
    }

    @Test
    public void j13UnaModificaCheCostaMenoRegistraUnaVoltaIlSaldoNegativo() throws Exception {
        entra("giulia.verdi@example.com", "Giulia2024");
        // 79.00 + 12.00 (Kasko) become 39.00 + 12.00
        giuliaDiventaGolf(PrenotazionePagaOnlineActivity.class, "-40.00 €");
    }

    @Test
    public void j14UnaModificaCheCostaMenoRegistraUnaVoltaIlSaldoNegativo() throws Exception {
        entra("mario.rossi@example.com", "Mario2024");
        // With PROMO10: 71.10 + 12.00 become 35.10 + 12.00
        giuliaDiventaGolf(PrenotazionePagaOnlineClienteRegActivity.class, "-36.00 €");
    }

    @Test
    public void j15UnaModificaCheCostaMenoRegistraUnaVoltaIlSaldoNegativo() throws Exception {
        codiceAziendale();
        // With AZIENDA01: 67.15 + 12.00 become 33.15 + 12.00
        giuliaDiventaGolf(PrenotazionePagaRimessaDirettaActivity.class, "-34.00 €");
    }

    @Test
    public void j16PrenotazioneCompletataPoiNellElencoPrenotazioni() throws Exception {
        MainActivity home = entra("giulia.verdi@example.com", "Giulia2024");
        PrenotazionePagaOnlineActivity paga = accetta(condizioni("FCO", "Golf"), PrenotazionePagaOnlineActivity.class);
        CardGateway.approva(CARTA_NUOVA);
        compilaCarta(paga, CARTA_NUOVA);
        premi(paga, "Paga ora");

        CompletamentoPrenotazioneActivity fine = avanti(CompletamentoPrenotazioneActivity.class);
        // The bare booking number is taken before "Fine", so it can be looked for in the list
        // afterwards.
        String numero = numero(fine);
        premi(fine, "Fine");
        risali();

        // After risali only the home screen is left. The bookings screen it starts is read
        // directly and is not added to catena.
        PrenotazioniActivity prenotazioni = apriSuccessiva(home, PrenotazioniActivity.class);
        assertTrue(righe(prenotazioni.findViewById(R.id.listViewPrenotazioni)).contains("Nr " + numero + "\n"));
    }

    @Test
    public void j17DepositoConLaCartaSalvata() throws Exception {
        PrenotazioniActivity prenotazioni = prenotazioniDiMario();
        scegli(prenotazioni, "1002", R.string.prenotazioni_deposito);
        PrenotazioneInsDepositoCCRegActivity deposito = avanti(PrenotazioneInsDepositoCCRegActivity.class);
        // The saved card is offered masked, with the same last four digits as CARTA_SALVATA.
        assertTrue(testi(deposito).contains("**** 1111"));
        CardGateway.approva(CARTA_SALVATA);
        scrivi(deposito, R.id.txtCvv, "123");
        premi(deposito, "Deposita");

        depositoRegistrato(prenotazioni);
    }

    @Test
    public void j17DepositoConUnaCartaNuova() throws Exception {
        PrenotazioniActivity prenotazioni = prenotazioniDiMario();
        scegli(prenotazioni, "1002", R.string.prenotazioni_deposito);
        // "Altra carta" leaves the saved-card deposit screen for the new-card one, which is then
        // added to the chain as well.
        premi(avanti(PrenotazioneInsDepositoCCRegActivity.class), "Altra carta");
        PrenotazioneInsDepositoActivity deposito = avanti(PrenotazioneInsDepositoActivity.class);
        CardGateway.approva(CARTA_NUOVA);
        compilaCarta(deposito, CARTA_NUOVA);
        premi(deposito, "Deposita");

        depositoRegistrato(prenotazioni);
    }

    @Test
    public void j18LeMiePrenotazioniIPagamentiEUnaModifica() throws Exception {
        PrenotazioniActivity prenotazioni = prenotazioniDiMario();
        String elenco = righe(prenotazioni.findViewById(R.id.listViewPrenotazioni));
        assertTrue(elenco, elenco.contains("Nr 1001\n") && elenco.contains("Nr 1002\n"));

        scegli(prenotazioni, "1001", R.string.prenotazioni_pagamenti);
        ViewPagamentiActivity pagamenti = apriSuccessiva(prenotazioni, ViewPagamentiActivity.class);
        String pagato = righe(pagamenti.findViewById(R.id.listPgamenti));
        assertTrue(pagato, pagato.contains("Pagamento con carta di credito") && pagato.contains("123.00 €"));

        // The paid Panda (Mini) of 1001 becomes a Golf (Compatta): the balance goes on the saved card
        CondizioniDiPrenotazioneActivity condizioni = modifica(prenotazioni, "1001", "Golf");
        // A modification carries the original booking in the intent and numbers the new one from
        // it, with "1001-" at the start.
        assertNotNull(condizioni.getIntent().getSerializableExtra("prenotazioneDaModificare"));
        assertTrue(condizioni.getIntent().getStringExtra("numeroPrenotazione").startsWith("1001-"));
        PrenotazionePagaOnlineClienteRegActivity paga = accetta(condizioni, PrenotazionePagaOnlineClienteRegActivity.class);
        assertEquals(paga.getString(R.string.totale_gia_pagato) + " 123.00 €", testo(paga, R.id.lblTotalePagato));
        // The balance is taken from the screen by stripping its label. The total shown must equal
        // that balance, so the 123.00 already paid is counted only once.
        String saldo = testo(paga, R.id.lblSaldoDovuto).replace(paga.getString(R.string.saldo_da_pagare) + " ", "");
        assertEquals(paga.getString(R.string.totale) + " " + saldo, testo(paga, R.id.lblTotalePrenotazione));
        CardGateway.approva(CARTA_SALVATA);
        scrivi(paga, R.id.txtCvv, "123");
        premi(paga, "Paga ora");
        premi(avanti(CompletamentoPrenotazioneActivity.class), "Fine");
        risali();

        // The row is rendered again from the adapter, so the new car class of 1001 must show
        // without reopening the bookings screen.
        assertTrue(riga(prenotazioni, "1001").contains("C - Compatta"));
        // The stand-in recorded the balance that the screen showed, after the 123.00 already paid
        pagato = pagamenti(prenotazioni, "1001");
        // The balance recorded as a payment is the same text that the payment screen displayed.
        assertTrue(pagato, pagato.contains("\n123.00 €") && pagato.contains("\n" + saldo));
    }

    @Test
    public void cartaNuovaVuotaORifiutataMostraLErrore() throws Exception {
        entra(null, null);
        PrenotazionePagaOnlineActivity paga = accetta(condizioni("FCO", "Golf"), PrenotazionePagaOnlineActivity.class);
        // An empty card number sets the required-field error on the number field itself, not a
        // toast.
        compilaCarta(paga, "");
        premi(paga, "Paga ora");
        EditText numero = paga.findViewById(R.id.txtNumeroCarta);
        assertEquals(paga.getString(R.string.campo_obbligatorio), String.valueOf(numero.getError()));

        // Not approved: the bank declines, the stand-in answers an error code
        compilaCarta(paga, "4000000000000002");
        premi(paga, "Paga ora");
        assertEquals(paga.getString(R.string.transazione_negata), String.valueOf(numero.getError()));
        // A declined payment starts no completion screen.
        assertNull(shadowOf(paga).getNextStartedActivity());
    }

    @Test
    public void carSharingPagatoConCartaNuovaMostraIlTestoCarSharing() throws Exception {
        entra("mario.rossi@example.com", "Mario2024");
        // At this branch and with this car the booking is car sharing. The saved-card screen is
        // left through "Altra carta" so that the payment goes by new card.
        premi(accetta(condizioni("RMT", "Fiat 500"), PrenotazionePagaOnlineClienteRegActivity.class), "Altra carta");
        PrenotazionePagaOnlineActivity paga = avanti(PrenotazionePagaOnlineActivity.class);
        CardGateway.approva(CARTA_NUOVA);
        compilaCarta(paga, CARTA_NUOVA);
        premi(paga, "Paga ora");

        CompletamentoPrenotazioneActivity fine = avanti(CompletamentoPrenotazioneActivity.class);
        assertTrue(testi(fine).contains(fine.getString(R.string.conferma_prenotazione_elefast)));
        // The "what to do" label is shown only in the car-sharing case that this test checks.
        assertEquals(View.VISIBLE, fine.findViewById(R.id.lblCosaFare).getVisibility());
    }

    // ---- helpers ----

    /** The home from the launcher; logged in through the account section when an e-mail is given. */
    private MainActivity entra(String email, String password) throws InterruptedException {
        MainActivity home = AvvioTest.home();
        catena.add(home);
        if (email != null) {
            accedi(home, email, password);
            // The log-in counts as done only when the app holds a user. Later steps depend on
            // that, for example whether the customer form is filled in.
            assertNotNull(app().getUtente());
        }
        return home;
    }

    /** From the home: branch, search, the car of that model, extras, customer data (a guest fills the form), conditions. */
    private CondizioniDiPrenotazioneActivity condizioni(String filiale, String modello) {
        // Reads the home screen from catena, so entra must have run first.
        MainActivity home = (MainActivity) catena.get(0);
        home.findViewById(R.id.btnFilialeUscita).performClick();
        FilialiActivity filiali = apriSuccessiva(home, FilialiActivity.class);
        tocca(filiali, R.id.listViewFiliali, filiale);
        // The branch list hands its choice back to the home screen before "Cerca" searches at that
        // branch.
        ritorna(home, filiali);
        premi(home, "Cerca");
        tocca(avanti(Fase1PrenotazioneActivity.class), R.id.listVehicleAvail, modello);
        premi(avanti(Fase2PrenotazioneActivity.class), "Avanti");
        Fase3PrenotazioneActivity fase3 = avanti(Fase3PrenotazioneActivity.class);
        // For a logged-in customer nothing is pressed here, so the conditions screen must be
        // started by the third step on its own.
        if (app().getUtente() == null) {
            scrivi(fase3, R.id.txtNome, "Anna");
            scrivi(fase3, R.id.txtCognome, "Neri");
            scrivi(fase3, R.id.txtEmail, "anna.neri@example.com");
            scrivi(fase3, R.id.txtTelefono, "3471112223");
            premi(fase3, "Avanti");
        }
        return avanti(CondizioniDiPrenotazioneActivity.class);
    }

    /** Accepts the conditions (a corporate code in Italian accepts them by itself) and opens the payment screen. */
    private <T extends Activity> T accetta(CondizioniDiPrenotazioneActivity condizioni, Class<T> pagamento) {
        // peek does not consume the started intent. If the conditions screen has already moved on,
        // "Accetto" is skipped and avanti then takes that same started screen.
        if (shadowOf(condizioni).peekNextStartedActivity() == null)
            premi(condizioni, "Accetto");
        return avanti(pagamento);
    }

    /** Mario, logged in, makes the corporate code AZIENDA01 (direct remittance, secret fare) his current one. */
    private MainActivity codiceAziendale() throws InterruptedException {
        MainActivity home = entra("mario.rossi@example.com", "Mario2024");
        shadowOf(home).clickMenuItem(R.id.altro);
        AltroActivity altro = apriSuccessiva(home, AltroActivity.class);
        premi(altro, altro.getString(R.string.altro_codici_promozionali));
        // Tapping the code's row makes it the current code. No result needs to go back, because
        // the home screen is never used through this branch of the chain.
        tocca(apriSuccessiva(altro, CodiciPromozionaliActivity.class), R.id.lstCodiciPromozionali, "AZIENDA01");
        return home;
    }

    /** From the bookings list: the booking changed to that car, on to the conditions. */
    private CondizioniDiPrenotazioneActivity modifica(PrenotazioniActivity prenotazioni, String numero, String modello) {
        // A modification re-enters the booking flow at the first step. The third step is only
        // opened, because the customer's data are already known.
        scegli(prenotazioni, numero, R.string.prenotazioni_modifica);
        tocca(avanti(Fase1PrenotazioneActivity.class), R.id.listVehicleAvail, modello);
        premi(avanti(Fase2PrenotazioneActivity.class), "Avanti");
        avanti(Fase3PrenotazioneActivity.class);
        return avanti(CondizioniDiPrenotazioneActivity.class);
    }

    /**
     * A Giulia (Premium) booked for a day and paid on that payment screen becomes a Golf, which costs less:
     * the screen of the change registers the negative balance as it opens, and once only, though turning
     * the device recreates it.
     */
    private void giuliaDiventaGolf(Class<? extends Activity> pagamento, String saldo) {
        // Both cards are approved because the kind of payment screen depends on the caller.
        CardGateway.approva(CARTA_NUOVA);
        CardGateway.approva(CARTA_SALVATA);
        Activity paga = accetta(condizioni("FCO", "Giulia"), pagamento);
        // Only the new-card screen needs the full card form, and only the saved-card screen needs
        // just the CVV. Remittance needs neither and is confirmed with "Conferma".
        if (paga instanceof PrenotazionePagaOnlineActivity)
            compilaCarta(paga, CARTA_NUOVA);
        if (paga instanceof PrenotazionePagaOnlineClienteRegActivity)
            scrivi(paga, R.id.txtCvv, "123");
        premi(paga, paga instanceof PrenotazionePagaRimessaDirettaActivity ? "Conferma" : "Paga ora");
        CompletamentoPrenotazioneActivity fine = avanti(CompletamentoPrenotazioneActivity.class);
        String numero = numero(fine);
        premi(fine, "Fine");
        risali();

        // The home opens My bookings
        CondizioniDiPrenotazioneActivity condizioni = modifica(avanti(PrenotazioniActivity.class), numero, "Golf");
        // Same check as in accetta, but avanti is not used here, because the payment screen is
        // built by hand below.
        if (shadowOf(condizioni).peekNextStartedActivity() == null)
            premi(condizioni, "Accetto");
        // The payment screen is built from the intent that the conditions screen started and taken
        // through setup. The wait lets its opening registration finish before recreate() simulates
        // turning the device.
        ActivityController<? extends Activity> schermata = Robolectric.buildActivity(pagamento, shadowOf(condizioni).getNextStartedActivity()).setup();
        attendi();
        schermata.recreate();
        attendi();

        // A new bookings screen is opened by itself, apart from the chain, to read the recorded
        // payments after the recreation.
        String pagato = pagamenti(apri(PrenotazioniActivity.class), numero);
        // Splitting with limit −1 keeps the trailing parts, so the count of pieces minus one is
        // the number of occurrences. For example, "a\n-40.00 €\nb" splits into 2 pieces, which is
        // 1 occurrence.
        assertEquals(pagato, 1, pagato.split("\n" + saldo + "\n", -1).length - 1);
    }

    /** The payments of the booking, as its payments screen lists them. */
    private String pagamenti(PrenotazioniActivity prenotazioni, String numero) {
        scegli(prenotazioni, numero, R.string.prenotazioni_pagamenti);
        return righe(apriSuccessiva(prenotazioni, ViewPagamentiActivity.class).findViewById(R.id.listPgamenti));
    }

    /** The booking's number that the completed screen shows, without its year. */
    private static String numero(CompletamentoPrenotazioneActivity fine) {
        // The label prefix and its space are removed, and the part before the first '-' is kept.
        // For example, a label ending in "1001-7" gives "1001".
        return testo(fine, R.id.lblNumeroPrenotazione).replace(fine.getString(R.string.prenotazione) + " ", "").split("-")[0];
    }

    private PrenotazioniActivity prenotazioniDiMario() throws InterruptedException {
        MainActivity home = entra("mario.rossi@example.com", "Mario2024");
        // The bookings menu item makes the home screen start the bookings list, which becomes the
        // chain's second screen.
        shadowOf(home).clickMenuItem(R.id.prenotazioni);
        return avanti(PrenotazioniActivity.class);
    }

    /** The deposit-registered screen, back to the bookings list: the deposit of 1002 is no longer due. */
    private void depositoRegistrato(PrenotazioniActivity prenotazioni) {
        PrenotazioneDepositoCauzionaleRegistratoActivity registrato = avanti(PrenotazioneDepositoCauzionaleRegistratoActivity.class);
        assertTrue(testi(registrato).contains(registrato.getString(R.string.deposito_cauzionale_registrato)));
        premi(registrato, "Fine");
        risali();
        // Tapping 1002 again and reading its choices: the deposit choice must be gone.
        assertFalse(voci(prenotazioni, "1002").contains(prenotazioni.getString(R.string.prenotazioni_deposito)));
    }

    private <T extends Activity> T avanti(Class<T> classe) {
        // The next screen is always taken from the last screen in the chain, so the order of calls
        // must follow the order in which the screens open.
        T activity = apriSuccessiva(catena.get(catena.size() - 1), classe);
        catena.add(activity);
        return activity;
    }

    /** Hands each screen's result to the one that opened it, from the last back to the home. */
    private void risali() {
        // Index 0, the home screen, is never removed. For example, [home, A, B] gives ritorna(A,
        // B), then ritorna(home, A), and leaves [home].
        for (int i = catena.size() - 1; i > 0; i--)
            ritorna(catena.get(i - 1), catena.remove(i));
    }

    /** The holder's name has an accented letter: the request must carry it as the UTF-8 that it declares. */
    private static void compilaCarta(Activity a, String numero) {
        scrivi(a, R.id.txtNumeroCarta, numero);
        // The accented holder's name is typed on every card form, so every card payment and
        // deposit sends it.
        scrivi(a, R.id.txtNominativoCarta, "Niccolò Neri");
        scrivi(a, R.id.txtCvv, "123");
    }

    /** Taps the row whose branch code, car model, promo code or booking number holds the key. */
    private static void tocca(Activity a, int lista, String chiave) {
        ListView lv = a.findViewById(lista);
        tocca(lv, posizione(lv, chiave));
    }

    private static int posizione(ListView lv, String chiave) {
        // The first row whose key contains the given text wins, so a partial model name is enough
        // to match.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            // The key is chosen by the row's type. Any row that is not a branch, a car or a promo
            // code is taken to be a booking.
            String k = o instanceof Filiale ? ((Filiale) o).getCodice()
                    : o instanceof VehicleAvail ? ((VehicleAvail) o).getVehMakeModel()
                    : o instanceof CodicePromozionale ? ((CodicePromozionale) o).getKey()
                    : ((Prenotazione) o).getNumeroPrenotazione();
            if (k.contains(chiave))
                return i;
        }
        // The message lists every row, so a failed lookup shows what the list held.
        throw new AssertionError(chiave + " non in elenco: " + righe(lv));
    }

    private static String riga(Activity a, String numero) {
        ListView lv = a.findViewById(R.id.listViewPrenotazioni);
        // The row view is built afresh with no view to reuse, and its text is read.
        return testi(lv.getAdapter().getView(posizione(lv, numero), null, lv));
    }

    /** The choices that a tapped booking offers. */
    private static List<String> voci(PrenotazioniActivity a, String numero) {
        tocca(a, R.id.listViewPrenotazioni, numero);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        List<String> voci = new ArrayList<>();
        // The dialog's items are copied as plain strings, so they can be compared with resource
        // strings.
        for (CharSequence voce : shadowOf(dialogo).getItems())
            voci.add(voce.toString());
        return voci;
    }

    private static void scegli(PrenotazioniActivity a, String numero, int voce) {
        List<String> voci = voci(a, numero);
        // The choice is looked up by its resource text. The assertion message lists the choices
        // offered when it is missing.
        int i = voci.indexOf(a.getString(voce));
        assertTrue(voci + "", i >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        attendi();
    }
}
