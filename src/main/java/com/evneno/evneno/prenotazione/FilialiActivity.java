/*
 * Lets the user pick a branch for pickup or return and hands it back to the calling activity as a
 * result. onCreate reads the operation and the van/elefast filters from the launching intent, sets
 * up the search box, then starts DownloadWebPageTask, which posts a SOAP location search on a
 * background thread and returns the raw response text. Back on the UI thread, CaricaFiliali parses
 * that text into the shared filiali list, applies the van and then the elefast filter, and binds
 * the list. The search listener later filters the same filiali list by description. Tapping a row
 * returns the chosen Filiale with RESULT_OK and closes the screen.
 */
package com.evneno.evneno.prenotazione;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Filiale;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FilialiActivity extends AppCompatActivity {

    /**
     * Operation code for choosing the pickup branch; it is also the default when the intent has no
     * "Operazione" extra, so every other value is treated as the return branch.
     */
    private static final int FILIALE_OUT=0;
    private int operazioneCorrente;
    /**
     * Filled by CaricaFiliali and then replaced by filtered copies; the search listener reads it,
     * so a query typed before the download finishes matches nothing.
     */
    private ArrayList<Filiale> filiali=new ArrayList<>();
    private SearchView search;
    /**
     * Filters taken from the launching intent: when true, only branches flagged for van or for
     * elefast survive parsing; with both true only branches flagged for both remain.
     */
    private boolean locations_elefast, locations_van;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fililali);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        operazioneCorrente = getIntent().getIntExtra("Operazione", FILIALE_OUT);
        locations_van = getIntent().getBooleanExtra("van", false);
        locations_elefast = getIntent().getBooleanExtra("elefast", false);
        // The title depends only on whether the operation is the pickup code; any other value
        // shows the return title.
        if (operazioneCorrente == FILIALE_OUT) {
            setTitle(R.string.filiale_presa);
        } else {
            setTitle(R.string.filiale_consegna);
        }
        // The custom action bar view is inflated with the bar's themed context so it picks up the
        // bar's styling.
        LayoutInflater inflator = (LayoutInflater) supportActionBar.getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_filiali, null);
        supportActionBar.setCustomView(v);
        supportActionBar.setDisplayShowCustomEnabled(true);

        search=findViewById(R.id.search);
        search.setFocusable(true);
        search.setIconified(true);

        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
            }
        });

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Returning false lets the SearchView go on with its default submit handling after
                // the toast.
                Toast.makeText(getBaseContext(), queryText, Toast.LENGTH_SHORT).show();
                return false;
            }
            public boolean onQueryTextChange(String newText) {
                // Case-insensitive substring match of the description against the whole filiali
                // list, not the rows on screen; for example "rom" matches "ROMA TERMINI", and an
                // empty query matches every branch. A new adapter is built on each keystroke, and
                // because filiali already holds the filtered list, the van/elefast filters carry
                // over.
                ArrayList<Filiale> listfiliali=new ArrayList<>();
                for(Filiale f:filiali)
                {
                    if(f.getDescrizione().toUpperCase().contains(newText.toUpperCase()))
                        listfiliali.add(f);
                }
                final ListView listViewRA = findViewById(R.id.listViewFiliali);
                // locations_van is passed as the logo-hiding flag, so when the screen is opened
                // for vans no row shows the elefast logo.
                listViewRA.setAdapter(new ListFilialiAdapter(getBaseContext(), listfiliali, locations_van));
                return false;
            }
        });
        // The argument is ignored; doInBackground builds the URL from the application object.
        new DownloadWebPageTask().execute("");
    }

    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls)  {

            // The application object supplies both the logged-in user, for the promotional code,
            // and the base URL of the service.
            final AppEvneNo app=(AppEvneNo)getApplicationContext();
            // The CodeContext attribute is added only when a user is logged in and has at least
            // one promotional code, using the key at the user's current code index; otherwise
            // CodeRef carries only the wildcard location code.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
                    "xmlns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:ns2=\"https://service.example\">\n" +
                    "<SOAP-ENV:Body><ns2:OTA_VehLocSearchRS><OTA_VehLocSearchRQ xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"0\"><POS xmlns=\"http://www.opentravel.org/OTA/2003/05\"><Source><RequestorID ID_Context=\"ios\" MessagePassword=\"YOUR_MESSAGE_PASSWORD\" /></Source></POS><VehLocSearchCriterion Ranking=\"-1\" xmlns=\"http://www.opentravel.org/OTA/2003/05\"><Address><CityName>Rome</CityName></Address><CodeRef LocationCode=\"*\" "+
                    (app.getUtente()!=null && app.getUtente().getCodiciPromozionali().size()>0?" CodeContext=\""+app.getUtente().getCodiciPromozionali().get(app.getUtente().getIndiceCodicePromozionaleCorrente()).getKey()+"\"":"")+"/></" +
                    "VehLocSearchCriterion></OTA_VehLocSearchRQ></ns2:OTA_VehLocSearchRS></SOAP-ENV:Body>\n" +
                    "</SOAP-ENV:Envelope>\n";

            try {
                URL url = new URL(app.getUrlNextRent()+"/WebServices/nextRentOTAService.asmx");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "https://service.example/OTA_VehLocSearchRS");
                // getOutputStream fails unless output is enabled here, so this must come before
                // the body is written.
                conn.setDoOutput(true);

                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                // The body is encoded as UTF-8 to match the charset declared in the Content-Type
                // header.
                outputStream.write(xml.getBytes("UTF-8"));
                outputStream.flush();
                outputStream.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String inputLine;
                StringBuffer baseRxml = new StringBuffer();
                // readLine strips line breaks, so the whole response is joined onto one line
                // before parsing; text that spanned several lines loses its breaks.
                while ((inputLine = in.readLine()) != null) {
                    baseRxml.append(inputLine);
                }
                in.close();
                conn.disconnect();
                System.out.println(baseRxml.toString());
                return baseRxml.toString();

            } catch (Exception e) {
                // Network and HTTP errors all end up as "", which onPostExecute reports as a
                // connection error.
                return "";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result skips parsing. The list stays empty and the connection error is shown.
            if(result.length()>0) {
                CaricaFiliali(result);
            } else {
                Toast.makeText(getBaseContext(),R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
            // The loading panel is hidden on success and on failure alike, since CaricaFiliali
            // catches its own errors.
            RelativeLayout loadingPanel = findViewById(R.id.loadingPanel);
            loadingPanel.setVisibility(View.GONE);
        }

        /**
         * Builds one Filiale per LocationDetail element: its start tag creates the branch with
         * code, airport flag and name from attributes, nested start tags fill phone, coordinates
         * and RefPoint flags, and the text held in valore is stored when AddressLine, CityName,
         * PostalCode or RefPoint closes. The branch joins filiali when LocationDetail closes.
         */
        private void CaricaFiliali(String result)
        {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(result));
                int eventType = xpp.getEventType();

                Filiale filiale=null;
                // Holds the latest text event; end tags read it, so an element with no text of its
                // own gets whatever text came before it.
                String valore="";

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for TEXT events, but name is only used in the two tag cases.
                    String name=xpp.getName();
                    switch(eventType) {
                        case XmlPullParser.START_TAG:
                            // In namespace-aware mode getName gives the local name, so tags match
                            // whatever prefix the response uses, and case is ignored.
                            if(name.equalsIgnoreCase("LocationDetail")) {
                                filiale = new Filiale();
                                filiale.setCodice(xpp.getAttributeValue(null, "Code"));
                                filiale.setInAeroporto(Boolean.parseBoolean(xpp.getAttributeValue(null,"AtAirport")));
                                filiale.setDescrizione(xpp.getAttributeValue(null,"Name"));
                            }
                            if(name.equalsIgnoreCase("Telephone"))
                                filiale.setTelefono(xpp.getAttributeValue(null,"PhoneNumber"));
                            if(name.equalsIgnoreCase("Position")) {
                                filiale.setLatitudine(Double.parseDouble(xpp.getAttributeValue(null,"Latitude")));
                                filiale.setLongitudine(Double.parseDouble(xpp.getAttributeValue(null,"Longitude")));
                            }
                            if(name.equalsIgnoreCase("RefPoint")) {
                                // With several RefPoint elements in one branch, each overwrites
                                // the virtual and van flags, so the last one decides.
                                filiale.setVirtuale(xpp.getAttributeValue(null,"RefPointType").equalsIgnoreCase("Virtual"));
                                filiale.setVanAbilitati(xpp.getAttributeValue(null,"Name").equalsIgnoreCase("VAN"));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if(name.equalsIgnoreCase("LocationDetail"))
                                filiali.add(filiale);
                            else
                            if(name.equalsIgnoreCase("AddressLine"))
                                filiale.setIndirizzo(valore);
                            else
                            if(name.equalsIgnoreCase("CityName"))
                                filiale.setCitta(valore);
                            else
                            if(name.equalsIgnoreCase("PostalCode"))
                                filiale.setCap(valore);
                            else
                            if(name.equalsIgnoreCase("RefPoint"))
                                // the RefPoint text marks locations enabled for Elefast
                                filiale.setElefastAbilitato(valore.equalsIgnoreCase("ELEFAST"));
                            break;
                        case XmlPullParser.TEXT:
                            // Every text event, whitespace between tags included, replaces valore.
                            valore=xpp.getText();
                            System.out.println(valore);
                            break;
                    }
                    eventType = xpp.next();
                }
                final ListView listViewRA = findViewById(R.id.listViewFiliali);
                // Each filter replaces filiali with a new list, so the search listener afterwards
                // only ever sees the filtered branches.
                if(locations_van) {
                    ArrayList<Filiale> f = new ArrayList<>();
                    for (Filiale fi : filiali) {
                        if (fi.isVanAbilitati())
                            f.add(fi);
                    }
                    filiali= f;
                }
                if(locations_elefast) {
                    ArrayList<Filiale> f = new ArrayList<>();
                    for (Filiale fi : filiali) {
                        if (fi.isElefastAbilitato())
                            f.add(fi);
                    }
                    filiali= f;
                }
                listViewRA.setAdapter(new ListFilialiAdapter(getBaseContext(), filiali, locations_van));
                listViewRA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        Intent intent = new Intent();
                        // Reads from whichever adapter the list holds now, so after a search the
                        // tapped position maps to the filtered branch.
                        Filiale f = (Filiale) listViewRA.getItemAtPosition(position);
                        // Pickup choices come back under "filiale_uscita" and return choices under
                        // "filiale_rientro"; the caller must read the key matching the operation
                        // it asked for.
                        if(operazioneCorrente==FILIALE_OUT) {
                            intent.putExtra("filiale_uscita", f);
                            setResult(RESULT_OK, intent);
                        }
                        else
                        {
                            intent.putExtra("filiale_rientro", f);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                });

            } catch (Exception e) {
                // Any parsing error, such as an unparsable coordinate, lands here before the
                // adapter is set, so the list stays empty even if some branches were already
                // added.
                Toast.makeText(getBaseContext(),R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The up arrow enabled in onCreate closes the screen without setting a result, so the caller
     * receives RESULT_CANCELED.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    }
