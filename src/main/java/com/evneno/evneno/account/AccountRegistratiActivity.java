/*
 * Collects name, surname, email, password and an optional registration code for a new account and
 * sends them to the rental web service. btnSalva_Click validates the form, builds a new Utente and
 * starts the Registrati task. That task shows a loading panel, posts a SOAP request off the main
 * thread and parses the reply. On an accepted code it stores the credentials in preferences and
 * opens the terms screen for a result. onActivityResult then passes an OK result and its data back
 * to whoever started this activity.
 */
package com.evneno.evneno.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class AccountRegistratiActivity extends AppCompatActivity {
    /**
     * Request code for the terms screen. It is never assigned, so it holds the default 0, and
     * onActivityResult matches replies sent with code 0.
     */
    private static int NUOVA_REGISTRAZIONE;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_registrati);
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.action_bar_evneno2, null);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(customView);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                // Leaving by the up arrow reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks every field so that all errors show together. The registration code has no check and
     * may be empty.
     */
    public void btnSalva_Click(View view)
    {
        //controllo che tutto sia inserito correttamente
        EditText txtNome = (EditText) findViewById(R.id.txtNome);
        EditText txtCognome = (EditText) findViewById(R.id.txtCognome);
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        EditText txtConfermaPassword = (EditText) findViewById(R.id.txtConfermaPassword);
        EditText txtCodiceRegistrazione = (EditText) findViewById(R.id.txtCodiceRegistrazione);

        boolean datiNonValidi = false;
        if(txtNome.getText().length()==0){
            txtNome.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else {
            txtNome.setError( null );
        }
        if(txtCognome.getText().length()==0)
        {
            txtCognome.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtCognome.setError( null );
        }
        if(txtEmail.getText().length()==0)
        {
            txtEmail.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtEmail.setError( null );
        }
        // This check runs after the empty check and overwrites its message, so an empty email ends
        // with the invalid-email error, because isValidEmail rejects empty text.
        if(!isValidEmail(txtEmail.getText()))
        {
            txtEmail.setError(getString(R.string.email_non_valida));
            datiNonValidi = true;
        }
        else
        {
            txtEmail.setError( null );
        }
        if(txtPassword.getText().length()<8)
        {
            txtPassword.setError(getString(R.string.email_non_valida));
            datiNonValidi = true;
        }
        else
        {
            txtPassword.setError( null );
        }
        // A mismatch replaces the length error. The error is cleared only when the passwords match
        // and the length is at least 8, so this branch cannot hide a short-password error set
        // above.
        if(!txtPassword.getText().toString().equals(txtConfermaPassword.getText().toString()))
        {
            txtPassword.setError(getString(R.string.password_diversa));
            datiNonValidi = true;
        }
        else if(txtPassword.getText().length()>=8)
        {
            txtPassword.setError( null );
        }
        if(datiNonValidi)
            return;

        // A fresh Utente, not the application's one, carries the data to the task and later to the
        // terms screen.
        Utente utente = new Utente();
        utente.setNome(txtNome.getText().toString());
        utente.setCognome(txtCognome.getText().toString());
        utente.setEmail(txtEmail.getText().toString());
        utente.setPassword(txtPassword.getText().toString());
        utente.setCodiceRegistrazione(txtCodiceRegistrazione.getText().toString());

        ViewGroup viewGroup = (ViewGroup)findViewById(android.R.id.content);
        viewGroup = (ViewGroup)viewGroup.getChildAt(0);
        // The constructor shows the loading panel at once, on the main thread, before execute
        // starts the background work.
        Registrati registrati = new Registrati(utente, this, viewGroup);
        registrati.execute();
    }

    /**
     * Null or empty text is rejected before the regex; otherwise the whole text must match
     * Android's email pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply from the terms screen closes this activity; a cancel leaves the
        // form open so the user can try again.
        if(requestCode == NUOVA_REGISTRAZIONE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Runs the registration request. rootView must contain loadingPanel and
     * lblErroreRegistrazione, and context must be the activity, which starts the terms screen for
     * a result.
     */
    private static class Registrati extends AsyncTask<String, Void, String>{
        private Context context;
        private View rootView;
        private Utente utente;
        public Registrati(Utente utente, Context context, View rootView)
        {
            this.context = context;
            this.rootView = rootView;
            RelativeLayout rlLoadingPanel = (RelativeLayout)rootView.findViewById(R.id.loadingPanel);
            rlLoadingPanel.setVisibility(View.VISIBLE);
            this.utente = utente;
        }

        // escapes a value placed inside the SOAP request
        private static String xmlEscape(Object value)
        {
            // Escapes user text for the XML body; a null value becomes the text "null".
            return TextUtils.htmlEncode(String.valueOf(value));
        }

        @Override
        protected String doInBackground(String... params)
        {
            // SOAP 1.2 envelope for RegistraCliente; identificativo_creazione is a fixed literal
            // sent unchanged with every request.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    "<soap12:Body>" +
                    "<RegistraCliente xmlns=\"https://service.carhire.example/\">" +
                    " <email_cliente>" + xmlEscape(utente.getEmail()) + "</email_cliente>" +
                    "<password_cliente>" + xmlEscape(utente.getPassword()) +"</password_cliente>" +
                    "<nome>" + xmlEscape(utente.getNome()) + "</nome>" +
                    "<cognome>"+ xmlEscape(utente.getCognome()) + "</cognome>" +
                    "<identificativo_creazione>and__</identificativo_creazione>" +
                    "<codice_registrazione>" + xmlEscape(utente.getCodiceRegistrazione()) + "</codice_registrazione>" +
                    "</RegistraCliente>" +
                    "</soap12:Body>" +
                    "</soap12:Envelope>";
            try {
                AppEvneNo app = (AppEvneNo) context.getApplicationContext();
                // The endpoint is built from the application's base URL. Failures of any kind,
                // including a non-https address failing the cast, end in an empty string.
                String address = app.getUrlNextRent() + "/wsMobile/wsMobile.asmx";
                URL url = new URL(address);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Set the POST method
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", "https://service.carhire.example/RegistraCliente");
                connection.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(xml.getBytes("UTF-8"));
                dos.flush();
                dos.close();
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = input.readLine()) != null) {
                    buffer.append(line);
                }
                input.close();
                System.out.println(buffer.toString());
                return buffer.toString();
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            RelativeLayout rlLoadingPanel = (RelativeLayout)rootView.findViewById(R.id.loadingPanel);
            // The loading panel is hidden before the result is examined, so it also goes away on
            // failure.
            rlLoadingPanel.setVisibility(View.GONE);
            if(result.length()>0) {
                VerificaRisultato(result);
                System.out.println(result);
            }
            else
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
        }
        /**
         * Finds RegistraClienteResult and reads its Codice attribute. Codes 0 and 2 both count as
         * accepted: the error label is cleared, the credentials are saved, and the terms screen
         * opens with the user attached, which requires Utente to be Serializable or Parcelable for
         * putExtra. Any other code shows the service's Descrizione text in the error label.
         */
        private void VerificaRisultato(String risultato)
        {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(risultato));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name=parser.getName();

                    switch (eventType){
                        case XmlPullParser.START_TAG:
                            if(name.equalsIgnoreCase("RegistraClienteResult")){
                                int codice = Integer.parseInt(parser.getAttributeValue(null,"Codice"));
                                if(codice == 0 || codice == 2)
                                {
                                    TextView lblErroreRegistrazione = (TextView)rootView.findViewById(R.id.lblErroreRegistrazione);
                                    lblErroreRegistrazione.setText("");
                                    //salvo nelle preferenze
                                    SharedPreferences sharedPreferences = context.getSharedPreferences(
                                            "setting_file", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("email_cliente", utente.getEmail());
                                    editor.putString("password_cliente", utente.getPassword());
                                    // commit writes synchronously on the main thread, so the
                                    // stored credentials are persisted before the next screen
                                    // opens.
                                    editor.commit();

                                    Intent i = new Intent(context, AccountTerminiCondizioniActivity.class);
                                    i.putExtra("utente", utente);
                                    ((Activity)context).startActivityForResult(i, NUOVA_REGISTRAZIONE);
                                }
                                else
                                {
                                    TextView lblErroreRegistrazione = (TextView)rootView.findViewById(R.id.lblErroreRegistrazione);
                                    lblErroreRegistrazione.setText(parser.getAttributeValue(null,"Descrizione"));
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            }catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
}
