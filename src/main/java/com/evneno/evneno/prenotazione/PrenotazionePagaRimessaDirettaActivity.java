/*
 * Shows the amount to pay for a car reservation settled by direct remittance, and registers that
 * payment with a SOAP web service. onCreate reads the vehicle, branches, dates and reservation
 * number from the launching Intent and computes the total: the rate plus the selected extra
 * charges, less what was already paid when a reservation is being modified. It shows the total, or
 * a secret-rate label instead. The pay button, and onCreate itself when the balance is negative,
 * start a background task. That task posts the amount and the current promotional code, reads the
 * result code, and on success opens the completion screen. onActivityResult then passes that
 * screen's OK result back to the caller.
 */
package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.CodicePromozionale;
import com.evneno.core.Filiale;
import com.evneno.core.TipoPagamento;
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
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrenotazionePagaRimessaDirettaActivity extends AppCompatActivity {
    /**
     * Request code shared by ElaboraEsito's startActivityForResult and onActivityResult, which
     * only reacts to results carrying this code.
     */
    private static final int NUOVA_PRENOTAZIONE = 0;

    private Utente utente = null;

    private VehicleAvail vehicleAvailCurr;
    /**
     * Amount sent by the pay button: the rate plus selected non-included charges, or the remaining
     * balance when an earlier payment on the modified reservation was found.
     */
    private float totalePrenotazione;
    private Filiale filialeUscita;
    private Filiale filialeRientro;
    private Date dataUscita;
    private Date dataRientro;
    private String numeroPrenotazione;
    private Prenotazione prenotazioneDaModificare = null;

    /**
     * Static so the static nested task can read it when launching the completion screen; onCreate
     * overwrites it on each creation.
     */
    private static boolean prenotazioneBoxTelematico;

    /**
     * Set in onCreate from the current promotional code; when true, totals are hidden on screen
     * and shown as zero in the purchase summary.
     */
    private boolean tariffaSegreta = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenotazione_paga_rimessa_diretta);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The vehicle extra must be present, because its telematic-box flag and its charges are
        // read below without a null check.
        vehicleAvailCurr = (VehicleAvail) getIntent().getSerializableExtra("vehicleAvail");

        filialeUscita = (Filiale) getIntent().getSerializableExtra("filialeUscita");
        filialeRientro = (Filiale) getIntent().getSerializableExtra("filialeRientro");
        dataUscita = (Date) getIntent().getSerializableExtra("dataUscita");
        dataRientro = (Date) getIntent().getSerializableExtra("dataRientro");
        numeroPrenotazione = getIntent().getStringExtra("numeroPrenotazione");
        prenotazioneDaModificare = (Prenotazione) getIntent().getSerializableExtra("prenotazioneDaModificare");

        prenotazioneBoxTelematico = vehicleAvailCurr.getBoxTelematicoPresente();

        utente = ((AppEvneNo) getApplicationContext()).getUtente();

        // Grouping and decimal symbols follow the default locale, and the integer part may be
        // empty: 0.5 formats as ".50 €" with a dot decimal separator, 1234.5 as "1,234.50 €".
        DecimalFormat df = new DecimalFormat("#,###.00 €");

        // Starts from the rate total and adds each charge that is selected and not already part of
        // the rate. For example, a rate of 200 with selected extras of 15 and 10 gives 225.
        float importo = vehicleAvailCurr.getRateTotalAmount();
        for(VehicleAvailCharge c : vehicleAvailCurr.getCharges()){
            if(c.isSelezionato() && !c.isIncludedInRate()){
                importo += c.getAmountPerDays();
            }
        }

        // The full total; for a modified reservation it becomes the balance below.
        this.totalePrenotazione = importo;

        TextView lblTotale = findViewById(R.id.lblTotalePrenotazione);

        AppEvneNo global = (AppEvneNo) getApplicationContext();
        CodicePromozionale cp = null;
        // A code is taken only if the user exists and has at least one; the current index must
        // point inside that list.
        if((global.getUtente() != null && global.getUtente().getCodiciPromozionali().size() > 0)) {
            cp = global.getUtente().getCodiciPromozionali().get(global.getUtente().getIndiceCodicePromozionaleCorrente());
        }

        //Con la tariffa segreta l'importo non viene mostrato
        if(cp != null && cp.isTariffaSegreta()) {
            tariffaSegreta = true;
        }
        if(prenotazioneDaModificare != null) {
            float importoPagato = 0F;
            // Preauthorizations are not counted as paid, so only real payments reduce the total.
            for(PrenotazionePagamento pagamento : prenotazioneDaModificare.getPrenotazionePagamenti()) {
                if(!pagamento.isPreautorizzazione()) {
                    importoPagato += pagamento.getImportoPagamento();
                }
            }
            //Se la prenotazione è già stata parzialmente pagata l'importo da pagare diventa
            //"totale prenotazione" - "importo già pagato"
            if(importoPagato > 0F) {
                // For example, a total of 225 with 100 already paid leaves 125 to show. If 300 was
                // paid, the result is -75, which the registration below records.
                importo -= importoPagato;
                this.totalePrenotazione = importo;
            }

            if(tariffaSegreta) {
                lblTotale.setText(getString(R.string.tariffa_segreta));
            }
            else {
                lblTotale.setText(getString(R.string.totale) + " " + df.format(importo));
            }
            if(importo < 0F && savedInstanceState == null) {
                //L'importo già pagato supera il nuovo totale: si registra un pagamento a importo negativo
                ViewGroup rootView = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
                // Runs as soon as the screen opens, with no user action, and not again when the
                // screen is recreated (e.g. rotated). It sends the negative balance.
                RegistraPagamentoPrenotazione registraPagamentoPrenotazione = new RegistraPagamentoPrenotazione(PrenotazionePagaRimessaDirettaActivity.this, rootView, numeroPrenotazione, "", "", "", importo, "", utente, false);
                registraPagamentoPrenotazione.execute();
            }
        } else {
            // New reservations have no payment history, so the full total is shown.
            if(tariffaSegreta) {
                lblTotale.setText(getString(R.string.tariffa_segreta));
            }
            else {
                lblTotale.setText(getString(R.string.totale) + " " + df.format(importo));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void btnRiepilogoAcquisto_Click(View v){
        // Recomputes the full rate-plus-extras total for the summary, independently of the field,
        // so a modified reservation's summary shows the full total rather than the balance.
        float totaleRate = vehicleAvailCurr.getRateTotalAmount();
        float totalePrenotazione;
        String messaggioServiziAggiuntivi = "";
        for(VehicleAvailCharge c : vehicleAvailCurr.getCharges()){
            if(c.isSelezionato() && !c.isIncludedInRate()){
                // Descriptions of the counted charges are appended one after another and prefixed
                // by a heading only when at least one exists.
                messaggioServiziAggiuntivi += c.getDescrizione();
                totaleRate += c.getAmountPerDays();
            }
        }
        if(messaggioServiziAggiuntivi.length() > 0){
            messaggioServiziAggiuntivi = getString(R.string.servizi_aggiuntivi) +
                    messaggioServiziAggiuntivi;
        }

        DecimalFormat df = new DecimalFormat("#,###.00 €");
        // Formats pickup and return as day/month/year with 24-hour time, e.g. 05/03/2024 14:30.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        if(tariffaSegreta) {
            // With a secret rate the summary still prints a total, formatted from zero.
            totalePrenotazione = 0F;
        }
        else {
            totalePrenotazione = totaleRate;
        }

        String messaggio = getString(R.string.categoria) +
                            " " +
                            "(" + vehicleAvailCurr.getVendorCarType() + ")" +
                            " " +
                            vehicleAvailCurr.getVehMakeModel() +
                            " " +
                            getString(R.string.o_similare) +
                            " - " +
                            getString(R.string.filiale_presa) +
                            ": " +
                            filialeUscita.getDescrizione() +
                            "  - " +
                            getString(R.string.filiale_consegna) +
                            " " +
                            filialeRientro.getDescrizione() +
                            " - " +
                            getString(R.string.data_presa) +
                            ": " +
                            sdf.format(dataUscita) +
                            " - " +
                            getString(R.string.data_consegna) +
                            ": " +
                            sdf.format(dataRientro) +
                            " - " +
                            getString(R.string.totale) +
                            ": " +
                            df.format(totalePrenotazione) + " " +
                            messaggioServiziAggiuntivi;
        MostraAlert(getString(R.string.riepilogo_acquisto), messaggio);
    }

    /**
     * Builds a cancellable dialog whose single close button just dismisses it; the summary button
     * is its caller.
     */
    private void MostraAlert(String titolo, String messaggio){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(messaggio);
        builder.setTitle(titolo);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(R.string.chiudi),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NUOVA_PRENOTAZIONE ) {
            if (resultCode == RESULT_OK) {
                // Only an OK result from the completion screen is forwarded, with its data, to
                // whoever opened this screen, and this screen closes; any other result leaves it
                // open.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    public void btnPagaOra_Click(View v){
        // The first child of the content view is the layout root that holds the loading and
        // payment panels the task toggles.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        // Sends the field value, so a modified, partly paid reservation pays only its balance;
        // card fields are passed as empty strings.
        RegistraPagamentoPrenotazione registraPagamentoPrenotazione = new RegistraPagamentoPrenotazione(PrenotazionePagaRimessaDirettaActivity.this, rootView, numeroPrenotazione, "", "", "", totalePrenotazione, "", utente, false);
        registraPagamentoPrenotazione.execute();
    }

    /**
     * Static nested task, so it holds no implicit reference to the activity; it gets the context,
     * root view and values it needs through the constructor.
     */
    private static class RegistraPagamentoPrenotazione extends AsyncTask<String, Void, String> {
        private Context context;
        private View rootView;
        private String numeroPrenotazione;
        private String numeroCarta;
        private String dataScadenza;
        private String nominativoCarta;
        private float importo;
        private String cvv;
        private Utente utente;
        private Boolean ricordaCC;

        /**
         * Runs on the calling thread before execute, showing the spinner and hiding the payment
         * panel so the button cannot be pressed again while the request is pending.
         */
        public RegistraPagamentoPrenotazione(Context ctx, View v, String numeroPrenotazione, String numeroCarta, String dataScadenza, String nominativoCarta, float importo, String cvv, Utente utente, boolean ricordaCC){
            this.context = ctx;
            this.rootView = v;
            this.numeroPrenotazione = numeroPrenotazione;
            this.numeroCarta = numeroCarta;
            this.dataScadenza = dataScadenza;
            this.nominativoCarta = nominativoCarta;
            this.importo = importo;
            this.cvv = cvv;
            this.utente = utente;
            this.ricordaCC = ricordaCC;

            RelativeLayout loadingPanel = v.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.VISIBLE);

            LinearLayout panel_paga_online = v.findViewById(R.id.panlePagaOnline);
            panel_paga_online.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String post = "";

            boolean registraPagamento = false;
            // The envelope is built only when the current promotional code's payment type is
            // direct remittance; otherwise post stays empty.
            if(utente.getCodiciPromozionali().size() > 0){
                CodicePromozionale cp = utente.getCodiciPromozionali().get(utente.getIndiceCodicePromozionaleCorrente());
                if(cp.getTipoPagamento() == TipoPagamento.PagamentoRimessaDiretta){
                    registraPagamento = true;
                }
            }

            if(registraPagamento){
                // SOAP 1.2 request with credentials, reservation number, amount and the code's
                // key; string values go through escapeXml. The amount uses String.valueOf on the
                // float, so 125 becomes "125.0" and -75 becomes "-75.0".
                post = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body>" +
                        "  <InserisciPagamentoRimessaSuPrenotazione xmlns=\"https://ws.carhire.example/\">" +
                        "<email_cliente>" +  escapeXml(this.utente.getEmail()) + "</email_cliente> " +
                        "<password_cliente>" +  escapeXml(this.utente.getPassword()) + "</password_cliente>" +
                        "<numero_prenotazione>" + escapeXml(this.numeroPrenotazione) + "</numero_prenotazione>" +
                        "<importo>" + String.valueOf(this.importo) + "</importo>"
                        + "<lrc>" + escapeXml(utente.getCodiciPromozionali().get(utente.getIndiceCodicePromozionaleCorrente()).getKey()) + "</lrc>"
                        + "</InserisciPagamentoRimessaSuPrenotazione>" +
                        "</soap12:Body>" +
                        "</soap12:Envelope>";
            }

            try {
                AppEvneNo appEvneNo = (AppEvneNo) context.getApplicationContext();
                String urlWebService = appEvneNo.getUrlNextRent() + "/wsMobile/wsMobile.asmx";
                URL obj = new URL(urlWebService);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) obj.openConnection();
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The SOAPAction header names the same operation as the body element, which the
                // service uses to dispatch the call.
                httpsURLConnection.setRequestProperty("SOAPAction", "https://ws.carhire.example/InserisciPagamentoRimessaSuPrenotazione");
                httpsURLConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
                wr.write(post.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // Lines are concatenated without their line breaks, which does not affect the XML
                // parsing later.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                System.out.println(response.toString());
                return response.toString();
            } catch(Exception e) {
                System.out.println(e.toString());
            }
            // Any failure ends here with an empty string, so onPostExecute restores the panels,
            // skips parsing and shows the connection error.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the panels hidden in the constructor can be restored
            // here whatever the outcome.
            super.onPostExecute(result);

            RelativeLayout loadingPanel = rootView.findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);

            LinearLayout panel_paga_online = rootView.findViewById(R.id.panlePagaOnline);
            panel_paga_online.setVisibility(View.VISIBLE);

            // The string holds the SOAP response. When it is empty, the connection error is shown.
            if(result.length() > 0){
                System.out.println(result);
                ElaboraEsito(result);
            }
            else {
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Ampersands are replaced first; otherwise the "&" introduced by later replacements would
         * be escaped again, turning "<" into "&amp;lt;". A null value becomes the text "null".
         */
        private static String escapeXml(Object value) {
            return String.valueOf(value)
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
        }

        /**
         * Walks the response with a namespace-aware pull parser and keeps the Codice attribute of
         * the last InserisciPagamentoRimessaSuPrenotazioneResult element found.
         */
        private void ElaboraEsito(String xml){
            try{
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                String esito = "";
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for non-tag events, but it is only compared inside the
                    // START_TAG branch.
                    String name = xpp.getName();
                    if(eventType == XmlPullParser.START_TAG) {
                        if(name.equalsIgnoreCase("InserisciPagamentoRimessaSuPrenotazioneResult")){
                            // Only the Codice attribute of the result element is read. If the
                            // element is absent, esito stays empty; if the attribute is absent,
                            // the value is null and the equals below throws, and the catch shows
                            // the connection error.
                            esito = xpp.getAttributeValue(null, "Codice");
                        }
                    }
                    eventType = xpp.next();
                }

                // Code "0" opens the completion screen; any other code leaves this screen as it
                // is, with the panels already restored.
                if(esito.equals("0")){
                    Intent myIntent = new Intent(context, CompletamentoPrenotazioneActivity.class);
                    myIntent.putExtra("numeroPrenotazione", numeroPrenotazione);
                    myIntent.putExtra("prenotazioneBoxTelematico", prenotazioneBoxTelematico);
                    ((Activity) context).startActivityForResult(myIntent, NUOVA_PRENOTAZIONE);
                }
                System.out.println(numeroPrenotazione);
            }
            catch (Exception ex) {
                System.out.println(ex.toString());
                // Any parsing failure, or a missing Codice attribute, is reported to the user as a
                // connection error.
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }
    }

}
