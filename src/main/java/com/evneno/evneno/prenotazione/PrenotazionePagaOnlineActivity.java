/*
 * Collects card details to pay for a car rental booking, sends the payment to a SOAP web service
 * and opens the completion screen when the service accepts it. The activity reads the chosen
 * vehicle offer, branches, dates and booking number from its launching intent. It computes the
 * total as the rate plus the selected extras that the rate does not already include. When an
 * existing booking is being changed, payments already made that are not pre-authorizations are
 * subtracted, so only the balance is shown and charged. A static AsyncTask puts a loading panel
 * over the form and posts one of two SOAP requests, depending on whether a user is logged in, then
 * reads the result code on the UI thread. When the completion screen returns RESULT_OK,
 * onActivityResult passes that result to this activity's own caller.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrenotazionePagaOnlineActivity extends AppCompatActivity {
    /**
     * The selected vehicle offer. Its rate total and charge list are the base for every amount
     * this screen computes, so onCreate throws if the intent does not carry it.
     */
    private VehicleAvail vehicleAvailCurr;
    private Filiale filialeUscita;
    private Filiale filialeRientro;
    /**
     * Pickup and return dates, used only in the purchase summary text.
     */
    private Date dataUscita;
    private Date dataRientro;
    /**
     * Booking number that goes into the SOAP request and is forwarded to the completion screen.
     */
    private String numeroPrenotazione;
    /**
     * True when the flow came from the web booking path. Pressing Up then returns an explicit
     * not-completed result to the caller.
     */
    private Boolean prenotazioneWeb;
    /**
     * Stays null for a guest. Null selects the unregistered-customer SOAP operation and leaves the
     * save-card switch disabled.
     */
    private Utente utente=null;

    /**
     * Non-null only when an existing booking is being changed. In that case the amount shown and
     * charged is the balance after earlier payments.
     */
    private Prenotazione prenotazioneDaModificare=null;
    /**
     * Request code for the completion screen, checked again in onActivityResult.
     */
    private static final int NUOVA_PRENOTAZIONE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenotazione_paga_online);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /*Popolo spinner con anni*/
        Spinner spinnerAnnoScadenza = (Spinner) findViewById(R.id.spinnerAnnoScadenza);
        // Spinner Drop down elements
        List<String> anni = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        int annoCorrente = calendar.get(Calendar.YEAR);
        int annoInizio = annoCorrente;
        int annoFine = annoCorrente + 10;
        // Fills the expiry year list with ten entries, from the current year up to nine years
        // ahead, because the loop stops before annoFine.
        for (int i=annoInizio;i<annoFine;i++)
        {
            anni.add(String.valueOf(i));
        }
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, anni);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinnerAnnoScadenza.setAdapter(dataAdapter);

        // The caller must supply vehicleAvail, both branches and both dates. They are used
        // directly here and in the summary without any null check.
        vehicleAvailCurr = (VehicleAvail) getIntent().getSerializableExtra("vehicleAvail");
        filialeUscita = (Filiale) getIntent().getSerializableExtra("filialeUscita") ;
        filialeRientro = (Filiale) getIntent().getSerializableExtra("filialeRientro") ;
        dataUscita = (Date) getIntent().getSerializableExtra("dataUscita") ;
        dataRientro= (Date) getIntent().getSerializableExtra("dataRientro") ;
        numeroPrenotazione=getIntent().getStringExtra("numeroPrenotazione");

        //Controllo se sto modificando una prenotazione esistente
        prenotazioneDaModificare= (Prenotazione) getIntent().getSerializableExtra("prenotazioneDaModificare");

        // Defaults to false when the extra is absent.
        prenotazioneWeb=getIntent().getBooleanExtra("prenotazioneWeb",false);


        // The application object holds the logged-in user. Saving the card is offered only when
        // one exists, and the same null or non-null utente later chooses the SOAP operation.
        AppEvneNo appEvneNo = (AppEvneNo) getApplicationContext();
        Switch switchRicordaCC= (Switch) findViewById(R.id.switchRicordaCC);
        if(appEvneNo.getUtente()!=null){
            switchRicordaCC.setEnabled(true);
            utente=appEvneNo.getUtente();
        }
        else{
            switchRicordaCC.setEnabled(false);
        }

        // The pattern requires no integer digit, so 215.5 shows as 215.50 € and 0.5 as .50 €, with
        // the separators of the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("#,###.00 €");
        float totalePrenotazione=vehicleAvailCurr.getRateTotalAmount();
        // Adds every extra the user selected that the rate does not already include. For example,
        // a rate of 200 with a selected 15 extra and a selected included 10 extra gives 215. The
        // same sum is recomputed in both click handlers, so a change to this rule must be made in
        // all three places.
        for (VehicleAvailCharge vehicleAvailCharge: vehicleAvailCurr.getCharges())
        {
            if (vehicleAvailCharge.isSelezionato() && !vehicleAvailCharge.isIncludedInRate()){
                totalePrenotazione += vehicleAvailCharge.getAmountPerDays();
            }
        }

        TextView lblTotalePrenotazione= (TextView) findViewById(R.id.lblTotalePrenotazione);

