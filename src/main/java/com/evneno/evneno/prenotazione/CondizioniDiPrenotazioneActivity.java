/*
 * Shows the booking or rental terms for a chosen vehicle and, once they are accepted, forwards
 * every booking value to one of three payment screens. The terms page depends on the vehicle's
 * telematic-box flag, the device language and the logged-in user's current promo code. Italian
 * corporate codes on vehicles without a box accept the terms at once. When nonMostrareCondizioni
 * and prenotazioneWeb are both set, no terms are shown: GetInfoPrenotazione fetches the web
 * booking, updates the vehicle's box flag and total, then accepts automatically. An OK from the
 * payment screen is passed back to this screen's caller.
 */
package com.evneno.evneno.prenotazione;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.CodicePromozionale;
import com.evneno.core.Filiale;
import com.evneno.core.TipoPagamento;
import com.evneno.core.Utente;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.evneno.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CondizioniDiPrenotazioneActivity extends AppCompatActivity {

	private VehicleAvail vehicleAvail;
	private Date dataUscita;
	private Date dataRientro;
	private Filiale filialeUscita;
	private Filiale filialeRientro;
	private Boolean usaCCSalvata;
	private String numeroPrenotazione;
	/**
	 * Stays null for a new booking unless the caller passes a reservation to modify; it is
	 * forwarded unchanged.
	 */
	private Prenotazione prenotazioneDaModificare = null;
	/**
	 * Request code for every payment screen; only OK results under it are forwarded.
	 */
	private static final int NUOVA_PRENOTAZIONE = 0;
	private Boolean nonMostrareCondizioni;
	private Boolean prenotazioneWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_condizioni_di_prenotazione);

		// Required in both paths: the terms branch reads its box flag, and GetInfoRes writes into
		// it.
		vehicleAvail = (VehicleAvail)getIntent().getSerializableExtra("vehicleAvail");
		filialeUscita = (Filiale)getIntent().getSerializableExtra("filialeUscita");
		filialeRientro = (Filiale)getIntent().getSerializableExtra("filialeRientro");
		dataUscita = (Date)getIntent().getSerializableExtra("dataUscita");
		dataRientro = (Date)getIntent().getSerializableExtra("dataRientro");
		usaCCSalvata = getIntent().getBooleanExtra("usa_cc_salvata", false);
		numeroPrenotazione = getIntent().getStringExtra("numeroPrenotazione");
		prenotazioneDaModificare = (Prenotazione) getIntent().getSerializableExtra("prenotazioneDaModificare");
		nonMostrareCondizioni = getIntent().getBooleanExtra("nonMostrareCondizioni", false);
		prenotazioneWeb = getIntent().getBooleanExtra("prenotazioneWeb", false);

		// Both flags must be set. With only one set, the terms are shown as usual.
		if (nonMostrareCondizioni && prenotazioneWeb){
			//devo solo caricare le informazioni sulla prenotazione web appena fatta e poi vado direttamente avanti
			new GetInfoPrenotazione().execute();
		}else {
			//Mostro le condizioni
			WebView webViewCondizioni = ((WebView) findViewById(R.id.webViewCondizioni));
			// Two-letter language code. Only "it" selects the Italian pages; every other language
			// gets the English ones.
			String selectedLanguage = Locale.getDefault().getLanguage();
			Utente utente = ((AppEvneNo) getApplicationContext()).getUtente();

			// With a telematic box, the page loads at a 75% initial scale. Italian users with a
			// corporate code get the corporate page. Non-Italian users get it when the code's
			// payment type is PagamentoRimessaDiretta.
			if (vehicleAvail.getBoxTelematicoPresente()) {
				webViewCondizioni.setInitialScale(75);
				if (selectedLanguage.equals("it")) {
					if (utente != null) {
						if (utente.getCodiciPromozionali().size() > 0) {
							// The current-index getter picks the active promo code and must lie
							// inside the list; an empty list is ruled out by the size check above.
							CodicePromozionale codicePromo = utente.getCodiciPromozionali().get(utente.getIndiceCodicePromozionaleCorrente());
							if (codicePromo.IsAziendale()) {
								webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast-corporate.html");
							} else {
								webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast.html");
							}
						} else {
							webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast.html");
						}
					} else {
						webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast.html");
					}
				} else {
					if (utente != null) {
						if (utente.getCodiciPromozionali().size() > 0) {
							CodicePromozionale codicePromo = utente.getCodiciPromozionali().get(utente.getIndiceCodicePromozionaleCorrente());
							if (codicePromo.getTipoPagamento() == TipoPagamento.PagamentoRimessaDiretta) {
								webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast-corporate.html");
							} else {
								webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast-en.html");
							}
						} else {
							webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast-en.html");
						}
					} else {
						webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-noleggio-elefast-en.html");
					}
				}
			} else {
				// Without a box: an Italian logged-in user with a corporate code accepts at once.
				// Every other Italian case ends on the Italian booking-terms page.
				if (selectedLanguage.equals("it")) {
					if (utente != null) {
						if (utente.getCodiciPromozionali().size() > 0) {
							CodicePromozionale codicePromo = utente.getCodiciPromozionali().get(utente.getIndiceCodicePromozionaleCorrente());
							if (codicePromo.IsAziendale()) {
								//Non ci sono condizioni di noleggio per corporate, accetto direttamente
								btnAccetto_Click(null);
								// Skips the page load below; this screen stays under the payment
								// screen until its result arrives.
								return;
							}
						}
					} else {
						webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-prenotazione-non-elefast.html");
					}

					//in tutti gli altri casi caricare condizioni di prenotazione
					webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-prenotazione-non-elefast.html");
				} else {
					// Non-Italian users without a box always get the English booking-terms page,
					// whatever their promo code.
					webViewCondizioni.loadUrl("http://condizioni.example/Elefast/condizioni-prenotazione-non-elefast-en.html");
				}
			}
		}
	}

	/**
	 * In the web-booking flow, declining still returns OK with completata_prenotazione, the same
	 * extra the completion screen sends. Otherwise the screen closes with the default canceled
	 * result.
	 */
	public void btnNonAccetto_Click(View view){
		if (prenotazioneWeb){
			Intent intent = new Intent();
			intent.putExtra("completata_prenotazione", true);
			setResult(RESULT_OK, intent);
		}

		finish();
	}

	/**
	 * The view may be null because onCreate and GetInfoRes call this directly. A direct-remittance
	 * promo code takes priority over the saved-card flag.
	 */
	public void btnAccetto_Click(View view){
		AppEvneNo app = (AppEvneNo) getApplicationContext();
		Utente utente = app.getUtente();

		if (utente != null && utente.getCodiciPromozionali().size() > 0){
			CodicePromozionale codicePromo = utente.getCodiciPromozionali().get(utente.getIndiceCodicePromozionaleCorrente());
			if (codicePromo.getTipoPagamento() == TipoPagamento.PagamentoRimessaDiretta){
				Intent intent;
				intent = new Intent(this, PrenotazionePagaRimessaDirettaActivity.class);
				intent.putExtra("filialeUscita", filialeUscita);
				intent.putExtra("filialeRientro", filialeRientro);
				intent.putExtra("dataUscita", dataUscita);
				intent.putExtra("dataRientro", dataRientro);
				intent.putExtra("vehicleAvail", vehicleAvail);
				intent.putExtra("usa_cc_salvata", false);
				intent.putExtra("numeroPrenotazione", numeroPrenotazione);
				intent.putExtra("prenotazioneDaModificare", prenotazioneDaModificare);
				intent.putExtra("prenotazioneWeb", prenotazioneWeb);
				startActivityForResult(intent, NUOVA_PRENOTAZIONE);

				return;
			}
		}

		Intent intent;
		// Comes from getBooleanExtra, so it is never null here. It chooses between the online
		// payment screen for new cards and the one for saved cards.
		if (!usaCCSalvata) {
			intent = new Intent(this, PrenotazionePagaOnlineActivity.class);
			intent.putExtra("filialeUscita", filialeUscita);
			intent.putExtra("filialeRientro", filialeRientro);
			intent.putExtra("dataUscita", dataUscita);
			intent.putExtra("dataRientro", dataRientro);
			intent.putExtra("vehicleAvail", vehicleAvail);
			intent.putExtra("usa_cc_salvata", false);
			intent.putExtra("numeroPrenotazione", numeroPrenotazione);
			intent.putExtra("prenotazioneDaModificare", prenotazioneDaModificare);
			intent.putExtra("prenotazioneWeb", prenotazioneWeb);
			startActivityForResult(intent, NUOVA_PRENOTAZIONE);
		}else{
			intent = new Intent(this, PrenotazionePagaOnlineClienteRegActivity.class);
			intent.putExtra("filialeUscita", filialeUscita);
			intent.putExtra("filialeRientro", filialeRientro);
			intent.putExtra("dataUscita", dataUscita);
			intent.putExtra("dataRientro", dataRientro);
			intent.putExtra("vehicleAvail", vehicleAvail);
			intent.putExtra("usa_cc_salvata", true);
			intent.putExtra("numeroPrenotazione", numeroPrenotazione);
			intent.putExtra("prenotazioneDaModificare", prenotazioneDaModificare);
			intent.putExtra("prenotazioneWeb", prenotazioneWeb);
			startActivityForResult(intent, NUOVA_PRENOTAZIONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled payment leaves this screen open on the terms, where the user can accept again
		// or decline.
		if (requestCode == NUOVA_PRENOTAZIONE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * Back is ignored; the screen closes only through the two buttons or a forwarded OK result.
	 */
	@Override
	public void onBackPressed() {
		//Non effettuare il back
	}

	//Task per cercare la prenotazione web e caricare le informazioni su questa
	private class GetInfoPrenotazione extends AsyncTask<String, Void, String> {

		/**
		 * Runs off the main thread and reads the outer activity's fields, including
		 * numeroPrenotazione.
		 */
		protected String doInBackground(String... urls) {
			AppEvneNo app = (AppEvneNo) getApplicationContext();
			String codPromo = "";
			if (app.getUtente() != null) {
				if (app.getUtente().getCodiciPromozionali().size() > 0){
					codPromo = app.getUtente().getCodiciPromozionali().get(app.getUtente().getIndiceCodicePromozionaleCorrente()).getKey();
				}
			}

			// The booking number is escaped with htmlEncode. A null number inserts the text
			// "null".
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"+
					" <soap12:Body>"+
					" <getInfoPrenotazione xmlns=\"https://ws.example/\">"+
					" <numero_prenotazione>"+(numeroPrenotazione == null ? null : TextUtils.htmlEncode(numeroPrenotazione))+"</numero_prenotazione>"+
					" </getInfoPrenotazione>"+
					" </soap12:Body></soap12:Envelope>";
			try {

				// Unlike the upgrade check, no timestamp parameter is added to this URL.
				URL url = new URL(app.getUrlNextRent() + "/wsMobile/wsMobile.asmx");

				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", "https://ws.example/getInfoPrenotazione");
				conn.setDoOutput(true);
				// Send request
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write(xml.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				// 	Read Response
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				StringBuffer response = new StringBuffer();
				while ((line = rd.readLine()) != null) {
					response.append(line);
				}
				rd.close();
				conn.disconnect();

				System.out.println(response.toString());

				return response.toString();
			} catch (Exception ex)
			{
				return "";
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On a network failure the empty result skips parsing and shows the connection error.
			// The loading panel is hidden either way.
			if (result.length()>0)
			{
				GetInfoRes(result);
			}
			else
			{
				Toast.makeText(getBaseContext(),R.string.errore_connessione,Toast.LENGTH_LONG).show();
			}
			((RelativeLayout)findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
		}

		private void GetInfoRes(String result)
		{
			try{

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();

				parser.setInput(new StringReader(result));

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = null;
					name = parser.getName();

					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if (name.equalsIgnoreCase("getInfoPrenotazioneResult"))
							{
							}
							break;
						// Each text node is read as "flag;amount"; for example "true;120.5" sets
						// the box flag and a total of 120.5, then accepts. A text with no ';' has
						// no second part, so it throws and the catch shows the connection error.
						case XmlPullParser.TEXT:
							String res = parser.getText();
							String[] parti = res.split(";");
							// Only "true", compared ignoring case, sets the box flag; any other
							// first part clears it.
							if (parti[0].equalsIgnoreCase("true"))
							{
								vehicleAvail.setBoxTelematicoPresente(true);
							}else{
								vehicleAvail.setBoxTelematicoPresente(false);
							}

							// parseFloat always expects '.' as the decimal separator, whatever the
							// device locale.
							vehicleAvail.setRateTotalAmount(Float.parseFloat(parti[1]));
							//se sono qui vuol dire che non voglio mostrare le condizioni e vengo direttamente al pagamento
							btnAccetto_Click(null);

							System.out.println(res);
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();
				}

			}catch (Exception ex)
			{
				// Any parse or payment-start failure shows the same connection error, and the
				// screen stays on its loading state without terms.
				Toast.makeText(getBaseContext(),R.string.errore_connessione,Toast.LENGTH_LONG).show();
			}
		}
	}
}
