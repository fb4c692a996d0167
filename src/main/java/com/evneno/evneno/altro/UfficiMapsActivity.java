/*
 * Shows the locations returned by a SOAP vehicle-location search as markers on a Google map.
 * onCreate asks for the map asynchronously and reads an optional branch code from the intent.
 * onMapReady stores the map and only then starts DownloadWebPageTask, so mMap is already set when
 * results arrive. The task posts a fixed request in the background, then on the UI thread parses
 * the XML reply into Filiale objects in the shared filiali list, adds one marker per entry and
 * positions the camera. A network failure and a parse error end in the same connection-error
 * toast.
 */
package com.evneno.evneno.altro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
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

public class UfficiMapsActivity extends AppCompatActivity implements OnMapReadyCallback
{
    /**
     * Set once in onMapReady and used only after the download finishes, which is always later
     * because the task is started from onMapReady.
     */
    private GoogleMap mMap;
    /**
     * Filled by CaricaFiliali while parsing; markers are added only after the whole document has
     * been read.
     */
    private ArrayList<Filiale> filiali = new ArrayList<>();
    /**
     * Code of the branch to centre on; may be null when the intent carries no such extra, a case
     * the camera check below allows for.
     */
    private String codice_filiale = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uffici_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is delivered through this callback, and that callback is what starts the
        // download.
        mapFragment.getMapAsync(this);

