/*
 * Shows the payment screen for a registered customer who pays a car rental reservation with the
 * saved card. onCreate works out the amount from the vehicle rate and the selected extras; for a
 * reservation being modified it uses the balance left after earlier payments, and displays the
 * saved card. Pay now checks the CVV, then a background task posts a SOAP request and reads the
 * result code from the reply. A "0" code opens the completion screen for a result, and a RESULT_OK
 * coming back is forwarded to this screen's caller before it closes. The fields set in onCreate
 * are read later by the button handlers.
 */
package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.evneno.core.Filiale;
import com.evneno.core.Utente;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.PrenotazionePagamento;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.core.prenotazioni.VehicleAvailCharge;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Needs the extras read in onCreate, and an app user with at least one saved payment method,
 * because index 0 is read both here and in the background task.
 */
public class PrenotazionePagaOnlineClienteRegActivity extends AppCompatActivity {


    private Utente utente = null;
    /**
     * Static so the static nested task can read it when building the completion intent; each
     * onCreate overwrites it, so it holds the value from the most recently created instance.
     */
    private static boolean prenotazioneBoxTelematico;

    private VehicleAvail vehicleAvailCurr;
    private Filiale filialeUscita;
    private Filiale filialeRientro;
    private Date dataUscita;
    private Date dataRientro;
    private String numeroPrenotazione;
    /**
     * Amount sent by pay now: the full total for a new reservation, or the balance for a modified
     * one.
     */
    private float totalePrenotazione;
    /**
     * Set from getBooleanExtra with a false default, so it is never null after onCreate; it
     * decides whether the home button returns a result.
     */
    private Boolean prenotazioneWeb;
    /**
     * Null means a new reservation; non-null switches onCreate to the balance display.
     */
    private Prenotazione prenotazioneDaModificare = null;

