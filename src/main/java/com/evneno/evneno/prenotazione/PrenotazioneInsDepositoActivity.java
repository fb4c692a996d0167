/*
 * Collects a new card's number, holder name, expiry and CVV to pre-authorize an amount on a
 * booking, and sends them to the booking web service as a SOAP 1.2 request. onCreate reads the
 * booking and the amount from the launching intent and the user from the application object. The
 * click handler checks the fields, builds the booking reference and starts a background task. That
 * task shows a loading panel, posts the request off the main thread, then restores the panels and
 * reads the Codice attribute of the reply. A Codice of "0" opens the confirmation screen, and that
 * screen's OK result is passed back to this activity's caller.
 */
package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrenotazioneInsDepositoActivity  extends AppCompatActivity {

    /**
     * Deserialized from the "prenotazione" intent extra; the click handler dereferences it, so the
     * launching intent must carry it.
     */
    private Prenotazione prenotazione;
    private Utente utente = null;
    /**
     * Request code for the confirmation screen; onActivityResult only acts on this code combined
     * with RESULT_OK.
     */
    private static final int NUOVA_PREAUTORIZZAZIONE = 923;
    /**
     * Amount to pre-authorize; it stays 0 when the launching intent has no
     * "importoPreautorizzazione" extra.
     */
    private float importoPreautorizzazione = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenotazione_ins_deposito);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Anni previsti per la data di scadenza
        Spinner annoScadenze = (Spinner)  findViewById(R.id.spinnerAnnoScadenza);
        List<String> lista = new ArrayList<>();
        int anno = Calendar.getInstance().get(Calendar.YEAR);

        // Offers ten years starting at the current one: if the current year is Y, the entries are
        // Y, Y+1 … Y+9.
        for (int i = anno; i < anno +10; i++) {
            lista.add(String.valueOf(i));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        annoScadenze.setAdapter(dataAdapter);

        prenotazione = (Prenotazione) getIntent().getSerializableExtra("prenotazione");
        utente = ((AppEvneNo)getApplicationContext()).getUtente();
        importoPreautorizzazione = getIntent().getFloatExtra("importoPreautorizzazione",0);

        // The pattern has no mandatory integer digit, so 1234.5 shows as "1,234.50 €" while 0
        // shows as ".00 €"; separators follow the default locale.
        DecimalFormat df = new DecimalFormat("#,###.00 €");
        ((TextView) findViewById(R.id.lblTotalePrenotazione)).setText( getString(R.string.totale) + " " + df.format(importoPreautorizzazione) );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Bound to the insert button; nothing is sent unless all three text fields are non-empty.
     */
    public void btnInserisciDeposito_Click (View  v) {

        EditText txtNumeroCarta = (EditText) findViewById(R.id.txtNumeroCarta);
        EditText txtNominativoCarta = (EditText) findViewById(R.id.txtNominativoCarta);
        Spinner spinnerMeseScadenza = (Spinner) findViewById(R.id.spinnerMeseScadenza);
        Spinner spinnerAnnoScadenza = (Spinner) findViewById(R.id.spinnerAnnoScadenza);
        EditText txtCvv = (EditText) findViewById(R.id.txtCvv);
        Switch switchRicordaCC = (Switch) findViewById(R.id.switchRicordaCC);

        Boolean errore = false;

        // Every field is checked before the early return, so all empty fields show their error
        // together; only emptiness is checked, not format or length.
        if (txtNumeroCarta.getText().length()==0) {
            errore = true;
            txtNumeroCarta.setError(getString(R.string.campo_obbligatorio));
        } else {
            txtNumeroCarta.setError(null);
        }

        if (txtCvv.getText().length()==0) {
            errore = true;
            txtCvv.setError(getString(R.string.campo_obbligatorio));
        } else {
            txtCvv.setError(null);
        }

        if (txtNominativoCarta.getText().length()==0) {
            errore = true;
            txtNominativoCarta.setError(getString(R.string.campo_obbligatorio));
        } else {
            txtNominativoCarta.setError(null);
        }

        // Month text followed by year text, with no separator: a month item "03" and year "2031"
        // give "032031".
        String dataScadenza = spinnerMeseScadenza.getSelectedItem().toString();
        dataScadenza += spinnerAnnoScadenza.getSelectedItem().toString();

        if(errore) { return; }

        // First child of the content frame, i.e. the root of the inflated layout; the task looks
        // up its panels and the CVV field through it.
        ViewGroup mainGroup = (ViewGroup) ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);

        // Reference is the booking number, a dash, then the first four characters of the
        // registration date text, e.g. number 57 and a date text starting "ABCD" give "57-ABCD";
        // the date text must be at least four characters long.
        RegistraDepositoPrenotazione registraDepositoPrenotazione = new  RegistraDepositoPrenotazione(this, mainGroup, prenotazione.getNumeroPrenotazione()+"-"+prenotazione.getDataRegistrazione().substring(0,4), txtNumeroCarta.getText().toString(), dataScadenza, txtNominativoCarta.getText().toString(),importoPreautorizzazione,txtCvv.getText().toString(),utente,switchRicordaCC.isChecked());
        registraDepositoPrenotazione.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the confirmation screen's data up to this activity's caller and closes this
        // screen, so an OK travels back through the whole chain.
        if(requestCode == NUOVA_PREAUTORIZZAZIONE && resultCode == AppCompatActivity.RESULT_OK) {
            setResult(AppCompatActivity.RESULT_OK,data);
            finish();
        }
    }

    /**
     * Static nested task that holds its own copies of the inputs, so doInBackground reads none of
     * the views; it talks to the activity only through the stored context and root view.
     */
    private static class  RegistraDepositoPrenotazione extends AsyncTask<String, Void, String> {

        private String numeroPrenotazione;
        private String numeroCarta;
        private String dataScadenza;
        private String nominativoCarta;
        private float importo;
        private String cvv;
        private Utente utente;
        private Boolean ricordaCC;

        private Context context;
        private View rootView;

        public RegistraDepositoPrenotazione(Context mainActivity, View mainGroup, String numeroPrenotazione, String numeroCarta, String dataScadenza, String nominativoCarta, float importo, String cvv,Utente utente,boolean saveCreditCard) {

            this.context = mainActivity;
            this.rootView = mainGroup;
            this.numeroPrenotazione = numeroPrenotazione;
            this.numeroCarta = numeroCarta;
            this.dataScadenza = dataScadenza;
            this.nominativoCarta = nominativoCarta;
            this.importo = importo;
            this.cvv = cvv;
            this.utente = utente;
            this.ricordaCC = saveCreditCard;

            // The constructor runs on the main thread, in the click handler, so it can hide the
            // payment panel and show the spinner before execute is called; onPostExecute reverses
            // both.
            RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);

            LinearLayout panlePagaOnline = rootView.findViewById(R.id.panlePagaOnline);
            panlePagaOnline.setVisibility(View.INVISIBLE);
        }

        // Escapes a value for use as XML element content
        private static String escapeXml(String value) {
            // htmlEncode replaces &, <, >, " and ' with entities; a null value is first turned
            // into the text "null".
            return TextUtils.htmlEncode(String.valueOf(value));
        }

        @Override
        protected String doInBackground(String... params) {
            String urlWebService;

            String soapRequest = "";

            // The envelope is built in doInBackground from the fields captured at construction.
            soapRequest  = "<?xml version=\"1.0\" encoding=\"utf-8\"?> ";
            soapRequest += "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> ";
            soapRequest += "<soap12:Body> ";
            soapRequest += "<InserisciPreautorizzazioneSuPrenotazione xmlns=\"https://nextrent.evneno.com/\"><email_cliente>"+escapeXml(this.utente.getEmail())+"</email_cliente><password_cliente>"+escapeXml(this.utente.getPassword())+"</password_cliente><numero_prenotazione>"+this.numeroPrenotazione+"</numero_prenotazione><importo>"+this.importo+"</importo> <numero_cc>"+escapeXml(this.numeroCarta)+"</numero_cc><data_scadenza>"+escapeXml(this.dataScadenza)+"</data_scadenza><cv2>"+escapeXml(this.cvv)+"</cv2><intestatario_carta>"+escapeXml(this.nominativoCarta)+"</intestatario_carta><registra_carta>"+this.ricordaCC+" </registra_carta><codice_metodo_pagamento>0</codice_metodo_pagamento>" +
                    "</InserisciPreautorizzazioneSuPrenotazione></soap12:Body> ";
            soapRequest += "</soap12:Envelope>";

            try {
                // Endpoint is the application's base URL with the service path appended; a
                // malformed URL throws into the catch below.
                urlWebService=((AppEvneNo)context.getApplicationContext()).getUrlNextRent() +"/wsMobile/wsMobile.asmx";

                URL url = new URL(urlWebService);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "https://nextrent.evneno.com/InserisciPreautorizzazioneSuPrenotazione");
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // Bytes are encoded as UTF-8 so they match the charset declared in Content-Type.
                wr.write(soapRequest.getBytes("UTF-8"));
                wr.flush();
                wr.close();
                BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()) );
                String inputLine;
                StringBuffer output = new StringBuffer();
                // readLine strips line breaks, so the reply is joined into one line; the XML
                // parser does not need them.
                while ((inputLine = in.readLine()) != null) {
                    output.append(inputLine);
                }

                in.close();
                conn.disconnect();
                System.out.println(output.toString());

                // An empty body also returns "", which onPostExecute reports as a connection
                // error.
                return output.toString();

            } catch (Exception e) {
                // An error HTTP status makes getInputStream throw, which ends up here just like a
                // network failure. The empty result then restores the panels and shows the
                // connection error.
                System.out.println(e.toString());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Runs on the main thread after every outcome, so the form is usable again for a
            // retry.
            RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);

            LinearLayout panlePagaOnline = rootView.findViewById(R.id.panlePagaOnline);
            panlePagaOnline.setVisibility(View.VISIBLE);

            if (result.length()>0){
                System.out.println(result);
                ElaboraEsito(result);
            } else {
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        private void ElaboraEsito(String result) {

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName returns the local name, so the result element
                // matches whatever prefix the reply uses.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                String attributoCodice = "";

                xpp.setInput( new StringReader ( result) );
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for events that are not tags; it is only dereferenced inside
                    // the START_TAG branch.
                    String tagCorrente = xpp.getName();
                    if(eventType == XmlPullParser.START_TAG) { // APERTURA TAG
                        if (tagCorrente.equalsIgnoreCase("InserisciPreautorizzazioneSuPrenotazioneResult")){
                            // If the element appears more than once, the last value wins. A
                            // missing attribute gives null, and equals then throws into the catch
                            // below, which shows the connection error.
                            attributoCodice = xpp.getAttributeValue(null,"Codice");
                        }
                    }
                    eventType = xpp.next();
                }
                // Only "0" counts as success. Any other code, and the empty string left when the
                // result element is absent, shows the denied message on the CVV field.
                if (attributoCodice.equals("0")){

                    EditText txtCvv = rootView.findViewById(R.id.txtCvv);
                    txtCvv.setError(null);

                    // The context must be an Activity; the outer class's request code routes the
                    // confirmation screen's result to its onActivityResult.
                    Intent i = new Intent(context, PrenotazioneDepositoCauzionaleRegistratoActivity.class);
                    ((Activity)context).startActivityForResult(i,NUOVA_PREAUTORIZZAZIONE);

                } else {
                    EditText txtCvv = rootView.findViewById(R.id.txtCvv);
                    txtCvv.setError(context.getString(R.string.transazione_negata));

                }
                System.out.println(numeroPrenotazione);

            } catch (Exception e) {
                System.out.println(e.toString());
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }

        }
    }

}
