package com.evneno.evneno.contratti;

import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.core.contratti.Contratto;
import com.evneno.core.contratti.ContrattoConteggioRientro;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Chiude il contratto (ContrattoCheckIn) con il carburante al rientro e mostra i conteggi del
 * rientro. Il pulsante torna con RESULT_OK; con un errore si mostra la sua Descrizione e si torna
 * indietro alla lista di controllo.
 */
public class ConfermaChiusuraActivity extends AppCompatActivity {

    private Contratto contratto;
    private int carburanteCorrente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conferma_chiusura);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contratto = (Contratto) getIntent().getSerializableExtra("contratto");
        carburanteCorrente = getIntent().getIntExtra("carburanteCorrente", 0);

        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        Utente utente = ((AppEvneNo) getApplicationContext()).getUtente();
        if (utente != null) {
            new ChiudiContratto(utente.getEmail(), utente.getPassword(), contratto.getCodice(), carburanteCorrente, this, rootView).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void btnFine_Click(View v) {
        setResult(RESULT_OK);
        finish();
    }

    private static class ChiudiContratto extends AsyncTask<String, Void, String> {
        private String email;
        private String password;
        private long codiceContratto;
        private int carburanteRientro;
        private Context context;
        private View rootView;

        public ChiudiContratto(String email, String password, long codiceContratto, int carburanteRientro, Context context, View rootView) {
            this.email = email;
            this.password = password;
            this.codiceContratto = codiceContratto;
            this.carburanteRientro = carburanteRientro;
            this.context = context;
            this.rootView = rootView;
            ((RelativeLayout) rootView.findViewById(R.id.loadingPanel)).setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... args) {
            String passwordNascosta = this.password;
            try {
                passwordNascosta = URLEncoder.encode(passwordNascosta, "UTF-8");
            } catch (Exception e) {
                passwordNascosta = this.password;
            }

            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    "<soap12:Body>" +
                    "<ContrattoCheckIn xmlns=\"https://ws.example/\">" +
                    "<email_cliente>" + TextUtils.htmlEncode(email) + "</email_cliente>" +
                    "<password_cliente>" + passwordNascosta + "</password_cliente>" +
                    "<codice_contratto>" + codiceContratto + "</codice_contratto>" +
                    "<carburante_rientro>" + carburanteRientro + "</carburante_rientro>" +
                    "</ContrattoCheckIn>" +
                    "</soap12:Body>" +
                    "</soap12:Envelope>";
            try {
                Date now = new Date();
                String url = ((AppEvneNo) context.getApplicationContext()).getUrlNextRent() + "/wsMobile/wsMobile.asmx?id=" + now.getTime();
                HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "https://ws.example/ContrattoCheckIn");
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(xml.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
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

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ((RelativeLayout) rootView.findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
            if (result.length() > 0) {
                ElaboraEsito(result);
            } else {
                mostraErrore(context.getString(R.string.errore_connessione));
            }
        }

        private void mostraErrore(String descrizione) {
            TextView lblErroreChiusura = (TextView) rootView.findViewById(R.id.lblErroreChiusura);
            lblErroreChiusura.setText(descrizione);
            lblErroreChiusura.setVisibility(View.VISIBLE);
        }

        private void ElaboraEsito(String sXML) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(sXML));

                // -1: nessun elemento di esito letto, trattato come errore.
                int codice = -1;
                String descrizione = "";
                ArrayList<ContrattoConteggioRientro> conteggi = new ArrayList<>();

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tagName.equalsIgnoreCase("ContrattoCheckInResult")) {
                            codice = Integer.parseInt(xpp.getAttributeValue(null, "Codice"));
                            descrizione = xpp.getAttributeValue(null, "Descrizione");
                        }
                        if (tagName.equalsIgnoreCase("ContrattoConteggioRientro")) {
                            ContrattoConteggioRientro conteggio = new ContrattoConteggioRientro();
                            conteggio.setDescrizione(xpp.getAttributeValue(null, "Descrizione"));
                            conteggio.setImporto(Double.parseDouble(xpp.getAttributeValue(null, "Importo")));
                            conteggi.add(conteggio);
                        }
                    }
                    eventType = xpp.next();
                }

                if (codice != 0) {
                    mostraErrore(descrizione);
                } else {
                    ((ListView) rootView.findViewById(R.id.listViewConteggi)).setAdapter(new ListConteggiRientroAdapter(context, conteggi));
                    ((LinearLayout) rootView.findViewById(R.id.panelConteggi)).setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
}