/********** MODIFICA PRENOTAZIONE ********************/

        //Caso di  modifica
        if (prenotazioneDaModificare!=null){
            //Recupero gli estremi delle prenotazioni pagamenti
            float totalePagato=0;
            // Only entries not flagged as pre-authorization count as paid. Payments of 100 and 50
            // plus a 200 pre-authorization give 150.
            List<PrenotazionePagamento> prenotazionePagamentiList= prenotazioneDaModificare.getPrenotazionePagamenti();
            for (PrenotazionePagamento prenotazionePagamento: prenotazionePagamentiList){
                if (!prenotazionePagamento.isPreautorizzazione()){
                    totalePagato+=prenotazionePagamento.getImportoPagamento();
                }
            }

            //Se esiste un pagamento calcolo il saldo
            float saldoDovuto;
            // With a booking total of 250 and 300 already paid, the balance is -50, which triggers
            // the automatic registration below. A paid total of zero or less leaves the balance
            // equal to the full total.
            if (totalePagato>0){
                saldoDovuto=totalePrenotazione-totalePagato;
            }
            else{
                saldoDovuto=totalePrenotazione;
            }

            //Mostro lo storico dei pagamenti
            TextView lblTotalePagato= (TextView) findViewById(R.id.lblTotalePagato);
            lblTotalePagato.setText(getString(R.string.totale_gia_pagato)+" " + decimalFormat.format(totalePagato));
            lblTotalePagato.setVisibility(View.VISIBLE);

            //Mostro totale prenotazione modificata
            TextView lblTotalePrenotazioneModificata= (TextView) findViewById(R.id.lblTotalePrenotazioneModificata);
            lblTotalePrenotazioneModificata.setText(getString(R.string.totale_prenotazione_modificata) + " " +decimalFormat.format(totalePrenotazione));
            lblTotalePrenotazioneModificata.setVisibility(View.VISIBLE);

            //Mostro saldo dovuto
            TextView lblSaldoDovuto= (TextView) findViewById(R.id.lblSaldoDovuto);
            lblSaldoDovuto.setText(getString(R.string.saldo_da_pagare) + " "+ decimalFormat.format(saldoDovuto));
            lblSaldoDovuto.setVisibility(View.VISIBLE);

            //Modifico il totale prenotazione in saldo dovuto
            lblTotalePrenotazione.setText(getString(R.string.totale)+" "+ decimalFormat.format(saldoDovuto));

            //Se il saldo è negativo registro comunque il pagamento con importo negativo e senza dati carta
            if (saldoDovuto<0 && savedInstanceState==null){
                /*Get the root view*/
                ViewGroup rootView = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
                // This runs as soon as the screen opens, with no user action, and not again when the
                // screen is recreated (e.g. rotated). It registers the negative balance with empty
                // card fields and no card saving.
                RegistraPagamentoPrenotazione registraPagamentoPrenotazione=new RegistraPagamentoPrenotazione(this,rootView,numeroPrenotazione,"","","",saldoDovuto,"",utente,false);
                // If the service replies with code 0, this also opens the completion screen
                // without the user pressing pay.
                registraPagamentoPrenotazione.execute();
            }


        }
        else{
            // New booking: the full total is both shown and later charged.
            lblTotalePrenotazione.setText(getString(R.string.totale)+" "+ decimalFormat.format(totalePrenotazione));

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Without prenotazioneWeb the activity finishes with no result set, so the caller
                // receives RESULT_CANCELED. With it, RESULT_OK is returned with
                // completata_prenotazione set to false.
                if (prenotazioneWeb){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("completata_prenotazione",false);
                    setResult(Activity.RESULT_OK,returnIntent);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog with the vehicle, branches, dates and the full total. It never subtracts the
     * earlier payments of a modified booking.
     */
    public void btnRiepilogoAcquisto_Click(View view)
    {
        float totalePrenotazione=vehicleAvailCurr.getRateTotalAmount();
        String nomeServiziSelezionati="";
        for (VehicleAvailCharge vehicleAvailCharge: vehicleAvailCurr.getCharges())
        {
            if (vehicleAvailCharge.isSelezionato() && !vehicleAvailCharge.isIncludedInRate()) {
                // Descriptions are appended directly one after another. The label is prefixed only
                // when at least one was appended.
                nomeServiziSelezionati += vehicleAvailCharge.getDescrizione();
                totalePrenotazione += vehicleAvailCharge.getAmountPerDays();
            }
        }
        if (nomeServiziSelezionati.length()>0)
        {
            nomeServiziSelezionati=getString(R.string.servizi_aggiuntivi)+" " +nomeServiziSelezionati;
        }

        DecimalFormat decimalFormat = new DecimalFormat("#,###.00 €");
        // Formats as day/month/year hour:minute, in the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        String riepilogo=getString(R.string.categoria)+" (" + vehicleAvailCurr.getVendorCarType() + ") " + vehicleAvailCurr.getVehMakeModel() + " "+getString(R.string.o_similare)+" - "+
                getString(R.string.filiale_presa)+": " + filialeUscita.getDescrizione()+
                "  - "+getString(R.string.filiale_consegna)+ " " + filialeRientro.getDescrizione()+
                " - "+getString(R.string.data_presa)+": " + simpleDateFormat.format(dataUscita)+
                " - "+getString(R.string.data_consegna)+": " + simpleDateFormat.format(dataRientro)+
                " - "+getString(R.string.totale) + ": " + decimalFormat.format(totalePrenotazione) + " " + nomeServiziSelezionati;

        MostraAlert(getString(R.string.riepilogo_acquisto) , riepilogo);
    }

    /**
     * Builds a cancelable dialog with one close button. Both ways of closing it only dismiss it
     * and change no state.
     */
    private void MostraAlert(String titolo, String messaggio)
    {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setMessage(messaggio);
        myAlertDialog.setTitle(titolo);
        myAlertDialog.setCancelable(true);

        myAlertDialog.setPositiveButton(getString(R.string.chiudi),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        AlertDialog alert = myAlertDialog.create();
        alert.show();
    }

    /**
     * Validates the card fields, works out the amount to charge and starts the payment task.
     */
    public void btnPagaOra_Click(View view)
    {
        EditText editTextNumeroCarta= (EditText) findViewById(R.id.txtNumeroCarta);
        EditText editTextNominativoCarta= (EditText) findViewById(R.id.txtNominativoCarta);
        Spinner spinnerMese= (Spinner)findViewById(R.id.spinnerMeseScadenza);
        Spinner spinnerAnno= (Spinner)findViewById(R.id.spinnerAnnoScadenza);
        EditText editTextCVV= (EditText) findViewById(R.id.txtCvv);
        Switch switchRicordaCC= (Switch) findViewById(R.id.switchRicordaCC);

        Boolean errore=false;
        // Each field check sets or clears its own error and none returns early, so one press marks
        // every empty field at once.
        if(editTextNumeroCarta.getText().length()==0)
        {
            editTextNumeroCarta.setError(getString(R.string.campo_obbligatorio));
            errore=true;
        }
        else{
            editTextNumeroCarta.setError(null);
        }

        if(editTextCVV.getText().length()==0)
        {
            editTextCVV.setError(getString(R.string.campo_obbligatorio));
            errore=true;
        }
        else{
            editTextCVV.setError(null);
        }

        if(editTextNominativoCarta.getText().length()==0)
        {
            editTextNominativoCarta.setError(getString(R.string.campo_obbligatorio));
            errore=true;
        }
        else{
            editTextNominativoCarta.setError(null);
        }

        // The expiry is the month item's text followed directly by the year item's text, with no
        // separator. It is built before the error check but used only after it.
        String dataScadenza=spinnerMese.getSelectedItem().toString()+spinnerAnno.getSelectedItem().toString();

        if (errore)
        {
            return;
        }
        else {
            //Inserisco il pagamento
            float totalePrenotazione = vehicleAvailCurr.getRateTotalAmount();
            // Same total as in onCreate: the rate plus the selected extras that are not included
            // in the rate.
            for (VehicleAvailCharge vehicleAvailCharge : vehicleAvailCurr.getCharges()) {
                if (vehicleAvailCharge.isSelezionato() && !vehicleAvailCharge.isIncludedInRate()) {
                    totalePrenotazione += vehicleAvailCharge.getAmountPerDays();
                }
            }

/******************** MODIFICA PRENOTAZIONE ********************/
            //In caso di modifica prenotazione sottraggo quanto già pagato
            if (prenotazioneDaModificare!=null){
                //Recupero gli estremi delle prenotazioni pagamenti
                float totalePagato=0;
                List<PrenotazionePagamento> prenotazionePagamentiList= prenotazioneDaModificare.getPrenotazionePagamenti();
                for (PrenotazionePagamento prenotazionePagamento: prenotazionePagamentiList){
                    if (!prenotazionePagamento.isPreautorizzazione()){
                        totalePagato+=prenotazionePagamento.getImportoPagamento();
                    }
                }

                // The paid total is subtracted here with no positive check. When nothing was paid
                // it is zero, so a new-booking amount is unchanged.
                totalePrenotazione-=totalePagato;

            }


            // The first child of the content frame is the inflated layout root. It holds both the
            // loading panel and the form that the task toggles.
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            // Card number, holder and CVV are passed exactly as typed. The switch state becomes
            // registra_carta only in the registered-user request.
            RegistraPagamentoPrenotazione registraPagamentoPrenotazione = new RegistraPagamentoPrenotazione(this, rootView, numeroPrenotazione, editTextNumeroCarta.getText().toString(), dataScadenza, editTextNominativoCarta.getText().toString(), totalePrenotazione, editTextCVV.getText().toString(), utente,switchRicordaCC.isChecked());
            registraPagamentoPrenotazione.execute();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the completion screen passes its data up and closes this screen. Any
        // other result leaves the form open.
        if (requestCode ==  NUOVA_PRENOTAZIONE) {
            if(resultCode == RESULT_OK){
                setResult(Activity.RESULT_OK,data);
                finish();
            }
        }
    }

    /**
     * Static nested task that reaches the activity only through the context and rootView it is
     * given. View work happens in the constructor and in onPostExecute, which both run on the UI
     * thread here, because both callers are UI callbacks.
     */
    private static class RegistraPagamentoPrenotazione extends AsyncTask<String, Void, String> {
        private View rootView;
        private Context context;
        private String numeroPrenotazione;
        private String numeroCarta;
        private String dataScadenza;
        private String nominativoCarta;
        private float importo;
        private String cvv;
        private Utente utente;
        private Boolean ricordaCC;

        public RegistraPagamentoPrenotazione(Context context,View rootView,String numeroPrenotazione,String numeroCarta,String dataScadenza,String nominativoCarta,float importo,String cvv,Utente utente, Boolean ricordaCC) {
            this.context=context;
            this.rootView=rootView;
            this.numeroPrenotazione=numeroPrenotazione;
            this.numeroCarta=numeroCarta;
            this.dataScadenza=dataScadenza;
            this.nominativoCarta=nominativoCarta;
            this.importo=importo;
            this.cvv=cvv;
            this.utente=utente;
            this.ricordaCC=ricordaCC;

            // Replaces the form with the loading panel before execute is called. The form is made
            // INVISIBLE rather than GONE, so the layout keeps its size, and onPostExecute reverses
            // both changes.
            RelativeLayout loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);
            LinearLayout linearLayoutPagaOnline=(LinearLayout) rootView.findViewById(R.id.panlePagaOnline);
            linearLayoutPagaOnline.setVisibility(View.INVISIBLE);
        }

        //Escape dei valori inseriti nel corpo SOAP
        private static String escapeXml(Object valore) {
            // htmlEncode replaces &, <, >, single quotes and double quotes with entities.
            // String.valueOf turns a null value into the text null.
            return TextUtils.htmlEncode(String.valueOf(valore));
        }

        @Override
        protected String doInBackground(String... params) {

            String postInviaDatiPrenotazione;
            // Registered users send their credentials, the save-card flag and payment method 0.
            // Guests send only the booking and card data.
            if (utente!=null){
                // importo is written unescaped in Java's float text form: 215.5 stays 215.5 and
                // -50 becomes -50.0.
                postInviaDatiPrenotazione = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
                        " <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"+
                        " <soap12:Body>"+
                        " <InserisciPagamentoSuPrenotazione xmlns=\"https://booking.carhire.example/\"><email_cliente>" + escapeXml(utente.getEmail()) + "</email_cliente><password_cliente>" + escapeXml(utente.getPassword()) + "</password_cliente><numero_prenotazione>" + escapeXml(numeroPrenotazione) + "</numero_prenotazione><importo>" + String.valueOf(importo) + "</importo> <numero_cc>" + escapeXml(numeroCarta) + "</numero_cc><data_scadenza>" + escapeXml(dataScadenza) + "</data_scadenza><cv2>"+escapeXml(cvv)+"</cv2><intestatario_carta>"+escapeXml(nominativoCarta)+"</intestatario_carta><registra_carta>"+ricordaCC+"</registra_carta><codice_metodo_pagamento>0</codice_metodo_pagamento></InserisciPagamentoSuPrenotazione>"+
                        "</soap12:Body>"+
                        " </soap12:Envelope>";
            }
            else {
                postInviaDatiPrenotazione = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><InserisciPagamentoSuPrenotazioneCliNoReg xmlns=\"https://booking.carhire.example/\"> <numero_prenotazione>"+ escapeXml(numeroPrenotazione) + "</numero_prenotazione> <importo>"+String.valueOf(importo)+"</importo> <numero_cc>"+escapeXml(numeroCarta)+"</numero_cc><data_scadenza>"+escapeXml(dataScadenza)+"</data_scadenza><cv2>"+escapeXml(cvv)+"</cv2> <intestatario_carta>"+escapeXml(nominativoCarta)+"</intestatario_carta> </InserisciPagamentoSuPrenotazioneCliNoReg></soap12:Body></soap12:Envelope>";
            }
            try {
                AppEvneNo appEvneNo = (AppEvneNo) context.getApplicationContext();
                // The endpoint is the application's base URL plus the service path. The cast needs
                // an https URL; otherwise the ClassCastException falls into the catch below and
                // the empty failure value is returned.
                URL obj = new URL(appEvneNo.getUrlNextRent()+"/wsMobile/wsMobile.asmx");
                HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                if (utente!=null) {
                    // The SOAPAction header must name the same operation as the envelope body.
                    conn.setRequestProperty("SOAPAction", "https://booking.carhire.example/InserisciPagamentoSuPrenotazione");
                }
                else{
                    conn.setRequestProperty("SOAPAction", "https://booking.carhire.example/InserisciPagamentoSuPrenotazioneCliNoReg");
                }
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // The body is sent as UTF-8 bytes to match the charset declared in both the header
                // and the XML prolog.
                wr.write(postInviaDatiPrenotazione.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // getInputStream throws for an HTTP error status, so server-side errors also end
                // in the catch and return an empty string.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // Lines are joined without separators, which the XML parser does not need.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                System.out.println(response.toString());
                return response.toString();

            } catch (Exception ex) {
                System.out.println(ex.toString());
                // An empty string signals failure. onPostExecute then restores the form and shows
                // the connection error.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread whatever the outcome, so the form is always restored before
            // the reply is handled.
            RelativeLayout loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);
            LinearLayout linearLayoutPagaOnline=(LinearLayout) rootView.findViewById(R.id.panlePagaOnline);
            linearLayoutPagaOnline.setVisibility(View.VISIBLE);
            // Any non-empty reply, including a SOAP fault, goes to the parser. Only the empty
            // failure value shows the toast here.
            if(result.length()>0){
                System.out.println(result);
                ElaboraEsito(result);

            }
            else{
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Pulls the result code out of the SOAP reply and either opens the completion screen or
         * marks the card field as refused.
         */
        private void ElaboraEsito(String result)
        {
            try{

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace-aware parsing makes getName return the local name, so the matches
                // below work whatever prefix the service uses.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                String esito="";
                xpp.setInput(new StringReader(result));
                int eventType = xpp.getEventType();
                // Scans the whole document instead of stopping at the first match. If result
                // elements repeat, the Codice of the last one wins.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name=xpp.getName();
                    if(eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("InserisciPagamentoSuPrenotazioneCliNoRegResult"))
                        {
                            // Codice is read with a null namespace, so it must be an unqualified
                            // attribute on the result element.
                            esito=xpp.getAttributeValue(null,"Codice");
                        }
                        if (name.equalsIgnoreCase("InserisciPagamentoSuPrenotazioneResult"))
                        {
                            esito=xpp.getAttributeValue(null,"Codice");
                        }
                    }
                    eventType = xpp.next();
                }
                // "0" means the payment was accepted. If no result element is found, esito stays
                // empty and the refusal message is shown. If the element has no Codice attribute,
                // esito is null, and the exception this comparison throws is caught below, which
                // shows the connection error.
                if (esito.equals("0"))
                {
                    EditText editTextNumeroCarta= (EditText) rootView.findViewById(R.id.txtNumeroCarta);
                    editTextNumeroCarta.setError(null);

                    // Started for result with NUOVA_PRENOTAZIONE so that onActivityResult can
                    // forward the outcome. Both casts require the context to be this activity.
                    Intent intentCompletamento = new Intent(context, CompletamentoPrenotazioneActivity.class);
                    intentCompletamento.putExtra("numeroPrenotazione", numeroPrenotazione);
                    intentCompletamento.putExtra("prenotazioneBoxTelematico", ((PrenotazionePagaOnlineActivity) context).vehicleAvailCurr.getBoxTelematicoPresente());
                    ((Activity) context).startActivityForResult(intentCompletamento, NUOVA_PRENOTAZIONE);
                }
                else{
                    EditText editTextNumeroCarta= (EditText) rootView.findViewById(R.id.txtNumeroCarta);
                    // Any code other than 0 puts the refusal message on the card number field. The
                    // typed data stays in place for another attempt.
                    editTextNumeroCarta.setError(context.getString(R.string.transazione_negata));
                }
                System.out.println(numeroPrenotazione);
            }catch(Exception ex){
                System.out.println(ex.toString());
                // Failures in parser setup or in the scan end here and show the same toast as a
                // failed connection.
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }
    }
}
