/*
 * Shows and edits the signed-in user's personal data, taken from the Utente held by the AppEvneNo
 * application object, and sends the edited data to the rental web service. onCreate sets up the
 * action bar and calls AggiornaDati, which fills the form and attaches a formatter that keeps the
 * birth-date field in dd/mm/yyyy shape. The save button calls btnSalva_Click, which may ask for
 * confirmation first. RegistraDati then validates every field, writes the values into the shared
 * Utente and starts SalvaDatiPersonali. That task posts a SOAP request off the main thread and
 * closes the activity only when the reply carries code 0.
 */
package com.evneno.evneno.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccountDatiPersonaliActivity extends AppCompatActivity {
    /**
     * Shared user object from the application, set in AggiornaDati and changed in place by
     * RegistraDati, so edits that pass validation are visible to the rest of the app whatever the
     * server later answers.
     */
    private Utente utente = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_dati_personali);
        // The inflater comes from the action bar's themed context, so the custom view is inflated
        // with the action bar's theme rather than the activity's.
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.action_bar_evneno2, null);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(customView);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(R.string.dati_personali);
        AggiornaDati();
    }

    /**
     * Loads the current user into the form. Without a user the activity is closed before any view
     * is touched, because every later line reads utente.getDatiConducente().
     */
    private void AggiornaDati() {
        AppEvneNo appEvneNo = (AppEvneNo)getApplicationContext();
        utente = appEvneNo.getUtente();
        if(utente==null)
        {
            finish();
            return;
        }

        //our text input box
        final EditText textField = (EditText)findViewById(R.id.txtDataDiNascita);

        //date format, I'm only checking for 8 digits since 12345678 -> 12/34/5678
        //let's assume that all mm/dd/yyyy, dd/mm/yyyy or other the likes are all 10digits long
        final String ddmmyyyy = getString(R.string.formato_inserimento_date);
        //used to find the number of days in the entered month
        final Calendar cal = Calendar.getInstance();

        //watch for every input in the textbox
        textField.addTextChangedListener(new TextWatcher() {
            // Last text this watcher wrote into the field; comparing against it lets the watcher
            // ignore the onTextChanged call caused by its own setText.
            private String current = "";
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //if the user input != current input then do the checking
                if (!s.toString().equals(current)) {

                    //clean string for current input (numbers only)
                    String clean = s.toString().replaceAll("[^\\d]", "");

                    //clean string for previous user input (numbers only)
                    String cleanC = current.replaceAll("[^\\d.]", "");

                    // cl is the count of typed digits; it drives both the cursor position and
                    // whether the date is complete.
                    int cl = clean.length();

                    //calculate current cursor position
                    int sel = cl;
                    // Adds one position for each slash before the cursor; a slash follows digits 2
                    // and 4, so the loop adds at most two. Example: 3 digits give sel 4 (after
                    // "dd/d"), 5 digits give 7, and 8 digits give 10, the end of "dd/mm/yyyy".
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //if the digits did not change (a '/' was removed), move the cursor back by 1
                    if (clean.equals(cleanC)) sel--;

                    //if fewer than 8 digits were entered, fill the rest from the format
                    String clean2;
                    // The format resource fills the untyped tail, so the field always holds 8
                    // characters before the slashes are added. The resource must be at least 8
                    // characters long, or the substring calls below throw. Example: typed "123" is
                    // followed by the format from its fourth character on.
                    if (clean.length() < 8){
                        clean2 = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        //user finished typing (8 digits), we now check the date validity
                        int day  = Integer.parseInt(clean.substring(0,2));
                        // Digits are read in day, month, year order; digits beyond the eighth are
                        // ignored because only substring(0,8) is used.
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int year = Integer.parseInt(clean.substring(4,8));

                        // Month is capped at 12 and the year is kept within 1900..2100 before they
                        // are set on the calendar. Example: a typed month of 14 becomes 12, and a
                        // year of 1850 becomes 1900.
                        mon = mon>12?12:mon;
                        cal.set(Calendar.MONTH, mon-1);
                        year = (year<1900)?1900:(year>2100)?2100:year;
                        // Month and year are both set before the day check, so the month length
                        // accounts for leap years: day 31 in month 02 becomes 29 in a leap year
                        // and 28 otherwise.
                        cal.set(Calendar.YEAR, year);

                        //make sure feb 31 will auto set to feb 28/29
                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                        // Writes the corrected values back as exactly 8 digits; the third %02d
                        // still yields four digits because the year is clamped to four-digit
                        // values.
                        clean2 = String.format("%02d%02d%02d",day, mon, year);
                    }

                    //insert '/' in the format (2 => dd/, 2 => mm/)
                    clean2 = String.format("%s/%s/%s", clean2.substring(0, 2),clean2.substring(2, 4),clean2.substring(4, 8));

                    //keep the cursor within the text
                    sel = sel < 0?0:sel;
                    // current is updated before setText because setText fires onTextChanged again.
                    // With current already equal to the new text, that nested call returns without
                    // reformatting.
                    current = clean2;
                    textField.setText(current);
                    // The cursor is clamped to 0..length, so a sel from a deleted slash or from
                    // more than 8 typed digits stays inside the 10-character text.
                    textField.setSelection(sel<current.length()?sel:current.length());
                }
            }
        });
        EditText txtNome = (EditText) findViewById(R.id.txtNome);
        EditText txtCognome = (EditText) findViewById(R.id.txtCognome);
        EditText txtIndirizzo = (EditText) findViewById(R.id.txtIndirizzo);
        EditText txtCitta = (EditText) findViewById(R.id.txtCitta);
        EditText txtCap = (EditText) findViewById(R.id.txtCap);
        EditText txtProvincia = (EditText) findViewById(R.id.txtProvincia);
        EditText txtNazione = (EditText) findViewById(R.id.txtNazione);
        EditText txtLuogoDiNascita = (EditText) findViewById(R.id.txtLuogoDiNascita);
        EditText txtCellulare = (EditText) findViewById(R.id.txtCellulare);
        EditText txtCodiceFiscale = (EditText) findViewById(R.id.txtCodiceFiscale);

        // Each box is filled from the user's driver data. The birth-place box shows
        // getNazioneDiNascita, and RegistraDati writes it back through setNazioneDiNascita.
        txtNome.setText(utente.getDatiConducente().getNome());
        txtCognome.setText(utente.getDatiConducente().getCognome());
        txtIndirizzo.setText(utente.getDatiConducente().getIndirizzo());
        txtCitta.setText(utente.getDatiConducente().getCitta());
        txtCap.setText(utente.getDatiConducente().getCap());
        txtProvincia.setText(utente.getDatiConducente().getProvincia());
        txtNazione.setText(utente.getDatiConducente().getNazione());
        txtLuogoDiNascita.setText(utente.getDatiConducente().getNazioneDiNascita());
        txtCellulare.setText(utente.getDatiConducente().getTelefono());
        txtCodiceFiscale.setText(utente.getDatiConducente().getCodiceFiscale());
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // A birth date that formats to today's day is treated as unset, and the field is left
        // empty. A real date goes through the watcher above, which reformats it and places the
        // cursor.
        if(!format.format(utente.getDatiConducente().getDataDiNascita()).equals(format.format(new Date())))
            textField.setText(format.format(utente.getDatiConducente().getDataDiNascita()));
        else
            textField.setText("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity without saving; other items get the default handling.
        int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Validates the form, copies it into utente and starts the upload. Every field is checked even
     * after one fails so that all errors show at once; the flag decides at the end whether to
     * stop.
     */
    private void RegistraDati(){
        //controllo che tutto sia inserito correttamente
        EditText txtNome = (EditText) findViewById(R.id.txtNome);
        EditText txtCognome = (EditText) findViewById(R.id.txtCognome);
        EditText txtIndirizzo = (EditText) findViewById(R.id.txtIndirizzo);
        EditText txtCitta = (EditText) findViewById(R.id.txtCitta);
        EditText txtCap = (EditText) findViewById(R.id.txtCap);
        EditText txtProvincia = (EditText) findViewById(R.id.txtProvincia);
        EditText txtNazione = (EditText) findViewById(R.id.txtNazione);
        EditText txtLuogoDiNascita = (EditText) findViewById(R.id.txtLuogoDiNascita);
        EditText txtCellulare = (EditText) findViewById(R.id.txtCellulare);
        EditText txtDataDiNascita = (EditText) findViewById(R.id.txtDataDiNascita);
        EditText txtCodiceFiscale = (EditText) findViewById(R.id.txtCodiceFiscale);

        boolean datiNonValidi = false;
        if(txtNome.getText().length()==0){
            txtNome.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else {
            // Errors are cleared on valid fields, so a message from an earlier attempt disappears
            // once the field is corrected.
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
        if(txtIndirizzo.getText().length()==0)
        {
            txtIndirizzo.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtIndirizzo.setError( null );
        }
        if(txtCitta.getText().length()==0)
        {
            txtCitta.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtCitta.setError( null );
        }
        if(txtCap.getText().length()==0)
        {
            txtCap.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtCap.setError( null );
        }
        if(txtProvincia.getText().length()==0)
        {
            txtProvincia.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtProvincia.setError( null );
        }
        if(txtNazione.getText().length()==0)
        {
            txtNazione.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtNazione.setError( null );
        }
        if(txtLuogoDiNascita.getText().length()==0)
        {
            txtLuogoDiNascita.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtLuogoDiNascita.setError( null );
        }
        if(txtCellulare.getText().length()==0)
        {
            txtCellulare.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtCellulare.setError( null );
        }
        if(txtCodiceFiscale.getText().length()==0)
        {
            txtCodiceFiscale.setError(getString(R.string.campo_obbligatorio));
            datiNonValidi = true;
        }
        else
        {
            txtCodiceFiscale.setError( null );
        }
        // The date is parsed with the same dd/MM/yyyy pattern used to display it. Text that does
        // not parse, including an empty field, marks the date invalid.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date dataDiNascita = null;
        try {
            dataDiNascita = format.parse(txtDataDiNascita.getText().toString());
            txtDataDiNascita.setError(null);
        } catch (Exception ex)
        {
            txtDataDiNascita.setError(getString(R.string.data_non_valida));
            datiNonValidi = true;
        }
        // Returning here leaves utente untouched, so the shared user changes only when every field
        // passed.
        if(datiNonValidi)
            return;

        utente.getDatiConducente().setNome(txtNome.getText().toString());
        utente.getDatiConducente().setCognome(txtCognome.getText().toString());
        utente.getDatiConducente().setIndirizzo(txtIndirizzo.getText().toString());
        utente.getDatiConducente().setCitta(txtCitta.getText().toString());
        utente.getDatiConducente().setCap(txtCap.getText().toString());
        utente.getDatiConducente().setProvincia(txtProvincia.getText().toString());
        utente.getDatiConducente().setNazione(txtNazione.getText().toString());
        utente.getDatiConducente().setNazioneDiNascita(txtLuogoDiNascita.getText().toString());
        utente.getDatiConducente().setTelefono(txtCellulare.getText().toString());
        utente.getDatiConducente().setDataDiNascita(dataDiNascita);
        utente.getDatiConducente().setCodiceFiscale(txtCodiceFiscale.getText().toString());

        // The first child of android.R.id.content is the root view of this activity's layout. It
        // is handed to the task together with the activity, which the task closes on success.
        ViewGroup viewGroup = (ViewGroup)findViewById(android.R.id.content);
        viewGroup = (ViewGroup)viewGroup.getChildAt(0);
        new SalvaDatiPersonali(utente, this, viewGroup).execute();
    }

    /**
     * Save button handler. Users with getAbilitatoCarSharing true must confirm the change first:
     * confirming runs RegistraDati, and cancelling closes the activity without saving. Other users
     * go straight to RegistraDati.
     */
    public void btnSalva_Click(View view)
    {
        if(utente.getAbilitatoCarSharing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.msg_conferma_modifica_anagrafica));
            builder.setTitle(getText(R.string.attenzione));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.conferma_modifica, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RegistraDati();
                }
            });
            builder.setNegativeButton(R.string.cancella, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
            RegistraDati();
    }

    /**
     * Posts the personal data to the web service off the main thread and, on a success code,
     * finishes the activity passed as context. context must be an Activity for the cast in
     * VerificaRisultato.
     */
    private static class SalvaDatiPersonali extends AsyncTask<String, Void, String>{
        private Context context;
        private View rootView;
        private Utente utente;
        public SalvaDatiPersonali(Utente utente, Context context, View rootView)
        {
            this.context = context;
            this.rootView = rootView;
            this.utente = utente;
        }

        // escapes a value placed inside the SOAP request
        private static String xmlEscape(Object value)
        {
            // Every text value goes through htmlEncode so characters such as < and & do not break
            // the XML. A null value is sent as the text "null", since String.valueOf returns that.
            return TextUtils.htmlEncode(String.valueOf(value));
        }

        @Override
        protected String doInBackground(String... params)
        {
            // The birth date is sent in a year-first date-time form and is not escaped, since the
            // formatted text holds only digits, separators and the literal T.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // SOAP 1.2 envelope for RegistraDatiAnagraficiCliente; the stored email and password
            // travel in the body alongside the edited fields.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    " <soap12:Body>" +
                    " <RegistraDatiAnagraficiCliente xmlns=\"https://service.carhire.example/\">" +
                    " <email_cliente>" + xmlEscape(utente.getEmail()) + "</email_cliente>" +
                    " <password_cliente>" + xmlEscape(utente.getPassword()) + "</password_cliente>" +
                    " <nome>" + xmlEscape(utente.getDatiConducente().getNome()) + "</nome>" +
                    " <cognome>" + xmlEscape(utente.getDatiConducente().getCognome()) + "</cognome>" +
                    " <indirizzo>" + xmlEscape(utente.getDatiConducente().getIndirizzo()) + "</indirizzo>" +
                    "<citta>" + xmlEscape(utente.getDatiConducente().getCitta()) + "</citta>" +
                    " <cap>" + xmlEscape(utente.getDatiConducente().getCap()) + "</cap>" +
                    " <provincia>" + xmlEscape(utente.getDatiConducente().getProvincia()) + "</provincia>" +
                    " <nazione>" + xmlEscape(utente.getDatiConducente().getNazione()) + "</nazione>" +
                    " <data_di_nascita>" + format.format(utente.getDatiConducente().getDataDiNascita()) + "</data_di_nascita>" +
                    "<luogo_di_nascita>" + xmlEscape(utente.getDatiConducente().getNazioneDiNascita()) + "</luogo_di_nascita>" +
                    "<telefono>" + xmlEscape(utente.getDatiConducente().getTelefono()) + "</telefono>" +
                    "<codice_fiscale>" + xmlEscape(utente.getDatiConducente().getCodiceFiscale()) + "</codice_fiscale>" +
                    "</RegistraDatiAnagraficiCliente>" +
                    " </soap12:Body>" +
                    " </soap12:Envelope>";
            try {
                AppEvneNo app = (AppEvneNo) context.getApplicationContext();
                // The endpoint is built from the base URL held by the application object. The cast
                // to HttpsURLConnection means a non-https base URL throws and ends in the
                // empty-result path.
                String address = app.getUrlNextRent() + "/wsMobile/wsMobile.asmx";
                URL url = new URL(address);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Set the POST method
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", "https://service.carhire.example/RegistraDatiAnagraficiCliente");
                connection.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                // The body is encoded as UTF-8 to match the XML declaration and the Content-Type
                // header.
                dos.write(xml.getBytes("UTF-8"));
                dos.flush();
                dos.close();
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // Response lines are joined without line breaks into a single string for the
                // parser.
                while ((line = input.readLine()) != null) {
                    buffer.append(line);
                }
                input.close();
                System.out.println(buffer.toString());
                return buffer.toString();
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
            // Any failure, network or otherwise, yields an empty string, which onPostExecute
            // treats as a connection error.
            return "";
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground. An empty result means the request
            // failed and shows the connection error toast.
            if(result.length()>0)
            {
                System.out.println(result);
                VerificaRisultato(result);
            }
            else
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
        }

        /**
         * Walks the reply with a pull parser looking for the RegistraDatiAnagraficiClienteResult
         * element, matched by local name because the factory is namespace aware. A Codice
         * attribute of 0 finishes the activity. Any other code, a missing attribute or a parse
         * error leaves the screen open with no message.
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
                    // getName is read for every event but is only used on START_TAG, where it
                    // returns the element name.
                    String name=parser.getName();

                    switch (eventType){
                        case XmlPullParser.START_TAG:
                            if(name.equalsIgnoreCase("RegistraDatiAnagraficiClienteResult")){
                                int codice = Integer.parseInt(parser.getAttributeValue(null,"Codice"));
                                if(codice==0)
                                    ((Activity)context).finish();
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
