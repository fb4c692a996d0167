/*
 * Runs the third step of a booking. It chooses a layout depending on whether a user is already
 * logged in, was remembered through saved credentials, or is anonymous. It then chains background
 * SOAP calls that act on a reservation. For a new booking the chain is: an optional customer
 * lookup, a reservation request, an immediate cancellation of the reservation number that comes
 * back, and then CondizioniDiPrenotazioneActivity started for a result with that number. For an
 * existing booking a modify request is sent instead, and the same screen opens when the reply
 * reports success. Every task hides panelPrenotazione and shows loadingPanel while it runs, so
 * every layout used here must contain both ids.
 */
package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppActivityChiamante;
import com.evneno.core.AppEvneNo;
import com.evneno.core.CodicePromozionale;
import com.evneno.core.Filiale;
import com.evneno.core.TipoPagamento;
import com.evneno.core.Utente;
import com.evneno.core.UtenteDatiConducente;
import com.evneno.core.UtenteDatiFatturazione;
import com.evneno.core.UtenteMetodoPagamento;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.core.prenotazioni.VehicleAvailCharge;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The fields hold the choices made in the earlier steps. They are read once in onCreate, and each
 * background task receives these same references when it is built.
 */
public class Fase3PrenotazioneActivity extends AppCompatActivity{

    /**
     * Request code used by both CancellaPrenotazione and ModificaPrenotazioneClienteRegistrato
     * when they start CondizioniDiPrenotazioneActivity. onActivityResult matches it before
     * relaying the result to this screen's caller.
     */
    private static final int NUOVA_PRENOTAZIONE = 0;
    private VehicleAvail vehicleAvailCurr;
    private Filiale filialeUscita;
    private Filiale filialeRientro;
    private Date dataUscita;
    private Date dataRientro;
    /**
     * The empty default is replaced in onCreate by the codiceSconto extra. Every request builder
     * adds an AgentSine attribute from it only when its length is above zero.
     */
    private String codiceSconto = "";
    /**
     * Null means a new reservation. A non-null value switches every later step to the modify
     * request, keyed on this reservation's number and voucher.
     */
    private Prenotazione prenotazioneDaModificare = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra keys must match those written by the calling screen. A missing extra leaves
        // the field null, and later code dereferences these objects without checks.
        vehicleAvailCurr = (VehicleAvail) getIntent().getSerializableExtra("vehicleAvail");
        filialeUscita = (Filiale) getIntent().getSerializableExtra("filialeUscita");
        filialeRientro = (Filiale) getIntent().getSerializableExtra("filialeRientro");
        dataUscita = (Date) getIntent().getSerializableExtra("dataUscita");
        dataRientro = (Date) getIntent().getSerializableExtra("dataRientro");
        // The key is spelled "prenotazioneDaModficare". A caller that writes any other spelling
        // leaves this field null, and the screen then follows the new-booking path.
        prenotazioneDaModificare = (Prenotazione) getIntent().getSerializableExtra("prenotazioneDaModficare");
        codiceSconto = getIntent().getStringExtra("codiceSconto");

        // The application object is cast to AppEvneNo, which holds the logged-in Utente shared
        // across screens. The fallback object built when the cast gives null is a separate
        // instance, so a user stored on it is not seen through getApplicationContext.
        AppEvneNo app = (AppEvneNo) getApplicationContext();
        if(app == null) {
            app = new AppEvneNo();
        }
        //CASO CLIENTE REGISTRATO
        if(app.getUtente() != null){
            // A user is already logged in, so no form is filled in. The reservation task starts
            // immediately, and the layout only provides the summary area and the loading panels.
            setContentView(R.layout.activity_fase3_prenotazione_cliente_registrato);
            // The first child of android.R.id.content is the root of the layout just inflated.
            // Tasks look up loadingPanel, panelPrenotazione and txtPassword through this view, so
            // it must be taken after setContentView.
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if(prenotazioneDaModificare == null) {
                //RegistraPrenotazione
                new RegistraPrenotazioneClienteRegistrato(app.getUtente(), getApplicationContext(), viewGroup,
                        filialeUscita, filialeRientro, dataUscita, dataRientro, vehicleAvailCurr, Fase3PrenotazioneActivity.this, codiceSconto).execute();

            }
            else{
                //ModificaPrenotazione
                String codice_contropartita = String.valueOf(prenotazioneDaModificare.getNumeroPrenotazione()) + "-" + prenotazioneDaModificare.getDataRegistrazione().substring(0, 4);
                // The counterpart code joins the reservation number with the first four characters
                // of getDataRegistrazione. For example, number 57 and a registration string
                // starting with "ABCD" give "57-ABCD". The substring needs at least four
                // characters or it throws.
                new ModificaPrenotazioneClienteRegistrato(((AppEvneNo) getApplicationContext()).getUtente(), getApplicationContext(), viewGroup, filialeUscita, filialeRientro, dataUscita, dataRientro, vehicleAvailCurr, Fase3PrenotazioneActivity.this,
                        codice_contropartita, prenotazioneDaModificare.getNumeroVoucher(), prenotazioneDaModificare).execute();
            }

        }else {
            //CASO CLIENTE NON REGISTRATO
            // Verifico se nelle shared preferences c'è l'email e la password del cliente
            SharedPreferences settings = getSharedPreferences("setting_file", MODE_PRIVATE);
            // These keys are written by CaricaUtente after a successful lookup. An empty email
            // means the user never logged in from this screen, or the values were never saved.
            String email = settings.getString("email_cliente", "");
            String password = settings.getString("password_cliente", "");

            //SE CE L'HO, CARICO I DETTAGLI UTENTE
            if (email.length() > 0) {
                // With a saved email, the login layout is shown and filled by AggiornaDati while
                // CaricaUtente logs in silently with the stored pair. On success the chain goes on
                // without user input. On failure the password field gets an error and the user
                // stays on the login form.
                setContentView(R.layout.activity_fase3_prenotazione_cliente_login);
                AggiornaDati();

                ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                // The "" argument is ignored: doInBackground reads the credentials from the
                // constructor, not from its parameters.
                new CaricaUtente(email, password, getApplicationContext(), viewGroup, vehicleAvailCurr, filialeUscita,
                        filialeRientro, dataUscita, dataRientro, codiceSconto, Fase3PrenotazioneActivity.this, prenotazioneDaModificare).execute("");
            } else {

                // Without saved credentials, a vehicle with the telematic box flag, or any
                // modification, requires a login. Otherwise the anonymous form asks for name,
                // surname, email and phone and sends an anonymous reservation.
                if (vehicleAvailCurr.getBoxTelematicoPresente() || prenotazioneDaModificare != null) {
                    //SE NON CE L'HO E' OBBLIGATORIO EFFETTUARE IL LOGIN (anche per modificare una prenotazione)
                    setContentView(R.layout.activity_fase3_prenotazione_cliente_login);
                    AggiornaDati();
                } else {
                    //SE NON CE L'HO LA POSSO REGISTRARE
                    setContentView(R.layout.activity_fase3_prenotazione);
                    AggiornaDati();
                }
            }
        }

        // The up arrow is handled in onOptionsItemSelected, which closes the screen without
        // setting a result.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Click handler bound from the layout XML, so it must stay public with a single View
     * parameter. It works on whichever layout currently holds txtEmail.
     */
    public void btnRecuperaPassword_Click(View v){
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        // Only non-emptiness is checked here. Any format check is left to the server page.
        if(txtEmail.getText().toString().length() > 0) {
            // Faccio partire la chiamata al server
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            new RecuperaPassword(txtEmail.getText().toString(), Fase3PrenotazioneActivity.this, viewGroup).execute("");
        }else{
            // With an empty email, no request is made and only an informational dialog appears.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Fase3PrenotazioneActivity.this);
            alertDialogBuilder.setMessage(getText(R.string.indirizzo_email_non_valido_reset_pwd));
            alertDialogBuilder.setTitle(getText(R.string.recupera_password));
            alertDialogBuilder.setCancelable(true);

            // The empty listener only lets the button dismiss the dialog. No action follows the
            // acknowledgement.
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialogBuilder.create().show();

        }
    }

