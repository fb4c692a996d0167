/*
 * Shows and edits the signed-in user's billing details and sends them to the server's SOAP web
 * service. On creation the user comes from the application object and the form is filled from the
 * stored billing data. With no user the screen closes at once. Saving checks the required fields
 * in form order, stopping at the first empty one. It then copies the form into a new billing
 * object on the user and runs SalvaDatiFatturazione off the main thread. The task posts a SOAP 1.2
 * request, then shows a connection error or closes the screen when the reply carries code 0.
 */
package com.evneno.evneno.account;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.core.UtenteDatiFatturazione;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccountDatiFatturazioneActivity extends AppCompatActivity {

    private Utente utente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_dati_fatturazione);


        // Assumes the activity's theme supplies an action bar; getSupportActionBar returns null
        // otherwise, and this call would throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AggiornaDati();
    }

    private void AggiornaDati() {

        //imposto l'oggetto utente con i dati utente presenti nel telefono
        utente = ((AppEvneNo) getApplicationContext()).getUtente();

        //verifico utente loggato
        if (utente == null) {
            // Returning after finish keeps the code below from reading billing data of a missing
            // user; utente stays null, so a later save does nothing.
            finish();
            return;
        }

        // With no stored billing data the fields keep whatever the layout gives them, so the user
        // starts from the layout's contents.
        if (utente.getDatiFatturazione() != null) {

            //leggo i dati
            EditText txtRagioneSociale = (EditText) findViewById(R.id.txtRagioneSociale);
            EditText txtPartitaIva = (EditText) findViewById(R.id.txtPartitaIva);
            EditText txtCodiceFiscale = (EditText) findViewById(R.id.txtCodiceFiscale);
            EditText txtIndirizzo = (EditText) findViewById(R.id.txtIndirizzo);
            EditText txtCitta = (EditText) findViewById(R.id.txtCitta);
            EditText txtCap = (EditText) findViewById(R.id.txtCap);
            EditText txtProvincia = (EditText) findViewById(R.id.txtProvincia);
            EditText txtNazione = (EditText) findViewById(R.id.txtNazione);
            EditText txtTelefono = (EditText) findViewById(R.id.txtTelefono);
            EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
            EditText txtEmailPec = (EditText) findViewById(R.id.txtEmailPec);
            EditText txtCodiceSDI = (EditText) findViewById(R.id.txtCodiceSDI);

            txtRagioneSociale.setText(utente.getDatiFatturazione().getRagioneSociale());
            txtPartitaIva.setText(utente.getDatiFatturazione().getPartitaIva());
            txtCodiceFiscale.setText(utente.getDatiFatturazione().getCodiceFiscale());
            txtIndirizzo.setText(utente.getDatiFatturazione().getIndirizzo());
            txtCitta.setText(utente.getDatiFatturazione().getCitta());
            txtCap.setText(utente.getDatiFatturazione().getCap());
            txtProvincia.setText(utente.getDatiFatturazione().getProvincia());
            txtNazione.setText(utente.getDatiFatturazione().getNazione());
            txtTelefono.setText(utente.getDatiFatturazione().getTelefono());
            txtEmail.setText(utente.getDatiFatturazione().getEmail());
            txtEmailPec.setText(utente.getDatiFatturazione().getEmailPec());
            txtCodiceSDI.setText(utente.getDatiFatturazione().getCodiceSdi());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen without saving or validating what was typed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void btnSalva_Click(View view) {

        //Verifico i dati inseriti
        EditText txtRagioneSociale = (EditText) findViewById(R.id.txtRagioneSociale);
        // Each check runs only when the view exists; the empty test reads the raw text length, so
        // a field holding only spaces passes.
        if (txtRagioneSociale != null) {
            if (txtRagioneSociale.getText().length() == 0) {
                txtRagioneSociale.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtRagioneSociale.setError(null);
            }
        }

        EditText txtPartitaIva = (EditText) findViewById(R.id.txtPartitaIva);
        EditText txtCodiceFiscale = (EditText) findViewById(R.id.txtCodiceFiscale);
        // At least one of VAT number and fiscal code is required: with both empty, both get the
        // error; with either one filled, both errors are cleared.
        if (txtPartitaIva != null && txtCodiceFiscale != null) {
            if (txtPartitaIva.getText().length() == 0 && txtCodiceFiscale.getText().length() == 0) {
                txtPartitaIva.setError(getString(R.string.campo_obbligatorio));
                txtCodiceFiscale.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtPartitaIva.setError(null);
                txtCodiceFiscale.setError(null);
            }
        }

        EditText txtIndirizzo = (EditText) findViewById(R.id.txtIndirizzo);
        if (txtIndirizzo != null) {
            if (txtIndirizzo.getText().length() == 0) {
                txtIndirizzo.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtIndirizzo.setError(null);
            }
        }

        EditText txtCitta = (EditText) findViewById(R.id.txtCitta);
        if (txtCitta != null) {
            if (txtCitta.getText().length() == 0) {
                txtCitta.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtCitta.setError(null);
            }
        }

        EditText txtCap = (EditText) findViewById(R.id.txtCap);
        if (txtCap != null) {
            if (txtCap.getText().length() == 0) {
                txtCap.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtCap.setError(null);
            }
        }

        EditText txtProvincia = (EditText) findViewById(R.id.txtProvincia);
        if (txtProvincia != null) {
            if (txtProvincia.getText().length() == 0) {
                txtProvincia.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtProvincia.setError(null);
            }
        }

        EditText txtNazione = (EditText) findViewById(R.id.txtNazione);
        if (txtNazione != null) {
            if (txtNazione.getText().length() == 0) {
                txtNazione.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtNazione.setError(null);
            }
        }

        EditText txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        if (txtTelefono != null) {
            if (txtTelefono.getText().length() == 0) {
                txtTelefono.setError(getString(R.string.campo_obbligatorio));
                return;
            } else {
                txtTelefono.setError(null);
            }
        }

        // Email, PEC and SDI code are not checked, so they may be saved empty.
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        EditText txtEmailPec = (EditText) findViewById(R.id.txtEmailPec);
        EditText txtCodiceSDI = (EditText) findViewById(R.id.txtCodiceSDI);

        //Aggiorno l'oggetto utente
        if (utente != null) {
            // A fresh object replaces the old billing data, so every field comes from the form,
            // including empty optional ones.
            UtenteDatiFatturazione datiFatturazione = new UtenteDatiFatturazione();
            datiFatturazione.setRagioneSociale(txtRagioneSociale.getText().toString());
            datiFatturazione.setPartitaIva(txtPartitaIva.getText().toString());
            datiFatturazione.setCodiceFiscale(txtCodiceFiscale.getText().toString());
            datiFatturazione.setIndirizzo(txtIndirizzo.getText().toString());
            datiFatturazione.setCitta(txtCitta.getText().toString());
            datiFatturazione.setCap(txtCap.getText().toString());
            datiFatturazione.setProvincia(txtProvincia.getText().toString());
            datiFatturazione.setNazione(txtNazione.getText().toString());
            datiFatturazione.setTelefono(txtTelefono.getText().toString());
            datiFatturazione.setEmail(txtEmail.getText().toString());
            datiFatturazione.setEmailPec(txtEmailPec.getText().toString());
            datiFatturazione.setCodiceSdi(txtCodiceSDI.getText().toString());

            // The user object gets the new data before the server replies, and nothing here
            // restores the old data if the request fails or is refused.
            utente.setDatiFatturazione(datiFatturazione);

            // The first child of the content frame is the root view that setContentView inflated
            // from this screen's layout.
            View rootView = findViewById(android.R.id.content);
            rootView = ((ViewGroup) rootView).getChildAt(0);

            new SalvaDatiFatturazione(utente, this, rootView).execute("");
        }
    }

    /**
     * Being a static nested class, it holds no implicit reference to the activity; everything it
     * needs comes through the constructor.
     */
    private static class SalvaDatiFatturazione extends AsyncTask<String, Void, String> {

        private Context context;
        private Utente utente;
        private View rootView;

        public SalvaDatiFatturazione(Utente utente, Context context, View rootView) {
            super();
            this.context = context;
            this.rootView = rootView;
            this.utente = utente;
        }

        //codifico i caratteri speciali per inserire il valore nel messaggio SOAP
        private static String xmlEscape(String valore) {
            // A null value is sent as the text "null". Other values have XML special characters
            // escaped, so "A&B" becomes "A&amp;B" and a "<" cannot open a tag.
            return valore == null ? "null" : TextUtils.htmlEncode(valore);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty when any step below throws, which onPostExecute reads as a failed
            // request.
            String xml = "";

            //preparo i dati
            String xml_input = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap12:Envelope " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                    "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    "<soap12:Body>" +
                    "<RegistraDatiFatturazioneClienteV2 xmlns=\"https://soap-service.example/\">" +
                    "<email_cliente>" + xmlEscape(utente.getEmail()) + "</email_cliente> " +
                    "<password_cliente>" + xmlEscape(utente.getPassword()) + "</password_cliente> " +
                    "<ragione_sociale>" + xmlEscape(utente.getDatiFatturazione().getRagioneSociale()) + "</ragione_sociale>" +
                    "<indirizzo>" + xmlEscape(utente.getDatiFatturazione().getIndirizzo()) + "</indirizzo> " +
                    "<citta>" + xmlEscape(utente.getDatiFatturazione().getCitta()) + "</citta> " +
                    "<provincia>" + xmlEscape(utente.getDatiFatturazione().getProvincia()) + "</provincia> " +
                    "<cap>" + xmlEscape(utente.getDatiFatturazione().getCap()) + "</cap> " +
                    "<nazione>" + xmlEscape(utente.getDatiFatturazione().getNazione()) + "</nazione> " +
                    "<partita_iva>" + xmlEscape(utente.getDatiFatturazione().getPartitaIva()) + "</partita_iva>" +
                    "<codice_fiscale>" + xmlEscape(utente.getDatiFatturazione().getCodiceFiscale()) + "</codice_fiscale> " +
                    "<email>" + xmlEscape(utente.getDatiFatturazione().getEmail()) + "</email> " +
                    "<telefono>" + xmlEscape(utente.getDatiFatturazione().getTelefono()) + "</telefono> " +
                    "<persona_giuridica>false</persona_giuridica>" +
                    "<email_pec>" + xmlEscape(utente.getDatiFatturazione().getEmailPec()) + "</email_pec>" +
                    "<codice_sdi>" + xmlEscape(utente.getDatiFatturazione().getCodiceSdi()) + "</codice_sdi>" +
                    "</RegistraDatiFatturazioneClienteV2>" +
                    "</soap12:Body> " +
                    "</soap12:Envelope>";

            try {
                //create http connection con testata SOAPAction per richiedere il web service
                String urlServerNextRent = ((AppEvneNo) context.getApplicationContext()).getUrlNextRent();

                // The cast assumes an https URL; an http base address makes it throw
                // ClassCastException, which the catch turns into an empty result.
                URL url = new URL( urlServerNextRent + "/wsMobile/wsMobile.asmx");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "https://soap-service.example/RegistraDatiFatturazioneClienteV2");
                conn.setDoOutput(true);

                // The body is written as UTF-8 bytes to match the charset declared in
                // Content-Type.
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(xml_input.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // HttpURLConnection throws an IOException here for an error status such as 500, so
                // a SOAP fault reply also ends as an empty result.
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // readLine drops line breaks, so the reply is joined into one string; the XML
                // parser does not need them.
                while ((inputLine = in.readLine()) != null)
                    response.append(inputLine);
                in.close();
                System.out.println(response.toString());
                xml = response.toString();


            } catch (Exception ex) {
                System.out.println(ex.toString());
            }

            return xml;
        }

        @Override
        protected void onPostExecute(String result) {
            // result is never null, since doInBackground returns at least the empty string.
            super.onPostExecute(result);
            // An empty result means the request failed: the connection error is shown and the
            // screen stays open.
            if (result.length() > 0) {
                System.out.println(result);

                // This runs on the main thread, so finishing the activity from the parse is
                // allowed.
                VerificaRisultato(result);

            } else {
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        private void VerificaRisultato(String xml) {

            try {
                //Verifico il risultato
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace awareness makes getName return the local element name without any
                // prefix, so the comparison below matches however the reply prefixes it.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();

                //ciclo lungo i dati
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text and document events; it is used only under
                    // START_TAG, where it is set.
                    String name = xpp.getName();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (name.equalsIgnoreCase("RegistraDatiFatturazioneClienteV2Result")) {
                                // A missing Codice attribute makes parseInt throw
                                // NumberFormatException, which the catch below absorbs, so the
                                // screen stays open with no message.
                                int codice = Integer.parseInt(xpp.getAttributeValue(null, "Codice"));

                                // Only code 0 closes the screen. Any other code leaves it open
                                // with no message, while the user object already holds the new
                                // data.
                                if (codice == 0) {
                                    ((Activity) context).finish();
                                }
                            }


                            break;
                        case XmlPullParser.END_TAG:

                            break;
                        default:
                            break;
                    }
                    // next() advances past each event until END_DOCUMENT ends the loop.
                    eventType = xpp.next();
                }
            } catch (Exception ex) {
                // Malformed XML also ends here, so the screen stays open and the user sees
                // nothing.
                System.out.println(ex.toString());
            }

        }


    }
}
