/*
 * Fetches the logged-in customer's past rentals from a SOAP web service and lists them. onCreate
 * reads the user from the application object and starts CaricaContratti. That task's constructor
 * shows the loading panel and hides the list, then the request runs off the UI thread.
 * doInBackground calls richiestaStoricoContratti, which posts the request and returns the whole
 * response body as one string. onPostExecute hides the panel, parses that string with
 * leggiContratti and binds the contracts to the list. The parsed list is kept in a static field,
 * shared by every instance of the activity.
 */
package com.evneno.evneno.contratti;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.core.contratti.Contratto;
import com.evneno.core.contratti.ContrattoCostoExtra;
import com.evneno.core.contratti.ContrattoPagamento;
import com.evneno.core.mezzi.MezzoDanno;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Shows the rental history of the logged-in customer, loaded from the
 * web service. Touching an item opens a {@link ContrattoStoricoActivity}
 * with the contract details.
 */
public class StoricoNoleggiActivity extends AppCompatActivity {

    /**
     * The user taken from the application object; only its email and password are used, as the
     * credentials sent with the request.
     */
    private Utente utente;
    /**
     * Static, so it outlives any single activity instance. It is assigned only in CaricaContratto,
     * from leggiContratti, and is null when the response held no completed contract.
     */
    private static ArrayList<Contratto> contratti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storico_noleggi);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The first child of the content frame is the root of activity_storico_noleggi. It is
        // handed to the task, which finds the loading panel and the list through it.
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        final ViewGroup viewGroup = (ViewGroup) vg.getChildAt(0);

        AppEvneNo appState = ((AppEvneNo)getApplicationContext());
        // When the application holds no user, nothing is loaded, and lblNonSeiLoggato keeps the
        // visibility set in the layout.
        if(appState.getUtente() != null){
            utente = appState.getUtente();
            TextView lblNonSeiLoggato = (TextView)findViewById(R.id.lblNonSeiLoggato);
            if(utente == null){
                lblNonSeiLoggato.setVisibility(View.VISIBLE);
            }else{
                lblNonSeiLoggato.setVisibility(View.GONE);
                // The activity itself is passed as the Context, which the task uses both for the
                // error toast and for starting the details activity.
                CaricaContratti caricaContratti = new CaricaContratti(utente.getEmail(),utente.getPassword(), StoricoNoleggiActivity.this, viewGroup);
                // No arguments are given, because doInBackground ignores its args and uses the
                // fields set in the constructor.
                caricaContratti.execute();
            }
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        // Items other than Up fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A static nested task holds no implicit reference to the activity, so everything it needs is
     * passed in explicitly. Its String result is the raw response body.
     */
    private static class CaricaContratti extends AsyncTask<String, Void, String>
    {
        private String email;
        private String password;
        private Context context;
        private View rootView;
        private Utente utente = null;

        public CaricaContratti(String email, String password, Context context, View view){
            super();
            this.email = email;
            this.password = password;
            this.context= context;
            this.rootView = view;
            // The constructor runs on the thread that creates the task, here the UI thread in
            // onCreate, so the loading state is shown before the request starts.
            RelativeLayout panel = rootView.findViewById(R.id.loadingPanel);
            panel.setVisibility(View.VISIBLE);
            ListView lstViewContratti = rootView.findViewById(R.id.listViewContratti);
            lstViewContratti.setVisibility(View.GONE);
        }

        protected String doInBackground(String... args)
        {
            // Runs on a worker thread, because Android throws NetworkOnMainThreadException for
            // network calls on the UI thread.
            return richiestaStoricoContratti(context, email, password);
        }


        /**
         * Runs on the UI thread. The list is made visible whatever the result, so after a failure
         * it stays empty and the connection error is shown.
         */
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            RelativeLayout panel = rootView.findViewById(R.id.loadingPanel);
            panel.setVisibility(View.GONE);
            ListView lstViewContratti = rootView.findViewById(R.id.listViewContratti);
            lstViewContratti.setVisibility(View.VISIBLE);
            // result is never null, since the request method returns "" on any exception. An empty
            // response body is therefore also reported as a connection error.
            if(result.length() > 0){
                CaricaContratto(result);
            }else{
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }


        /**
         * An exception while reading ends the whole parse: no adapter is set.
         */
        private void CaricaContratto(String xml){
            try
            {
                // Assigns the shared static field. A null result returns before any adapter is
                // set, so the list stays visible but empty.
                contratti = leggiContratti(xml);

                final ListView listViewRA = rootView.findViewById(R.id.listViewContratti);
                if(contratti == null){
                    return;
                }
                listViewRA.setAdapter(new ListStoricoContrattiAdapter(context, contratti));
                listViewRA.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Open the details of the selected contract
                        Contratto contratto = (Contratto) listViewRA.getItemAtPosition(position);
                        Intent intent = new Intent(context, ContrattoStoricoActivity.class);
                        // Passing an object as an extra needs a Serializable or Parcelable
                        // overload of putExtra, so Contratto must be one of those types.
                        intent.putExtra("contratto", contratto);
                        context.startActivity(intent);
                    }
                });
            }catch(Exception e2){
                // The error is only printed. The user sees an empty list and no toast.
                System.out.println(e2.toString());

            }
        }
    }

    /**
     * The getStoricoContratti request for the customer; "" on any error. The contracts section and
     * the issued-contract screen send it too.
     */
    static String richiestaStoricoContratti(Context context, String email, String password)
    {
        // The password is URL-encoded rather than XML-escaped; for example "a b&c" becomes
        // "a+b%26c", which holds no XML special characters. If encoding throws, the raw password
        // is used.
        String passwordNascosta = password;
        try {
            passwordNascosta = URLEncoder.encode(passwordNascosta, "UTF-8");
        }catch(Exception e){
            passwordNascosta = password;
        }

        // The email is escaped with htmlEncode, so "a&b@x" becomes "a&amp;b@x" and cannot break
        // the envelope.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                " <soap12:Body>" +
                " <getStoricoContratti xmlns=\"https://ws.carhire.example/\">" +
                "<email_cliente>" + TextUtils.htmlEncode(email) + "</email_cliente><password_cliente>"+passwordNascosta+"</password_cliente> " +
                "</getStoricoContratti>" +
                " </soap12:Body>" +
                " </soap12:Envelope>";
        try {
            Date now = new Date();
            // The base URL comes from the application object. The current time in milliseconds is
            // appended as id, so each request has a different query string.
            String url = ((AppEvneNo)context.getApplicationContext()).getUrlNextRent() + "/wsMobile/wsMobile.asmx?id=" + now.getTime();
            URL obj = new URL(url);
            // The cast requires an https URL. With an http base URL it throws ClassCastException,
            // which is caught below, and the method returns "".
            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "https://ws.carhire.example/getStoricoContratti");
            // setDoOutput allows a request body; writing to getOutputStream sends the envelope
            // before the response is read.
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(xml.getBytes("UTF-8"));
            wr.flush();
            wr.close();


            // getInputStream throws for an HTTP error status such as 500, so an error response
            // yields "" and its body is never read. The reader decodes with the platform default
            // charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line terminators, so the lines are joined with nothing between them.
            // The parser still reads the markup, but any text that spans lines loses its newlines.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            return response.toString();
        } catch (Exception e1) {
            System.out.println(e1.toString());
        }
        return "";
    }

    /**
     * Each ContrattoMobile start tag begins a contract. Damage, payment and cost tags that
     * follow are attached to it. The contract is added to the list at its end tag. An
     * exception not caught inside ends the whole parse and is thrown. Null when no contract is
     * completed.
     */
    static ArrayList<Contratto> leggiContratti(String xml) throws Exception
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns local names without prefixes.
        // getAttributeValue(null, ...) matches unprefixed attributes.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        xpp.setInput(new StringReader(xml));

        Contratto contratto = null;
        // Created only at the first ContrattoMobile end tag, so a response with no contracts
        // yields null rather than an empty list.
        ArrayList<Contratto> contratti = null;

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            // getName is null for text and document events, but it is dereferenced only in the
            // START_TAG and END_TAG cases, where it is set.
            String node = xpp.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (node.equalsIgnoreCase("ContrattoMobile"))
                    {
                        contratto = new Contratto();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        // valueOf throws NumberFormatException if the attribute is missing or not
                        // numeric, and that ends the whole parse.
                        contratto.setCodice(Long.valueOf(xpp.getAttributeValue(null,"Codice")));
                        contratto.setNumeroContratto(Long.valueOf(xpp.getAttributeValue(null, "NumeroContratto")));
                        contratto.setCodiceFilialeUscita(Long.valueOf(xpp.getAttributeValue(null, "CodiceFilialeUscita")));
                        contratto.setSiglaFilialeUscita(xpp.getAttributeValue(null, "SiglaFilialeUscita"));
                        contratto.setDescrizioneFilialeUscita(xpp.getAttributeValue(null, "DescrizioneFilialeUscita"));

                        contratto.setCodiceFilialePrevistoRientro(Long.valueOf(xpp.getAttributeValue(null, "CodiceFilialePrevistoRientro")));
                        contratto.setSiglaFilialePrevistoRientro(xpp.getAttributeValue(null, "SiglaFilialePrevistoRientro"));
                        contratto.setDescrizioneFilialePrevistoRientro(xpp.getAttributeValue(null, "DescrizioneFilialePrevistoRientro"));
                        // Dates may come with or without milliseconds
                        try{
                            contratto.setDataUscita(format.parse(xpp.getAttributeValue(null, "DataUscita")));
                        }catch(Exception error){

                        }
                        // This is reached only when the first parse failed. parse(String) may
                        // leave trailing text unread, so a value with milliseconds already
                        // succeeds with the shorter pattern. A missing attribute fails both
                        // patterns and leaves the date null.
                        if(contratto.getDataUscita() == null){
                            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            try{
                                contratto.setDataUscita(format.parse(xpp.getAttributeValue(null, "DataUscita")));
                            }catch(Exception error){

                            }
                            // Resets the pattern so the next date is tried without milliseconds
                            // first, as this one was.
                            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        }
                        try{
                            contratto.setDataPrevistoRientro(format.parse(xpp.getAttributeValue(null, "DataPrevistoRientro")));
                        }catch(Exception error){

                        }
                        if(contratto.getDataPrevistoRientro() == null) {
                            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            try {
                                contratto.setDataPrevistoRientro(format.parse(xpp.getAttributeValue(null, "DataPrevistoRientro")));
                            } catch (Exception error) {

                            }
                            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        }
                        contratto.setCodiceMezzo(Long.parseLong(xpp.getAttributeValue(null, "CodiceMezzo")));
                        contratto.setTargaMezzo(xpp.getAttributeValue(null, "TargaMezzo"));
                        contratto.setDescrizioneMezzo(xpp.getAttributeValue(null, "DescrizioneMezzo"));
                        contratto.setCodiceCategoriaMezzo(Long.parseLong(xpp.getAttributeValue(null, "CodiceCategoriaMezzo")));
                        contratto.setDescrizioneCategoriaMezzo(xpp.getAttributeValue(null, "DescrizioneCategoriaMezzo"));
                        // parseDouble throws NullPointerException on a missing attribute, while
                        // parseInt throws NumberFormatException. Either one ends the parse.
                        contratto.setTotaleImponibile(Double.parseDouble(xpp.getAttributeValue(null, "TotaleImponibile")));
                        contratto.setTotaleIva(Double.parseDouble(xpp.getAttributeValue(null, "TotaleIva")));
                        contratto.setStato(Integer.parseInt(xpp.getAttributeValue(null, "Stato")));
                        contratto.setDescrizioneStato(xpp.getAttributeValue(null, "DescrizioneStato"));

                        contratto.setAlimentazioneMezzo(xpp.getAttributeValue(null, "AlimentazioneMezzo"));
                        // Attribute names are matched exactly and case-sensitively against the
                        // response.
                        contratto.setSerbatoioMezzo(Integer.parseInt(xpp.getAttributeValue(null, "DimensioneSerbatioMezzo")));
                        contratto.setKmUscita(Integer.parseInt(xpp.getAttributeValue(null, "KmUscita")));
                        contratto.setSerbatoioUscita(Integer.parseInt(xpp.getAttributeValue(null, "SerbatoioUscita")));
                        contratto.setDurataNoleggio(Double.parseDouble(xpp.getAttributeValue(null, "DurataNoleggio")));
                        contratto.setFranchigiaFurto(Float.parseFloat(xpp.getAttributeValue(null, "FranchigiaFurto")));
                        contratto.setFranchigiaDanni(Float.parseFloat(xpp.getAttributeValue(null, "FranchigiaDanni")));

                        contratto.setKmRientro(Integer.parseInt(xpp.getAttributeValue(null, "KmRientro")));
                        contratto.setSerbatoioRientro(Integer.parseInt(xpp.getAttributeValue(null, "SerbatoioRientro")));

                        contratto.setDurataNoleggio(Double.parseDouble(xpp.getAttributeValue(null, "DurataNoleggio")));

                        // parseBoolean returns false for a missing attribute or for any text other
                        // than "true" in any case, so this line never throws.
                        contratto.setTariffaSegreta(Boolean.parseBoolean(xpp.getAttributeValue(null, "TariffaRiservata")));
                    }

                    // Matched case-sensitively with equals, unlike ContrattoMobile. A damage read
                    // while no contract is open is built and then dropped.
                    if(node.equals("MezzoCheckMobile")){
                        MezzoDanno danno = new MezzoDanno();
                        // This block has no try, so a non-numeric NumeroDanno ends the whole
                        // parse.
                        danno.setPosizione(Integer.parseInt(xpp.getAttributeValue(null, "NumeroDanno")));
                        danno.setNote(xpp.getAttributeValue(null, "DescrizioneDanno"));
                        if(contratto != null) {
                            if (contratto.getMezzoDanni() == null) {
                                contratto.setMezzoDanni(new ArrayList<MezzoDanno>());
                            }
                            contratto.getMezzoDanni().add(danno);
                        }
                    }

                    // Everything here is inside a try. A payment with a bad number, or one outside
                    // a contract, where getPagamenti throws NullPointerException, is skipped
                    // quietly.
                    if(node.equals("PagamentoMobile")){
                        try {
                            ContrattoPagamento contrattoPagamento = new ContrattoPagamento();
                            contrattoPagamento.setCodice(Long.parseLong(xpp.getAttributeValue(null, "Codice")));
                            contrattoPagamento.setCodiceAnagraficaPagamento(Integer.parseInt(xpp.getAttributeValue(null, "CodiceAnaGraficaPagamento")));
                            contrattoPagamento.setDescrizionePagamento(xpp.getAttributeValue(null, "DescrizionePagamento"));
                            contrattoPagamento.setDescrizioneAggiuntivaPagamento(xpp.getAttributeValue(null, "DescrizioneAggiuntivaPagamento"));
                            contrattoPagamento.setImportoPagamento(Double.parseDouble(xpp.getAttributeValue(null, "ImportoPagamento")));
                            // Payment dates try the milliseconds pattern first and fall back to
                            // the shorter one only if that throws. If both fail, the date stays
                            // unset.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            try {
                                contrattoPagamento.setDataPagamento(format.parse(xpp.getAttributeValue(null, "DataPagamento")));
                            } catch (Exception error) {
                                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                try {
                                    contrattoPagamento.setDataPagamento(format.parse(xpp.getAttributeValue(null, "DataPagamento")));
                                } catch (Exception e) {

                                }
                            }
                            if (contratto.getPagamenti() == null) {
                                contratto.setPagamenti(new ArrayList<ContrattoPagamento>());
                            }
                            contratto.getPagamenti().add(contrattoPagamento);
                        }catch(Exception er){

                        }
                    }

                    // Unlike payments, a cost outside a contract or with an unparsable
                    // number ends the whole parse: the exception goes to the caller.
                    if(node.equals("ContrattoMobileCosto")){
                        ContrattoCostoExtra contrattoCostoExtra = new ContrattoCostoExtra();
                        contrattoCostoExtra.setCodiceCosto(Integer.parseInt(xpp.getAttributeValue(null, "CodiceCosto")));
                        contrattoCostoExtra.setDescrizioneCosto(xpp.getAttributeValue(null, "Descrizione"));
                        // Every cost read from the history is marked as selected.
                        contrattoCostoExtra.setSelezionato(true);
                        contrattoCostoExtra.setImportoLordo(Double.parseDouble(xpp.getAttributeValue(null, "ImportoLordo")));
                        contrattoCostoExtra.setAptIncluso(Boolean.parseBoolean(xpp.getAttributeValue(null, "AptIncluso")));
                        contrattoCostoExtra.setMaxAddebito(Double.parseDouble(xpp.getAttributeValue(null, "MaxAddebito")));
                        contrattoCostoExtra.setTipoCosto(Integer.parseInt(xpp.getAttributeValue(null, "TipoCosto")));

                        if (contratto.getCostiExtra() == null) {
                            contratto.setCostiExtra(new ArrayList<ContrattoCostoExtra>());
                        }
                        contratto.getCostiExtra().add(contrattoCostoExtra);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // The contract is non-null here, because its start tag built it; a start tag
                    // that threw would already have ended the parse.
                    if (node.equalsIgnoreCase("ContrattoMobile")) {
                        if (contratti == null) {
                            contratti = new ArrayList<>();
                        }
                        contratti.add(contratto);
                        // Cleared so that tags arriving between this contract and the next are not
                        // attached to it: damages are dropped and payments are skipped.
                        contratto = null;
                    }
                    break;
            }
            // Only START_TAG and END_TAG events are acted on. Text events are passed over, since
            // all the data is carried in attributes.
            eventType = xpp.next();
        }
        // Returns either null or a list with at least one contract.
        return contratti;
    }
}