    // Esegue l'escape dei caratteri speciali XML nei dati inseriti dall'utente
    private static String escapeXml(String value) {
        // A null value passes through and becomes the text "null" when concatenated into a
        // message.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first, so the ampersands added by the later replacements are
        // not escaped again. For example, `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`, while
        // `<` alone gives `&lt;`, not `&amp;lt;`.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // region CLASSE RECUPERA PASSWORD
    private static class RecuperaPassword extends AsyncTask<String, Void, String> {

        /**
         * Calls the password-recovery page with the email as a query parameter. The reply body is
         * only echoed to standard output, so "success" here means the request completed without an
         * IOException, whatever the page answered.
         */
        private String email = "";
        private Context context;
        private View rootView;

        /**
         * The constructor changes views, so the task must be created on the main thread, before
         * execute. onPostExecute reverses the visibility change.
         */
        public RecuperaPassword(String email, Context context, View rootView){
            this.email = email;
            this.context = context;
            this.rootView = rootView;

            // Mostro il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            ((LinearLayout) rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.INVISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            HttpURLConnection urlConnection = null;

            try {

                // The email is URL-encoded for the query string. For example, "a+b@x" becomes
                // "a%2Bb%40x", so a plus sign is not read as a space.
                url = new URL("http://feedback.carrental.example/resetpassword/recupera-password.jsp?email=" + URLEncoder.encode(email, "UTF-8"));
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                // The stream is drained one char at a time until read returns -1. Nothing read is
                // kept for the result.
                int data = isw.read();
                while (data != -1) {
                    char current = (char) data;
                    data = isw.read();
                    System.out.print(current);
                }
            } catch (MalformedURLException e) {
                Log.e("httptest", Log.getStackTraceString(e));
                // Failure returns null while success returns "". onPostExecute relies on this
                // difference; the other tasks in this screen use "" to mean failure.
                return null;
            } catch (IOException e) {
                Log.e("httptest", Log.getStackTraceString(e));
                return null;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String xml) {
            super.onPostExecute(xml);

            // Nascondo il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);
            ((LinearLayout)rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.VISIBLE);

            // La richiesta non è andata a buon fine
            if(xml == null){
                // Only a transport failure reaches this branch. Any HTTP reply that could be read
                // counts as success below.
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
                return;
            }

            // Mostro un messaggio all'utente
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // The same confirmation message is shown for every completed request, without reading
            // the server's answer.
            alertDialogBuilder.setMessage(context.getText(R.string.msg_recupero_password));
            alertDialogBuilder.setTitle(context.getText(R.string.recupera_password));
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialogBuilder.create().show();
        }
    }
    // endregion

    // region AGGIORNA DATI
    private void AggiornaDati(){
        // Aggiorno le informazioni della filiali
        TextView lblFiliali = (TextView) findViewById(R.id.lblFilili);
        // Fills the trip summary from the fields read in onCreate. It looks views up in the
        // current layout, so it must run after setContentView, and every layout that calls it must
        // have these ids.
        TextView lblDate = (TextView) findViewById(R.id.lblDate);
        // Branch codes are compared ignoring case. Equal codes show one description; different
        // codes show "pickup - return".
        if(filialeUscita.getCodice().equalsIgnoreCase((filialeRientro.getCodice()))){
            lblFiliali.setText(filialeUscita.getDescrizione());
        }else{
            lblFiliali.setText(filialeUscita.getDescrizione() + " - " + filialeRientro.getDescrizione());
        }

        // Aggiorno la label delle date
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.formato_data_ora));
        // The date pattern comes from a string resource, so each locale can format pickup and
        // return times differently. Both dates must be non-null.
        lblDate.setText(dateFormat.format(dataUscita) + " - " + dateFormat.format(dataRientro));

        // Scarico l'immagine
        ImageView img = (ImageView) findViewById(R.id.imgCar);
        // The image URL is built from the vendor car type plus ".jpg". The task sets the
        // downloaded bitmap on imgCar when it finishes, or null if the download failed.
        DownloadImageTask downloadImgTask = new DownloadImageTask(img);
        downloadImgTask.execute("https://booking.carrental.example/img/car_web/" + vehicleAvailCurr.getVendorCarType() + ".jpg");

        // Imposto l'importo
        TextView lblImporto = (TextView) findViewById(R.id.lblImportoPrenotazione);
        DecimalFormat df = new DecimalFormat("#,###.00 €");
        // The shown total is the rate total plus the per-day amount of every selected charge not
        // already included in the rate. For example, rate 200 with selected charges 15 (not
        // included) and 10 (included) gives 215, printed with two decimals and the euro sign.
        float importo = vehicleAvailCurr.getRateTotalAmount();
        // Included charges are skipped here even when selected. They are still listed as equipment
        // in the reservation requests.
        for(VehicleAvailCharge charge : vehicleAvailCurr.getCharges()){
            if(charge.isSelezionato() && !charge.isIncludedInRate()){
                importo += charge.getAmountPerDays();
            }
        }
        lblImporto.setText(df.format(importo));

        // Aggiorno il gruppo del mezzo
        TextView lblDescrizioneCategoriaMezzo = (TextView) findViewById(R.id.lblDescrizioneCategoriaMezzo);
        lblDescrizioneCategoriaMezzo.setText(getString(R.string.gruppo_mezzo) + ": " + vehicleAvailCurr.getVendorCarType());

        // Leggo dalle shared preferences le informazioni del cliente
        SharedPreferences settings = getSharedPreferences("setting_file", MODE_PRIVATE);
        // Only the anonymous layout is expected to have these fields. Only txtNome is
        // null-checked, so the four fields must always appear together in a layout.
        EditText txtNome = (EditText) findViewById(R.id.txtNome);
        EditText txtCognome = (EditText) findViewById(R.id.txtCognome);
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        EditText txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        // The values come from the keys RegistraPrenotazione writes after a confirmed reservation.
        // They are filled when "remember data" was on, and blank otherwise.
        if(txtNome != null){
            txtNome.setText(settings.getString("cliente_nome", ""));
            txtCognome.setText(settings.getString("cliente_cognome", ""));
            txtEmail.setText(settings.getString("cliente_email", ""));
            txtTelefono.setText(settings.getString("cliente_telefono", ""));
        }
    }
    // endregion

