/*
 * Runs the first booking step: it sends a SOAP availability request for the chosen pick-up and
 * return branches and dates, parses the returned vehicles with their extra charges and payment
 * rules, and lists the ones marked Available. onCreate reads the search from the launching intent
 * and starts CaricaDisponbilitaVeicoliXml, whose raw response is handed to the nested
 * ElaboraDisponibilita task for parsing off the main thread. Parsed vehicles collect in the static
 * vehicleAvails list, which onCreate resets before each search and which the second task sorts and
 * binds to the list view. Tapping a vehicle opens Fase2PrenotazioneActivity for a result, and an
 * OK result from it is passed back to this activity's caller.
 */
package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.evneno.core.CodicePromozionale;
import com.evneno.core.Filiale;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.core.prenotazioni.VehicleAvailCharge;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Fase1PrenotazioneActivity extends AppCompatActivity {
    /**
     * Request code for the step-two screen; onActivityResult reacts only to results carrying it.
     */
    private static final int NUOVA_PRENOTAZIONE = 0;

    /**
     * Static, so the static nested task can fill it without a reference to the activity; the
     * parser adds to it on a background thread and the main thread reads it only after parsing has
     * finished.
     */
    public static ArrayList<VehicleAvail> vehicleAvails = new ArrayList<>();
    public static ArrayList<Bitmap> imagesCar = new ArrayList<>();
    private Filiale filialeUscita;
    private Filiale filialeRientro;
    private Date dataUscita;
    private Date dataRientro;
    /**
     * Replaced in onCreate by the codice_sconto extra; doInBackground sends it as AgentSine only
     * when it is non-empty.
     */
    private String codice_sconto = "";
    /**
     * Static so the static nested task can read it; when it is set and carries a promotional code,
     * that code wins over every other code in the request.
     */
    private static Prenotazione prenotazioneDaModificare;

    /**
     * Reads the search parameters from the launching intent and starts the availability download;
     * branches and dates travel as Serializable extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fase1_prenotazione);
        filialeUscita = (Filiale) getIntent().getSerializableExtra("filialeUscita");
        filialeRientro = (Filiale) getIntent().getSerializableExtra("filialeRientro");
        dataUscita = (Date) getIntent().getSerializableExtra("dataUscita");
        dataRientro = (Date) getIntent().getSerializableExtra("dataRientro");
        codice_sconto = getIntent().getStringExtra("codice_sconto");
        // The key keeps this spelling and must match the sender and the key forwarded to step two.
        prenotazioneDaModificare = (Prenotazione) getIntent().getSerializableExtra("prenotazioneDaModficare");

        // The up arrow is handled in onOptionsItemSelected, which closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The first child of the content frame is the root of the inflated layout; the tasks use
        // it to find the loading panel, the labels and the list.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) this
                .findViewById(android.R.id.content)).getChildAt(0);

        // Because the list is static, it would otherwise still hold the vehicles of an earlier
        // search.
        vehicleAvails = new ArrayList<>();

        // The activity is passed as the Context and is later cast to Activity for getString and
        // startActivityForResult, so it must be an Activity.
        CaricaDisponbilitaVeicoliXml caricaDisponbilitaVeicoliXml = new CaricaDisponbilitaVeicoliXml(this, rootView, dataUscita, dataRientro, filialeUscita, filialeRientro, codice_sconto);
        caricaDisponbilitaVeicoliXml.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed step two closes this screen, handing its data back to the caller; a
        // cancelled step two leaves the vehicle list on screen.
        if (requestCode == NUOVA_PRENOTAZIONE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * First of two chained tasks: it posts the availability request and returns the raw response
     * body, or an empty string on failure.
     */
    private static class CaricaDisponbilitaVeicoliXml extends AsyncTask<String, Void, String> {
        private final Context context;
        private View rootView;
        private Date dataUscita;
        private Date dataRientro;
        private Filiale filialeUscita;
        private Filiale filialeRientro;
        private String codiceSconto;

        public CaricaDisponbilitaVeicoliXml(Context context, View rootView, Date dataUscita, Date dataRientro, Filiale filialeUscita, Filiale filialeRientro, String codiceSconto) {
            super();
            this.context = context;
            this.rootView = rootView;
            this.dataUscita = dataUscita;
            this.dataRientro = dataRientro;
            this.filialeUscita = filialeUscita;
            this.filialeRientro = filialeRientro;
            this.codiceSconto = codiceSconto;
        }

        /**
         * String.valueOf turns null into "null", and htmlEncode escapes markup characters and
         * quotes so the value can sit inside a double-quoted attribute; for example A&B becomes
         * A&amp;B.
         */
        private static String xmlAttr(Object value) {
            return TextUtils.htmlEncode(String.valueOf(value));
        }

        @Override
        protected String doInBackground(String... params) {
            // Four-digit year through seconds with a literal T and no zone suffix, so the dates
            // are written in the device's default time zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String agentSine = codiceSconto.length() > 0 ? " AgentSine=\"" + xmlAttr(codiceSconto) + "\"" : "";

            AppEvneNo app = (AppEvneNo) context.getApplicationContext();

            // The logged-in user's current promotional code, picked by
            // getIndiceCodicePromozionaleCorrente, replaces any discount code that came with the
            // intent.
            if (app.getUtente() != null && app.getUtente().getCodiciPromozionali().size() > 0) {
                agentSine = " AgentSine=\"" + xmlAttr(app.getUtente().getCodiciPromozionali().get(app.getUtente().getIndiceCodicePromozionaleCorrente()).getKey()) + "\"";
            }

            // AgentSine precedence: the code of the booking being modified, then the user's
            // current code, then the intent's discount code, else the attribute is left out.
            String myRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
                    "xmlns:ns1=\"http://www.opentravel.org/OTA/2003/05\" xmlns:ns2=\"https://booking.example\">\n" +
                    "<SOAP-ENV:Body><ns2:OTA_VehAvailRateRS><ns1:OTA_VehAvailRateRQ><ns1:POS><ns1:Source" +
                    (prenotazioneDaModificare != null && prenotazioneDaModificare.getCodicePromozionale() != null ? " AgentSine=\"" + xmlAttr(prenotazioneDaModificare.getCodicePromozionale().getKey()) + "\"" : agentSine) +
                    "><ns1:RequestorID ID_Context=\"ios\"\n" +
                    "MessagePassword=\"YOUR_MESSAGE_PASSWORD\" />\n" +
                    "</ns1:Source></ns1:POS><ns1:VehAvailRQCore><ns1:VehRentalCore PickUpDateTime=\"" +
                    dateFormat.format(dataUscita) + "\" ReturnDateTime=\"" +
                    dateFormat.format(dataRientro) + "\">\n" +
                    "<ns1:PickUpLocation LocationCode=\"" + xmlAttr(filialeUscita.getCodice()) + "\" />\n" +
                    "<ns1:ReturnLocation LocationCode=\"" + xmlAttr(filialeRientro.getCodice()) + "\" />\n" +
                    "</ns1:VehRentalCore>\n" +
                    "</ns1:VehAvailRQCore>\n" +
                    "</ns1:OTA_VehAvailRateRQ>\n" +
                    "</ns2:OTA_VehAvailRateRS>\n" +
                    "</SOAP-ENV:Body>\n" +
                    "</SOAP-ENV:Envelope>\n";

            try {
                // The service base address comes from the application object; the endpoint path is
                // appended to it.
                String nextRentUrl = app.getUrlNextRent();
                URL url = new URL(nextRentUrl + "/WebServices/nextRentOTAService.asmx");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", "https://booking.example/OTA_VehAvailRateRS");
                connection.setDoOutput(true);

                // The body is written as UTF-8 bytes, matching both the XML prolog and the
                // Content-Type, and the stream is closed before the response is read.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(myRequest.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // readLine drops line breaks, so the whole response is joined into a single
                // string.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                System.out.println(response.toString());

                // An empty body counts as a failure too, since onPostExecute only tests the
                // length.
                return response.toString();
            } catch (Exception e) {
                // Any network or I/O failure yields an empty string, which onPostExecute reports as
                // a connection error.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.length() > 0) {
                try {
                    // ElaboraDisponibilita is an inner class of this task, so it reads this task's
                    // branches, dates, discount code and context.
                    ElaboraDisponibilita disponibilita = new ElaboraDisponibilita(rootView);
                    disponibilita.execute(result);
                } catch (Exception ex) {
                    // If the parsing task cannot be started the spinner is hidden without any
                    // message.
                    RelativeLayout loadingProgress = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
                    loadingProgress.setVisibility(View.GONE);
                }
            } else {
                ((RelativeLayout) rootView.findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
                Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Second task: it parses the response on a background thread into vehicleAvails, then
         * sorts and shows the list on the main thread.
         */
        private class ElaboraDisponibilita extends AsyncTask<String, Void, String> {
            private View rootView;

            public ElaboraDisponibilita(View rootView) {
                super();
                this.rootView = rootView;
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // With namespaces on, getName returns local names, so ns1:Vehicle is matched
                    // as Vehicle and the checks below need no prefixes.
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(params[0]));
                    int eventType = xpp.getEventType();
                    // Holds the most recent TEXT event; the Description end tag takes it as the
                    // charge's description.
                    String text = "";
                    VehicleAvail avail = null;
                    VehicleAvailCharge charge = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName is null for TEXT events; the name is only used in the tag
                        // branches.
                        String name = xpp.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Each VehAvailCore starts a new vehicle, and the tags that follow
                                // fill in that vehicle until the next one begins.
                                if (name.equalsIgnoreCase("VehAvailCore")) {
                                    avail = new VehicleAvail();
                                    avail.setStatus(xpp.getAttributeValue(null, "Status"));
                                }
                                if (name.equalsIgnoreCase("Vehicle")) {
                                    // Air conditioning is always marked as present, whatever the
                                    // response says.
                                    avail.setAirConditionInd("true");
                                    avail.setTransmissionType(xpp.getAttributeValue(null, "TransmissionType"));
                                    avail.setPassengerQuantity(xpp.getAttributeValue(null, "PassengerQuantity"));
                                    avail.setBaggageQuantity(xpp.getAttributeValue(null, "BaggageQuantity"));
                                    avail.setVendorCarType(xpp.getAttributeValue(null, "VendorCarType"));
                                    avail.setCode(xpp.getAttributeValue(null, "Code"));
                                }
                                if (name.equalsIgnoreCase("VehMakeModel")) {
                                    // The model field receives the ModelYear attribute.
                                    avail.setVehMakeModel(xpp.getAttributeValue(null, "ModelYear"));
                                }
                                if (name.equalsIgnoreCase("VehType")) {
                                    avail.setDoorCount(xpp.getAttributeValue(null, "DoorCount"));
                                }
                                if (name.equalsIgnoreCase("VehicleCharge")) {
                                    // A missing or non-numeric Amount throws, which ends parsing
                                    // in the outer catch while keeping the vehicles already added.
                                    avail.setRateTotalAmount(Float.parseFloat(xpp.getAttributeValue(null, "Amount")));

                                    // The status check is case-sensitive; only vehicles with
                                    // exactly Available get an image and are listed.
                                    if (avail.getStatus().equals("Available")) {
                                        try {
                                            // The image name is the VendorCarType; a failed
                                            // download leaves the image unset but the vehicle is
                                            // still listed, and images load one by one inside the
                                            // parse loop.
                                            URL url = new URL("https://booking.example/img/car_web/" + avail.getVendorCarType() + ".jpg");

                                            InputStream in = url.openStream();
                                            avail.setImageCar(BitmapFactory.decodeStream(in));
                                            in.close();
                                        } catch (Exception ex) {
                                        }

                                        vehicleAvails.add(avail);
                                        // avail stays the vehicle being parsed, so the Equipment,
                                        // Charge and PaymentRule tags that follow are its own. A
                                        // vehicle that is not Available is not listed, and it is
                                        // replaced with its charges at the next VehAvailCore.
                                    }


                                }
                                if (name.equalsIgnoreCase("Equipment")) {
                                    // Each Equipment tag starts a new extra charge that the
                                    // following Charge and Calculation tags complete.
                                    charge = new VehicleAvailCharge();
                                    charge.setCode(xpp.getAttributeValue(null, "EquipType"));
                                }
                                if (name.equalsIgnoreCase("Charge")) {
                                    charge.setAmount(Float.parseFloat(xpp.getAttributeValue(null, "Amount")));
                                    charge.setInfo(xpp.getAttributeValue(null, "Description"));
                                    // Boolean.parseBoolean yields false for a missing attribute or
                                    // anything but true ignoring case; charges included in the
                                    // rate start out selected.
                                    charge.setIncludedInRate(Boolean.parseBoolean(xpp.getAttributeValue(null, "IncludedInRate")));
                                    if (charge.isIncludedInRate()) {
                                        charge.setSelezionato(true);
                                    }
                                    // A charge without GuaranteedInd is treated as not guaranteed;
                                    // a guaranteed one starts out selected.
                                    if (xpp.getAttributeValue(null, "GuaranteedInd") != null) {
                                        charge.setGuaranteedInd(xpp.getAttributeValue(null, "GuaranteedInd").equalsIgnoreCase("true"));
                                        if (charge.isGuaranteedInd()) {
                                            charge.setSelezionato(true);
                                        }
                                    } else {
                                        charge.setGuaranteedInd(false);
                                    }
                                }
                                if (name.equalsIgnoreCase("Calculation")) {
                                    charge.setUnitName(xpp.getAttributeValue(null, "UnitName"));
                                    charge.setQuantity(Integer.parseInt(xpp.getAttributeValue(null, "Quantity")));
                                    // Each charge is attached to the vehicle being parsed.
                                    avail.getCharges().add(charge);
                                    // Cleared so the next extra charge must begin with its own
                                    // Equipment tag.
                                    charge = null;
                                }
                                if (name.equalsIgnoreCase("MinMax")) {
                                    charge.setMaxChargeDays(Integer.parseInt(xpp.getAttributeValue(null, "MaxChargeDays")));
                                }
                                if (name.equalsIgnoreCase("VehIdentity")) {
                                    // VehicleID_Number 1 marks a telematic box; any other value
                                    // clears the flag, which the list ordering uses.
                                    if (xpp.getAttributeValue(null, "VehicleID_Number").equalsIgnoreCase("1")) {
                                        avail.setBoxTelematicoPresente(true);
                                    } else {
                                        avail.setBoxTelematicoPresente(false);
                                    }
                                }
                                if (name.equalsIgnoreCase("PaymentRule")) {
                                    // A placeholder is made for a PaymentRule that comes before
                                    // any vehicle.
                                    if (avail == null) {
                                        avail = new VehicleAvail();
                                    }

                                    if (xpp.getAttributeValue(null, "RuleType").equals("0")) {
                                        // PaymentRule amounts go to the vehicle being parsed.
                                        // RuleType 0 to 3 set the deposit, the deposit with
                                        // coverage, the damage excess and the theft excess, in
                                        // that order.
                                        avail.setAmountDepositoCauzionale(Float.parseFloat(xpp.getAttributeValue(null, "Amount")));
                                    }

                                    if (xpp.getAttributeValue(null, "RuleType").equals("1")) {
                                        avail.setAmountDepositoCauzionaleConCoperture(Float.parseFloat(xpp.getAttributeValue(null, "Amount")));
                                    }

                                    if (xpp.getAttributeValue(null, "RuleType").equals("2")) {
                                        avail.setAmountFranchigiaDanni(Float.parseFloat(xpp.getAttributeValue(null, "Amount")));
                                    }

                                    // RuleType values other than 0 to 3 are ignored.
                                    if (xpp.getAttributeValue(null, "RuleType").equals("3")) {
                                        avail.setAmountFranchigiaFurto(Float.parseFloat(xpp.getAttributeValue(null, "Amount")));
                                    }
                                }
                                break;

                            case XmlPullParser.TEXT:
                                // Whitespace between tags also arrives as TEXT, so text holds
                                // whatever text came last before an end tag.
                                text = xpp.getText();
                                System.out.println(text);
                                break;

                            case XmlPullParser.END_TAG:
                                // The Description text is stored on the charge currently being
                                // built.
                                if (name.equalsIgnoreCase("Description")) {
                                    charge.setDescrizione(text);
                                }
                                break;

                            default:
                                break;
                        }

                        eventType = xpp.next();
                    }
                } catch (Exception ex) {
                }

                // The result is unused; onPostExecute reads the static list instead.
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                RelativeLayout loadingProgress = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
                loadingProgress.setVisibility(View.GONE);

                // Vehicles with a telematic box come first, since o2 is compared with o1, then by
                // VendorCarType ignoring case; for example (no box, A), (box, B), (box, a) sorts
                // to (box, a), (box, B), (no box, A).
                Collections.sort(vehicleAvails, new Comparator<VehicleAvail>() {
                    @Override
                    public int compare(VehicleAvail o1, VehicleAvail o2) {
                        int val = o2.getBoxTelematicoPresente().compareTo(o1.getBoxTelematicoPresente());

                        if (val == 0) {

                            val = o1.getVendorCarType().compareToIgnoreCase(o2.getVendorCarType());

                        }

                        return val;
                    }
                });

                TextView lblFiliali = (TextView) rootView.findViewById(R.id.lblFilili);
                TextView lblDate = (TextView) rootView.findViewById(R.id.lblDate);

                // When pick-up and return branch codes match ignoring case, only one branch name
                // is shown.
                if (filialeUscita.getCodice().equalsIgnoreCase(filialeRientro.getCodice())) {
                    lblFiliali.setText(filialeUscita.getDescrizione());
                } else {
                    lblFiliali.setText(filialeUscita.getDescrizione() + " - " + filialeRientro.getDescrizione());
                }

                // The date and time pattern comes from a string resource, so it can vary with the
                // locale.
                DateFormat dateFormat = new SimpleDateFormat(((Activity)context).getString(R.string.formato_data_ora));
                lblDate.setText(dateFormat.format(dataUscita) + " - " + dateFormat.format(dataRientro));

                final ListView listViewVehicleAvail = (ListView) rootView.findViewById(R.id.listVehicleAvail);
                AppEvneNo app = (AppEvneNo)context.getApplicationContext();

                // Stays null when there is no user or the user has no codes; the adapter receives
                // it either way.
                CodicePromozionale codicePromozionaleCorrente = null;

                if (app.getUtente() != null && app.getUtente().getCodiciPromozionali().size() > 0) {
                    codicePromozionaleCorrente = app.getUtente().getCodiciPromozionali().get(app.getUtente().getIndiceCodicePromozionaleCorrente());
                }

                ListVehicleAvailAdapter adapter = new ListVehicleAvailAdapter(context, vehicleAvails, codicePromozionaleCorrente);
                listViewVehicleAvail.setAdapter(adapter);

                listViewVehicleAvail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        VehicleAvail selectedVehicleAvail = (VehicleAvail) listViewVehicleAvail.getItemAtPosition(i);

                        // Guaranteed charges are moved first: "true" sorts after "false", so
                        // comparing b with a puts them ahead, and the stable sort keeps response
                        // order within each group.
                        Collections.sort(selectedVehicleAvail.getCharges(), new Comparator<VehicleAvailCharge>() {
                            public int compare(VehicleAvailCharge a, VehicleAvailCharge b) {
                                return String.valueOf(b.isGuaranteedInd()).compareToIgnoreCase(String.valueOf(a.isGuaranteedInd()));
                            }
                        });

                        // The intent is built with the application context but started from the
                        // activity, so the result returns to onActivityResult here.
                        Intent myIntent = new Intent(context.getApplicationContext(), Fase2PrenotazioneActivity.class);

                        // The image is detached so that it is not put into the intent
                        Bitmap imgCar = selectedVehicleAvail.getImageCar();
                        selectedVehicleAvail.setImageCar(null);

                        // The vehicle travels as a Serializable extra, carrying its charges and
                        // payment amounts.
                        myIntent.putExtra("vehicleAvail", selectedVehicleAvail);
                        myIntent.putExtra("filialeUscita", filialeUscita);
                        myIntent.putExtra("filialeRientro", filialeRientro);
                        myIntent.putExtra("dataUscita", dataUscita);
                        myIntent.putExtra("dataRientro", dataRientro);
                        myIntent.putExtra("prenotazioneDaModficare", prenotazioneDaModificare);
                        // Sent under the key codiceSconto, not the codice_sconto key read in
                        // onCreate.
                        myIntent.putExtra("codiceSconto", codiceSconto);
                        ((Activity) context).startActivityForResult(myIntent, NUOVA_PRENOTAZIONE);

                        // Put back after the intent has been handed to startActivityForResult, so
                        // the list row keeps its image.
                        selectedVehicleAvail.setImageCar(imgCar);
                    }
                });
            }
        }

        /**
         * Downloads a single bitmap from the URL passed to execute and stores it in bmImage on the
         * main thread.
         */
        private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
            Bitmap bmImage;

            public DownloadImageTask(Bitmap bmImage) {
                this.bmImage = bmImage;
            }

            protected Bitmap doInBackground(String... urls) {
                String urldisplay = urls[0];
                Bitmap mIcon11 = null;
                // Any failure to open or decode the URL leaves the result null after logging the
                // exception.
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
                bmImage = result;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and the event counts as handled; any other item goes to
        // the default handling.
        int id = item.getItemId();

        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            finish();
        }

        return true;
    }
}