        codice_filiale = getIntent().getStringExtra("codice_filiale");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        // The task takes its own copy of the branch code as it is at this moment.
        new DownloadWebPageTask(codice_filiale).execute();

    }

    /**
     * Returns the raw response body on success or an empty string on any exception; onPostExecute
     * tells the two apart by length alone.
     */
    private class DownloadWebPageTask extends AsyncTask<String, Void, String>
    {
        private String codice_filiale;
        public DownloadWebPageTask(String codice_filiale)
        {
            this.codice_filiale = codice_filiale;
        }


        protected String doInBackground(String... urls)
        {
            try
            {
                // The service path is appended to a base URL held by the application object, so
                // the host depends on that setting.
                String urlWebService = ((AppEvneNo)getApplicationContext()).getUrlNextRent() + "/WebServices/nextRentOTAService.asmx";

                URL url = new URL(urlWebService);
                HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The SOAP endpoint dispatches on this header, which has to agree with the
                // operation element in the body.
                connection.setRequestProperty("SOAPAction", "https://service.example/OTA_VehLocSearchRS");
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // The search criteria are fixed in the body, so every run returns the same set of
                // locations regardless of the branch code passed in.
                String inputSOAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
                        "xmlns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:ns2=\"https://service.example\">\n" +
                        "<SOAP-ENV:Body><ns2:OTA_VehLocSearchRS><OTA_VehLocSearchRQ xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "Version=\"0\"><POS xmlns=\"http://www.opentravel.org/OTA/2003/05\">" +
                        "<Source><RequestorID ID_Context=\"ios\" MessagePassword=\"YOUR_MESSAGE_PASSWORD\" /></Source></POS>" +
                        "<VehLocSearchCriterion Ranking=\"-1\" xmlns=\"http://www.opentravel.org/OTA/2003/05\">" +
                        "<Address><CityName>Rome</CityName></Address><CodeRef LocationCode=\"*\" /></VehLocSearchCriterion></OTA_VehLocSearchRQ></ns2:OTA_VehLocSearchRS></SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n";
                // Encoded as UTF-8 to match the charset declared in the Content-Type header.
                wr.write(inputSOAP.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Lines are joined with no separator, so line breaks from the reply disappear; an
                // HTTP error status makes getInputStream throw, which ends in the catch below.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuffer response = new StringBuffer();
                while((line = in.readLine())!=null)
                {
                    response.append(line);
                }

                in.close();
                System.out.println(response.toString());
                return response.toString();
            }
            catch (Exception e)
            {
                // The empty string is the failure signal checked in onPostExecute.
                return "";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Any non-empty body, even one that is not valid XML, goes to the parser, and a parse
            // failure then shows the same error toast.
            if (result.length()>0)
                CaricaFiliali(result);
            else
                Toast.makeText(getBaseContext(), R.string.errore_connessione, Toast.LENGTH_LONG).show();
        }

        /**
         * Single pass over the pull-parser events: opening tags create or fill the current
         * Filiale, text events remember the latest text, and closing tags either store that text
         * or add the finished Filiale to filiali.
         */
        private void CaricaFiliali(String xml)
        {
            try
            {

                Filiale currentFiliale = null;
                int eventType;
                String text = "";

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace awareness on, getName returns the local name without a prefix, so
                // elements are matched whatever namespace prefix the reply uses.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xml));
                eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    // Get the name of the tag (eg LocationDetail or Position) and put it in a string variable.
                    String tagname = xpp.getName();
                    switch (eventType)
                    {

                        //  Se l'evento identificato è  l'individuazione di un dato
                        case XmlPullParser.TEXT:
                            // text is never cleared, so each closing tag below reads whatever TEXT
                            // event came last before it.
                            text = xpp.getText();
                            System.out.println(text);
                            break;

                        //  Se l'evento identificato è  l'individuazione di un tag di apertura campo
                        case XmlPullParser.START_TAG:

                            if (tagname.equalsIgnoreCase("LocationDetail"))
                            {
                                // Each LocationDetail starts a new object; the previous one has
                                // already been added at its own closing tag.
                                currentFiliale = new Filiale();
                                currentFiliale.setCodice(xpp.getAttributeValue(null, "Code"));
                                // parseBoolean yields false for a missing attribute or any value
                                // other than "true" in any case.
                                currentFiliale.setInAeroporto(Boolean.parseBoolean(xpp.getAttributeValue(null, "AtAirport")));
                                currentFiliale.setDescrizione(xpp.getAttributeValue(null, "Name"));
                            }
                            // Telephone and Position are expected only inside a LocationDetail;
                            // outside one, currentFiliale is null and the resulting exception ends
                            // parsing in the catch below.
                            if (tagname.equalsIgnoreCase("Telephone"))
                                currentFiliale.setTelefono(xpp.getAttributeValue(null, "PhoneNumber"));

                            if (tagname.equalsIgnoreCase("Position"))
                            {
                                // A missing or non-numeric coordinate makes parseDouble throw,
                                // which aborts the whole parse rather than skipping this entry.
                                currentFiliale.setLatitudine(Double.parseDouble(xpp.getAttributeValue(null, "Latitude")));
                                currentFiliale.setLongitudine(Double.parseDouble(xpp.getAttributeValue(null, "Longitude")));
                            }
                            break;
                        //  Se l'evento identificato è  l'individuazione di un tag di chiusura campo
                        case XmlPullParser.END_TAG:
                            // Add the filiale object to list
                            if (tagname.equalsIgnoreCase("LocationDetail"))
                                filiali.add(currentFiliale);
                            else
                            {
                                // Address fields are taken at the closing tag, so they hold the
                                // text read just before it, for example "Via X 1" for
                                // <AddressLine>Via X 1</AddressLine>.
                                if (tagname.equalsIgnoreCase("AddressLine"))
                                    currentFiliale.setIndirizzo(text);
                                else
                                {
                                    if (tagname.equalsIgnoreCase("CityName"))
                                        currentFiliale.setCitta(text);
                                    else
                                    {
                                        if (tagname.equalsIgnoreCase("PostalCode"))
                                            currentFiliale.setCap(text);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Jump back to the beginning of the loop to check the next event type.
                    eventType = xpp.next();
                }

                // Becomes true at the entry matching the requested code and stays true, so no
                // later entry can move the camera again.
                boolean trovato = false;
                for (Filiale f: filiali)
                {
                    LatLng pos = new LatLng(f.getLatitudine(),f.getLongitudine());
                    mMap.addMarker(new MarkerOptions().position(pos).title(f.getDescrizione()));
                    // codice_filiale here is the task's own field, which hides the activity field
                    // of the same name.
                    if (codice_filiale != null && codice_filiale.length()>0 && codice_filiale.equalsIgnoreCase(f.getCodice()))
                    {
                        // A close zoom on the requested branch.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15.2f));
                        trovato = true;
                    }

                    // Until a match is found, every entry whose name contains "Roma" moves the
                    // camera at a wide zoom. For example, with [A "Roma Centro", B with the
                    // requested code, C "Roma Nord"], A moves the camera, B overrides it and sets
                    // trovato, and C is skipped, so the view ends on B; with no match it ends on
                    // the last "Roma" entry.
                    if (!trovato)
                        if (f.getDescrizione().contains("Roma"))
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 5.2f));
                }
            }
            catch (Exception e)
            {
                // A parse failure happens before any marker is added, so the map stays empty.
                Toast.makeText(getBaseContext(), R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }

        }
    }
}