    // region DOWNLOAD IMMAGINE
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Non-static inner task: it keeps a reference to the activity through the implicit outer
         * instance for as long as the download runs.
         */
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. Any exception while opening or decoding is logged and leaves
         * the result null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null bitmap clears the image view, so a failed download shows no picture instead
            // of a stale one.
            bmImage.setImageBitmap(result);
        }
    }
    // endregion

    // region LISTENER E CALLBACK
    public void btnLogin_Click(View v){
        // Click handler bound from the login layout. It checks the fields in order and stops at
        // the first empty one, so at most one error shows at a time.
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);

        // A non-empty field has its error cleared, so an error from an earlier attempt does not
        // stay after the user fixes it.
        if(txtEmail.getText().length() == 0){
            txtEmail.setError(getString(R.string.campo_obbligatorio));
            return;
        }else {
            txtEmail.setError(null);
        }

        if(txtPassword.getText().length() == 0){
            txtPassword.setError(getString(R.string.campo_obbligatorio));
            return;
        }else {
            txtPassword.setError(null);
        }

        // The typed credentials go to CaricaUtente, which saves them only after a successful
        // lookup and then continues the booking itself.
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        new CaricaUtente( txtEmail.getText().toString(), txtPassword.getText().toString(), getApplicationContext(), viewGroup, vehicleAvailCurr, filialeUscita,
                filialeRientro, dataUscita, dataRientro, codiceSconto, Fase3PrenotazioneActivity.this, prenotazioneDaModificare).execute();

    }

    /**
     * Only the up arrow is handled here. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:{
                // Finishing without setResult gives the caller RESULT_CANCELED, so the previous
                // step stays where it was.
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Click handler that ends this screen without booking. It asks the caller, through the result
     * extras, to open the account screen so the user can register.
     */
    public void btnRegistratiAElefast_CLick(View v) {
        // Visualizzo la pagina di Registrazione
        Intent data = new Intent();
        // The caller reads activityDaAprire from the returned intent to decide which screen to
        // open. The booking data is not passed back.
        data.putExtra("activityDaAprire", AppActivityChiamante.Account);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Click handler for the anonymous form. Unlike the login, every field is checked, so all empty
     * fields show their errors at once before anything is sent.
     */
    public void btnAvanti_Click(View v) {

        EditText txtNome = (EditText) findViewById(R.id.txtNome);
        EditText txtCognome = (EditText) findViewById(R.id.txtCognome);
        EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        EditText txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        // Set by any empty field and never reset inside the method. The request is sent only when
        // all four checks pass.
        Boolean foundErrori = false;

        if(txtNome.getText().length() == 0){
            foundErrori = true;
            txtNome.setError(getString(R.string.campo_obbligatorio));
        }else {
            txtNome.setError(null);
        }
        if(txtCognome.getText().length() == 0){
            foundErrori = true;
            txtCognome.setError(getString(R.string.campo_obbligatorio));
        }else {
            txtCognome.setError(null);
        }
        if(txtEmail.getText().length() == 0){
            foundErrori = true;
            txtEmail.setError(getString(R.string.email_non_valida));
        }else {
            txtEmail.setError(null);
        }
        if(txtTelefono.getText().length() == 0){
            foundErrori = true;
            txtTelefono.setError(getString(R.string.campo_obbligatorio));
        }else {
            txtTelefono.setError(null);
        }
        // The email is only required to be non-empty. Its error text says the email is invalid,
        // but no format is checked.
        if(!foundErrori) {
            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            // The switch state becomes registraDatiCliente. It decides whether the contact fields
            // are saved or blanked once the reservation is confirmed.
            Switch switchRicordaDati = findViewById(R.id.switchRicordaDati);
            // A new reservation goes out as anonymous. The flight number is passed as an empty
            // string because this form has no such field.
            if(prenotazioneDaModificare == null) {

                //RegistraPrenotazione
                new RegistraPrenotazione(txtEmail.getText().toString(), getApplicationContext(), viewGroup, filialeUscita, filialeRientro,
                        dataUscita, dataRientro, txtNome.getText().toString(), txtCognome.getText().toString(),
                        txtTelefono.getText().toString(), "", vehicleAvailCurr, switchRicordaDati.isChecked(), Fase3PrenotazioneActivity.this, codiceSconto).execute();

            }
            else{
                //ModificaPrenotazione
                String codice_contropartita = String.valueOf(prenotazioneDaModificare.getNumeroPrenotazione()) + "-" + prenotazioneDaModificare.getDataRegistrazione().substring(0, 4);
                // The modify branch reads the user from the application object, like the logged-in
                // path in onCreate, and builds the same counterpart code.
                new ModificaPrenotazioneClienteRegistrato(((AppEvneNo) getApplicationContext()).getUtente(), getApplicationContext(), viewGroup, filialeUscita, filialeRientro, dataUscita, dataRientro, vehicleAvailCurr, Fase3PrenotazioneActivity.this,
                        codice_contropartita, prenotazioneDaModificare.getNumeroVoucher(), prenotazioneDaModificare).execute();
            }
        }
    }


    /**
     * Reached when CondizioniDiPrenotazioneActivity, started by a task with this activity as host,
     * finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with the matching code closes this screen, forwarding the returned intent
        // unchanged. Any other result leaves the form visible so the user can try again.
        if(requestCode == NUOVA_PRENOTAZIONE) {
            if (resultCode == RESULT_OK) {
                // Chiudo la finestra restituendo il risultato
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    // endregion

    // region CLASSE WEB SERVICE RICHIESTA CLIENTE
    private static class CaricaUtente extends AsyncTask<String, Void, String> {

        /**
         * Looks a customer up by email and password through the getCliente SOAP 1.2 call and
         * builds an Utente from the reply's attributes. On success it publishes the user to the
         * application, saves the credentials, and, when a vehicle is set, starts the registration
         * or modification task itself, so the booking goes on without another tap.
         */
        private Utente utente = null;
        private String email = "";
        private String password = "";
        private Context context;
        private View rootView;
        private VehicleAvail vehicleAvail;
        private Filiale filialeUscita;
        private Filiale filialeRientro;
        private Date dataUscita;
        private Date dataRientro;
        private String codiceSconto = "";
        private Activity activity;
        private Prenotazione prenotazioneDaModificare;

        /**
         * The constructor hides the form and shows the loading panel, so it must be built on the
         * main thread. The panels are restored in onPostExecute before the reply is parsed.
         */
        public CaricaUtente(String email, String password, Context context, View rootView, VehicleAvail vehicleAvail,
                            Filiale filialeUscita, Filiale filialeRientro, Date dataUscita, Date dataRientro, String codiceSconto, Activity activity,
                            Prenotazione prenotazioneDaModificare){
            this.email = email;
            this.password = password;
            this.context = context;
            this.rootView = rootView;
            this.vehicleAvail = vehicleAvail;
            this.filialeUscita = filialeUscita;
            this.filialeRientro = filialeRientro;
            this.dataUscita = dataUscita;
            this.dataRientro = dataRientro;
            this.codiceSconto = codiceSconto;
            this.activity = activity;
            this.prenotazioneDaModificare = prenotazioneDaModificare;

            // Mostro il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            ((LinearLayout) rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.INVISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            DataOutputStream printout;

            // Encodifica della password
            String passwordCifrata = password;
            // The password is URL-encoded, not XML-escaped, before being placed in the body. For
            // example, "p&ss" becomes "p%26ss". If encoding fails, the raw value is kept. The
            // email, by contrast, goes through escapeXml.
            try {
                passwordCifrata = URLEncoder.encode(password, "UTF-8") ;
            } catch (Exception e) { }


            //Costruisco il messaggio XML da inviare al webService
            String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                    "<soap12:Body> " +
                    "<getCliente xmlns=\"https://booking.carrental.example/\"><email_cliente>" + escapeXml(email) + "</email_cliente> " +
                    "<password_cliente>" + passwordCifrata + "</password_cliente> " +
                    "<latitudine>0</latitudine> " +
                    "<longitudine>0</longitudine></getCliente> " +
                    "</soap12:Body></soap12:Envelope>";

            // This header must name the same getCliente operation as the body's namespace element.
            // Latitude and longitude are always sent as 0.
            String SOAPAction = "https://booking.carrental.example/getCliente";

            URL url = null;
            HttpsURLConnection connection = null;

            try {
                // The base URL comes from the application object. The cast to HttpsURLConnection
                // needs an https base URL; any other scheme throws inside the try and ends as an
                // empty result.
                String httpsURL =  ((AppEvneNo) context.getApplicationContext()).getUrlNextRent() + "/wsMobile/wsMobile.asmx";
                url = new URL(httpsURL);
                //Apro la connessione
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", SOAPAction);
                // setDoOutput must be set before getOutputStream, or the body cannot be written.
                connection.setDoOutput(true);
                printout = new DataOutputStream(connection.getOutputStream());
                printout.write(soapMessage.getBytes("UTF-8"));
                printout.flush();
                printout.close();

                // Lines are joined without separators. The parser only sees the change where the
                // line breaks sat inside text content.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // Ritono il risultato alla fuonzione onPostExecute
                return response.toString();

            } catch (Exception e) {
                // Every failure, including an HTTP error status where getInputStream throws,
                // returns "". onPostExecute treats that as a denied login.
                System.out.println(e.toString());
            }

            return "";
        }

        @Override
        protected void onPostExecute(String xml) {
            super.onPostExecute(xml);

            // Nascondo il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);
            ((LinearLayout)rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.VISIBLE);

            // Elaboro il risultato del WebService
            if(xml.length() > 0) {
                // A non-empty reply is parsed. The user is published only if a getClienteResult
                // element is found and every section parses.
                CaricaUtente(xml);
            }else{
                // An empty reply marks the password field with the "access denied" message. The
                // saved credentials are not touched, so the next visit tries them again.
                if (vehicleAvail != null) {
                    // Invalid Login
                    ((EditText)rootView.findViewById(R.id.txtPassword)).setError(context.getString(R.string.accesso_negato));
                }
            }
        }

        /**
         * Walks the start tags once. utente stays null until getClienteResult is seen. The driver,
         * payment, billing and promo sections dereference utente, so if any of them comes before
         * getClienteResult the parse throws, the outer catch swallows it, and nothing is stored.
         */
        private void CaricaUtente(String xml){
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace awareness, getName returns the local name without prefix. That
                // lets tags be matched by plain names, compared ignoring case.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text and end-of-document events. It is only compared
                    // inside the START_TAG branch.
                    String name = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {

                        // Dati Cliente
                        if (name.equalsIgnoreCase("getClienteResult")) {

                            // A second getClienteResult element would replace the user built so
                            // far, dropping any sections already attached to it.
                            utente = new Utente();
                            // Codice must parse as an int. A missing or non-numeric value throws
                            // to the outer catch, so the application user and saved credentials
                            // keep their previous values.
                            utente.setCodice(Integer.parseInt(xpp.getAttributeValue(null, "Codice")));
                            utente.setEmail(xpp.getAttributeValue(null, "Email"));
                            utente.setPassword(xpp.getAttributeValue(null, "Password"));
                            utente.setNome(xpp.getAttributeValue(null, "Nome"));
                            utente.setCognome(xpp.getAttributeValue(null, "Cognome"));
                            utente.setStrTokenCurr(xpp.getAttributeValue(null, "StrTokenCurr"));
                            // Boolean.parseBoolean gives true only for "true" in any case. A
                            // missing attribute, or any other text, becomes false.
                            utente.setAbilitatoCarSharing(Boolean.parseBoolean(xpp.getAttributeValue(null, "AbilitatoCarsharing")));
                            utente.setEmailConvalidata(Boolean.parseBoolean(xpp.getAttributeValue(null, "EmailVerificata")));
                            try {
                                utente.setAbilitato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Abilitato")));
                            } catch (Exception ex) {}
                            try {
                                utente.setVerificato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Verificato")));
                            } catch (Exception ex) {}
                            try {
                                utente.setConsenso3(Boolean.parseBoolean(xpp.getAttributeValue(null, "Consenso3")));
                            } catch (Exception ex) {}
                            // A single DocumentiInviati flag is copied into all five document
                            // flags, so they always agree after a lookup.
                            Boolean documenti_inviati = Boolean.parseBoolean(xpp.getAttributeValue(null, "DocumentiInviati"));
                            utente.setInviatoDocIdentitaFronte(documenti_inviati);
                            utente.setInviatoDocIdentitaRetro(documenti_inviati);
                            utente.setInviatoPatenteFronte(documenti_inviati);
                            utente.setInviatoPatenteRetro(documenti_inviati);
                            utente.setInviatoFotoCliente(documenti_inviati);
                        }

                        // Dati Conducente
                        if (name.equalsIgnoreCase("ClienteRegistratoDatiConducente")) {
                            UtenteDatiConducente datiConducente = new UtenteDatiConducente();
                            // Any failure in this block prints the error and returns from the
                            // whole method. The user built so far is then never published, even
                            // though getClienteResult parsed.
                            try {
                                datiConducente.setCodice(Long.parseLong(xpp.getAttributeValue(null, "Codice")));
                                datiConducente.setCodiceClienteRegistrato(Integer.parseInt(xpp.getAttributeValue(null, "CodiceClienteRegistrato")));
                                datiConducente.setCognome(xpp.getAttributeValue(null, "Cognome"));
                                datiConducente.setNome(xpp.getAttributeValue(null, "Nome"));
                                datiConducente.setIndirizzo(xpp.getAttributeValue(null, "Indirizzo"));
                                // The street number is appended after a space when present and
                                // non-empty. For example, Indirizzo "X" and NumeroCivico "10" give
                                // "X 10".
                                if (xpp.getAttributeValue(null, "NumeroCivico") != null && xpp.getAttributeValue(null, "NumeroCivico").length() > 0) {
                                    datiConducente.setIndirizzo(datiConducente.getIndirizzo() + " " + xpp.getAttributeValue(null, "NumeroCivico"));
                                }
                                datiConducente.setCitta(xpp.getAttributeValue(null, "Citta"));
                                datiConducente.setCap(xpp.getAttributeValue(null, "Cap"));
                                datiConducente.setProvincia(xpp.getAttributeValue(null, "Provincia"));
                                datiConducente.setNazione(xpp.getAttributeValue(null, "Nazione"));
                                datiConducente.setNumeroPatente(xpp.getAttributeValue(null, "NumeroPatente"));
                                datiConducente.setLuogoRilascioPatente(xpp.getAttributeValue(null, "LuogoRilascioPatente"));
                                datiConducente.setCodiceFiscale(xpp.getAttributeValue(null, "CodiceFiscale"));

                                // The pattern has no zone, so the values are read in the device's
                                // default time zone. All three dates must match it, or the parse
                                // throws and the early return above applies.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                datiConducente.setDataScadenzaPatente(simpleDateFormat.parse(xpp.getAttributeValue(null, "DataScadenzaPatente")));
                                datiConducente.setDataDiNascita(simpleDateFormat.parse(xpp.getAttributeValue(null, "DataDiNascita")));
                                datiConducente.setDataRilascioPatente(simpleDateFormat.parse(xpp.getAttributeValue(null, "DataRilascioPatente")));

                                datiConducente.setNazioneDiNascita(xpp.getAttributeValue(null, "NazioneNascita"));
                                datiConducente.setTelefono(xpp.getAttributeValue(null, "NumeroTelefono"));
                                datiConducente.setEmail(xpp.getAttributeValue(null, "Email"));
                                datiConducente.setVerificato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Verificato")));
                            } catch (Exception ex) {
                                System.out.println(ex.toString());
                                return;
                            }

                            // Attached only after every driver field parsed, so the user never
                            // carries a half-filled driver record.
                            utente.setDatiConducente(datiConducente);
                        }

                        // Metodo di Pagamento
                        if (name.equalsIgnoreCase("ClienteRegistratoMetodoPagamentoMobile")) {
                            UtenteMetodoPagamento metodoPagamento = new UtenteMetodoPagamento();

                            // The payment section has no inner try. A bad Codice or date goes
                            // straight to the outer catch, with the same result as a bad driver
                            // record: nothing is stored.
                            metodoPagamento.setCodice(Integer.parseInt(xpp.getAttributeValue(null, "Codice")));
                            metodoPagamento.setAbilitato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Abilitato")));
                            // The default flag mirrors Abilitato. With several enabled methods,
                            // each of them is marked as default.
                            metodoPagamento.setPagamentoDefault(metodoPagamento.getAbilitato());
                            metodoPagamento.setCircuito(xpp.getAttributeValue(null, "CircuitoCarta"));
                            metodoPagamento.setNumeroCarta(xpp.getAttributeValue(null, "NumeroCarta"));
                            metodoPagamento.setCodSicurezza(xpp.getAttributeValue(null, "CodiceSicurezza"));

                            metodoPagamento.setDataScadenza(xpp.getAttributeValue(null, "DataScadenzaCarta"));
                            metodoPagamento.setIntestatarioCarta(xpp.getAttributeValue(null, "IntestatarioCarta"));

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            metodoPagamento.setDataRegistrazione(simpleDateFormat.parse(xpp.getAttributeValue(null, "DataRegistrazione")));

                            // Methods are appended in reply order. An empty list later makes the
                            // conditions screen receive usa_cc_salvata false.
                            utente.getMetodiPagamento().add(metodoPagamento);
                        }

                        // AziendaFatturazione
                        if (name.equalsIgnoreCase("AziendaFatturazione")) {
                            // The billing object is created on the first AziendaFatturazione
                            // element. Later elements overwrite the same object field by field, so
                            // the last one wins.
                            if(utente.getDatiFatturazione() == null) {
                                utente.setDatiFatturazione(new UtenteDatiFatturazione());
                            }
                            utente.getDatiFatturazione().setRagioneSociale(xpp.getAttributeValue(null, "RagioneSociale"));
                            utente.getDatiFatturazione().setCodice(Long.parseLong(xpp.getAttributeValue(null, "Codice")));
                            utente.getDatiFatturazione().setIndirizzo(xpp.getAttributeValue(null, "Indirizzo"));
                            utente.getDatiFatturazione().setCap(xpp.getAttributeValue(null, "Cap"));
                            utente.getDatiFatturazione().setCitta(xpp.getAttributeValue(null, "Citta"));
                            utente.getDatiFatturazione().setProvincia(xpp.getAttributeValue(null, "Provincia"));
                            utente.getDatiFatturazione().setNazione(xpp.getAttributeValue(null, "Nazione"));
                            utente.getDatiFatturazione().setPartitaIva(xpp.getAttributeValue(null, "PartitaIva"));
                            utente.getDatiFatturazione().setCodiceFiscale(xpp.getAttributeValue(null, "CodiceFiscale"));
                            utente.getDatiFatturazione().setEmail(xpp.getAttributeValue(null, "Email"));
                            utente.getDatiFatturazione().setTelefono(xpp.getAttributeValue(null, "Telefono"));
                            utente.getDatiFatturazione().setPersonaGiuridica(Boolean.parseBoolean(xpp.getAttributeValue(null, "PersonaGiuridica")));
                            utente.getDatiFatturazione().setCodiceSdi(xpp.getAttributeValue(null, "CodiceSDI"));
                            utente.getDatiFatturazione().setEmailPec(xpp.getAttributeValue(null, "EmailPec"));
                        }

                        // Codici Promozionali
                        if(name.equalsIgnoreCase("ClienteRegistratoCodicePromozionaleMobile")){
                            CodicePromozionale codicePromozionale  = new CodicePromozionale();
                            codicePromozionale.setKey(xpp.getAttributeValue(null, "KeyCodicePromo"));
                            codicePromozionale.setDescrizione(xpp.getAttributeValue(null, "DescrizioneCodicePromo"));
                            // The numeric TipoPagamento is an ordinal into the enum. For example,
                            // 0 selects the first constant. The enum's order must match the
                            // server's numbering, and a value outside the range throws to the
                            // outer catch.
                            codicePromozionale.setTipoPagamento(TipoPagamento.values()[Integer.parseInt(xpp.getAttributeValue(null, "TipoPagamento"))]);
                            codicePromozionale.setAziendale(Boolean.parseBoolean(xpp.getAttributeValue(null, "IsAziendale")));
                            codicePromozionale.setTariffaSegreta(Boolean.parseBoolean(xpp.getAttributeValue(null, "IsTariffaRiservata")));
                            utente.getCodiciPromozionali().add(codicePromozionale);
                        }
                    }
                    // Advancing is done here for every event type, so the loop ends only at
                    // END_DOCUMENT or on an exception.
                    eventType = xpp.next();
                }

                // Reached only after the whole document parsed without error.
                AppEvneNo app = (AppEvneNo) context.getApplicationContext();
                if(utente != null){

                    if(app == null) {
                        app = new AppEvneNo();
                    }
                    // Publishing the user makes later tasks read its promo codes and payment
                    // methods through the application object.
                    app.setUtente(utente);

                    // Aggiorno le shared preferences con email e password
                    SharedPreferences settings = context.getSharedPreferences("setting_file", MODE_PRIVATE);
                    // The credentials go under the keys onCreate reads, so the next visit logs in
                    // without the form. commit writes synchronously on the main thread before the
                    // chain goes on.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("email_cliente", email);
                    editor.putString("password_cliente", password);
                    editor.commit();

                    // No vehicle means no booking continues; only the login is recorded. Otherwise
                    // a null prenotazioneDaModificare selects a new reservation, and any other
                    // value a modification.
                    if(vehicleAvail != null && prenotazioneDaModificare == null){
                        new RegistraPrenotazioneClienteRegistrato(utente, context, rootView, filialeUscita,
                                filialeRientro, dataUscita, dataRientro, vehicleAvail, activity, codiceSconto).execute();
                    }else if(vehicleAvail != null){
                        //ModificaPrenotazione
                        String codice_contropartita = String.valueOf(prenotazioneDaModificare.getNumeroPrenotazione()) + "-" + prenotazioneDaModificare.getDataRegistrazione().substring(0, 4);
                        // The counterpart code is built the same way as in onCreate: the number, a
                        // dash, then the first four characters of the registration string.
                        new ModificaPrenotazioneClienteRegistrato(utente, context, rootView, filialeUscita, filialeRientro, dataUscita, dataRientro, vehicleAvail, activity,
                                codice_contropartita, prenotazioneDaModificare.getNumeroVoucher(), prenotazioneDaModificare).execute();
                    }

                } else {
                    // A parsed reply without getClienteResult is a denied login. The password
                    // field gets the error and the application user is cleared.
                    if(vehicleAvail != null){
                        // Invalid Login
                        ((EditText)rootView.findViewById(R.id.txtPassword)).setError(context.getString(R.string.accesso_negato));
                    }
                    // Only the in-memory user is cleared. The saved email and password stay, so
                    // onCreate will try them again on the next visit.
                    app.setUtente(null);
                }

            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
    // endregion

    // region CLASSE WEB SERVICE REGISTRA PRENOTAZIONE
    private static class RegistraPrenotazione extends AsyncTask<String, Void, String> {

        /**
         * Sends a reservation for a customer who is not logged in, using the typed contact data.
         * When a confirmation ID comes back, it updates the remembered contact fields and hands
         * the ID to CancellaPrenotazione.
         */
        private String email = "";
        private Context context;
        private View rootView;
        private String nome;
        private String cognome;
        private String cellulare;
        private Date dataUscita;
        private Date dataRientro;
        private String numeroVolo;
        private Filiale filialeUscita;
        private Filiale filialeRientro;
        private VehicleAvail vehicleAvail;
        /**
         * Boxed flag from the form switch. It is read only once a confirmation arrives, to choose
         * between saving and blanking the contact fields.
         */
        private Boolean registraDatiCliente;
        private Activity activity;
        private String codiceSconto = "";

        /**
         * The constructor toggles the loading panels like the other tasks, so it must run on the
         * main thread before execute.
         */
        public RegistraPrenotazione(String email, Context context, View rootView, Filiale filialeUscita,
                                    Filiale filialeRientro, Date dataUscita, Date dataRientro,
                                    String nome, String cognome, String cellulare, String numeroVolo,
                                    VehicleAvail vehicleAvail, Boolean registraDatiCliente, Activity activity, String codiceSconto){
            this.email = email;
            this.context = context;
            this.rootView = rootView;
            this.nome = nome;
            this.cognome = cognome;
            this.cellulare = cellulare;
            this.dataUscita = dataUscita;
            this.dataRientro = dataRientro;
            this.numeroVolo = numeroVolo;
            this.filialeUscita = filialeUscita;
            this.filialeRientro = filialeRientro;
            this.vehicleAvail = vehicleAvail;
            this.registraDatiCliente = registraDatiCliente;
            this.activity = activity;
            this.codiceSconto = codiceSconto;

            // Mostro il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            ((LinearLayout) rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.INVISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            //Costruisco il messaggio XML da inviare al webService
            DataOutputStream printout;
            // Dates are written without a zone offset, in the device's default time zone. The same
            // pattern is used for pickup and return.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            String emailXML = "<ns1:Email>" + escapeXml(email) + "</ns1:Email>";
            // The voucher ID is "and_" plus the current epoch milliseconds. For example, a clock
            // reading of 1234567 ms gives "and_1234567". Two requests in the same millisecond
            // would share an ID.
            String voucherId = "and_" + String.valueOf((new Date().getTime()));

            String specEquip = "<ns1:SpecialEquipPrefs>";
            // Every selected charge becomes one equipment element with quantity 1, including
            // charges already in the rate. With nothing selected, the empty wrapper element is
            // still sent.
            for(VehicleAvailCharge charge : vehicleAvail.getCharges()){
                if(charge.isSelezionato()){
                    specEquip += "<ns1:SpecialEquipPref EquipType=\"" + charge.getCode() + "\" Quantity=\"1\" />";
                }
            }
            specEquip += "</ns1:SpecialEquipPrefs>";

            String AgentSine = "";
            // The attribute text starts with a space, so "<ns1:Source" plus it gives either
            // `<ns1:Source AgentSine="...">` or a bare `<ns1:Source>`.
            if(codiceSconto.length() > 0)
            {
                AgentSine = " AgentSine=\"" + codiceSconto + "\"";
            }

            // The OTA reservation request is nested inside the service's OTA_VehResRS wrapper
            // element. The name prefix is always "Mr", the vehicle is referenced by its code in
            // the SIPP context, and the customer block carries only the email.
            String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                    "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://www.opentravel.org/OTA/2003/05\" xmlns:ns2=\"https://booking.carrental.example\"> " +
                    "<SOAP-ENV:Body> " +
                    "<ns2:OTA_VehResRS>" +
                    "<ns1:OTA_VehResRQ> " +
                    "<ns1:POS><ns1:Source" + AgentSine + "><ns1:RequestorID ID_Context=\"ios\" MessagePassword=\"MESSAGE_PASSWORD\" /></ns1:Source></ns1:POS> " +
                    "<ns1:VehResRQCore> " +
                    "<ns1:VehRentalCore PickUpDateTime=\"" + format.format(dataUscita) + "\" ReturnDateTime=\"" + format.format(dataRientro) + "\"> " +
                    "<ns1:PickUpLocation LocationCode=\"" + filialeUscita.getCodice() + "\" /> " +
                    "<ns1:ReturnLocation LocationCode=\"" + filialeRientro.getCodice() + "\" /> " +
                    "</ns1:VehRentalCore> " +
                    "<ns1:Customer> " +
                    "<ns1:Primary> " +
                    "<ns1:PersonName> " +
                    "<ns1:NamePrefix>Mr</ns1:NamePrefix> " +
                    "<ns1:GivenName>" + escapeXml(nome) + "</ns1:GivenName> " +
                    "<ns1:Surname>" + escapeXml(cognome) + "</ns1:Surname> " +
                    "</ns1:PersonName> " +
                    emailXML +
                    " </ns1:Primary> " +
                    "</ns1:Customer> " +
                    "<ns1:VehPref Code=\"" + vehicleAvail.getCode() + "\" CodeContext=\"SIPP\"/> " +
                    specEquip +
                    " </ns1:VehResRQCore> " +
                    "<ns1:VehResRQInfo> " +
                    "<ns1:RentalPaymentPref>" +
                    " <ns1:Voucher Identifier=\"" + voucherId + "\" />" +
                    " </ns1:RentalPaymentPref>" +
                    " </ns1:VehResRQInfo>" +
                    " </ns1:OTA_VehResRQ> " +
                    "</ns2:OTA_VehResRS>" +
                    " </SOAP-ENV:Body> " +
                    "</SOAP-ENV:Envelope>";

            //Inizio parametri
            String SOAPAction = "https://booking.carrental.example/OTA_VehResRS";
            // The SOAPAction declared just above must name the same OTA_VehResRS wrapper as the
            // body, or the service cannot route the call.
            URL url = null;
            HttpsURLConnection connection = null;

            try {
                // The context is cast directly to AppEvneNo, so callers must pass the application
                // object itself, as btnAvanti_Click does.
                String httpsURL =  ((AppEvneNo) context).getUrlNextRent() + "/WebServices/nextRentOTAService.asmx";
                url = new URL(httpsURL);
                //Apro la connessione
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", SOAPAction);
                connection.setDoOutput(true);
                printout = new DataOutputStream(connection.getOutputStream());
                printout.write(soapMessage.getBytes("UTF-8"));
                printout.flush();
                printout.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                // The raw reply is echoed to standard output before it is returned for parsing.
                System.out.println(response.toString());

                // Ritono il risultato alla fuonzione onPostExecute
                return response.toString();

            } catch (Exception e) {
                System.out.println(e.toString());
            }

            return "";
        }

        @Override
        protected void onPostExecute(String xml) {
            // Runs on the main thread after doInBackground, with "" standing for any failure.
            super.onPostExecute(xml);

            // Nascondo il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            // On success the form stays hidden, because the cancellation task started from
            // ElaboraEsito shows its own loading state next.
            loadingPanel.setVisibility(View.GONE);

            if(xml.length() > 0){
                // CONTROLLO SE LA PRENOTAZIONE E' STATA INSERITA
                ElaboraEsito(xml);
            }else{
                ((LinearLayout)rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.VISIBLE);
                // Only a transport or HTTP failure restores the form and shows the connection
                // toast. A reply without ConfID shows nothing and leaves the form hidden.
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Scans the reply for ConfID start tags. Each one triggers a preference update and a
         * separate cancellation, so a reply with two ConfID elements starts two cancellations.
         */
        private void ElaboraEsito(String xml){
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();
                String codicePrenotazione = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // The reservation number is read from the ID_Context attribute of ConfID.
                        // It is passed as is to CancellaPrenotazione, which sends it back in its
                        // UniqueID.
                        if(name.equalsIgnoreCase("ConfID")){
                            codicePrenotazione = xpp.getAttributeValue(null, "ID_Context");

                            // Aggiorno le shared preferences
                            SharedPreferences settings = context.getSharedPreferences("setting_file", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // With "remember" on, the typed values are saved for AggiornaDati to
                            // pre-fill next time. With it off, all four keys are blanked, which
                            // also erases any set saved earlier.
                            if(registraDatiCliente){
                                editor.putString("cliente_nome", nome);
                                editor.putString("cliente_cognome", cognome);
                                editor.putString("cliente_email", email);
                                editor.putString("cliente_telefono", cellulare);
                            }else {
                                editor.putString("cliente_nome", "");
                                editor.putString("cliente_cognome", "");
                                editor.putString("cliente_email", "");
                                editor.putString("cliente_telefono", "");
                            }
                            editor.commit();

                            //Cancello subito la prenotazione appena creata
                            new CancellaPrenotazione(context.getApplicationContext(), rootView, codicePrenotazione, vehicleAvail,
                                    filialeUscita, filialeRientro, dataUscita, dataRientro, activity, codiceSconto).execute();

                        }
                    }
                    eventType = xpp.next();
                }
                System.out.println(codicePrenotazione);
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
    // endregion

    // region CLASSE WEB SERVICE REGISTRA PRENOTAZIONE PER CLIENTE REGISTRATO
    private static class RegistraPrenotazioneClienteRegistrato extends AsyncTask<String, Void, String> {

        /**
         * Sends the same reservation request as the anonymous task, but with the data of the
         * logged-in Utente. It always hands the returned confirmation ID to CancellaPrenotazione
         * and leaves the saved contact fields unchanged.
         */
        private Utente utente;
        private Context context;
        private View rootView;
        private Date dataUscita;
        private Date dataRientro;
        private Filiale filialeUscita;
        private Filiale filialeRientro;
        private VehicleAvail vehicleAvail;
        private Activity activity;
        private String codiceSconto = "";

        public RegistraPrenotazioneClienteRegistrato(Utente utente, Context context, View rootView, Filiale filialeUscita, Filiale filialeRientro,
                                                     Date dataUscita, Date dataRientro, VehicleAvail vehicleAvail, Activity activity, String codiceSconto){
            this.utente = utente;
            this.context = context;
            this.rootView = rootView;
            this.dataUscita = dataUscita;
            this.dataRientro = dataRientro;
            this.filialeUscita = filialeUscita;
            this.filialeRientro = filialeRientro;
            this.vehicleAvail = vehicleAvail;
            this.activity = activity;
            this.codiceSconto = codiceSconto;

            // Mostro il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            ((LinearLayout) rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.INVISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            //Costruisco il messaggio XML da inviare al webService
            DataOutputStream printout;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            String emailXML = "<ns1:Email>" + escapeXml(utente.getEmail()) + "</ns1:Email><ns1:ContactPerson DefaultInd=\"true\" CommunicationMethodCode=\"" + escapeXml(utente.getPassword()) + "\" />";
            String voucherId = "and_" + String.valueOf((new Date().getTime()));

            String specEquip = "<ns1:SpecialEquipPrefs>";
            // As in the anonymous request, every selected charge is listed once with quantity 1,
            // whether or not it is already in the rate.
            for(VehicleAvailCharge charge : vehicleAvail.getCharges()){
                if(charge.isSelezionato()){
                    specEquip += "<ns1:SpecialEquipPref EquipType=\"" + charge.getCode() + "\" Quantity=\"1\" />";
                }
            }
            specEquip += "</ns1:SpecialEquipPrefs>";

            String AgentSine = "";
            // This codiceSconto fallback is used only when the application user has no promo
            // codes, as the Source expression below shows.
            if(codiceSconto.length() > 0)
            {
                AgentSine = " AgentSine=\"" + codiceSconto + "\"";
            }
            // The application object is read again here, on the background thread, to choose the
            // AgentSine attribute.
            AppEvneNo app = (AppEvneNo) context.getApplicationContext();
            // When the application user has promo codes, the key at
            // getIndiceCodicePromozionaleCorrente wins over codiceSconto. For example, codes [K1,
            // K2] with index 1 give AgentSine="K2" whatever codiceSconto holds. The index must lie
            // inside the list.
            String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                    "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://www.opentravel.org/OTA/2003/05\" xmlns:ns2=\"https://booking.carrental.example\"> " +
                    "<SOAP-ENV:Body> " +
                    "<ns2:OTA_VehResRS> " +
                    "<ns1:OTA_VehResRQ> " +
                    "<ns1:POS><ns1:Source" + ((app.getUtente() != null && app.getUtente().getCodiciPromozionali().size() > 0) ? " AgentSine=\"" + app.getUtente().getCodiciPromozionali().get(app.getUtente().getIndiceCodicePromozionaleCorrente()).getKey() + "\"" : AgentSine) + "> " +
                    "<ns1:RequestorID ID_Context=\"ios\" MessagePassword=\"MESSAGE_PASSWORD\" /></ns1:Source></ns1:POS> " +
                    "<ns1:VehResRQCore> " +
                    "<ns1:VehRentalCore PickUpDateTime=\"" + format.format(dataUscita) + "\" ReturnDateTime=\"" + format.format(dataRientro) + "\"> " +
                    "<ns1:PickUpLocation LocationCode=\"" + filialeUscita.getCodice() + "\" /> " +
                    "<ns1:ReturnLocation LocationCode=\"" + filialeRientro.getCodice() + "\" /> " +
                    "</ns1:VehRentalCore> " +
                    "<ns1:Customer> " +
                    "<ns1:Primary> " +
                    "<ns1:PersonName> " +
                    "<ns1:NamePrefix>Mr</ns1:NamePrefix> " +
                    "<ns1:GivenName>" + escapeXml(utente.getNome()) + "</ns1:GivenName> " +
                    "<ns1:Surname>" + escapeXml(utente.getCognome()) + "</ns1:Surname> " +
                    "</ns1:PersonName> " +
                    emailXML +
                    " </ns1:Primary> " +
                    "</ns1:Customer> " +
                    "<ns1:VehPref Code=\"" + vehicleAvail.getCode() + "\" CodeContext=\"SIPP\"/> " +
                    specEquip +
                    " </ns1:VehResRQCore> " +
                    "<ns1:VehResRQInfo> " +
                    "<ns1:RentalPaymentPref>" +
                    " <ns1:Voucher Identifier=\"" + voucherId + "\" />" +
                    " </ns1:RentalPaymentPref>" +
                    " </ns1:VehResRQInfo>" +
                    " </ns1:OTA_VehResRQ> " +
                    "</ns2:OTA_VehResRS>" +
                    " </SOAP-ENV:Body> " +
                    "</SOAP-ENV:Envelope>";

            //Inizio parametri
            String SOAPAction = "https://booking.carrental.example/OTA_VehResRS";
            URL url = null;
            HttpsURLConnection connection = null;

            try {
                // Unlike the anonymous task, the base URL is read through getApplicationContext,
                // so any context works here.
                String httpsURL =  ((AppEvneNo) context.getApplicationContext()).getUrlNextRent() + "/WebServices/nextRentOTAService.asmx";
                url = new URL(httpsURL);
                //Apro la connessione
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", SOAPAction);
                connection.setDoOutput(true);
                printout = new DataOutputStream(connection.getOutputStream());
                printout.write(soapMessage.getBytes("UTF-8"));
                printout.flush();
                printout.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                System.out.println(response.toString());

                // Ritono il risultato alla fuonzione onPostExecute
                return response.toString();

            } catch (Exception e) {
                System.out.println(e.toString());
            }

            return "";
        }

        @Override
        protected void onPostExecute(String xml) {
            // The result handling matches the anonymous task: an empty string means failure.
            super.onPostExecute(xml);

            // Nascondo il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            // On success the form stays hidden while the cancellation task takes over the loading
            // panels.
            loadingPanel.setVisibility(View.GONE);

            if(xml.length() > 0){
                // CONTROLLO SE LA PRENOTAZIONE E' STATA INSERITA
                ElaboraEsito(xml);
            }else{
                ((LinearLayout)rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.VISIBLE);
                // The form returns with a toast only when the request itself failed. A reply
                // without ConfID leaves the screen unchanged.
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Unlike the anonymous variant, no preferences are written here. Only the confirmation ID
         * is taken and handed on.
         */
        private void ElaboraEsito(String xml){
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                String codicePrenotazione = "";
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // Every ConfID start tag starts its own cancellation, with the context
                        // received from the caller.
                        if(name.equalsIgnoreCase("ConfID")){
                            codicePrenotazione = xpp.getAttributeValue(null, "ID_Context");
                            //Cancello subito la prenotazione appena creata
                            new CancellaPrenotazione(context, rootView, codicePrenotazione, vehicleAvail,
                                    filialeUscita, filialeRientro, dataUscita, dataRientro, activity, codiceSconto).execute();
                        }
                    }
                    eventType = xpp.next();
                }
                System.out.println(codicePrenotazione);
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
    // endregion

    // region CLASSE WEB SERVICE CANCELLA PRENOTAZIONE
    private static class CancellaPrenotazione extends AsyncTask<String, Void, String> {

        /**
         * Cancels a reservation by its number. When the reply contains a UniqueID, it opens
         * CondizioniDiPrenotazioneActivity with the original search data, that number, and whether
         * a saved card exists, using the screen held in activity as host.
         */
        private Context context;
        private View rootView;
        /**
         * The confirmation ID taken from the reservation reply, sent back as the UniqueID of the
         * cancel request.
         */
        private String numeroPrenotazione;
        private Date dataUscita;
        private Date dataRientro;
        private VehicleAvail vehicleAvail;
        private Filiale filialeUscita;
        private Filiale filialeRientro;
        private Activity activity;
        private String codiceSconto = "";

        /**
         * The constructor toggles the loading panels again, so the chained task keeps the form
         * hidden while it runs.
         */
        public CancellaPrenotazione(Context context, View rootView, String codicePrenotazione, VehicleAvail vehicleAvail,
                                    Filiale filialeUscita, Filiale filialeRientro, Date dataUscita, Date dataRientro, Activity activity, String codiceSconto){
            this.context = context;
            this.rootView = rootView;
            this.vehicleAvail = vehicleAvail;
            this.numeroPrenotazione = codicePrenotazione;
            this.filialeUscita = filialeUscita;
            this.filialeRientro = filialeRientro;
            this.dataUscita = dataUscita;
            this.dataRientro = dataRientro;
            this.activity = activity;
            this.codiceSconto = codiceSconto;

            // Mostro il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            ((LinearLayout) rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.INVISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            //Costruisco il messaggio XML da inviare al webService
            DataOutputStream printout;

            String AgentSine = "";
            // The codiceSconto value is the fallback only. The Source expression below first
            // prefers the application user's current promo key, the same rule as the registered
            // reservation.
            if(codiceSconto.length() > 0)
            {
                AgentSine = " AgentSine=\"" + codiceSconto + "\"";
            }

            // The context must lead to the AppEvneNo application. Both reservation tasks pass the
            // application context.
            AppEvneNo app = (AppEvneNo) context.getApplicationContext();

            // The cancel body wraps OTA_VehCancelRQ in the service's OTA_VehCancelRS element with
            // CancelType "Cancel". The runs of spaces inside the string are only whitespace
            // between tags.
            String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                    "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://www.opentravel.org/OTA/2003/05\" xmlns:ns2=\"https://booking.carrental.example\"> " +
                    "<SOAP-ENV:Body><ns2:OTA_VehCancelRS> " +
                    "                             <ns1:OTA_VehCancelRQ><ns1:POS><ns1:Source" + ((app.getUtente() != null && app.getUtente().getCodiciPromozionali().size() > 0) ? " AgentSine=\"" + app.getUtente().getCodiciPromozionali().get(app.getUtente().getIndiceCodicePromozionaleCorrente()).getKey() + "\"" : AgentSine) + "><ns1:RequestorID ID_Context=\"ios\" MessagePassword=\"MESSAGE_PASSWORD\" /> </ns1:Source> </ns1:POS> " +
                    "<ns1:VehCancelRQCore CancelType=\"Cancel\"><ns1:UniqueID ID_Context=\"" + numeroPrenotazione + "\"></ns1:UniqueID></ns1:VehCancelRQCore></ns1:OTA_VehCancelRQ> </ns2:OTA_VehCancelRS> </SOAP-ENV:Body> " +
                    "</SOAP-ENV:Envelope>";

            //Inizio parametri
            String SOAPAction = "https://booking.carrental.example/OTA_VehCancelRS";
            URL url = null;
            HttpsURLConnection connection = null;
            try {
                // The base URL comes from the same AppEvneNo getter as the other requests.
                String httpsURL =  ((AppEvneNo) context.getApplicationContext()).getUrlNextRent() + "/WebServices/nextRentOTAService.asmx";
                url = new URL(httpsURL);
                //Apro la connessione
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", SOAPAction);
                connection.setDoOutput(true);
                printout = new DataOutputStream(connection.getOutputStream());
                printout.write(soapMessage.getBytes("UTF-8"));
                printout.flush();
                printout.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                System.out.println(response.toString());

                // Ritono il risultato alla fuonzione onPostExecute
                return response.toString();
            } catch (Exception e) {
                System.out.println(e.toString());
            }

            return "";
        }

        @Override
        protected void onPostExecute(String xml) {
            // Runs on the main thread. It is the last task in the chain for a new reservation.
            super.onPostExecute(xml);

            // Nascondo il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            // The form is restored before parsing, so it shows briefly even when the next screen
            // is about to open.
            loadingPanel.setVisibility(View.GONE);
            ((LinearLayout)rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.VISIBLE);

            // An empty result ends silently here: no toast is shown, unlike the other tasks.
            if(xml.length() > 0){
                ElaboraEsito(xml);
            }
        }

        /**
         * Each UniqueID start tag opens the conditions screen. The number comes from the reply,
         * not from the value that was sent.
         */
        private void ElaboraEsito(String xml){
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();
                String codicePrenotazione = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // Namespace awareness lets UniqueID match without its prefix, whichever
                        // namespace the reply declares for it.
                        if(name.equalsIgnoreCase("UniqueID")){
                            codicePrenotazione = xpp.getAttributeValue(null, "ID_Context");

                            Intent data = new Intent(context, CondizioniDiPrenotazioneActivity.class);
                            data.putExtra("filialeUscita", filialeUscita);
                            data.putExtra("filialeRientro", filialeRientro);
                            data.putExtra("dataUscita", dataUscita);
                            data.putExtra("dataRientro", dataRientro);
                            data.putExtra("vehicleAvail", vehicleAvail);
                            // usa_cc_salvata is true when the application user has at least one
                            // payment method. The context is cast directly, so it must be the
                            // AppEvneNo application.
                            Boolean usa_cc_salvata = false;
                            if(((AppEvneNo) context).getUtente() != null){
                                if(((AppEvneNo) context).getUtente().getMetodiPagamento().size() > 0){
                                    usa_cc_salvata = true;
                                }
                            }
                            data.putExtra("usa_cc_salvata", usa_cc_salvata);
                            data.putExtra("numeroPrenotazione", codicePrenotazione);

                            // The host activity receives the result in onActivityResult.
                            // NUOVA_PRENOTAZIONE there makes it relay RESULT_OK to its own caller
                            // and close.
                            activity.startActivityForResult(data, NUOVA_PRENOTAZIONE);
                            System.out.println("OK cancellazione eseguita " + codicePrenotazione);
                        }
                    }
                    eventType = xpp.next();
                }
                System.out.println(codicePrenotazione);
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
    // endregion

    // region CLASSE WEB SERVICE MODIFICA PRENOTAZIONE PER CLIENTE REGISTRATO
    private static class ModificaPrenotazioneClienteRegistrato extends AsyncTask<String, Void, String> {

        /**
         * Sends a modify request for an existing reservation, using the logged-in user's data and
         * the original voucher. When the reply reports the status "Modified", it opens the
         * conditions screen with the reservation to modify and its counterpart code.
         */
        private Utente utente;
        private Context context;
        private View rootView;
        private Date dataUscita;
        private Date dataRientro;
        private Filiale filialeUscita;
        private Filiale filialeRientro;
        private VehicleAvail vehicleAvail;
        private Activity activity;
        /**
         * The counterpart code built by the callers: the number, a dash, then the first four
         * characters of the registration string.
         */
        private String numeroPrenotazione;
        /**
         * Reused as the voucher identifier, so the modification keeps the voucher of the original
         * reservation instead of generating a new one.
         */
        private String numeroVoucher;
        /**
         * Must be non-null. Its promo code chooses the AgentSine, and the object is forwarded to
         * the conditions screen.
         */
        private Prenotazione prenotazioneDaModificare;

        public ModificaPrenotazioneClienteRegistrato(Utente utente, Context context, View rootView, Filiale filialeUscita, Filiale filialeRientro,
                                                     Date dataUscita, Date dataRientro, VehicleAvail vehicleAvail, Activity activity, String numeroPrenotazione,
                                                     String numeroVoucher, Prenotazione prenotazioneDaModificare){
            this.utente = utente;
            this.context = context;
            this.rootView = rootView;
            this.dataUscita = dataUscita;
            this.dataRientro = dataRientro;
            this.filialeUscita = filialeUscita;
            this.filialeRientro = filialeRientro;
            this.vehicleAvail = vehicleAvail;
            this.activity = activity;
            this.numeroPrenotazione = numeroPrenotazione;
            this.numeroVoucher = numeroVoucher;
            this.prenotazioneDaModificare = prenotazioneDaModificare;

            // Mostro il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            ((LinearLayout) rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.INVISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            //Costruisco il messaggio XML da inviare al webService
            DataOutputStream printout;
            // Dates are written with the same zone-less pattern as the new-reservation requests.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            String emailXML = "<ns1:Email>" + escapeXml(utente.getEmail()) + "</ns1:Email><ns1:ContactPerson DefaultInd=\"true\" CommunicationMethodCode=\"" + escapeXml(utente.getPassword()) + "\" />";

            String specEquip = "<ns1:SpecialEquipPrefs>";
            for(VehicleAvailCharge charge : vehicleAvail.getCharges()){
                if(charge.isSelezionato()){
                    specEquip += "<ns1:SpecialEquipPref EquipType=\"" + charge.getCode() + "\" Quantity=\"1\" />";
                }
            }
            specEquip += "</ns1:SpecialEquipPrefs>";

            // The AgentSine comes only from the reservation's own promo code. The current user's
            // codes and codiceSconto are not used. With no promo code, the Source is bare. This
            // request has no NamePrefix, and the UniqueID carries the counterpart code.
            String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://www.opentravel.org/OTA/2003/05\" xmlns:ns2=\"https://booking.carrental.example\">"+
                    "<SOAP-ENV:Body>"+
                    "<ns2:OTA_VehModifyRS>"+
                    "<ns1:OTA_VehModifyRQ>"+
                    "<ns1:POS><ns1:Source" + ((prenotazioneDaModificare.getCodicePromozionale() != null) ? " AgentSine=\"" + prenotazioneDaModificare.getCodicePromozionale().getKey() + "\"" : "") + "><ns1:RequestorID ID_Context=\"ios\" MessagePassword=\"MESSAGE_PASSWORD\" /></ns1:Source> </ns1:POS>"+
                    "<ns1:VehModifyRQCore ModifyType=\"Modify\"> <ns1:UniqueID ID_Context=\"" + numeroPrenotazione + "\" />"+
                    " <ns1:VehRentalCore PickUpDateTime=\"" + format.format(dataUscita) + "\" ReturnDateTime=\"" + format.format(dataRientro) +"\">"+
                    "<ns1:PickUpLocation LocationCode=\"" + filialeUscita.getCodice() + "\" /> <ns1:ReturnLocation LocationCode=\"" + filialeRientro.getCodice() + "\" />"+
                    " </ns1:VehRentalCore> <ns1:Customer> <ns1:Primary><ns1:PersonName> <ns1:GivenName>" + escapeXml(utente.getNome()) +"</ns1:GivenName> <ns1:Surname>" + escapeXml(utente.getCognome()) +"</ns1:Surname> </ns1:PersonName> " + emailXML + " </ns1:Primary>" +
                    " </ns1:Customer> <ns1:VehPref Code=\"" + this.vehicleAvail.getCode() +"\""+
                    " CodeContext=\"SIPP\"/> " + specEquip + " </ns1:VehModifyRQCore><ns1:VehModifyRQInfo><ns1:RentalPaymentPref><ns1:Voucher Identifier=\"" + numeroVoucher + "\" /></ns1:RentalPaymentPref></ns1:VehModifyRQInfo>"+
                    " </ns1:OTA_VehModifyRQ> </ns2:OTA_VehModifyRS></SOAP-ENV:Body> </SOAP-ENV:Envelope>";

            //Inizio parametri
            String SOAPAction = "https://booking.carrental.example/OTA_VehModifyRS";
            URL url = null;
            HttpsURLConnection connection = null;

            try {
                // Same endpoint as the reservation and cancellation calls. Only the SOAPAction and
                // the body differ.
                String httpsURL =  ((AppEvneNo) context.getApplicationContext()).getUrlNextRent() + "/WebServices/nextRentOTAService.asmx";
                url = new URL(httpsURL);
                //Apro la connessione
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", SOAPAction);
                connection.setDoOutput(true);
                printout = new DataOutputStream(connection.getOutputStream());
                printout.write(soapMessage.getBytes("UTF-8"));
                printout.flush();
                printout.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                System.out.println(response.toString());

                // Ritorno il risultato alla fuonzione onPostExecute
                return response.toString();

            } catch (Exception e) {
                System.out.println(e.toString());
            }

            return "";
        }

        @Override
        protected void onPostExecute(String xml) {
            // An empty string here means any failure while sending or reading the modify request.
            super.onPostExecute(xml);

            // Nascondo il progress bar
            LinearLayout loadingPanel = (LinearLayout) rootView.findViewById(R.id.loadingPanel);
            // On a parsed reply the form stays hidden. Only the connection-failure branch below
            // brings it back.
            loadingPanel.setVisibility(View.GONE);

            if(xml.length() > 0){
                // CONTROLLO SE LA PRENOTAZIONE E' STATA MODIFICATA
                ElaboraEsito(xml);
            }else{
                ((LinearLayout)rootView.findViewById(R.id.panelPrenotazione)).setVisibility(View.VISIBLE);
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Keeps the ModifyStatus of the last VehModifyRSCore element. The next screen opens only
         * when that value equals "Modified", ignoring case; any other value, or a missing element,
         * leaves the screen as it is.
         */
        private void ElaboraEsito(String xml){
            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                String modifyStatus = "";
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // Parsing goes on to the end of the document, so a later element
                        // overwrites an earlier status.
                        if(name.equalsIgnoreCase("VehModifyRSCore")){
                            modifyStatus = xpp.getAttributeValue(null, "ModifyStatus");
                        }
                    }
                    eventType = xpp.next();
                }
                // Comparing against "" is safe when the element never appeared, because
                // modifyStatus starts empty. A missing attribute, however, sets it to null and
                // throws to the catch below.
                if(modifyStatus.equalsIgnoreCase("Modified")){
                    Intent data = new Intent(context, CondizioniDiPrenotazioneActivity.class);
                    data.putExtra("filialeUscita", filialeUscita);
                    data.putExtra("filialeRientro", filialeRientro);
                    data.putExtra("dataUscita", dataUscita);
                    data.putExtra("dataRientro", dataRientro);
                    data.putExtra("vehicleAvail", vehicleAvail);
                    // Unlike the cancellation path, the reservation being modified goes along, so
                    // the conditions screen can tell a modification from a new booking.
                    data.putExtra("prenotazioneDaModificare", prenotazioneDaModificare);
                    Boolean usa_cc_salvata = false;
                    if(((AppEvneNo) context).getUtente() != null){
                        if(((AppEvneNo) context).getUtente().getMetodiPagamento().size() > 0){
                            usa_cc_salvata = true;
                        }
                    }
                    data.putExtra("usa_cc_salvata", usa_cc_salvata);
                    // Here the counterpart code is passed as the reservation number, not a server
                    // confirmation ID.
                    data.putExtra("numeroPrenotazione", numeroPrenotazione);
                    activity.startActivityForResult(data, NUOVA_PRENOTAZIONE);
                }
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
    // endregion
}