    /**
     * Request code for both the other-card screen and the completion screen, so onActivityResult
     * handles a result from either one the same way.
     */
    private static final int NUOVA_PRENOTAZIONE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenotazione_paga_online_cliente_reg);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //GESTIONE BOX TELEMATICO
        //Get tutti i dati di VehicleAvailCurr
        vehicleAvailCurr = (VehicleAvail) getIntent().getSerializableExtra("vehicleAvail");

        filialeUscita = (Filiale) getIntent().getSerializableExtra("filialeUscita");
        filialeRientro = (Filiale) getIntent().getSerializableExtra("filialeRientro");
        dataUscita = (Date) getIntent().getSerializableExtra("dataUscita");
        dataRientro = (Date) getIntent().getSerializableExtra("dataRientro");
        numeroPrenotazione = getIntent().getStringExtra("numeroPrenotazione");
        prenotazioneDaModificare = (Prenotazione) getIntent().getSerializableExtra("prenotazioneDaModificare");
        prenotazioneWeb = getIntent().getBooleanExtra("prenotazioneWeb", false);
        // The vehicleAvail extra must be present, since it is dereferenced here and in both click
        // handlers.
        prenotazioneBoxTelematico = vehicleAvailCurr.getBoxTelematicoPresente();

        AppEvneNo app = ((AppEvneNo) getApplicationContext());
        utente = app.getUtente();

        // No integer digit is required and two decimals are always shown, so 0.5 formats as ".50
        // €" and 1234.5 as "1,234.50 €" with the default locale's separators.
        final DecimalFormat df = new DecimalFormat("#,###.00 €");

        // Starts from the rate total and adds each selected extra not already in the rate, once
        // and with no multiplying by days: a 100 rate, a selected 15 extra and a selected 10 extra
        // included in the rate give 115.
        float rate_total_amount = vehicleAvailCurr.getRateTotalAmount();
        for (VehicleAvailCharge addCharges : vehicleAvailCurr.getCharges()) {
            if (!addCharges.isSelezionato()) continue;

            if (!addCharges.isIncludedInRate()) {
                rate_total_amount += addCharges.getAmountPerDays();
            }
        }
        totalePrenotazione = rate_total_amount;

        //Imposta in alto totale prenotazione
        TextView totale_prenotazione = (TextView) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(R.id.lblTotalePrenotazione);

        //Prenotazione nuova
        if (prenotazioneDaModificare == null) {
            // New reservation: the header shows the full total and the paid and balance labels are
            // left as they are.
            totale_prenotazione.setText(getString(R.string.totale) + " " + df.format(rate_total_amount));
        } else {

            // Payments are summed without preauthorisations: a 50 payment plus a 30
            // preauthorisation gives 50 already paid.
            float totale_pagato = 0;
            for (PrenotazionePagamento pagamento : prenotazioneDaModificare.getPrenotazionePagamenti()) {

                //Somma i pagamenti effettuati, escluse le preautorizzazioni
                if (!pagamento.isPreautorizzazione()) {
                    totale_pagato += pagamento.getImportoPagamento();
                }
            }

            float saldo_dovuto;
            // Example: a modified total of 120.00 with 150.00 already paid gives a balance of
            // -30.00, which the registration below records.
            if (totale_pagato > 0) {
                //Se ha gia effettuato un pagamento calcolo il saldo della prenotazione
                saldo_dovuto = rate_total_amount - totale_pagato;
            } else {
                //Altrimenti il totale da pagare rimane tutto
                saldo_dovuto = rate_total_amount;
            }
            // Replaces the full total so that pay now charges only the balance.
            totalePrenotazione = saldo_dovuto;

            TextView totale_gia_pagato = (TextView) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(R.id.lblTotalePagato);
            totale_gia_pagato.setText(getString(R.string.totale_gia_pagato) + " " + df.format(totale_pagato));
            totale_gia_pagato.setVisibility(View.VISIBLE);

            TextView totale_prenotazione_modificata = (TextView) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(R.id.lblTotalePrenotazioneModificata);
            totale_prenotazione_modificata.setText(getString(R.string.totale_prenotazione_modificata) + " " + df.format(rate_total_amount));
            totale_prenotazione_modificata.setVisibility(View.VISIBLE);

            TextView saldo_da_pagare = (TextView) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(R.id.lblSaldoDovuto);
            saldo_da_pagare.setText(getString(R.string.saldo_da_pagare) + " " + df.format(saldo_dovuto));
            saldo_da_pagare.setVisibility(View.VISIBLE);

            // In the modification path the header shows the balance rather than the modified
            // total, which has its own label above.
            totale_prenotazione.setText(getString(R.string.totale) + " " + df.format(saldo_dovuto));

            //Se il saldo dovuto è negativo va registrato il pagamento
            if (saldo_dovuto < 0 && savedInstanceState == null) {

                // The first child of the content frame is this layout's root; the task searches it
                // for the loading panel, the payment panel and the CVV field.
                ViewGroup viewGroup = (ViewGroup) ((ViewGroup) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(android.R.id.content)).getChildAt(0);

                // This runs from onCreate with no user action, and not again when the screen is
                // recreated (e.g. rotated). It sends the negative balance with empty card fields.
                RegistraPagamentoPrenotazione registraPagamentoPrenotazione = new RegistraPagamentoPrenotazione(PrenotazionePagaOnlineClienteRegActivity.this, viewGroup, numeroPrenotazione, "", "", "", saldo_dovuto, "", utente, false);
                registraPagamentoPrenotazione.execute();

            }

        }


        //Visualizzo il metodo di pagamento salvato
        TextView numero_cc = (TextView) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(R.id.lblNumeroCC);
        // Only the first saved method is shown, and it is the same one whose code the task sends;
        // an empty list throws here.
        numero_cc.setText(getString(R.string.numero_carta) + " " + utente.getMetodiPagamento().get(0).getNumeroCarta());

        TextView data_scadenza = (TextView) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(R.id.lblDataScadenza);
        data_scadenza.setText(getString(R.string.data_scadenza) + " " + utente.getMetodiPagamento().get(0).getDataScadenza());


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // From the web flow, the caller gets RESULT_OK with completata_prenotazione false;
                // otherwise finish leaves Android's default RESULT_CANCELED.
                if (prenotazioneWeb) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("completata_prenotazione", false);
                    setResult(Activity.RESULT_OK, returnIntent);
                }

                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a text summary in a dialog. The amount is recomputed from the rate and extras instead
     * of being read from totalePrenotazione, so for a modified reservation it shows the full
     * modified total, not the balance.
     */
    public void btnRiepilogoAcquisto_Click(View view) {


        float importo = vehicleAvailCurr.getRateTotalAmount();

        String servizi_aggiuntivi = "";
        for (VehicleAvailCharge addCharges : vehicleAvailCurr.getCharges()) {
            if (addCharges.isSelezionato()) {
                if (!addCharges.isIncludedInRate()) {
                    // Descriptions are appended back to back with no separator added here, and the
                    // string resource is put in front only when at least one was found.
                    servizi_aggiuntivi += addCharges.getDescrizione();
                    importo += addCharges.getAmountPerDays();
                }
            }
        }
        if (servizi_aggiuntivi.length() > 0)
            servizi_aggiuntivi = getString(R.string.servizi_aggiuntivi) + servizi_aggiuntivi;


        final DecimalFormat df = new DecimalFormat("#,###.00 €");
        // Day/month/year with 24-hour time, e.g. "05/03/2024 14:30"; the dates come from the
        // intent extras and must be non-null.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        String message =
                getString(R.string.categoria) + " (" + vehicleAvailCurr.getVendorCarType() + ") " + vehicleAvailCurr.getVehMakeModel() + " " + getString(R.string.o_similare) + " - " +
                        getString(R.string.filiale_presa) + ": " + filialeUscita.getDescrizione() + "  - " +
                        getString(R.string.filiale_consegna) + " " + filialeRientro.getDescrizione() + " - " +
                        getString(R.string.data_presa) + ": " + sdf.format(dataUscita) + " - " +
                        getString(R.string.data_consegna) + ": " + sdf.format(dataRientro) + " - " +
                        getString(R.string.totale)+ ": " + df.format(importo)+ " " +
                        servizi_aggiuntivi;

        MostraAlert(getString(R.string.riepilogo_acquisto), message);
    }

    /**
     * Shows a simple dialog with one button that closes it; being cancelable, it also closes with
     * back or a tap outside.
     */
    private void MostraAlert(String titolo, String messaggio) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(PrenotazionePagaOnlineClienteRegActivity.this);
        builder.setMessage(messaggio);
        builder.setTitle(titolo);
        builder.setCancelable(true);

        // Add the buttons
        builder.setPositiveButton(getString(R.string.chiudi), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Chiudo il messaggio quando scelgo chiudi
                dialog.cancel();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from either child is passed on unchanged with its data and this screen
        // closes, so a completed reservation travels back up the chain; any other result keeps
        // this screen open.
        if (requestCode == NUOVA_PRENOTAZIONE) {

            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }


    /**
     * Opens the full card-entry screen with usa_cc_salvata false and the same reservation data;
     * the prenotazioneWeb flag is not passed on.
     */
    public void btnPagaConAltraCC(View view) {

        Intent intentBox = new Intent(PrenotazionePagaOnlineClienteRegActivity.this, PrenotazionePagaOnlineActivity.class);

        intentBox.putExtra("filialeUscita", filialeUscita);
        intentBox.putExtra("filialeRientro", filialeRientro);

        intentBox.putExtra("dataUscita", dataUscita);
        intentBox.putExtra("dataRientro", dataRientro);
        intentBox.putExtra("vehicleAvail", vehicleAvailCurr);
        intentBox.putExtra("usa_cc_salvata", false);

        intentBox.putExtra("numeroPrenotazione", numeroPrenotazione);
        intentBox.putExtra("prenotazioneDaModificare", prenotazioneDaModificare);

        PrenotazionePagaOnlineClienteRegActivity.this.startActivityForResult(intentBox, NUOVA_PRENOTAZIONE);

    }

    public void btnPagaOra_Click(View view) {


        // Same root lookup as in onCreate, so the task can toggle the panels and set errors on the
        // CVV field.
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(android.R.id.content)).getChildAt(0);
        EditText cvv = (EditText) PrenotazionePagaOnlineClienteRegActivity.this.findViewById(R.id.txtCvv);


        //Il CVV è obbligatorio
        if (cvv.getText().length() == 0) {
            cvv.setError(getString(R.string.campo_obbligatorio));
        } else {

            // The amount is totalePrenotazione from onCreate: the full total, or the balance when a
            // reservation is being modified.
            RegistraPagamentoPrenotazione registraPagamentoPrenotazione = new RegistraPagamentoPrenotazione(PrenotazionePagaOnlineClienteRegActivity.this, viewGroup, numeroPrenotazione, "", "", "", totalePrenotazione, cvv.getText().toString(), utente, false);
            registraPagamentoPrenotazione.execute();

        }
    }

    /**
     * Runs one payment call off the UI thread. The constructor hides the payment panel and shows
     * the loading panel at once, on the UI thread where it is built, so a second tap cannot start
     * another call until onPostExecute restores them. Execute params are ignored, because all
     * inputs come through the constructor.
     */
    private static class RegistraPagamentoPrenotazione extends AsyncTask<String, Void, String> {

        private View rootView;
        private Context context;
        private String numeroPrenotazione;
        private String numeroCarta;
        private String dataScadenza;
        private String nominativoCarta;
        private Boolean ricordaCC;
        private float importo;
        private String cvv;
        private Utente utente;

        public RegistraPagamentoPrenotazione(Context context, View rootView, String numeroPrenotazione, String numeroCarta, String dataScadenza, String nominativoCarta, float importo, String cvv, Utente utente, boolean ricordaCC) {

            this.context = context;
            this.rootView = rootView;
            this.numeroPrenotazione = numeroPrenotazione;
            this.numeroCarta = numeroCarta;
            this.dataScadenza = dataScadenza;
            this.nominativoCarta = nominativoCarta;
            this.importo = importo;
            this.cvv = cvv;
            this.utente = utente;
            this.ricordaCC = ricordaCC;

            RelativeLayout loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);

            LinearLayout panlePagaOnline = (LinearLayout) rootView.findViewById(R.id.panlePagaOnline);
            panlePagaOnline.setVisibility(View.INVISIBLE);

        }

        //Rende sicuro un valore da inserire nella richiesta XML
        private static String escapeXml(String valore) {
            // htmlEncode replaces characters such as <, & and quotes with entities, so "a<b"
            // becomes "a&lt;b"; String.valueOf turns a null into the text "null" before encoding.
            return TextUtils.htmlEncode(String.valueOf(valore));
        }

        @Override
        protected String doInBackground(String... params) {


            // The amount is written with Float's own toString, which always uses a dot, e.g.
            // -30.0f gives "-30.0"; the boolean gives "true" or "false", and the method code comes
            // from the first saved payment method.
            String soap_request = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body>" +
                    " <InserisciPagamentoSuPrenotazione xmlns=\"https://ws.autonoleggio.example/\">" +
                    "<email_cliente>" + escapeXml(utente.getEmail()) + "</email_cliente>" +
                    "<password_cliente>" + escapeXml(utente.getPassword()) + "</password_cliente>" +
                    "<numero_prenotazione>" + escapeXml(numeroPrenotazione) + "</numero_prenotazione>" +
                    "<importo>" + String.valueOf(importo) + "</importo> " +
                    "<numero_cc>" + escapeXml(numeroCarta) + "</numero_cc>" +
                    "<data_scadenza>" + escapeXml(dataScadenza) + "</data_scadenza>" +
                    "<cv2>" + escapeXml(cvv) + "</cv2>" +
                    "<intestatario_carta>" + escapeXml(nominativoCarta) + "</intestatario_carta>" +
                    "<registra_carta>" + ricordaCC + "</registra_carta>" +
                    "<codice_metodo_pagamento>" + String.valueOf(utente.getMetodiPagamento().get(0).getCodice()) + "</codice_metodo_pagamento>" +
                    "</InserisciPagamentoSuPrenotazione></soap12:Body> </soap12:Envelope>";


            try {

                // The base address comes from the application object, with a fixed service path
                // appended.
                String urlString = ((AppEvneNo) context.getApplicationContext()).getUrlNextRent() + "/wsMobile/wsMobile.asmx";

                //Connect to the website
                HttpsURLConnection httpcon = (HttpsURLConnection) ((new URL(urlString).openConnection()));
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                httpcon.setRequestProperty("SOAPAction", "https://ws.autonoleggio.example/InserisciPagamentoSuPrenotazione");
                httpcon.setDoOutput(true);


                //Write
                DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream());
                // Encoded as UTF-8 to match the declared charset; the stream is closed before the
                // reply is read.
                wr.write(soap_request.getBytes("UTF-8"));
                wr.flush();
                wr.close();


                // The reply is read with the platform default charset, and lines are joined with
                // no newline between them, which the XML parser still accepts.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                StringBuffer sb = new StringBuffer();

                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                in.close();

                System.out.println(sb.toString());

                return sb.toString();
            } catch (Exception e) {
                System.out.println(e.toString());
                // An empty string is the failure signal, for any exception including an error HTTP
                // status, since getInputStream throws for those. onPostExecute then skips parsing
                // and shows the connection error.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //Riabilito i controlli
            RelativeLayout loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            // The panels are restored before the reply is examined, so the form comes back
            // whatever the outcome.
            loadingPanel.setVisibility(View.GONE);

            LinearLayout panlePagaOnline = (LinearLayout) rootView.findViewById(R.id.panlePagaOnline);
            panlePagaOnline.setVisibility(View.VISIBLE);

            //Prendo il contenuto dell'xml
            if (result.length() > 0) {

                System.out.println(result);

                ElaboraEsito(result);
            } else {
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        private void ElaboraEsito(String result) {

            //Verifica se il pagamento è avvenuto con successo ed elabora la risposta
            try {

                //Creo il parser per leggere l'esito del pagamento
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName returns the local name without its prefix, so the
                // result element matches whatever prefix the reply uses.
                factory.setNamespaceAware(true);
                XmlPullParser myParser = factory.newPullParser();

                String esito = "";

                //Setto il parser settando la risposta sopra ricevuta
                myParser.setInput(new StringReader(result));

                int eventType = myParser.getEventType();
                // Every event is walked to the end of the document; getName is null outside tags
                // but is only used on START_TAG, and if the result element appears more than once
                // the last Codice wins.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (name.equalsIgnoreCase("InserisciPagamentoSuPrenotazioneResult")) {
                                // esito stays "" if the element never appears. If the element has
                                // no Codice attribute, esito becomes null, equals below throws,
                                // and the catch shows the connection error.
                                esito = myParser.getAttributeValue(null, "Codice");
                            }
                            break;
                    }

                    eventType = myParser.next();

                }

                // Only the code "0" counts as success; any other value, including an empty one
                // when the element was missing, shows the denied-transaction error on the CVV
                // field.
                if (esito.equals("0")) {
                    //Esito OK
                    EditText cvv = (EditText) rootView.findViewById(R.id.txtCvv);
                    cvv.setError(null);

                    // Started from the activity that built the task, using the shared request
                    // code, so its RESULT_OK reaches onActivityResult above and closes this screen
                    // too.
                    Intent intentCompletamento = new Intent(context, CompletamentoPrenotazioneActivity.class);
                    intentCompletamento.putExtra("numeroPrenotazione", numeroPrenotazione);
                    //Vado a passare se gestice il telematico per la GUI del riepilogo prenotazione
                    intentCompletamento.putExtra("prenotazioneBoxTelematico", prenotazioneBoxTelematico);

                    ((Activity) context).startActivityForResult(intentCompletamento, NUOVA_PRENOTAZIONE);

                } else {
                    //Esito negativo
                    EditText cvv = (EditText) rootView.findViewById(R.id.txtCvv);
                    cvv.setError(context.getString(R.string.transazione_negata));
                }

                System.out.println(numeroPrenotazione);


            } catch (Exception e) {
                System.out.println(e.toString());
                // Parser errors and a missing Codice attribute end here and show the same toast as
                // a failed connection.
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();

            }

        }

    }
}
