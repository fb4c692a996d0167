/*
 * Pre-pickup screen for a booking received as the "prenotazione" extra. It lists the vehicle's
 * damages, lets the user email a damage report, and on Continue asks the web service, via
 * ContrattoCheckOut, to create a contract from the booking code. A GeneraContratto task shows the
 * loading panel, posts the SOAP envelope off the UI thread, then restores the panels and parses
 * the reply. When Codice is 0, ApriVeicoloActivity is started for result with the new contract
 * code. Its RESULT_OK, which itself carries ContrattoEmessoActivity's answer, is forwarded to this
 * screen's caller, and this screen finishes.
 */
package com.evneno.evneno.contratti;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckOutVeicoloActivity extends AppCompatActivity {

    /**
     * Request code used to start ApriVeicoloActivity and to match its answer in onActivityResult.
     */
    private static final int NUOVO_CONTRATTO = 646;

    private Prenotazione prenotazione;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out_veicolo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The booking must be present: onCreate, sendMailDanni and btnContinua_Click all
        // dereference it.
        prenotazione = (Prenotazione) this.getIntent().getSerializableExtra("prenotazione");

        ListView lst = (ListView) findViewById(R.id.listViewDanni);

        // Without a damage list, the "no damage" label stays visible and the list has no adapter.
        if (prenotazione.getMezzoDanni() != null) {

            TextView lblNessunDanno = (TextView) findViewById(R.id.lblNessunDanno);
            lblNessunDanno.setVisibility(View.GONE);

            ListDanniAdapter adapter = new ListDanniAdapter(this.getBaseContext(), prenotazione.getMezzoDanni());
            lst.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Unlike the check-in and open-vehicle screens, this one allows leaving through the up
        // arrow.
        if (id == android.R.id.home)  {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same email flow as the check-in screen, with the booking's plate in the subject.
     */
    public void sendMailDanni(View view) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        String[] mailToAddress = {"assistenza@noleggio.example"};

        intent.setData(Uri.parse("mailto:"));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, mailToAddress);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Danni: " + this.prenotazione.getTargaMezzo());
        intent.putExtra(Intent.EXTRA_TEXT, "Scrivi la descrizione dei danni");

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void btnContinua_Click(View v) {

        // First child of the content frame, that is, the inflated layout root. The task looks up
        // the two panels in it.
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        AppEvneNo global = (AppEvneNo) this.getApplicationContext();
        Utente utente = global.getUtente();

        // The booking code is a string parsed on the UI thread. A value that is not a valid long,
        // for example "A12", throws NumberFormatException here before any request is sent.
        GeneraContratto generaContratto = new GeneraContratto(this, rootView, utente, Long.parseLong(prenotazione.getCodice()));
        generaContratto.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or other results leave this screen open so the user can retry.
        if (requestCode == NUOVO_CONTRATTO) {
            if (resultCode == Activity.RESULT_OK) {

                // The data is forwarded unchanged, so the caller gets the extras returned along
                // the ApriVeicoloActivity chain.
                this.setResult(Activity.RESULT_OK, data);
                this.finish();
            }
        }
    }

    private static class GeneraContratto extends AsyncTask<String, Void, String> {

        /**
         * Static nested task, so the activity is reached only through this context field. It is
         * later cast to Activity to start the next screen.
         */
        private Context context;
        private Utente utente;
        private long codicePrenotazione;
        private View rootView;

        /**
         * Runs on the UI thread from the click handler. It hides the contract panel and shows the
         * loading panel before execute starts the request.
         */
        public GeneraContratto(Context context, View rootView, Utente utente, long codicePrenotazione) {

            this.context = context;
            this.rootView = rootView;
            this.utente = utente;
            this.codicePrenotazione = codicePrenotazione;

            RelativeLayout loadingPanel = (RelativeLayout)rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);

            LinearLayout panelContratto = (LinearLayout)rootView.findViewById(R.id.panelContratto);
            panelContratto.setVisibility(View.GONE);
        }

        // escape dei valori inseriti nella richiesta SOAP
        private static String escapeXml(String value) {
            // A null value is sent as the text null. Other values are entity-escaped so that
            // characters such as < or & cannot break the envelope.
            return value == null ? "null" : TextUtils.htmlEncode(value);
        }

        protected String doInBackground(String... params) {

            String sXML = "";
            // The request carries the user's email, password and booking code. Latitude and
            // longitude are always 0. The spaces around the ContrattoCheckOut element are only
            // whitespace inside the SOAP body.
            sXML = sXML + "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body> <ContrattoCheckOut xmlns=\"https://ws.example/\"><email_cliente>";
            sXML = sXML + escapeXml(this.utente.getEmail());
            sXML = sXML + "</email_cliente><password_cliente>";
            sXML = sXML + escapeXml(this.utente.getPassword());
            sXML = sXML + "</password_cliente><codice_prenotazione>";
            // The long becomes plain digits, for example 1234 becomes "1234", so it needs no
            // escaping.
            sXML = sXML + String.valueOf(this.codicePrenotazione);
            sXML = sXML + "</codice_prenotazione><latitudine>0</latitudine><longitudine>0</longitudine></ContrattoCheckOut> </soap12:Body></soap12:Envelope>";

            try
            {
                AppEvneNo global = (AppEvneNo) this.context.getApplicationContext();
                // The endpoint is the application's base URL followed by the fixed service path.
                String url = global.getUrlNextRent() + "/wsMobile/wsMobile.asmx";

                URL obj = new URL(url);
                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The SOAPAction header matches the ContrattoCheckOut body element.
                con.setRequestProperty("SOAPAction", "https://ws.example/ContrattoCheckOut");
                con.setDoOutput(true);

                // Send request
                DataOutputStream wr;
                wr = new DataOutputStream(con.getOutputStream());
                // Encoded as UTF-8 to agree with the XML declaration and the Content-Type charset.
                wr.write(sXML.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // getInputStream throws on HTTP error statuses, which sends control to the catch
                // and returns "".
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine strips line breaks, so the response is stored as one line. The parser
                // does not need them.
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

            // Reached after any exception. The empty string is the failure marker tested in
            // onPostExecute.
            return "";
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The panels are restored on the UI thread in both outcomes, so the button can be
            // pressed again.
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
         * Walks every parser event. Attributes are read from each ContrattoCheckOutResult start
         * tag, so if it repeats, the last one wins.
         */
        private void ElaboraEsito(String sXML)
        {
            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(sXML));
                int eventType = xpp.getEventType();

                // With the -1 default, a reply lacking the result tag counts as a failure and
                // shows an empty toast.
                int codice = -1;
                long codiceContratto = 0;
                String descrizione = "";

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    String tagName = xpp.getName();

                    if(eventType == XmlPullParser.START_TAG) {

                        if (tagName.equalsIgnoreCase("ContrattoCheckOutResult")) {

                            // A missing Codice or CodiceContratto attribute makes the parse call
                            // throw. The exception is caught below and only printed.
                            codice = Integer.parseInt(xpp.getAttributeValue(null, "Codice"));
                            codiceContratto = Long.parseLong(xpp.getAttributeValue(null, "CodiceContratto"));
                            descrizione = xpp.getAttributeValue(null, "Descrizione");



                        }
                    }

                    eventType = xpp.next();
                }

                // Only Codice 0 counts as success. Any other value shows the server's Descrizione,
                // and the user stays on this screen.
                if (codice != 0) {
                    Toast.makeText(this.context, descrizione, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = new Intent(this.context, ApriVeicoloActivity.class);
                    // The contract code comes from the response. ApriVeicoloActivity reads it from
                    // the same "codiceContratto" extra name.
                    intent.putExtra("codiceContratto", codiceContratto);
                    ((Activity) this.context).startActivityForResult(intent, NUOVO_CONTRATTO);
                }
            }
            catch (Exception ex)
            {
                // Parse errors are only printed, so the user sees the restored screen with no
                // message.
                System.out.println(ex.toString());
            }

        }
    }
}
