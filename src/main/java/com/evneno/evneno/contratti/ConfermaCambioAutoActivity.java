/*
 * Shows a booking's current vehicle beside the offered replacement and the extra amount to pay,
 * then asks for the new vehicle's PIN before changing the vehicle on the server. A correct PIN
 * starts SetUpgrade, which posts a SOAP PrenotazioneSetUpgrade request off the UI thread. On a
 * true result it chains CaricaPrenotazioni, which reloads the customer's active bookings through
 * richiestaPrenotazioniAttive and leggiPrenotazioni, finds the same booking by code and opens
 * CheckOutVeicoloActivity for a result. Both tasks toggle the same progress panel and form inside
 * the root view they are given. An OK result from the checkout is passed back to this activity's
 * caller, and any later resume closes this screen.
 */
package com.evneno.evneno.contratti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.CodicePromozionale;
import com.evneno.core.TipoPagamento;
import com.evneno.core.Utente;
import com.evneno.core.mezzi.MezzoDanno;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.PrenotazioneCostoExtra;
import com.evneno.core.prenotazioni.PrenotazionePagamento;
import com.evneno.core.prenotazioni.PrenotazioneUpgradeMezzo;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Expects the booking under the extra "prenotazione" and the offered vehicle under
 * "prenotazioneUpgrade"; onCreate dereferences both at once, so starting it without either fails
 * immediately.
 */
