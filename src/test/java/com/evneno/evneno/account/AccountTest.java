/*
 * Exercises the account section from the home screen: log-in and log-out, automatic log-in from
 * saved preferences, password reset, the registration chain, My Account editing and the promo code
 * that reaches the search. Every test starts from AvvioTest.home() and then moves through screens
 * with the AppTest helpers. The checks look at on-screen text, at the "email_cliente" preference,
 * at app().getUtente() and at codes that StandIn reports. Registration is the longest path.
 * registraFinoAlCodice opens five screens in a fixed order, and registrazioneCompletata sends each
 * screen's result back down that chain to Account.
 */
package com.evneno.evneno.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evneno.core.CodicePromozionale;
import com.evneno.core.Filiale;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.evneno.AppTest;
import com.evneno.evneno.AvvioTest;
import com.evneno.evneno.MainActivity;
import com.evneno.evneno.R;
import com.evneno.evneno.altro.AltroActivity;
import com.evneno.evneno.codiciPromozionali.CodiciPromozionaliActivity;
import com.evneno.evneno.prenotazione.Fase1PrenotazioneActivity;
import com.evneno.evneno.prenotazione.FilialiActivity;
import com.evneno.stubs.StandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3, account jobs J2-J7 from the home screen against the stand-in, then their error paths. */
public class AccountTest extends AppTest {
    /**
     * Each address is logged in with its own password in the tests and leads to a different
     * account state: MARIO shows dati_completi, GIULIA the waiting text, LAURA the enable button.
     * PAOLO is only used for new registrations.
     */
    private static final String MARIO = "mario.rossi@example.com";
    private static final String LAURA = "laura.bianchi@example.com";
    private static final String GIULIA = "giulia.verdi@example.com";
    private static final String PAOLO = "paolo.neri@example.com";

