/*
 * Pays a booking's pre-authorization with the first payment method saved on the user, asking only
 * for the CVV, or switches to the new-card screen. The saved card's number and expiry come from
 * the user held by the application. The background task sends the same SOAP request as the
 * new-card screen, but with empty card fields, registra_carta set to false and the saved method's
 * code. The confirmation screen and the new-card screen share one request code, so an OK from
 * either is passed back to this activity's caller.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrenotazioneInsDepositoCCRegActivity  extends AppCompatActivity {

    private Prenotazione prenotazione;
    private Utente utente = null;
    /**
     * Used both for the new-card screen and for the confirmation screen, so onActivityResult
     * cannot tell which one returned OK.
     */
    private static final int NUOVA_PREAUTORIZZAZIONE = 553;
    private float importoPreautorizzazione = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenotazione_ins_deposito_ccreg);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prenotazione = (Prenotazione) getIntent().getSerializableExtra("prenotazione");
        importoPreautorizzazione = getIntent().getFloatExtra("importoPreautorizzazione",0);
        utente = ((AppEvneNo)getApplicationContext()).getUtente();

        DecimalFormat df = new DecimalFormat("#,###.00 €");
        ((TextView) findViewById(R.id.lblTotalePrenotazione)).setText( getString(R.string.totale) + " " + df.format(importoPreautorizzazione) );
        ((TextView) findViewById(R.id.lblNumeroCC)).setText( getString(R.string.numero_carta) + " " + utente.getMetodiPagamento().get(0).getNumeroCarta() );
        ((TextView) findViewById(R.id.lblDataScadenza)).setText( getString(R.string.data_scadenza) + " " + utente.getMetodiPagamento().get(0).getDataScadenza() );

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
     * Bound to the pay button; the CVV is the only input taken from the form.
     */
    public void btnEffettuaDeposito_Click (View  v) {

        ViewGroup mainGroup = (ViewGroup) ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
        EditText txtCvv = (EditText) findViewById(R.id.txtCvv);

        // Only emptiness is checked; the error clears on the next successful submit.
        if (txtCvv.getText().length()==0) {
            txtCvv.setError(getString(R.string.campo_obbligatorio));
            return;
        }

        // Card number, expiry and holder are passed as empty strings and card saving as false;
        // doInBackground names the saved card by its method code instead.
        RegistraDepositoPrenotazione registraDepositoPrenotazione = new  RegistraDepositoPrenotazione(this, mainGroup, prenotazione.getNumeroPrenotazione()+"-"+prenotazione.getDataRegistrazione().substring(0,4), "", "", "",importoPreautorizzazione,txtCvv.getText().toString(),utente, false);
        registraDepositoPrenotazione.execute();

    }

    /**
     * Forwards the booking and amount so the new-card screen can build the same reference and show
     * the same total.
     */
    public void btnPagaConAltraCC_Click (View  v) {

        Intent i = new Intent(this, PrenotazioneInsDepositoActivity.class);
        i.putExtra("prenotazione",prenotazione);
        i.putExtra("importoPreautorizzazione",importoPreautorizzazione);
        startActivityForResult(i,NUOVA_PREAUTORIZZAZIONE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == NUOVA_PREAUTORIZZAZIONE && resultCode == AppCompatActivity.RESULT_OK) {
            // Also reached when the new-card screen finishes with OK, which it does after its own
            // confirmation succeeds.
            setResult(AppCompatActivity.RESULT_OK,data);
            finish();
        }
    }

    /**
     * Same background task as in the new-card screen, except for the payment method code and the
     * fixed registra_carta value.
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

            // Runs on the main thread from the click handler, so the panels switch before the
            // request starts.
            RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);

            LinearLayout panlePagaOnline = rootView.findViewById(R.id.panlePagaOnline);
            panlePagaOnline.setVisibility(View.INVISIBLE);
        }

        // Escapes a value for use as XML element content
        private static String escapeXml(String value) {
            return TextUtils.htmlEncode(String.valueOf(value));
        }

        @Override
        protected String doInBackground(String... params) {
            String urlWebService;

            String soapRequest = "";

            soapRequest  = "<?xml version=\"1.0\" encoding=\"utf-8\"?> ";
            soapRequest += "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> ";
            soapRequest += "<soap12:Body> ";
            // registra_carta is sent as false whatever ricordaCC holds, and the method code is
            // read from the first saved payment method on the background thread.
            soapRequest += "<InserisciPreautorizzazioneSuPrenotazione xmlns=\"https://nextrent.evneno.com/\"><email_cliente>"+escapeXml(this.utente.getEmail())+"</email_cliente><password_cliente>"+escapeXml(this.utente.getPassword())+"</password_cliente><numero_prenotazione>"+this.numeroPrenotazione+"</numero_prenotazione><importo>"+this.importo+"</importo> <numero_cc>"+escapeXml(this.numeroCarta)+"</numero_cc><data_scadenza>"+escapeXml(this.dataScadenza)+"</data_scadenza><cv2>"+escapeXml(this.cvv)+"</cv2><intestatario_carta>"+escapeXml(this.nominativoCarta)+"</intestatario_carta><registra_carta>false</registra_carta><codice_metodo_pagamento>"+String.valueOf(utente.getMetodiPagamento().get(0).getCodice())+"</codice_metodo_pagamento>" +
                    "</InserisciPreautorizzazioneSuPrenotazione></soap12:Body> ";
            soapRequest += "</soap12:Envelope>";


            try {
                // Base URL from the application object, plus the service path; any failure from
                // here on returns "".
                urlWebService=((AppEvneNo)context.getApplicationContext()).getUrlNextRent() +"/wsMobile/wsMobile.asmx";

                URL url = new URL(urlWebService);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "https://nextrent.evneno.com/InserisciPreautorizzazioneSuPrenotazione");
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(soapRequest.getBytes("UTF-8"));
                wr.flush();
                wr.close();
                // An HTTP error status makes getInputStream throw, so that case also ends in the
                // catch and returns "".
                BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()) );
                String inputLine;
                StringBuffer output = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    output.append(inputLine);
                }

                in.close();
                System.out.println(output.toString());

                // Lines are joined without breaks; an empty body gives "", which is treated as a
                // connection error.
                return output.toString();

            } catch (Exception e) {
                System.out.println(e.toString());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Panels are restored before the outcome is read, so the form comes back on success,
            // denial and failure alike.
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
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                String attributoCodice = "";

                xpp.setInput( new StringReader ( result) );
                int eventType = xpp.getEventType();
                // Walks every event to the end of the document; a malformed reply throws into the
                // catch and shows the connection error.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagCorrente = xpp.getName();
                    if(eventType == XmlPullParser.START_TAG) { // APERTURA TAG
                        // The last matching element wins. A missing "Codice" attribute gives null,
                        // which makes equals throw into the catch, which shows the connection error.
                        if (tagCorrente.equalsIgnoreCase("InserisciPreautorizzazioneSuPrenotazioneResult")){
                            attributoCodice = xpp.getAttributeValue(null,"Codice");
                        }
                    }
                    eventType = xpp.next();
                }
                // Only "0" is a success; any other code, or the empty string left when the result
                // element is absent, marks the CVV field as denied.
                if (attributoCodice.equals("0")){

                    EditText txtCvv = rootView.findViewById(R.id.txtCvv);
                    txtCvv.setError(null);

                    // Uses the outer request code, so a confirmed payment closes this screen
                    // through onActivityResult.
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