public class ConfermaCambioAutoActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in CaricaPrenotazione and matched in
     * onActivityResult; it only has to differ from any other request code this activity uses.
     */
    private static final int NUOVO_CONTRATTO = 36;

    private Prenotazione prenotazione;

    private PrenotazioneUpgradeMezzo upgradeMezzo;

    /**
     * True until the first onResume. After that, every resume finishes the activity, so coming
     * back from the checkout screen or from the background closes this screen.
     */
    private Boolean primo_caricamento = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conferma_cambio_auto);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both extras are cast straight to their types; a missing extra gives null and the setText
        // calls below throw.
        prenotazione = (Prenotazione) getIntent().getSerializableExtra("prenotazione");
        upgradeMezzo = (PrenotazioneUpgradeMezzo) getIntent().getSerializableExtra("prenotazioneUpgrade");

        TextView lblAutoCorrente = (TextView) findViewById(R.id.lblAutoCorrente);
        lblAutoCorrente.setText(prenotazione.getTargaMezzo() + " - " + prenotazione.getDescrizioneMezzo());
        TextView lblNuovaAuto = (TextView) findViewById(R.id.lblNuovaAuto);
        lblNuovaAuto.setText(upgradeMezzo.getTarga() + " - " + upgradeMezzo.getDescrizioneModelloMezzo());
        TextView txtImporto = (TextView) findViewById(R.id.txtImporto);
        // The pattern forces two decimals and groups thousands, using the default locale's
        // separators: 1234.5 shows as "1,234.50 €" in an English locale, and 0.5 shows as ".50 €"
        // because "#" allows no integer digit.
        DecimalFormat formatoImporto = new DecimalFormat("#,###.00 \u20ac");
        txtImporto.setText(formatoImporto.format(upgradeMezzo.getImportoAddizionale()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this activity; it does not navigate to a declared parent.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it matches the signature of a view click handler; the view itself is not
     * used.
     */
    public void btnContinua_Click(View view) {
        VerificaPinSicurezza();
    }

    /**
     * Every failed attempt calls this method again and builds a new dialog, so the prompt keeps
     * coming back until the PIN matches or the user cancels. Only an exact match with
     * getPinVerifica, after trimming, starts SetUpgrade.
     */
    public void VerificaPinSicurezza() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // The title carries the new vehicle's plate, so the user knows which vehicle's PIN is
        // wanted.
        alert.setTitle(getString(R.string.titolo_pin_sicurezza_new_auto) + " (" + upgradeMezzo.getTarga() + ")");
        alert.setMessage(getString(R.string.pin_sicurezza_info));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // Limits the keyboard to digits, so the value compared below contains only digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        // Captured here because inside the anonymous listener "this" is the listener, not the
        // activity.
        final Context context = this;

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                // An empty entry re-prompts without a toast; a wrong one shows a toast first.
                if (value.length() == 0) {
                    VerificaPinSicurezza();
                } else if (!upgradeMezzo.getPinVerifica().equals(value)) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.pin_sicurezza_errato), Toast.LENGTH_SHORT);
                    toast.show();
                    VerificaPinSicurezza();
                } else {
                    // The first child of the content frame is the root of the inflated layout; the
                    // tasks look up loadingPanel and formViewUpgrade inside it.
                    ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

                    AppEvneNo myApp = (AppEvneNo) getApplicationContext();
                    // With no user stored in the application, the dialog just closes and no
                    // request is sent.
                    if (myApp.getUtente() != null) {
                        Utente utente = myApp.getUtente();
                        new SetUpgrade(utente.getEmail(), utente.getPassword(), prenotazione, upgradeMezzo,
                                context, rootView).execute();
                    }
                }
            }
        });
        // Cancelling only closes the dialog; the booking and the screen are left unchanged.
        alert.setNegativeButton(getString(R.string.cancella), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Runs the upgrade call. The constructor runs on the caller's thread before execute,
     * doInBackground does the network work, and onPostExecute runs back on the UI thread to
     * restore the views and decide the next step.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SetUpgrade extends AsyncTask<String, Void, String> {
        private String email;
        private String password;
        private Prenotazione prenotazione;
        private Context context;
        private View rootView;
        private PrenotazioneUpgradeMezzo upgradeMezzo;

        public SetUpgrade(String pEmail, String pPassword, Prenotazione prenotazione,
                          PrenotazioneUpgradeMezzo pUpgradeMezzo, Context pContext, View pRootView) {
            this.email = pEmail;
            this.password = pPassword;
            this.prenotazione = prenotazione;
            this.context = pContext;
            this.rootView = pRootView;
            this.upgradeMezzo = pUpgradeMezzo;

            // Done in the constructor, on the UI thread, so the spinner is up and the form hidden
            // before the background work starts.
            RelativeLayout layoutProgress = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            layoutProgress.setVisibility(View.VISIBLE);

            LinearLayout form = (LinearLayout) rootView.findViewById(R.id.formViewUpgrade);
            form.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // If encoding fails, the raw password is sent instead. Encoding turns a password such
            // as "a b&c" into "a+b%26c" before it is put in the XML.
            String encodedPassword = this.password;
            try {
                encodedPassword = URLEncoder.encode(password, "UTF-8");
            } catch (Exception ex) {
            }
            // SOAP 1.2 envelope built by concatenation. The numbers are written with
            // String.valueOf, so an amount of 12.5 goes out as "12.5".
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                    " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                    "<soap12:Body> " +
                    "<PrenotazioneSetUpgrade xmlns=\"https://rental.example/\"> " +
                    "<email_cliente>" + this.email +
                    "</email_cliente><password_cliente>" + encodedPassword +
                    "</password_cliente><codice_prenotazione>" + this.prenotazione.getCodice() +
                    "</codice_prenotazione><importo>" + String.valueOf(this.upgradeMezzo.getImportoAddizionale()) +
                    "</importo><moltiplicatore_upgrade>" + String.valueOf(this.upgradeMezzo.getMoltiplicatoreUpgrade()) +
                    "</moltiplicatore_upgrade><codice_mezzo>" + String.valueOf(this.upgradeMezzo.getCodiceMezzo()) +
                    "</codice_mezzo></PrenotazioneSetUpgrade></soap12:Body></soap12:Envelope>";
            try {
                Date now = new Date();

                AppEvneNo myApp = (AppEvneNo) context.getApplicationContext();
                // Appends the current time in milliseconds as "id", so every request URL is
                // different.
                URL url = new URL(myApp.getUrlNextRent() + "/wsMobile/wsMobile.asmx" + "?id=" + String.valueOf(now.getTime()));
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The SOAPAction header names the same operation as the body element.
                con.setRequestProperty("SOAPAction", "https://rental.example/PrenotazioneSetUpgrade");
                // Needed before getOutputStream so the connection can carry a request body.
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(xml.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Lines are joined with no separator, so the result is one long string; the
                // substring test and the XML parser are not affected by that.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                //print result
                System.out.println(response.toString());
                return response.toString();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The spinner is hidden and the form shown again whatever the result, before the
            // result is examined.
            RelativeLayout layoutProgress = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            layoutProgress.setVisibility(View.GONE);

            LinearLayout form = (LinearLayout) rootView.findViewById(R.id.formViewUpgrade);
            form.setVisibility(View.VISIBLE);

            // "" is the failure marker from doInBackground; any other text, even a SOAP fault,
            // goes on to VerificaUpgrade.
            if (result.length() > 0) {
                VerificaUpgrade(result);
            } else {
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Success is a plain substring test: "<PrenotazioneSetUpgradeResult>true" continues, while
         * "<PrenotazioneSetUpgradeResult>false" or any other answer finishes the activity with no
         * message.
         */
        private void VerificaUpgrade(String pRisultato) {
            Boolean upgradeOk = false;
            if (pRisultato.contains("<PrenotazioneSetUpgradeResult>true")) {
                upgradeOk = true;
            }
            if (upgradeOk) {
                // Reuses the same credentials, booking and root view. Its constructor shows the
                // spinner again while the bookings reload.
                new CaricaPrenotazioni(email, password, prenotazione, context,
                        rootView).execute();
            } else {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Reloads the active bookings after a successful upgrade, so the checkout screen gets the
     * booking as the server now holds it rather than the copy from the intent.
     */
    @SuppressLint("StaticFieldLeak")
    private static class CaricaPrenotazioni extends AsyncTask<String, Void, String> {
        private String email;
        private String password;
        private Prenotazione prenotazione;
        private Context context;
        private View rootView;

        public CaricaPrenotazioni(String pEmail, String pPassword, Prenotazione pPrenotazione, Context pContext,
                                 View pRootView) {
            this.email = pEmail;
            this.password = pPassword;
            this.context = pContext;
            this.rootView = pRootView;
            this.prenotazione = pPrenotazione;

            RelativeLayout layoutProgress = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            layoutProgress.setVisibility(View.VISIBLE);

            LinearLayout form = (LinearLayout) rootView.findViewById(R.id.formViewUpgrade);
            form.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // Delegates to the static request also used elsewhere, which returns "" on any error.
            return richiestaPrenotazioniAttive(context, email, password);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            RelativeLayout layoutProgress = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            layoutProgress.setVisibility(View.GONE);

            LinearLayout form = (LinearLayout) rootView.findViewById(R.id.formViewUpgrade);
            form.setVisibility(View.VISIBLE);

            // An empty answer gets the connection-error toast and the screen stays open.
            if (result.length() > 0) {
                CaricaPrenotazione(result);
            } else {
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Static, so one list is shared by every instance and replaced on each load.
         */
        private static ArrayList<Prenotazione> prenotazioni = new ArrayList<Prenotazione>();

        /**
         * Matches bookings by code and starts the checkout for each match. If the list is not
         * empty but holds no match, nothing happens and the screen stays on the form. An empty
         * list, which is also what a parse failure on the first booking gives, finishes the
         * activity.
         */
        private void CaricaPrenotazione(String pRisultato) {
            prenotazioni = leggiPrenotazioni(pRisultato);

            if (prenotazioni.size() > 0) {
                for (Prenotazione item : prenotazioni) {
                    if (item.getCodice().equals(prenotazione.getCodice())) {
                        // Replaces the task's copy with the reloaded booking, which is also the
                        // one passed to the checkout.
                        prenotazione = item;
                        Intent i = new Intent(context, CheckOutVeicoloActivity.class);
                        i.putExtra("prenotazione", item);
                        ((Activity) context).startActivityForResult(i, NUOVO_CONTRATTO);
                    }
                }
            } else {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * The getPrenotazioniAttive request for the customer; "" on any error. PrenotazioniActivity
     * sends it too.
     */
    public static String richiestaPrenotazioniAttive(Context context, String email, String password) {
        // Falls back to the raw password if encoding fails, as in SetUpgrade.
        String encodedPassword = password;
        try {
            encodedPassword = URLEncoder.encode(password, "UTF-8");
        } catch (Exception ex) {
        }
        // Only the customer's email and encoded password are sent; the answer covers all of the
        // customer's active bookings.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                "<soap12:Body> " +
                "<getPrenotazioniAttive xmlns=\"https://rental.example/\">" +
                "<email_cliente>" + email +
                "</email_cliente> <password_cliente>" + encodedPassword +
                "</password_cliente></getPrenotazioniAttive></soap12:Body></soap12:Envelope>";
        try {
            Date now = new Date();
            AppEvneNo myApp = (AppEvneNo) context.getApplicationContext();
            // Same endpoint and timestamp "id" as the upgrade call, so each request URL is
            // different.
            URL url = new URL(myApp.getUrlNextRent() + "/wsMobile/wsMobile.asmx" + "?id=" + String.valueOf(now.getTime()));
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Must name getPrenotazioniAttive to match the body element.
            con.setRequestProperty("SOAPAction", "https://rental.example/getPrenotazioniAttive");
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(xml.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            // Returns the raw SOAP response text, which leggiPrenotazioni parses.
            return response.toString();
        } catch (Exception e) {
            // Any network or HTTP failure is logged and the method falls through to return "".
            System.out.println(e.toString());
        }
        return "";
    }

    /**
     * The bookings of a getPrenotazioniAttive answer, with their costs, damages, payments and
     * promo code. An unreadable booking ends the list there. PrenotazioniActivity reads them too.
     */
    public static ArrayList<Prenotazione> leggiPrenotazioni(String pRisultato) {
        // Filled as each booking element closes; whatever it holds when parsing stops is returned.
        ArrayList<Prenotazione> prenotazioni = new ArrayList<Prenotazione>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names, so "soap12:Body" is reported
            // as "Body" and the names below match without prefixes.
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            Prenotazione currentItem = null;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            xpp.setInput(new StringReader(pRisultato));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but only start and end tags read it.
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        // A booking is added only when its element closes, after its cost, damage,
                        // payment and promo children are attached. Resetting to null makes
                        // children outside any booking get dropped by the null checks.
                        if (name.equalsIgnoreCase("PrenotazioneMobile")) {
                            prenotazioni.add(currentItem);
                            currentItem = null;
                        } else if (name.equalsIgnoreCase("getPrenotazioniAttiveResponse")) {
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("PrenotazioneMobile")) {
                            // Text attributes that are missing become null, but a missing numeric
                            // or date attribute makes its parse call throw, which ends the whole
                            // loop.
                            currentItem = new Prenotazione();
                            // Dates carry no zone, so they are read in the device's default time
                            // zone.
                            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            currentItem.setCodice(xpp.getAttributeValue(null, "Codice"));
                            currentItem.setNumeroPrenotazione(xpp.getAttributeValue(null, "NumeroPrenotazione"));
                            currentItem.setDataRegistrazione(xpp.getAttributeValue(null, "DataRegistrazione"));
                            currentItem.setNominativo(xpp.getAttributeValue(null, "Nominativo"));
                            currentItem.setSiglaFilialeUscita(xpp.getAttributeValue(null, "SiglaFilialeUscita"));
                            currentItem
                                    .setDescrizioneFilialeUscita(xpp.getAttributeValue(null, "DescrizioneFilialeUscita"));
                            currentItem.setSiglaFilialeRientro(xpp.getAttributeValue(null, "SiglaFilialeRientro"));
                            currentItem.setDescrizioneFilialeRientro(xpp.getAttributeValue(null, "DescrizioneFilialeRientro"));
                            currentItem.setNumeroVoucher(xpp.getAttributeValue(null, "NumeroVoucher"));
                            currentItem.setCategoria(xpp.getAttributeValue(null, "Categoria"));
                            currentItem.setDescrizioneCategoria(xpp.getAttributeValue(null, "DescrizioneCategoria"));
                            currentItem.setSippCode(xpp.getAttributeValue(null, "SippCode"));
                            currentItem.setDataUscita(dateFormatLocal.parse(xpp.getAttributeValue(null, "DataUscita")));
                            currentItem.setDataPrevistoRientro(dateFormatLocal.parse(xpp.getAttributeValue(null,
                                    "DataPrevistoRientro")));
                            currentItem
                                    .setImponibile(Double.parseDouble(xpp.getAttributeValue(null, "Imponibile")));
                            currentItem.setIva(Double.parseDouble(xpp.getAttributeValue(null, "Iva")));
                            currentItem.setDurataNoleggio(Double.parseDouble(xpp.getAttributeValue(null,
                                    "DurataNoleggio")));
                            currentItem.setTargaMezzo(xpp.getAttributeValue(null, "TargaMezzo"));
                            currentItem.setDescrizioneMezzo(xpp.getAttributeValue(null, "DescrizioneMezzo"));
                            currentItem.setPercentualeOneri(Double.parseDouble(xpp.getAttributeValue(null,
                                    "PercentualeOneri")));
                            // parseBoolean gives true only for "true", in any case; a missing or
                            // other value gives false.
                            currentItem.setPrenotazioneCarSharing(Boolean.parseBoolean(xpp.getAttributeValue(null,
                                    "PrenotazioneCarSharing")));
                            currentItem.setPinDiVerifica(xpp.getAttributeValue(null, "PinDiVerifica"));
                            currentItem.setImportoDaPreautorizzare(Float.parseFloat(xpp.getAttributeValue(null,
                                    "ImportoDaPreautorizzare")));
                            currentItem
                                    .setDataInizioRegPreautorizzazione(dateFormatLocal.parse(xpp.getAttributeValue(null,
                                            "DataInizioInsPreautorizzazione")));
                            currentItem.setFranchigiaDanni(Float.parseFloat(xpp.getAttributeValue(null, "FranchigiaDanni")));
                            currentItem.setFranchigiaFurto(Float.parseFloat(xpp.getAttributeValue(null, "FranchigiaFurto")));
                            currentItem.setFilialeUscitaVirtuale(Boolean.parseBoolean(xpp.getAttributeValue(null,
                                    "FilialeUscitaVirtuale")));
                        }
                        // The cost is built first and attached only inside a booking; the
                        // booking's list is created on its first cost.
                        if (name.equalsIgnoreCase("PrenotazioneMobileCosto")) {
                            PrenotazioneCostoExtra costoExtra = new PrenotazioneCostoExtra();
                            costoExtra.setCodiceCosto(Integer.parseInt(xpp.getAttributeValue(null, "CodiceCosto")));
                            costoExtra.setDescrizioneCosto(xpp.getAttributeValue(null, "Descrizione"));
                            costoExtra.setSelezionato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Selezionato")));
                            costoExtra.setImportoLordo(Double.parseDouble(xpp.getAttributeValue(null, "ImportoLordo")));
                            costoExtra.setAptIncluso(Boolean.parseBoolean(xpp.getAttributeValue(null, "AptIncluso")));
                            costoExtra.setMaxAddebito(Double.parseDouble(xpp.getAttributeValue(null, "MaxAddebito")));
                            costoExtra.setTipoCosto(Integer.parseInt(xpp.getAttributeValue(null, "TipoCosto")));
                            if (currentItem != null) {
                                if (currentItem.getPrenotazioneCostiExtra() == null) {
                                    currentItem.setPrenotazioneCostiExtra(new ArrayList<PrenotazioneCostoExtra>());
                                }
                                currentItem.getPrenotazioneCostiExtra().add(costoExtra);
                            }
                        }
                        // The damage number goes into posizione and its description into the
                        // notes, attached lazily like the costs.
                        if (name.equalsIgnoreCase("MezzoCheckMobile")) {
                            MezzoDanno danno = new MezzoDanno();
                            danno.setPosizione(Integer.parseInt(xpp.getAttributeValue(null, "NumeroDanno")));
                            danno.setNote(xpp.getAttributeValue(null, "DescrizioneDanno"));
                            if (currentItem != null) {
                                if (currentItem.getMezzoDanni() == null) {
                                    currentItem.setMezzoDanni(new ArrayList<MezzoDanno>());
                                }
                                currentItem.getMezzoDanni().add(danno);
                            }
                        }
                        // This block has its own try, so a payment with a bad number or date is
                        // skipped while the rest of the answer is still read.
                        if (name.equalsIgnoreCase("PrenotazioneMobilePagamento")) {
                            try {
                                PrenotazionePagamento pagamento = new PrenotazionePagamento();
                                // A new formatter per payment, with the same zone-less pattern as
                                // the booking dates.
                                SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                pagamento.setCodice(Integer.parseInt(xpp.getAttributeValue(null, "Codice")));
                                pagamento.setDescrizione(xpp.getAttributeValue(null, "Descrizione"));
                                pagamento.setDescrizioneEN(xpp.getAttributeValue(null, "DescrizioneEn"));
                                pagamento.setNumeroAutorizzazione(xpp.getAttributeValue(null, "NumeroAutorizzazione"));
                                pagamento.setDataPagamento(dateFormatLocal.parse(xpp.getAttributeValue(null,
                                        "DataPagamento")));
                                pagamento
                                        .setImportoPagamento(Float.parseFloat(xpp.getAttributeValue(null, "ImportoPagamento")));
                                pagamento.setPreautorizzazione(Boolean.parseBoolean(xpp.getAttributeValue(null,
                                        "IsPreautorizzazione")));
                                if (currentItem != null) {
                                    if (currentItem.getPrenotazionePagamenti() == null) {
                                        currentItem.setPrenotazionePagamenti(new ArrayList<PrenotazionePagamento>());
                                    }
                                    currentItem.getPrenotazionePagamenti().add(pagamento);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (name.equalsIgnoreCase("CodicePromozionale")) {
                            CodicePromozionale codicePromozionale = new CodicePromozionale();
                            codicePromozionale.setKey(xpp.getAttributeValue(null, "Key"));
                            codicePromozionale.setDescrizione(xpp.getAttributeValue(null, "Descrizione"));
                            // TipoPagamento is picked by position: "0" gives the first constant.
                            // An index past the last constant, or a missing attribute, throws and
                            // ends the parsing.
                            codicePromozionale.setTipoPagamento(TipoPagamento.values()[Integer.parseInt(xpp.getAttributeValue(null,
                                    "TipoPagamento"))]);
                            codicePromozionale.setDescrizioneFatturazione(xpp.getAttributeValue(null,
                                    "DescrizioneFatturazione"));
                            codicePromozionale.setAziendale(Boolean.parseBoolean(xpp.getAttributeValue(null, "IsAziendale")));
                            codicePromozionale.setTariffaSegreta(Boolean.parseBoolean(xpp.getAttributeValue(null,
                                    "IsTariffaRiservata")));
                            // The promo code replaces any earlier one on the same booking; a
                            // booking holds only one.
                            currentItem.setCodicePromozionale(codicePromozionale);
                        }
                        break;
                }
                // Advances to the next event; the loop ends at END_DOCUMENT or on the first
                // exception.
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Parsing stops here, and bookings already closed stay in the returned list.
            System.out.println(e.toString());
        }
        return prenotazioni;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume after creation keeps the screen; the flag is cleared there.
        if (!primo_caricamento) {
            finish();
        } else {
            primo_caricamento = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case NUOVO_CONTRATTO: {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
            break;
        }
    }
}