    // J2: log in, the status label, log out after the confirmation
    @Test
    public void accessoStatoEDisconnessioneConConferma() throws Exception {
        AccountActivity a = accedi(AvvioTest.home(), MARIO, "Mario2024");
        assertEquals("Ciao Mario", testo(a, R.id.lblInfoUtente));
        assertEquals(a.getString(R.string.dati_completi), testo(a, R.id.lblStatoAccount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAccount).getVisibility());
        assertEquals(MARIO, preferenze().getString("email_cliente", ""));

        // While a customer is logged in, btnLogin acts as log-out and asks for confirmation first.
        a.findViewById(R.id.btnLogin).performClick();
        AlertDialog conferma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.conferma_operazione_), shadowOf(conferma).getMessage().toString());
        conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attendi();

        // Confirming the log-out clears the current user and empties the saved e-mail. It also
        // resets the button text and re-enables the e-mail field for a new log-in.
        assertNull(app().getUtente());
        assertEquals("", preferenze().getString("email_cliente", ""));
        assertEquals("Login", testo(a, R.id.btnLogin));
        assertEquals("", testo(a, R.id.lblInfoUtente));
        assertTrue(a.findViewById(R.id.txtEmail).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnRegistrati).getVisibility());
    }

    // J2: automatic log-in from the saved credentials; the label stays when the section is opened again
    @Test
    public void accessoAutomaticoDalleCredenzialiSalvate() throws Exception {
        // commit writes the preferences synchronously, so they are already stored when the home
        // starts and performs the automatic log-in.
        preferenze().edit().putString("email_cliente", GIULIA).putString("password_cliente", "Giulia2024").commit();
        MainActivity home = AvvioTest.home();
        AccountActivity a = account(home);
        assertEquals("Ciao Giulia", testo(a, R.id.lblInfoUtente));
        assertEquals(GIULIA, testo(a, R.id.txtEmail));
        String attesa = a.getString(R.string.testo_attesa_abilita_elefast);
        assertEquals(attesa, testo(a, R.id.lblStatoAccount));

        // Leaving through the Cerca menu item and reopening Account creates a new AccountActivity,
        // which must rebuild the same label and status.
        shadowOf(a).clickMenuItem(R.id.cerca);
        ritorna(home, a);
        AccountActivity diNuovo = account(home);
        assertEquals("Ciao Giulia", testo(diNuovo, R.id.lblInfoUtente));
        assertEquals(attesa, testo(diNuovo, R.id.lblStatoAccount));
    }

    // J3: the reset page's host can't be reached here, so the app says so instead of its success message
    @Test
    public void recuperoPasswordMostraIlMessaggio() throws Exception {
        AccountActivity a = account(AvvioTest.home());
        // A valid e-mail gets past the check that recuperoPasswordSenzaEmail triggers with an
        // empty field, so the request is actually sent.
        scrivi(a, R.id.txtEmail, MARIO);
        a.findViewById(R.id.btnRecuperaPassword).performClick();
        attendi();
        // A failed reset shows no dialog, only the connection-error toast. It also hides the
        // loading panel and shows the account panel again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(a.getString(R.string.errore_connessione), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelAccount).getVisibility());
    }

    // J4: registration, terms, e-mail code, completed, back to Account logged in; "complete now" opens My Account
    @Test
    public void registrazioneFinoAlMioAccount() throws Exception {
        AccountActivity a = registrazioneCompletata("Completa ora il profilo");
        // Nothing may start until the customer's log-in, started by the hand-delivered result, has
        // answered. attendi lets it answer, and only then does My Account open.
        assertNull("My Account opened before the customer was loaded", shadowOf(a).peekNextStartedActivity());
        attendi();
        assertEquals(PAOLO, app().getUtente().getEmail());
        assertEquals("Ciao Paolo", testo(a, R.id.lblInfoUtente));
        assertEquals(a.getString(R.string.dati_incompleti), testo(a, R.id.lblStatoAccount));
        RegistratiWebActivity mio = apriSuccessiva(a, RegistratiWebActivity.class);
        assertTrue(mio.getIntent().getBooleanExtra("my_account", false));
        String righe = testi(mio);
        // Each of the four row titles must appear together with the customer's full name in the
        // screen's text.
        for (int riga : new int[] {R.string.dati_personali, R.string.dati_patente, R.string.invia_i_tuoi_documenti, R.string.dati_di_fatturazione})
            assertTrue(righe, righe.contains("Paolo Neri") && righe.contains(mio.getString(riga)));
        // A row drawn into a recycled view (the licence row, whose alert shows) keeps nothing of it
        ListView lista = (ListView) mio.findViewById(R.id.lstAccountHome);
        // getView(2, null) builds a fresh view for row 2, whose alert icon is shown. Passing it as
        // the convertView of row 4 checks that row 4 hides the icon instead of inheriting it, and
        // row 5 is then drawn into row 4's view and must clear the title.
        View riga = lista.getAdapter().getView(4, lista.getAdapter().getView(2, null, lista), lista);
        assertEquals(View.GONE, riga.findViewById(R.id.imgAler).getVisibility());
        assertEquals("", testo(lista.getAdapter().getView(5, riga, lista), R.id.lblTitoloMain));
    }

    // J4: "complete later" leaves the customer on Account, logged in
    @Test
    public void registrazioneCompletaDopoRestaSuAccount() throws Exception {
        AccountActivity a = registrazioneCompletata("Completa più tardi");
        attendi();
        assertEquals("Ciao Paolo", testo(a, R.id.lblInfoUtente));
        // With "complete later", no further screen starts once the log-in has answered.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // J5: my account; personal and billing data saved and shown again after a new log-in; documents
    @Test
    public void mioAccountDatiSalvatiERivistiDopoNuovoAccesso() throws Exception {
        MainActivity home = AvvioTest.home();
        AccountActivity a = accedi(home, LAURA, "Laura2024");
        // LAURA's account state is the one that shows the enable text and button.
        assertEquals(a.getString(R.string.testo_abilita_elefast), testo(a, R.id.lblStatoAccount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAbilitaElefast).getVisibility());

        RegistratiWebActivity mio = mioAccount(a);
        assertTrue(testi(mio).contains("Laura Bianchi"));
        AccountDatiPersonaliActivity personali = apriRiga(mio, 1, AccountDatiPersonaliActivity.class);
        assertEquals("Corso Buenos Aires 5", testo(personali, R.id.txtIndirizzo));
        // The date field rewrites the dotted input with slashes, so "12.05.1990" is shown as
        // "12/05/1990".
        scrivi(personali, R.id.txtDataDiNascita, "12.05.1990");
        assertEquals("12/05/1990", testo(personali, R.id.txtDataDiNascita));
        scrivi(personali, R.id.txtIndirizzo, "Via Università 7");
        // Salva finishes the screen only when the save is accepted;
        // salvataggioRifiutatoLasciaAperto checks the refused case.
        premi(personali, "Salva");
        assertTrue(personali.isFinishing());

        AccountDatiFatturazioneActivity fatturazione = apriRiga(mio, 4, AccountDatiFatturazioneActivity.class);
        compilaFatturazione(fatturazione, "09876543210");
        premi(fatturazione, "Salva");
        assertTrue(fatturazione.isFinishing());

        // Row 3 starts no activity. It changes the content of the same screen, so the document
        // texts are read from mio itself.
        tocca(mio.findViewById(R.id.lstAccountHome), 3);
        assertTrue(testi(mio).contains(mio.getString(R.string.fotografa_fronte_patente)));
        assertTrue(testi(mio).contains(mio.getString(R.string.la_tua_foto)));
        // Back leaves the documents view, and the home menu item then finishes My Account so that
        // its result can be delivered to Account.
        mio.onBackPressed();
        shadowOf(mio).clickMenuItem(android.R.id.home);
        assertTrue(mio.isFinishing());
        ritorna(a, mio);
        assertEquals("Ciao Laura", testo(a, R.id.lblInfoUtente));

        // A new log-in reads the data back from the stand-in
        a.findViewById(R.id.btnLogin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attendi();
        assertNull(app().getUtente());
        scrivi(a, R.id.txtEmail, LAURA);
        scrivi(a, R.id.txtPassword, "Laura2024");
        a.findViewById(R.id.btnLogin).performClick();
        attendi();
        mio = mioAccount(a);
        assertEquals("Via Università 7", testo(apriRiga(mio, 1, AccountDatiPersonaliActivity.class), R.id.txtIndirizzo));
        fatturazione = apriRiga(mio, 4, AccountDatiFatturazioneActivity.class);
        assertEquals("Bianchi Servizi Srl", testo(fatturazione, R.id.txtRagioneSociale));
        assertEquals("09876543210", testo(fatturazione, R.id.txtPartitaIva));
        assertEquals("Forlì", testo(fatturazione, R.id.txtCitta));
    }

    // J7: the promo code chosen in Altro is the one that the search sends (AgentSine)
    @Test
    public void codicePromozionaleSceltoVaNellaRicerca() throws Exception {
        MainActivity home = AvvioTest.home();
        AccountActivity a = accedi(home, MARIO, "Mario2024");
        shadowOf(a).clickMenuItem(R.id.altro);
        ritorna(home, a);
        AltroActivity altro = apriSuccessiva(home, AltroActivity.class);
        // Altro is reached through Account's menu result, not directly from the home, so that the
        // logged-in customer's codes are listed.
        premi(altro, altro.getString(R.string.altro_codici_promozionali));
        CodiciPromozionaliActivity codici = apriSuccessiva(altro, CodiciPromozionaliActivity.class);
        assertTrue(testi(codici).contains("PROMO10"));
        assertTrue(testi(codici).contains("AZIENDA01"));
        ListView lista = (ListView) codici.findViewById(R.id.lstCodiciPromozionali);
        int azienda = -1;
        // The row is found by key because the list order is not fixed. If AZIENDA01 were missing,
        // azienda would stay -1 and that is what tocca would receive.
        for (int i = 0; i < lista.getCount(); i++)
            if (((CodicePromozionale) lista.getItemAtPosition(i)).getKey().equals("AZIENDA01"))
                azienda = i;
        tocca(lista, azienda);
        // Picking a code finishes the codes screen at once.
        assertTrue(codici.isFinishing());
        shadowOf(altro).clickMenuItem(android.R.id.home);

        home.findViewById(R.id.btnFilialeUscita).performClick();
        FilialiActivity filiali = apriSuccessiva(home, FilialiActivity.class);
        ListView lstFiliali = (ListView) filiali.findViewById(R.id.listViewFiliali);
        // Every row whose code equals FCO is tapped, then ritorna hands the branch chosen in the
        // list back to the home before the search.
        for (int i = 0; i < lstFiliali.getCount(); i++)
            if (((Filiale) lstFiliali.getItemAtPosition(i)).getCodice().equals("FCO"))
                tocca(lstFiliali, i);
        ritorna(home, filiali);
        premi(home, "Cerca");
        Fase1PrenotazioneActivity fase1 = apriSuccessiva(home, Fase1PrenotazioneActivity.class);

        // AZIENDA01 is a reserved rate: the screen hides the amounts...
        assertTrue(testi(fase1).contains(fase1.getString(R.string.tariffa_segreta)));
        // ...and the stand-in priced the day with its 15% (Compatta 39.00), not PROMO10's 10% (35.10)
        List<Float> tariffe = new ArrayList<>();
        ListView auto = (ListView) fase1.findViewById(R.id.listVehicleAvail);
        for (int i = 0; i < auto.getCount(); i++)
            tariffe.add(((VehicleAvail) auto.getItemAtPosition(i)).getRateTotalAmount());
        // 39.00 less 15% gives 33.15, while 10% off would give 35.10. contains uses Float.equals,
        // so the app's amount must be exactly the same float as the literal.
        assertTrue(tariffe.toString(), tariffe.contains(33.15f));
        assertFalse(tariffe.toString(), tariffe.contains(35.10f));
    }

    // Error paths

    @Test
    public void passwordErrataAccessoNegato() throws Exception {
        AccountActivity a = accedi(AvvioTest.home(), MARIO, "Sbagliata1");
        String negato = a.getString(R.string.accesso_negato);
        // A refused log-in marks both fields with the same message and keeps nothing: no user, the
        // button still reads Login, and no e-mail is saved.
        assertEquals(negato, ((EditText) a.findViewById(R.id.txtPassword)).getError().toString());
        assertEquals(negato, ((EditText) a.findViewById(R.id.txtEmail)).getError().toString());
        assertNull(app().getUtente());
        assertEquals("Login", testo(a, R.id.btnLogin));
        assertEquals("", preferenze().getString("email_cliente", ""));
    }

    @Test
    public void recuperoPasswordSenzaEmail() throws Exception {
        AccountActivity a = account(AvvioTest.home());
        // With the e-mail field empty, the reset is stopped by a dialog before any request, and
        // the account panel stays visible.
        a.findViewById(R.id.btnRecuperaPassword).performClick();
        attendi();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.indirizzo_email_non_valido_reset_pwd), shadowOf(d).getMessage().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelAccount).getVisibility());
    }

    @Test
    public void registrazioneConCampoObbligatorioVuoto() throws Exception {
        AccountActivity a = account(AvvioTest.home());
        a.findViewById(R.id.btnRegistrati).performClick();
        RegistratiWebActivity web = apriSuccessiva(a, RegistratiWebActivity.class);
        AccountRegistratiActivity registrati = apriSuccessiva(web, AccountRegistratiActivity.class);
        // An empty name is the only missing field; it must be flagged as required, and no terms
        // screen may open.
        compilaRegistrazione(registrati, "");
        premi(registrati, "Registrati");
        assertEquals(registrati.getString(R.string.campo_obbligatorio),
                ((EditText) registrati.findViewById(R.id.txtNome)).getError().toString());
        assertNull(shadowOf(registrati).getNextStartedActivity());

        // A short password, even if confirmed, is marked; a registration that gets no answer says so
        compilaRegistrazione(registrati, "Paolo");
        // Both password fields hold the same short value, so the error can only come from its
        // length and not from a mismatch.
        scrivi(registrati, R.id.txtPassword, "Paolò");
        scrivi(registrati, R.id.txtConfermaPassword, "Paolò");
        premi(registrati, "Registrati");
        assertNotNull(((EditText) registrati.findViewById(R.id.txtPassword)).getError());
        // Once RegistraCliente is made to fail, a valid form shows the connection-error toast,
        // opens no next screen, and no e-mail code exists for PAOLO.
        StandIn.guasto("RegistraCliente");
        compilaRegistrazione(registrati, "Paolo");
        premi(registrati, "Registrati");
        assertEquals(registrati.getString(R.string.errore_connessione), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(registrati).getNextStartedActivity());
        assertNull(StandIn.codiceVerificaEmail(PAOLO));
    }

    @Test
    public void codiceEmailErrato() throws Exception {
        Activity[] catena = registraFinoAlCodice(AvvioTest.home(), "Paolo");
        AccountVerificaCodiceActivity verifica = (AccountVerificaCodiceActivity) catena[4];
        // Prefixing "X" to the real code makes it wrong whatever the code is.
        scrivi(verifica, R.id.txtCodiceVerifica, "X" + StandIn.codiceVerificaEmail(PAOLO));
        premi(verifica, "Verifica");
        assertEquals("Codice di verifica errato", ((EditText) verifica.findViewById(R.id.txtCodiceVerifica)).getError().toString());
        assertNull(shadowOf(verifica).getNextStartedActivity());
        // A wrong code keeps the verification screen open so that the user can try again.
        assertFalse(verifica.isFinishing());
    }

    @Test
    public void salvataggioRifiutatoLasciaAperto() throws Exception {
        AccountActivity a = accedi(AvvioTest.home(), LAURA, "Laura2024");
        RegistratiWebActivity mio = mioAccount(a);
        AccountDatiFatturazioneActivity fatturazione = apriRiga(mio, 4, AccountDatiFatturazioneActivity.class);
        compilaFatturazione(fatturazione, "123");
        premi(fatturazione, "Salva");
        // The rejected VAT number keeps the screen open with the typed value unchanged.
        assertFalse(fatturazione.isFinishing());
        assertEquals("123", testo(fatturazione, R.id.txtPartitaIva));
    }

    // Helpers

    private static AccountActivity account(MainActivity home) {
        // The home starts Account from its menu, and apriSuccessiva opens the activity that was
        // recorded.
        shadowOf(home).clickMenuItem(R.id.account);
        return apriSuccessiva(home, AccountActivity.class);
    }

    private static RegistratiWebActivity mioAccount(AccountActivity a) {
        // btnAccount is the My Account entry shown to a logged-in customer; it opens
        // RegistratiWebActivity.
        a.findViewById(R.id.btnAccount).performClick();
        return apriSuccessiva(a, RegistratiWebActivity.class);
    }

    /** Registration up to its last screen, whose button is pressed; each screen's result goes back to Account. */
    private static AccountActivity registrazioneCompletata(String pulsante) throws Exception {
        // catena is ordered Account, RegistratiWeb, AccountRegistrati, terms, verification.
        Activity[] catena = registraFinoAlCodice(AvvioTest.home(), "Paolo");
        AccountVerificaCodiceActivity verifica = (AccountVerificaCodiceActivity) catena[4];
        // StandIn returns the code generated for PAOLO by the registration, so the verification
        // succeeds.
        scrivi(verifica, R.id.txtCodiceVerifica, StandIn.codiceVerificaEmail(PAOLO));
        premi(verifica, "Verifica");
        AccountRegistrazioneCompletataActivity completata = apriSuccessiva(verifica, AccountRegistrazioneCompletataActivity.class);
        premi(completata, pulsante);

        // The completed screen's result goes to verification first. The loop then runs i = 4, 3,
        // 2, so verification reports to terms, terms to AccountRegistrati, and AccountRegistrati
        // to RegistratiWeb, and each of them must already be finishing.
        ritorna(verifica, completata);
        for (int i = catena.length - 1; i > 1; i--) {
            assertTrue(catena[i].isFinishing());
            ritorna(catena[i - 1], catena[i]);
        }
        // The last result by hand: the customer's log-in that it starts has not answered yet
        AccountActivity a = (AccountActivity) catena[0];
        // Delivering RegistratiWeb's result here, instead of through ritorna and without attendi,
        // leaves the log-in it starts unanswered, so callers can check the state before it
        // answers.
        shadowOf(a).receiveResult(catena[1].getIntent(), shadowOf(catena[1]).getResultCode(), shadowOf(catena[1]).getResultIntent());
        return a;
    }

    /** Account, RegistratiWeb, AccountRegistrati, terms and the e-mail code screen, in this order. */
    private static Activity[] registraFinoAlCodice(MainActivity home, String nome) {
        // Each screen is opened from the one that started it, and the returned array keeps that
        // order because callers index it as catena[4] for verification.
        AccountActivity a = account(home);
        a.findViewById(R.id.btnRegistrati).performClick();
        RegistratiWebActivity web = apriSuccessiva(a, RegistratiWebActivity.class);
        AccountRegistratiActivity registrati = apriSuccessiva(web, AccountRegistratiActivity.class);
        compilaRegistrazione(registrati, nome);
        premi(registrati, "Registrati");
        AccountTerminiCondizioniActivity termini = apriSuccessiva(registrati, AccountTerminiCondizioniActivity.class);
        premi(termini, "Accetto");
        AccountVerificaCodiceActivity verifica = apriSuccessiva(termini, AccountVerificaCodiceActivity.class);
        return new Activity[] {a, web, registrati, termini, verifica};
    }

    /**
     * Only the first name varies, so an empty nome tests the required-field check; the same
     * password goes in both password fields so that confirmation never fails here.
     */
    private static void compilaRegistrazione(Activity r, String nome) {
        scrivi(r, R.id.txtNome, nome);
        scrivi(r, R.id.txtCognome, "Neri");
        scrivi(r, R.id.txtEmail, PAOLO);
        scrivi(r, R.id.txtPassword, "Paolò2024");
        scrivi(r, R.id.txtConfermaPassword, "Paolò2024");
    }

    /**
     * Everything except the VAT number is fixed, so the tests can pass an accepted or a refused
     * value and later read the same city and company name back.
     */
    private static void compilaFatturazione(Activity f, String partitaIva) {
        scrivi(f, R.id.txtRagioneSociale, "Bianchi Servizi Srl");
        scrivi(f, R.id.txtPartitaIva, partitaIva);
        scrivi(f, R.id.txtIndirizzo, "Via Dante 3");
        scrivi(f, R.id.txtCitta, "Forlì");
        scrivi(f, R.id.txtCap, "20121");
        scrivi(f, R.id.txtProvincia, "MI");
        scrivi(f, R.id.txtNazione, "Italia");
        scrivi(f, R.id.txtTelefono, "0211223344");
    }

    /** Taps a row of the account home and opens the screen that it started. */
    private static <T extends Activity> T apriRiga(RegistratiWebActivity mio, int posizione, Class<T> classe) {
        // The row tap must start an activity, because apriSuccessiva opens the recorded start as
        // the given class.
        tocca(mio.findViewById(R.id.lstAccountHome), posizione);
        return apriSuccessiva(mio, classe);
    }
}
