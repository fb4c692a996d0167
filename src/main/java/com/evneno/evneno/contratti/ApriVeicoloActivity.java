/*
 * Asks the web service to open the vehicle of one contract, then moves on to the issued-contract
 * screen. A click creates an ApriVeicolo task, whose constructor swaps the contract panel for the
 * loading panel. The task then posts a SOAP 1.2 envelope off the UI thread and returns the
 * response body, or "" on any failure. Back on the UI thread, it restores the panels and either
 * shows a connection error or parses the result. On success, ContrattoEmessoActivity is started
 * for result. A RESULT_OK from it is passed to this screen's caller and closes this screen.
 */
package com.evneno.evneno.contratti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApriVeicoloActivity extends AppCompatActivity {

    /**
     * Request code used both to start ContrattoEmessoActivity and to recognise its answer in
     * onActivityResult.
     */
    private static final int NUOVO_CONTRATTO = 887;

    /**
     * Read from the "codiceContratto" extra, which defaults to 0 when absent. It is sent as
     * codice_contratto in the request.
     */
    private long codiceContratto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apri_veicolo);

        codiceContratto = this.getIntent().getLongExtra("codiceContratto", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled result, leaves this screen open.
        if (requestCode == NUOVO_CONTRATTO) {
            if (resultCode == Activity.RESULT_OK) {

                // The data Intent is passed on unchanged, so the caller receives the same extras
                // ContrattoEmessoActivity returned.
                this.setResult(Activity.RESULT_OK, data);
                this.finish();
            }
        }
    }

    public void btnApriVeicolo_Click(View v) {

        AppEvneNo global = (AppEvneNo) this.getApplicationContext();
        Utente utente = global.getUtente();

        // The first child of the content frame is the root of the inflated layout. The task looks
        // up loadingPanel and panelContratto inside it.
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // This activity is passed as the context because ElaboraEsito casts it to Activity to call
        // startActivityForResult.
        ApriVeicolo apri = new ApriVeicolo(this, rootView, utente, codiceContratto);
        apri.execute();
    }

    /**
     * The back key is ignored. In this class, finish is called only from onActivityResult.
     */
    @Override
    public void onBackPressed() {
        // blocco tasto per andare indietro
    }

    // classe di utilita'
    private static class ApriVeicolo extends AsyncTask<String, Void, String> {

        /**
         * The task is a static nested class, so it reaches the activity only through this field,
         * not through an outer-instance reference.
         */
        private Context context;
        private Utente utente;
        private long codiceContratto;
        private View rootView;

        /**
         * Runs on the clicking UI thread, so the panels are switched before execute is called.
         */
        public ApriVeicolo(Context context, View rootView, Utente utente, long codiceContratto) {

            this.context = context;
            this.rootView = rootView;
            this.utente = utente;
            this.codiceContratto = codiceContratto;

            RelativeLayout loadingPanel = (RelativeLayout)rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);

            LinearLayout panelContratto = (LinearLayout)rootView.findViewById(R.id.panelContratto);
            panelContratto.setVisibility(View.GONE);
        }

        // escape dei valori inseriti nella richiesta SOAP
        private static String escapeXml(String value) {
            // A null value is sent as the literal text null. Otherwise, htmlEncode escapes
            // characters such as <, & and quotes so they cannot break the envelope.
            return value == null ? "null" : TextUtils.htmlEncode(value);
        }

        protected String doInBackground(String... params) {

            // The envelope carries the user's email, password and the contract code. Latitude and
            // longitude are always sent as 0.
            String sXML = "";
            sXML = sXML + "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><ApriVeicolo xmlns=\"https://ws.example/\"><email_cliente>";
            sXML = sXML + escapeXml(this.utente.getEmail());
            sXML = sXML + "</email_cliente><password_cliente>";
            sXML = sXML + escapeXml(this.utente.getPassword());
            sXML = sXML + "</password_cliente><codice_contratto>";
            // The long is appended as plain decimal digits, for example 1234 becomes "1234", so it
            // needs no escaping.
            sXML = sXML + this.codiceContratto;
            sXML = sXML + "</codice_contratto><latitudine>0</latitudine><longitudine>0</longitudine></ApriVeicolo></soap12:Body></soap12:Envelope>";

            try {

                AppEvneNo global = (AppEvneNo) this.context.getApplicationContext();
                // The endpoint is the base URL kept by the application object followed by the
                // fixed service path.
                String url = global.getUrlNextRent() + "/wsMobile/wsMobile.asmx";

                URL obj = new URL(url);
                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The SOAPAction header names the same operation as the body element ApriVeicolo.
                con.setRequestProperty("SOAPAction", "https://ws.example/ApriVeicolo");
                con.setDoOutput(true);

                // Send request
                DataOutputStream wr;
                wr = new DataOutputStream(con.getOutputStream());
                // The body is written as UTF-8 to match both the XML declaration and the
                // Content-Type charset.
                wr.write(sXML.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // getInputStream throws an IOException for HTTP error statuses, which lands in the
                // catch and yields "".
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine drops line breaks, so the lines are joined with no separator. This is
                // harmless for the XML parser.
                while ((inputLine = inputReader.readLine()) != null) {
                    response.append(inputLine);
                }
                inputReader.close();

                System.out.println(response.toString());

                return response.toString();

            }
            catch (Exception ex)
            {
                System.out.println(ex.toString());
            }

            // Reached after any exception, such as a bad URL, a network error or an HTTP error.
            // The empty string is the failure marker that onPostExecute checks.
            return "";
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The panels are restored whether the call succeeded or failed.
            RelativeLayout loadingPanel = (RelativeLayout)rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);

            LinearLayout panelContratto = (LinearLayout)rootView.findViewById(R.id.panelContratto);
            panelContratto.setVisibility(View.VISIBLE);

            // An empty result means the request failed, and the user is shown the connection error.
            if (result.length() > 0) {
                System.out.println(result);

                this.ElaboraEsito(result);
            }
            else {
                Toast.makeText(this.context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Pulls events through the whole response. If the ContrattoCheckOutResult start tag
         * appears more than once, the last one's attributes win.
         */
        private void ElaboraEsito(String sXML)
        {
            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(sXML));
                int eventType = xpp.getEventType();

                // The -1 default means that if the response lacks the result tag, it is treated as
                // a failure and shows an empty description.
                int codice = -1;
                long codiceContratto = 0;
                String descrizione = "";

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // getName is called for every event but is used only under START_TAG. With
                    // namespace awareness on, it returns the local name without a prefix.
                    String tagName = xpp.getName();

                    if(eventType == XmlPullParser.START_TAG) {

                        if (tagName.equalsIgnoreCase("ContrattoCheckOutResult")) {

                            // A missing Codice or CodiceContratto attribute makes parseInt or
                            // parseLong throw. The exception is caught below, so nothing is shown
                            // to the user.
                            codice = Integer.parseInt(xpp.getAttributeValue(null, "Codice"));
                            codiceContratto = Long.parseLong(xpp.getAttributeValue(null, "CodiceContratto"));
                            descrizione = xpp.getAttributeValue(null, "Descrizione");



                        }
                    }

                    eventType = xpp.next();
                }

                // Only Codice 0 means the vehicle was opened. Any other value shows the server's
                // description, and the user stays here.
                if (codice != 0) {
                    Toast.makeText(this.context, descrizione, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = new Intent(this.context, ContrattoEmessoActivity.class);
                    // The contract code passed on is the one from the response, not the field this
                    // task was created with.
                    intent.putExtra("codiceContratto", codiceContratto);
                    ((Activity)this.context).startActivityForResult(intent, NUOVO_CONTRATTO);
                }

            }
            catch (Exception ex)
            {
                // Parsing errors are only printed. The panels were already restored in
                // onPostExecute, so the user can press the button again.
                System.out.println(ex.toString());
            }

        }
    }
}
