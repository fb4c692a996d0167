/*
 * Verifies the email code typed by a newly registering user. A tap on the verify button starts a
 * background task that posts a SOAP 1.2 VerificaEmailCliente request carrying the user's email,
 * password and code to the app's web service. The task then reads the Codice attribute of the
 * reply's result element. A value of 0 opens the registration-completed screen for a result; any
 * other value shows the reply's Descrizione as an error on the code field. A RESULT_OK from the
 * completed screen is passed up to this screen's caller, while the up arrow returns
 * RESULT_CANCELED.
 */
package com.evneno.evneno.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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

public class AccountVerificaCodiceActivity extends AppCompatActivity {

    private Utente utente;
    /**
     * The task starts the completed screen with this same request code, which is what lets
     * onActivityResult below match the reply.
     */
    private static final int NUOVA_REGISTRAZIONE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_verifica_codice);
        ActionBar actionbar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this.getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_evneno2, null);
        actionbar.setCustomView(v);
        actionbar.setDisplayShowCustomEnabled(true);
        // The up arrow this enables is handled in onOptionsItemSelected as a cancel.
        actionbar.setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        utente = (Utente)i.getSerializableExtra("utente");
    }

    public void btnVerificaCodice_Click(View v) {
        // The first child of android.R.id.content is the root of the inflated layout. The task
        // finds the loading panel and the code field through it.
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        View rootView = viewGroup.getChildAt(0);

        // The constructor runs right here on the UI thread: it shows the loading panel and reads
        // the code before any background work starts. Each tap starts a separate task.
        new VerificaCodice(utente, this, rootView).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // An explicit cancel keeps the terms screen open, because it finishes only on
            // RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case NUOVA_REGISTRAZIONE: {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * A static nested class, so it holds the activity only through the context and view passed in.
     * execute() is called with no parameters, and doInBackground builds everything from fields.
     */
    private static class VerificaCodice  extends AsyncTask<String, Void, String> {

        private Context context;
        private View rootView;
        private Utente utente;
        /**
         * The code is copied out of the EditText at construction, so the background thread never
         * reads the view.
         */
        private String codiceVerifica;

        public VerificaCodice(Utente utente, Context context, View rootView) {
            this.context = context;
            this.rootView = rootView;
            this.utente = utente;
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            layout.setVisibility(View.VISIBLE);

            EditText txtCodiceVerifica = (EditText) rootView.findViewById(R.id.txtCodiceVerifica);
            this.codiceVerifica = txtCodiceVerifica.getText().toString();
        }

        // Escapes values inserted into the SOAP envelope
        private static String escapeXml(String value) {
            if (value == null) {
                return null;
            }
            // "&" must be replaced first. Otherwise the "&" of entities added by later
            // replacements would be escaped again, for example "<" would become "&amp;lt;".
            return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
        }

        @Override
        protected String doInBackground(String... params) {

            // Email, password and code go through escapeXml, so characters such as "<" or "&" in
            // them cannot break the envelope. For example, a password of a<b is sent as a&lt;b.
            String soapEnv = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><VerificaEmailCliente xmlns=\"https://servizi.example/\">" +
                    " <email_cliente>" + escapeXml(utente.getEmail()) + "</email_cliente>" +
                    "<password_cliente>" + escapeXml(utente.getPassword()) + "</password_cliente>" +
                    " <codice_verifica_email>" + escapeXml(this.codiceVerifica) + "</codice_verifica_email></VerificaEmailCliente></soap12:Body></soap12:Envelope>";
            try {
                StringBuffer result = new StringBuffer();
                AppEvneNo app = (AppEvneNo)(context.getApplicationContext());
                String urlStringa = app.getUrlNextRent() + "/wsMobile/wsMobile.asmx";
                URL url = new URL(urlStringa);
                // If the base URL is not https, this cast throws. The catch below then leads to
                // the empty-string failure path and the connection error message.
                HttpsURLConnection httpConn = (HttpsURLConnection) url
                        .openConnection();

                httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                httpConn.setRequestProperty("SOAPAction", "https://servizi.example/VerificaEmailCliente");
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(
                        httpConn.getOutputStream());

                // The body is encoded as UTF-8 to match the charset declared in the Content-Type
                // header.
                wr.write(soapEnv.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // getInputStream throws on an HTTP error status such as 500, which also ends in
                // the empty-string failure return. Without a charset argument, the reader decodes
                // with the platform default, which is UTF-8 on Android.
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        httpConn.getInputStream()));

                String line;

                // readLine drops line breaks, so the reply is joined into a single line before
                // parsing.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                rd.close();
                System.out.println(result.toString());
                return result.toString();

            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
            // An empty string is the failure signal. onPostExecute skips parsing for it, so a
            // network error hides the loading panel and shows the connection error.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The panel is hidden whatever the outcome.
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            layout.setVisibility(View.GONE);
            // Any empty string, including an empty body from a successful call, is treated as a
            // connection failure.
            if (s.length() > 0) {
                VerificaRisultato(s);
                System.out.println(s);
            } else {
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Namespace awareness makes getName return the local name without its prefix. That is why
         * the check on VerificaEmailClienteResult matches a prefixed element too.
         */
        private void VerificaRisultato(String s) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(s));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for non-tag events, but it is only dereferenced in the
                    // START_TAG case, where it is set.
                    String name = xpp.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            if (name.equalsIgnoreCase("VerificaEmailClienteResult")) {
                                // If the attribute is missing, parseInt gets null and throws. The
                                // catch below swallows this, so the user sees no message, and the
                                // panel is already hidden.
                                String codice = xpp.getAttributeValue(null, "Codice");
                                // For example, Codice="0" opens the completed screen, while
                                // Codice="3" puts that reply's Descrizione on the code field.
                                if (Integer.parseInt(codice) == 0) {
                                    EditText txtCodiceVerifica = (EditText) rootView.findViewById(R.id.txtCodiceVerifica);
                                    // Clears an error left by an earlier failed attempt.
                                    txtCodiceVerifica.setError(null);
                                    Intent intent = new Intent(context, AccountRegistrazioneCompletataActivity.class);
                                    intent.putExtra("utente", utente);
                                    ((Activity)context).startActivityForResult(intent, NUOVA_REGISTRAZIONE);
                                } else {
                                    EditText txtCodiceVerifica = (EditText) rootView.findViewById(R.id.txtCodiceVerifica);
                                    String descrizione = xpp.getAttributeValue(null, "Descrizione");
                                    txtCodiceVerifica.setError(descrizione);
                                }
                            }
                            break;
                        }
                    }
                    // Parsing continues past a match, so a second result element would be handled
                    // again.
                    eventType = xpp.next();
                }

            }   catch (Exception ex) {
                // A parse failure is only printed, and the user gets no feedback.
                System.out.println(ex.toString());
            }
        }
    }
}
