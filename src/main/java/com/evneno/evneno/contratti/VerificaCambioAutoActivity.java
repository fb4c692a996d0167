/*
 * Shows the reservation's current vehicle and asks the SOAP service in the background whether
 * upgrade vehicles are available for it. onCreate starts CaricaUpgradeDisponibili only when a user
 * is logged in. The task hides the form behind a loading panel, posts the request, and parses each
 * PrenotazioneUpgradeMezzo element into the static upgrades list. With no upgrades it opens
 * checkout directly; otherwise it lists them, and a tap opens the confirmation screen. Every child
 * screen uses the same request code, and an OK result from any of them is passed back to this
 * screen's caller before it closes.
 */
package com.evneno.evneno.contratti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.PrenotazioneUpgradeMezzo;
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

public class VerificaCambioAutoActivity extends AppCompatActivity {
	private Prenotazione prenotazione;
	/**
	 * True only until the first onResume. Any later resume closes the screen, including a return
	 * from a child screen with a non-OK result.
	 */
	private Boolean primo_caricamento = true;
	/**
	 * Static, so every instance of this screen shares it. CaricaUpgrade replaces it with a new
	 * list on each parse instead of clearing it.
	 */
	private static ArrayList<PrenotazioneUpgradeMezzo> upgrades = new ArrayList<PrenotazioneUpgradeMezzo>();
	/**
	 * One request code for checkout and confirmation alike; onActivityResult does not check it.
	 */
	private static final int NUOVO_CONTRATTO = 36;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifica_cambio_auto);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Required extra: the next line dereferences it, so starting this screen without it
		// throws.
		prenotazione = (Prenotazione) getIntent().getSerializableExtra("prenotazione");

		TextView lblVeicoloCorrente = (TextView) findViewById(R.id.lblVeicoloCorrente);
		lblVeicoloCorrente.setText(prenotazione.getTargaMezzo() + " - " + prenotazione.getDescrizioneMezzo());

		// The first child of the content frame is the inflated layout root; the task finds its
		// views through this root.
		ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		//Effettua il check se ci sono upgrade disponibili
		AppEvneNo app = (AppEvneNo) getApplicationContext();
		// With no logged-in user no request runs, and the layout keeps its inflated visibility.
		if (app.getUtente() != null){
			Utente utente = app.getUtente();
			CaricaUpgradeDisponibili carica = new CaricaUpgradeDisponibili(utente.getEmail(), utente.getPassword(), prenotazione, this, rootView);
			carica.execute();
		}
	}

	/**
	 * Lets the user skip the upgrade choice and go to checkout with the unchanged reservation.
	 */
	public void btnContinuaConMiaAuto_Click(View view){
		Intent intent = new Intent(getApplicationContext(), CheckOutVeicoloActivity.class);
		intent.putExtra("prenotazione", prenotazione);
		startActivityForResult(intent, NUOVO_CONTRATTO);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The first resume follows onCreate and only clears the flag. A later resume means the
		// user came back from a child or from the background, and the screen closes.
		if (!primo_caricamento){
			finish();
		}else{
			primo_caricamento = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK from any child is forwarded with its data, so the caller sees the contract flow as
		// completed.
		if (resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//Task per verificare in background se ci sono upgrade disponibili per questa prenotazione
	private static class CaricaUpgradeDisponibili extends AsyncTask<String, Void, String> {
		private View rootView;
		private Context context;
		private String email;
		private String password;
		private Prenotazione prenotazione;

		/**
		 * Changes views, so it must be built on the main thread, as onCreate does. The list and
		 * form stay hidden until onPostExecute runs.
		 */
		public CaricaUpgradeDisponibili(String email, String password, Prenotazione prenotazione, Context context, View rootView){
			this.email = email;
			this.password = password;
			this.prenotazione = prenotazione;
			this.context = context;
			this.rootView = rootView;

			((RelativeLayout)rootView.findViewById(R.id.loadingPanel)).setVisibility(View.VISIBLE);
			((ListView)rootView.findViewById(R.id.listViewUpgradeDisponibili)).setVisibility(View.INVISIBLE);
			// The button too waits for the check, so checkout cannot open twice.
			((LinearLayout)rootView.findViewById(R.id.formViewUpgrade)).setVisibility(View.INVISIBLE);
		}

		protected String doInBackground(String... urls) {
			// The password is percent-encoded, so "p&ss" is sent as "p%26ss". If encoding throws,
			// the raw password is used.
			String passw = password;
			try{
				passw = URLEncoder.encode(passw, "UTF-8");
			}catch (Exception ex){}

			// The email is escaped with htmlEncode; the reservation code is inserted as is.
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"+
					" <soap12:Body>"+
					" <GetUpgradeDisponibili xmlns=\"https://ws.example/\">"+
					" <email_cliente>"+(email == null ? null : TextUtils.htmlEncode(email))+"</email_cliente>"+
					" <password_cliente>"+ passw +"</password_cliente>"+
					" <codice_prenotazione>"+prenotazione.getCodice()+"</codice_prenotazione>"+
					" </GetUpgradeDisponibili>"+
					" </soap12:Body>"+
					" </soap12:Envelope>";
			try {
				Date date = new Date();
				// Appends the current time in milliseconds as a query parameter, so every request
				// URL differs from the last.
				String nocachedUrl = ((AppEvneNo)context.getApplicationContext()).getUrlNextRent() + "/wsMobile/wsMobile.asmx?id=" + String.valueOf(date.getTime());
				URL url = new URL(nocachedUrl);

				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", "https://ws.example/GetUpgradeDisponibili");
				conn.setDoOutput(true);
				// Send request
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				// Body bytes are UTF-8, matching the charset in the Content-Type header.
				wr.write(xml.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				// 	Read Response
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				StringBuffer response = new StringBuffer();
				// readLine drops line breaks, so the response is joined into one line; the pull
				// parser does not need them.
				while ((line = rd.readLine()) != null) {
					response.append(line);
				}
				rd.close();

				return response.toString();
			} catch (Exception ex)
			{
				System.out.println(ex.toString());
				// An empty string marks any network failure. onPostExecute then skips parsing and
				// shows the form with an empty list and the connection error.
				return "";
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			((RelativeLayout)rootView.findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
			((LinearLayout)rootView.findViewById(R.id.formViewUpgrade)).setVisibility(View.VISIBLE);
			if (result.length()>0)
			{
				// A screen already left (Back or Up) opens no checkout.
				if (!((Activity) context).isFinishing())
					CaricaUpgrade(result);
			}
			else
			{
				Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
			}
		}

		private void CaricaUpgrade(String result)
		{
			// A fresh list per parse, so upgrades from an earlier check never mix with this one.
			upgrades = new ArrayList<PrenotazioneUpgradeMezzo>();
			try{

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();

				parser.setInput(new StringReader(result));

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = null;
					// getName is null for text events; it is only read in the START_TAG case.
					name=parser.getName();

					switch(eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Each matching element, compared ignoring case, becomes one upgrade
							// read from its attributes. A missing or non-numeric numeric attribute
							// throws, and the catch below ends parsing with neither checkout nor
							// list shown.
							if (name.equalsIgnoreCase("PrenotazioneUpgradeMezzo"))
							{
								PrenotazioneUpgradeMezzo cambio = new PrenotazioneUpgradeMezzo();
								cambio.setCodiceMezzo(Long.parseLong(parser.getAttributeValue(null, "CodiceMezzo")));
								cambio.setDescrizioneModelloMezzo(parser.getAttributeValue(null, "DescrizioneModello"));
								cambio.setCodiceCategoriaMezzo(Integer.parseInt(parser.getAttributeValue(null, "CodiceCategoriaMezzo")));
								cambio.setImportoAddizionale(Float.parseFloat(parser.getAttributeValue(null, "ImportoAddizionale")));
								cambio.setTarga(parser.getAttributeValue(null, "Targa"));
								cambio.setPinVerifica(parser.getAttributeValue(null, "PinVerifica"));
								cambio.setMoltiplicatoreUpgrade(Integer.parseInt(parser.getAttributeValue(null, "MoltiplicatoreUpgrade")));

								upgrades.add(cambio);
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();
				}

				// An empty result goes straight to checkout through the activity, so its result
				// comes back to onActivityResult.
				if (upgrades.size() == 0){
					//non ci sono upgrade disponibili
					Intent intent = new Intent(context, CheckOutVeicoloActivity.class);
					intent.putExtra("prenotazione", prenotazione);
					((Activity) context).startActivityForResult(intent, NUOVO_CONTRATTO);
				}else {
					final ListView listViewRS = ((ListView) rootView.findViewById(R.id.listViewUpgradeDisponibili));
					listViewRS.setVisibility(View.VISIBLE);
					// The adapter also receives the reservation, alongside the parsed upgrades.
					final ListUpgradesDisponibiliAdapter lista = new ListUpgradesDisponibiliAdapter(context, upgrades, prenotazione);
					listViewRS.setAdapter(lista);
					listViewRS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentAdapter, View v, int position, long id) {
							// Returns the adapter's item at the tapped position, which is one of
							// the parsed upgrades.
							PrenotazioneUpgradeMezzo upgrade = (PrenotazioneUpgradeMezzo) listViewRS.getItemAtPosition(position);

							Intent intent = new Intent(context, ConfermaCambioAutoActivity.class);
							intent.putExtra("prenotazione", prenotazione);
							intent.putExtra("prenotazioneUpgrade", upgrade);
							((Activity) context).startActivityForResult(intent, NUOVO_CONTRATTO);
						}
					});
				}

			}catch (Exception ex)
			{
				System.out.println(ex.toString());
			}
		}
	}
}
