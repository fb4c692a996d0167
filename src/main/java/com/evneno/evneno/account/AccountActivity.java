/*
 * Drives the account screen: signing in and out, password recovery, registration and profile
 * editing, a promotional banner, and the account-status label. Each network call is an AsyncTask
 * that holds the activity and the root view of its layout, and it writes its result straight into
 * those views when it finishes. CaricaUtente is the centre: it posts a SOAP getCliente request,
 * parses the XML reply into a Utente, and stores that user in AppEvneNo. On success it saves the
 * credentials in the "setting_file" preferences and then starts RegistraTokenCliente.
 * aggiornaDatiUtente and CaricaUtente repeat the same view logic and account-status decision, so
 * the two must be changed together.
 */
package com.evneno.evneno.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evneno.core.AppActivityChiamante;
import com.evneno.core.AppEvneNo;
import com.evneno.core.CodicePromozionale;
import com.evneno.core.TipoPagamento;
import com.evneno.core.Utente;
import com.evneno.core.UtenteDatiConducente;
import com.evneno.core.UtenteDatiFatturazione;
import com.evneno.core.UtenteMetodoPagamento;
import com.evneno.evneno.R;
import com.evneno.evneno.altro.AltroActivity;
import com.evneno.evneno.altro.WebClientActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity's own views show one of two states, signed in or signed out. The text of btnLogin
 * doubles as the state flag that btnLogin_Click reads.
 */
public class AccountActivity extends AppCompatActivity {
	/**
	 * Request code used with RegistratiWebActivity for a new sign-up; onActivityResult then
	 * reloads the customer from the credentials stored in preferences.
	 */
	private static final int NUOVA_REGISTRAZIONE = 0;
	/**
	 * Request code used when RegistratiWebActivity edits the signed-in profile; onActivityResult
	 * then reloads the customer with the credentials held by AppEvneNo.
	 */
	private static final int MODIFICA_ANAGRAFICA = 1;
	/**
	 * Request code for the WebClientActivity opened from the promo banner; onActivityResult checks
	 * only the two codes above, so a result with this code is ignored.
	 */
	private static final int NUOVA_ACTIVITY = 803;

	private AppActivityChiamante chiamante;
	/**
	 * Set from the registration result's "completa_registrazione" extra. It is consumed only after
	 * a later successful CaricaUtente, which clears it and then opens My Account.
	 */
	private boolean completaRegistrazione = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account);

		// The custom action bar layout is inflated with the action bar's themed context, so it
		// picks up the action bar theme instead of the activity's.
		LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customNav = inflater.inflate(R.layout.action_bar_evneno, null);

		// Apply the custom view
		ActionBar actionbar = getSupportActionBar();
		actionbar.setCustomView(customNav);
		actionbar.setDisplayShowCustomEnabled(true);

		// Read here but not used anywhere else in this class.
		chiamante = (AppActivityChiamante)getIntent().getSerializableExtra("chiamante");

		// Se l'intent me lo chiede apro la pagina di registrazione
		if ( getIntent().getBooleanExtra("nuova_registrazione", false))
			btnRegistrati(null);


		// First child of the content frame, which is the root of activity_account. The tasks take
		// this view to look up loadingPanel, panelAccount and the form fields after their
		// background work ends.
		ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		// The promo request runs in parallel with the user load below; its onPostExecute only
		// touches webViewPromo, so the two do not interfere.
		new RetrievePromo(this, rootView).execute(((AppEvneNo) getApplicationContext()).getUrlNextRent() + "/wsMobile/promo.aspx");

		aggiornaDatiUtente();
	}


	/**
	 * Refreshes the form from the user held in AppEvneNo. If no user is held but an email is
	 * stored in preferences, it starts a CaricaUtente auto-login and shows the signed-out form in
	 * the meantime; the task fills the form again if the login succeeds.
	 */
	public void aggiornaDatiUtente()
	{
		AppEvneNo app = (AppEvneNo)getApplicationContext();

		// This is a fallback only: a new AppEvneNo has no user, so the signed-out branch below
		// runs.
		if (app == null)
			app = new AppEvneNo();

		Button btnAccount = (Button)findViewById(R.id.btnAccount);
		EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
		EditText txtEmail = (EditText)findViewById(R.id.txtEmail);
		Button btnLogin = (Button)findViewById(R.id.btnLogin);
		Button btnRegistrati = (Button)findViewById(R.id.btnRegistrati);
		TextView lblInfoUtente = (TextView)findViewById(R.id.lblInfoUtente);
		Button btnRecuperaPassword = (Button)findViewById(R.id.btnRecuperaPassword);

		Utente utente = app.getUtente();

		// The signed-in branch locks the credential fields and turns btnLogin into the sign-out
		// button; btnLogin_Click depends on that button text.
		if (utente != null)
		{
			txtEmail.setText(utente.getEmail());
			txtPassword.setText(utente.getPassword());
			txtEmail.setEnabled(false);
			txtPassword.setEnabled(false);
			btnAccount.setVisibility(View.VISIBLE);
			btnLogin.setText(getString(R.string.disconnettiti));
			lblInfoUtente.setText(getString(R.string.ciao) + " " + utente.getNome());
			btnRecuperaPassword.setVisibility(View.GONE);

			//********************
			// Stato dell'account
			TextView lblStatoAccount = (TextView)findViewById(R.id.lblStatoAccount);
			// Driver data counts as complete only when getDatiConducente is not null and both Nome
			// and NumeroPatente are non-empty. A null Nome or NumeroPatente would throw here,
			// because length() is called directly.
			Boolean datiCompleti = false;

			if (utente.getDatiConducente()==null)
				lblStatoAccount.setVisibility(View.VISIBLE);
			else
			if (utente.getDatiConducente().getNome().length() == 0)
				lblStatoAccount.setVisibility(View.VISIBLE);
			else
			if (utente.getDatiConducente().getNumeroPatente().length() == 0)
				lblStatoAccount.setVisibility(View.VISIBLE);
			else
				datiCompleti = true;

			final Button btnAbilitaElefast = (Button)findViewById(R.id.btnAbilitaElefast);

			// Four outcomes. Incomplete data gives red text. AbilitatoCarSharing and Consenso3
			// both true gives green text. Both false gives orange text and shows
			// btnAbilitaElefast. Exactly one of them true gives the orange "waiting" text. For
			// example, true/false falls through to the last branch.
			if (!datiCompleti)
			{
				lblStatoAccount.setText(getString(R.string.dati_incompleti));
				lblStatoAccount.setTextColor(Color.RED);
				lblStatoAccount.setVisibility(View.VISIBLE);
				btnAbilitaElefast.setVisibility(View.GONE);
			}
			else
			if (utente.getAbilitatoCarSharing() && utente.getConsenso3())
			{
				lblStatoAccount.setText(getString(R.string.dati_completi));
				lblStatoAccount.setTextColor(getResources().getColor(R.color.greenlocautorent));
				lblStatoAccount.setVisibility(View.VISIBLE);
				btnAbilitaElefast.setVisibility(View.GONE);
			}
			else
			if (utente.getAbilitatoCarSharing() == false && utente.getConsenso3()==false)
			{
				lblStatoAccount.setText(getString(R.string.testo_abilita_elefast));
				lblStatoAccount.setVisibility(View.VISIBLE);
				lblStatoAccount.setTextColor(getResources().getColor(R.color.orangelocautorent));
				btnAbilitaElefast.setVisibility(View.VISIBLE);
			}
			else
			{
				lblStatoAccount.setText(getString(R.string.testo_attesa_abilita_elefast));
				lblStatoAccount.setVisibility(View.VISIBLE);
				lblStatoAccount.setTextColor(getResources().getColor(R.color.orangelocautorent));
				btnAbilitaElefast.setVisibility(View.GONE);
			}

			// INVISIBLE rather than GONE keeps the button's space in the layout, so the form does
			// not shift between the two states.
			btnRegistrati.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Keys "email_cliente" and "password_cliente" are written by CaricaUtente on a
			// successful login and cleared by ConfermaDisconnessione. A missing key returns "",
			// which skips the auto-login.
			SharedPreferences settings = getSharedPreferences("setting_file",MODE_PRIVATE);
			String email = settings.getString("email_cliente", "");
			String password = settings.getString("password_cliente", "");

			if (email.length()>0)
			{
				// The CaricaUtente constructor runs here on the UI thread. It shows the loading
				// panel and hides panelAccount until onPostExecute.
				ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
				new CaricaUtente(email, password, this,rootView).execute("");
			}

			TextView lblStatoAccount = (TextView)findViewById(R.id.lblStatoAccount);
			lblStatoAccount.setText("");

			// The fields are cleared after the task has been started. This is harmless, because
			// the task only fills the fields on success when txtEmail is empty.
			txtEmail.setText("");
			txtPassword.setText("");
			txtEmail.setEnabled(true);
			txtPassword.setEnabled(true);
			btnAccount.setVisibility(View.INVISIBLE);
			// This literal text is not R.string.disconnettiti, so the next click on btnLogin takes
			// the login path.
			btnLogin.setText("Login");
			btnRecuperaPassword.setVisibility(View.VISIBLE);
			lblInfoUtente.setText("");
			btnRegistrati.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

        // Only the account item gets the user icon, which marks the current screen in the shared
        // menu_main.
        for (int i=0;i<menu.size();i++)
        {
            if (menu.getItem(i).getItemId() == R.id.account)
                menu.getItem(i).setIcon(R.drawable.user);
		}
		return true;
	}


	/**
	 * Navigation goes back through the caller: every handled item finishes this activity with
	 * RESULT_OK and an "activityDaAprire" value, and the caller opens the chosen screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.account:
				Intent intentAccount = new Intent();
				intentAccount.putExtra("activityDaAprire", AppActivityChiamante.Account);
				setResult(RESULT_OK, intentAccount);
				finish();

				return true;

			case R.id.cerca:
				Intent intentCerca = new Intent();
				intentCerca.putExtra("activityDaAprire", AppActivityChiamante.Cerca);
				setResult(RESULT_OK, intentCerca);
				finish();

				return true;
			case R.id.altro:
				// As in the other cases, this intent is only handed back through setResult; no
				// activity is started here.
				Intent intent = new Intent(this, AltroActivity.class);

				intent.putExtra("activityDaAprire", AppActivityChiamante.Altro);
				setResult(RESULT_OK, intent);
				finish();

				return true;
			case R.id.contratti:
				Intent intentContratti = new Intent();
				intentContratti.putExtra("activityDaAprire", AppActivityChiamante.Contratto);
				setResult(RESULT_OK, intentContratti);
				finish();
				return true;
			case R.id.prenotazioni:
				Intent intentPrenotazioni = new Intent();
				intentPrenotazioni.putExtra("activityDaAprire", AppActivityChiamante.Prenotazioni);
				setResult(RESULT_OK, intentPrenotazioni);
				finish();
				return true;
			default:
				break;
		}
		// Items not listed here fall through to the default handling, which returns false unless
		// the framework consumes the item.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Asks for confirmation before signing out. Only the positive button clears the user and the
	 * stored credentials.
	 */
	public void ConfermaDisconnessione(String titolo, String messaggio)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messaggio);
		builder.setTitle(titolo);
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.disconnettiti), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				// Cancello le sharedpreferences
				((AppEvneNo) getApplicationContext()).setUtente(null);

				SharedPreferences settings = getSharedPreferences("setting_file",MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// A null value removes the key, so later reads return the default "" and
				// aggiornaDatiUtente does not auto-login again.
				editor.putString("email_cliente", null);
				editor.putString("password_cliente", null);
				// commit is synchronous, so the keys are already gone when aggiornaDatiUtente
				// reads them on the next lines.
				editor.commit();

				// Aggiorno la visualizzazione dell'account
				aggiornaDatiUtente();
			}
		});
		builder.setNegativeButton(getString(R.string.cancella), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Either signs out or logs in, chosen by comparing the button text with
	 * R.string.disconnettiti, which is the text the signed-in state sets.
	 */
	public void btnLogin_Click(View v)
	{
		Button btnLogin = (Button)findViewById(R.id.btnLogin);

		if (btnLogin.getText().equals(getString(R.string.disconnettiti)))
			ConfermaDisconnessione(getString(R.string.disconnessione),getString(R.string.conferma_operazione_));
		else
		{
			EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
			EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
			ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			// The login uses the raw field text. An empty email or password is still sent, and a
			// rejected login comes back as a null user that sets access-denied errors on both
			// fields.
			new CaricaUtente(txtEmail.getText().toString(), txtPassword.getText().toString(), this, rootView).execute("");
		}
	}

	/**
	 * Only checks that the email field is non-empty; otherwise it shows a dialog and sends no
	 * request.
	 */
	public void btnRecuperaPassword_Click(View v)
	{
		EditText txtEmail = (EditText)findViewById(R.id.txtEmail);

		if (txtEmail.getText().toString().length()>0)
		{
			ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			new RecuperaPassword(txtEmail.getText().toString(),this,rootView).execute("");
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.indirizzo_email_non_valido_reset_pwd));
			builder.setTitle(getText(R.string.recupera_password));
			builder.setCancelable(true);
			builder.setPositiveButton(
					"Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Opens the profile page with both "my_account" and "abilita_elefast" set. It reuses
	 * MODIFICA_ANAGRAFICA, so a RESULT_OK return reloads the user the same way as a profile edit.
	 */
	public void btnAbilitaElefast_Click(View v)
	{
		Intent intent = new Intent(this, RegistratiWebActivity.class);
		intent.putExtra("my_account",true);
		intent.putExtra("abilita_elefast",true);
		startActivityForResult(intent, MODIFICA_ANAGRAFICA);
	}

	public void btnMioAccount_Click(View v)
	{
		Intent intent = new Intent(this, RegistratiWebActivity.class);
		intent.putExtra("my_account",true);
		startActivityForResult(intent, MODIFICA_ANAGRAFICA);
	}

	/**
	 * Also called with a null view from onCreate when the "nuova_registrazione" extra is true.
	 */
	public void btnRegistrati(View v)
	{
		Intent intent = new Intent(this, RegistratiWebActivity.class);
		startActivityForResult(intent, NUOVA_REGISTRAZIONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a profile edit, the user is reloaded from the server so that changes made in the
		// web page reach AppEvneNo and the status label.
		if (requestCode == MODIFICA_ANAGRAFICA && resultCode == RESULT_OK)
		{
			AppEvneNo app = (AppEvneNo)getApplicationContext();

			if (app == null)
				return;
			ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			// This assumes AppEvneNo still holds a user; it is reached only from screens opened
			// while signed in.
			new CaricaUtente(app.getUtente().getEmail(), app.getUtente().getPassword(), this , rootView).execute();
		}

		// Registrazione
		if (requestCode == NUOVA_REGISTRAZIONE && resultCode == RESULT_OK)
		{
			// Registration is expected to have stored the new credentials under the same
			// preference keys used by CaricaUtente.
			SharedPreferences settings = getSharedPreferences("setting_file",MODE_PRIVATE);
			String email = settings.getString("email_cliente", "");
			String password = settings.getString("password_cliente", "");

			if (email.length()>0)
			{
				ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
				new CaricaUtente(email, password, this,rootView).execute("");
			}

			// The status label is cleared while the reload runs; CaricaUtente sets it again when
			// the reply arrives.
			TextView lblStatoAccount = (TextView)findViewById(R.id.lblStatoAccount);
			lblStatoAccount.setText("");
			ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			new CaricaUtente(email, password, this, rootView).execute("");

			// "Completa ora": My Account opens once the new customer is loaded
			completaRegistrazione = data != null && data.getBooleanExtra("completa_registrazione", false);
		}
	}

	// Escapes the characters that would break the SOAP body
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;

		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Fetches an HTML fragment and shows it in webViewPromo. Tapping the banner opens the link
	 * taken from its alt attribute.
	 */
	private static class RetrievePromo extends AsyncTask<String, Void,String> {

		private Context context;
		private View rootView;

		public RetrievePromo( Context context, View rootView)
		{
			this.context = context;
			this.rootView = rootView;
		}

		/**
		 * Reads the whole body as UTF-8 with line breaks dropped. Any failure returns null, which
		 * hides the banner.
		 */
		protected String doInBackground(String... urls)  {
			try {
				URL url = new URL(urls[0]);
				URLConnection urlConnection = url.openConnection();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;

				while ((line = reader.readLine()) != null)
					sb.append(line);

				reader.close();
				return sb.toString();
			}
			catch(Exception e){
				return null;
			}
		}

		protected void onPostExecute(String result) {
			WebView wvPromo = (WebView) rootView.findViewById(R.id.webViewPromo);

			if (result!=null)
			{
				// A reply without "alt=" counts as no promo, and the WebView stays hidden.
				if (result.contains("alt="))
				{
					// Skips "alt=" and one more character, the opening quote, and ends at the next
					// single quote. For example, with "alt='abc'" at index k, inizio is k+5, fine
					// is the index of the closing quote, and urlLink is "abc". A double-quoted
					// value would not find its closing single quote in the same way.
					int inizio = result.indexOf("alt=") + "alt=".length() + 1;
					int fine = result.indexOf("'", inizio);
					final String urlLink = result.substring(inizio, fine);

					// Only the exact text external='True' makes the link open in an outside
					// viewer; anything else opens it in WebClientActivity.
					final Boolean linkEsterno = result.contains("external='True'");

					wvPromo.getSettings().setLoadWithOverviewMode(true);
					wvPromo.getSettings().setUseWideViewPort(true);
					wvPromo.getSettings().setJavaScriptEnabled(true);
					wvPromo.setVisibility(View.VISIBLE);
					// The fragment is loaded as data, with JavaScript enabled and overview mode on
					// so that it fits the view width.
					wvPromo.loadData(result, "text/html; charset=UTF-8", null);

					wvPromo.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The link opens on finger-up, whatever the WebView did with the
							// touch.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								if (linkEsterno) {
									Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlLink));
									context.startActivity(intent);
								}
								else
								{
									// Launched for a result with NUOVA_ACTIVITY and the Cerca
									// caller value. The context must be the hosting Activity for
									// these casts to succeed.
									Intent intent = new Intent((Activity)context, WebClientActivity.class);
									intent.putExtra("chiamante", AppActivityChiamante.Cerca);
									intent.putExtra("urlLink", urlLink);

									((Activity) context).startActivityForResult(intent, NUOVA_ACTIVITY);
								}
							}

							// Returning false leaves the event to the WebView as well.
							return false;
						}
					});
				}
				else
					wvPromo.setVisibility(View.GONE);
			}
			else
				wvPromo.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the password-reset page to send a reset for the given email. It reports "OK" when the
	 * response could be read and "" on any I/O failure.
	 */
	private static class RecuperaPassword extends AsyncTask<String, Void, String> {

		private String email;
		private Context context;
		private View rootView;


		/**
		 * This runs on the UI thread when the task is created. It hides the account panel behind
		 * the loading panel, and onPostExecute restores them in every case.
		 */
		public RecuperaPassword(String email, Context context, View rootView)
		{
			this.email=email;
			this.context=context;
			this.rootView=rootView;

			RelativeLayout loadingView = ((RelativeLayout) rootView.findViewById(R.id.loadingPanel));
			loadingView.setVisibility(View.VISIBLE);

			LinearLayout panelAccount= ((LinearLayout) rootView.findViewById(R.id.panelAccount));
			panelAccount.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(String... urls) {

			try {

				// The email is URL-encoded because it goes into the query string.
				URL url = new URL("http://feedback.carhire.example/resetpassword/recupera-password.jsp?email=" + URLEncoder.encode(email, "UTF-8"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = urlConnection.getInputStream();

				InputStreamReader isw = new InputStreamReader(in);

				// The response is read to the end and echoed to standard output; its content does
				// not change the result.
				int data = isw.read();
				while (data != -1) {
					char current = (char) data;
					data = isw.read();
					System.out.print(current);
				}
				return "OK";
			} catch (MalformedURLException e) {
				Log.e("httptest", Log.getStackTraceString(e));
			} catch (IOException e) {
				Log.e("httptest", Log.getStackTraceString(e));
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			RelativeLayout loadingView = ((RelativeLayout) rootView.findViewById(R.id.loadingPanel));
			loadingView.setVisibility(View.GONE);

			LinearLayout panelAccount= ((LinearLayout) rootView.findViewById(R.id.panelAccount));
			panelAccount.setVisibility(View.VISIBLE);

			// An empty result means the request failed, so a connection-error toast replaces the
			// confirmation dialog.
			if (result.length()==0)
			{
				Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getText(R.string.msg_recupero_password));
			builder.setTitle(context.getText(R.string.recupera_password));
			builder.setCancelable(true);
			builder.setPositiveButton(
					"Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Sends the push token for the given customer to the web service. It has no onPostExecute; the
	 * reply is only printed.
	 */
	private static class RegistraTokenCliente extends AsyncTask<String, Void, String> {
		private String email;
		private String password;
		private String token;
		private Context context;

		public RegistraTokenCliente(Context context, String email, String password, String token)
		{
			this.context=context;
			this.email=email;
			this.password=password;
			this.token=token;
		}

		@Override
		protected String doInBackground(String... urls) {
			// If encoding fails, the raw password is sent instead. The password is URL-encoded,
			// while the email goes through escapeXml, so the server side must read them
			// accordingly.
			String passwordEncoded = password;

			try {
				passwordEncoded = URLEncoder.encode(password,"UTF-8");
			}
			catch (Exception ex)
			{
			}

			// The token is inserted without escaping.
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
					" <soap12:Body>" +
					" <RegistraTokenPushNotificationAndroid xmlns=\"https://ws.carhire.example/\">" +
					" <email_cliente>" + escapeXml(email) + "</email_cliente>" +
					" <password_cliente>" + passwordEncoded + "</password_cliente>" +
					" <token>"+ token + "</token>" +
					" </RegistraTokenPushNotificationAndroid>" +
					"</soap12:Body>" +
					" </soap12:Envelope>";

			try
			{
				// Same SOAP endpoint as getCliente; the SOAPAction header below selects the
				// operation.
				String wsUrl= ((AppEvneNo)context.getApplicationContext()).getUrlNextRent() + "/wsMobile/wsMobile.asmx";

				URL url = new URL(wsUrl);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				urlConnection.setRequestProperty("SOAPAction", "https://ws.carhire.example/RegistraTokenPushNotificationAndroid");
				urlConnection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.write(xml.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				System.out.println(response.toString());

				return response.toString();
			}
			catch (Exception ex)
			{
				System.out.println(ex.toString());
			}

			// "" signals failure; a successful call returns the response body.
			return "";
		}
	}

	/**
	 * Logs in by fetching the customer record and then fills the form from the parsed result. The
	 * same task serves the login button, the auto-login and the reloads after registration or a
	 * profile edit.
	 */
	private static class CaricaUtente extends AsyncTask<String, Void, String> {
		private Context context;
		private View rootView;
		private String email;
		private String password;
		/**
		 * Stays null unless the reply contains a getClienteResult element, and a null value is the
		 * signal for access denied.
		 */
		private Utente utente = null;


		/**
		 * Shows the loading panel at creation, on the calling UI thread; onPostExecute hides it
		 * again whatever the outcome.
		 */
		public CaricaUtente(String email, String password, Context context, View rootView)
		{
			this.email=email;
			this.password =password;
			this.context=context;
			this.rootView = rootView;

			RelativeLayout loadingView = ((RelativeLayout) rootView.findViewById(R.id.loadingPanel));
			loadingView.setVisibility(View.VISIBLE);

			LinearLayout panelAccount= ((LinearLayout) rootView.findViewById(R.id.panelAccount));
			panelAccount.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(String... urls) {
			// The password is URL-encoded and the email is XML-escaped before both go into the
			// envelope. The coordinates are always sent as 0.
			String passwordEncoded = password;

			try {
				passwordEncoded = URLEncoder.encode(password,"UTF-8");
			}
			catch (Exception ex)
			{

			}

			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
					"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
					"<soap12:Body> " +
					"<getCliente xmlns=\"https://ws.carhire.example/\"><email_cliente>" + escapeXml(email) + "</email_cliente> <password_cliente>" + passwordEncoded + "</password_cliente> <latitudine>0</latitudine> <longitudine>0</longitudine></getCliente> " +
					"</soap12:Body></soap12:Envelope>";

			try
			{
				String wsUrl= ((AppEvneNo)context.getApplicationContext()).getUrlNextRent() + "/wsMobile/wsMobile.asmx";

				URL url = new URL(wsUrl);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				urlConnection.setRequestProperty("SOAPAction", "https://ws.carhire.example/getCliente");
				urlConnection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.write(xml.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				// The reply comes back as one string with line breaks removed; onPostExecute
				// parses it.
				return response.toString();
			}
			catch (Exception ex)
			{
				System.out.println(ex.toString());
			}

			// "" means a transport or HTTP failure, and onPostExecute shows a connection-error
			// toast for it.
			return "";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			RelativeLayout loadingView = ((RelativeLayout) rootView.findViewById(R.id.loadingPanel));
			loadingView.setVisibility(View.GONE);

			LinearLayout panelAccount= ((LinearLayout) rootView.findViewById(R.id.panelAccount));
			panelAccount.setVisibility(View.VISIBLE);

			if (result.length()>0)
			{
				// Parses the reply and updates the views and AppEvneNo, all on the UI thread.
				CaricaUtente(result);

				try
				{
					// A null token, or a null utente after a rejected login, throws inside this
					// try. The empty catch then skips token registration without affecting the
					// login result.
					String token = FirebaseInstanceId.getInstance().getToken();

					if ( token.length()>0)
						new RegistraTokenCliente(context, utente.getEmail(), utente.getPassword(), token).execute();
				}
				catch (Exception ex)
				{

				}
			}
			else
				Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
		}

		/**
		 * Walks the reply with a pull parser and only looks at start tags. getClienteResult must
		 * come before the child elements, because each of them attaches to utente and would throw
		 * if utente were still null.
		 */
		private void CaricaUtente(String xml)
		{
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				// Namespace awareness makes getName return the local name without the SOAP prefix,
				// so the plain names below match.
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					String nodeName = xpp.getName();

					if (eventType == XmlPullParser.START_TAG) {
						if (nodeName.equalsIgnoreCase("getClienteResult")) {
							utente = new Utente();
							// The Codice attribute must be present and numeric; otherwise the
							// parse ends in the outer catch with a connection-error toast, and no
							// user is stored.
							utente.setCodice(Integer.parseInt(xpp.getAttributeValue(null, "Codice")));
							utente.setEmail(xpp.getAttributeValue(null, "Email"));
							utente.setPassword(xpp.getAttributeValue(null, "Password"));
							utente.setNome(xpp.getAttributeValue(null, "Nome"));
							utente.setCognome(xpp.getAttributeValue(null, "Cognome"));
							utente.setStrTokenCurr(xpp.getAttributeValue(null, "StrTokenCurr"));
							utente.setAbilitatoCarSharing(Boolean.parseBoolean(xpp.getAttributeValue(null, "AbilitatoCarsharing")));
							utente.setEmailConvalidata(Boolean.parseBoolean(xpp.getAttributeValue(null, "EmailVerificata")));
							// Boolean.parseBoolean does not throw on null or bad text; it returns
							// false. These three fields therefore default to false when missing.
							try {
								utente.setAbilitato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Abilitato")));
							}
							catch (Exception ex)
							{

							}
							try {
								utente.setVerificato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Verificato")));
							}
							catch (Exception ex)
							{

							}
							try {
								utente.setConsenso3(Boolean.parseBoolean(xpp.getAttributeValue(null, "Consenso3")));
							}
							catch (Exception ex)
							{
							}

							// One server flag marks all five document uploads at once, so they are
							// always set together.
							boolean documentiInviati = Boolean.parseBoolean(xpp.getAttributeValue(null, "DocumentiInviati"));
							utente.setInviatoDocIdentitaFronte(documentiInviati);
							utente.setInviatoDocIdentitaRetro(documentiInviati);
							utente.setInviatoPatenteFronte(documentiInviati);
							utente.setInviatoPatenteRetro(documentiInviati);
							utente.setInviatoFotoCliente(documentiInviati);
						}
						else if (nodeName.equalsIgnoreCase("ClienteRegistratoDatiConducente"))
						{
							UtenteDatiConducente conducente= new UtenteDatiConducente();
							// Codice and CodiceClienteRegistrato must be numeric; a missing value
							// ends the whole parse in the outer catch.
							conducente.setCodice(Long.parseLong(xpp.getAttributeValue(null, "Codice")));
							conducente.setCodiceClienteRegistrato(Integer.parseInt(xpp.getAttributeValue(null, "CodiceClienteRegistrato")));
							conducente.setCognome(xpp.getAttributeValue(null, "Cognome"));
							conducente.setNome(xpp.getAttributeValue(null, "Nome"));
							conducente.setIndirizzo(xpp.getAttributeValue(null, "Indirizzo"));

							// The street number is appended after a space when it is present, so
							// "A" with "5" becomes "A 5".
							if ( xpp.getAttributeValue(null, "NumeroCivico") != null && xpp.getAttributeValue(null, "NumeroCivico").length()>0)
								conducente.setIndirizzo(conducente.getIndirizzo() + " " + xpp.getAttributeValue(null, "NumeroCivico"));

							conducente.setCitta(xpp.getAttributeValue(null, "Citta"));
							conducente.setCap(xpp.getAttributeValue(null, "Cap"));
							conducente.setProvincia(xpp.getAttributeValue(null, "Provincia"));
							conducente.setNazione(xpp.getAttributeValue(null, "Nazione"));
							conducente.setNumeroPatente(xpp.getAttributeValue(null, "NumeroPatente"));
							conducente.setLuogoRilascioPatente(xpp.getAttributeValue(null, "LuogoRilascioPatente"));
							conducente.setCodiceFiscale(xpp.getAttributeValue(null, "CodiceFiscale"));

							// The dates must match this pattern exactly. A missing date passes
							// null to parse, which throws and fails the whole login through the
							// outer catch.
							String pattern = "yyyy-MM-dd'T'HH:mm:ss";
							SimpleDateFormat formatter = new SimpleDateFormat(pattern);
							conducente.setDataScadenzaPatente(formatter.parse(xpp.getAttributeValue(null, "DataScadenzaPatente")));
							conducente.setDataDiNascita(formatter.parse(xpp.getAttributeValue(null, "DataDiNascita")));
							conducente.setDataRilascioPatente(formatter.parse(xpp.getAttributeValue(null, "DataRilascioPatente")));

							conducente.setNazioneDiNascita(xpp.getAttributeValue(null, "NazioneNascita"));
							conducente.setTelefono(xpp.getAttributeValue(null, "NumeroTelefono"));
							conducente.setEmail(xpp.getAttributeValue(null, "Email"));

							conducente.setVerificato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Verificato")));

							utente.setDatiConducente(conducente);
						}
						else if (nodeName.equalsIgnoreCase("ClienteRegistratoMetodoPagamentoMobile"))
						{
							UtenteMetodoPagamento metodoPagamento = new UtenteMetodoPagamento();

							metodoPagamento.setCodice(Integer.parseInt(xpp.getAttributeValue(null, "Codice")));
							metodoPagamento.setAbilitato(Boolean.parseBoolean(xpp.getAttributeValue(null, "Abilitato")));
							// An enabled payment method is also marked as the default, so several
							// methods can be default at the same time.
							metodoPagamento.setPagamentoDefault(metodoPagamento.getAbilitato());
							metodoPagamento.setCircuito(xpp.getAttributeValue(null, "CircuitoCarta"));
							metodoPagamento.setNumeroCarta(xpp.getAttributeValue(null, "NumeroCarta"));
							metodoPagamento.setCodSicurezza(xpp.getAttributeValue(null, "CodiceSicurezza"));
							metodoPagamento.setDataScadenza(xpp.getAttributeValue(null, "DataScadenzaCarta"));
							metodoPagamento.setIntestatarioCarta(xpp.getAttributeValue(null, "IntestatarioCarta"));

							String strPattern = "yyyy-MM-dd'T'HH:mm:ss";
							SimpleDateFormat formatter = new SimpleDateFormat(strPattern);
							metodoPagamento.setDataRegistrazione(formatter.parse(xpp.getAttributeValue(null, "DataRegistrazione")));

							// Methods are appended to the list the Utente provides, in the order
							// they appear in the reply.
							utente.getMetodiPagamento().add(metodoPagamento);
						}
						else if (nodeName.equalsIgnoreCase("AziendaFatturazione"))
						{
							// The billing object is created on first use. A repeated
							// AziendaFatturazione element overwrites the same object, so the last
							// one wins.
							if (utente.getDatiFatturazione()==null)
								utente.setDatiFatturazione(new UtenteDatiFatturazione());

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
						else if (nodeName.equalsIgnoreCase("ClienteRegistratoCodicePromozionaleMobile"))
						{
							CodicePromozionale codicePromozionale = new CodicePromozionale();
							codicePromozionale.setKey(xpp.getAttributeValue(null, "KeyCodicePromo"));
							codicePromozionale.setDescrizione(xpp.getAttributeValue(null, "DescrizioneCodicePromo"));
							// TipoPagamento is read as an enum ordinal: "0" selects the first
							// constant, and a value outside the constant count throws and ends the
							// parse.
							codicePromozionale.setTipoPagamento(TipoPagamento.values()[Integer.parseInt(xpp.getAttributeValue(null, "TipoPagamento"))]);
							codicePromozionale.setAziendale(Boolean.parseBoolean(xpp.getAttributeValue(null, "IsAziendale")));
							codicePromozionale.setTariffaSegreta(Boolean.parseBoolean(xpp.getAttributeValue(null, "IsTariffaRiservata")));

							utente.getCodiciPromozionali().add(codicePromozionale);
						}
					}

					// next() also moves past text and end tags, which the checks above ignore.
					eventType = xpp.next();
				}

				AppEvneNo app = (AppEvneNo)context.getApplicationContext();
				EditText txtPassword = (EditText)rootView.findViewById(R.id.txtPassword);
				EditText txtEmail = (EditText)rootView.findViewById(R.id.txtEmail);

				// Success path: store the user, lock the form, persist the credentials, then
				// compute the account status in the same way as aggiornaDatiUtente.
				if (utente != null)
				{
					txtPassword.setError(null);
					txtEmail.setError(null);

					if (app == null)
						app = new AppEvneNo();

					app.setUtente(utente);
					txtEmail.setEnabled(false);
					txtPassword.setEnabled(false);

					// Only an empty email field is filled. This covers the auto-login and reload
					// paths, where the form was cleared, and keeps what the user typed on a manual
					// login.
					if (txtEmail.getText().length()==0)
					{
						txtEmail.setText(email);
						txtPassword.setText(password);
					}

					Button btnLogin = (Button)rootView.findViewById(R.id.btnLogin);
					btnLogin.setText(((Activity)context).getString(R.string.disconnettiti));

					Button btnRecuperaPassword = (Button)rootView.findViewById(R.id.btnRecuperaPassword);
					btnRecuperaPassword.setVisibility(View.GONE);

					TextView lblInfoUtente = (TextView)rootView.findViewById(R.id.lblInfoUtente);
					lblInfoUtente.setText(((Activity)context).getString(R.string.ciao) + " " + utente.getNome());

					Button btnAccount = (Button)rootView.findViewById(R.id.btnAccount);
					btnAccount.setVisibility(View.VISIBLE);

					// The credentials are saved only after a successful parse; aggiornaDatiUtente
					// and the registration result read them back.
					SharedPreferences settings = context.getSharedPreferences("setting_file",MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("email_cliente", email);
					editor.putString("password_cliente", password);
					editor.commit();

					//********************
					// Stato dell'account
					TextView lblStatoAccount = (TextView)rootView.findViewById(R.id.lblStatoAccount);

					// Same completeness test and four-way status choice as in aggiornaDatiUtente;
					// keep the two copies in step.
					Boolean datiCompleti = false;

					if (utente.getDatiConducente()==null)
						lblStatoAccount.setVisibility(View.VISIBLE);
					else
					if (utente.getDatiConducente().getNome().length() == 0)
						lblStatoAccount.setVisibility(View.VISIBLE);
					else
					if (utente.getDatiConducente().getNumeroPatente().length() == 0)
						lblStatoAccount.setVisibility(View.VISIBLE);
					else
						datiCompleti = true;

					final Button btnAbilitaElefast = (Button)rootView.findViewById(R.id.btnAbilitaElefast);

					if (!datiCompleti)
					{
						lblStatoAccount.setText(((Activity)context).getString(R.string.dati_incompleti));
						lblStatoAccount.setTextColor(Color.RED);
						lblStatoAccount.setVisibility(View.VISIBLE);
						btnAbilitaElefast.setVisibility(View.GONE);
					}
					else
					if (utente.getAbilitatoCarSharing() && utente.getConsenso3())
					{
						lblStatoAccount.setText(((Activity)context).getString(R.string.dati_completi));
						lblStatoAccount.setTextColor( context.getResources().getColor(R.color.greenlocautorent));
						lblStatoAccount.setVisibility(View.VISIBLE);
						btnAbilitaElefast.setVisibility(View.GONE);
					}
					else
					if (utente.getAbilitatoCarSharing()==false && utente.getConsenso3()==false)
					{
						lblStatoAccount.setText(((Activity)context).getString(R.string.testo_abilita_elefast));
						lblStatoAccount.setVisibility(View.VISIBLE);
						lblStatoAccount.setTextColor( context.getResources().getColor(R.color.orangelocautorent));
						btnAbilitaElefast.setVisibility(View.VISIBLE);
					}
					else
					{
						lblStatoAccount.setText(((Activity)context).getString(R.string.testo_attesa_abilita_elefast));
						lblStatoAccount.setVisibility(View.VISIBLE);
						lblStatoAccount.setTextColor( context.getResources().getColor(R.color.orangelocautorent));
						btnAbilitaElefast.setVisibility(View.GONE);
					}

					Button btnRegistrati = (Button) rootView.findViewById(R.id.btnRegistrati);
					btnRegistrati.setVisibility(View.INVISIBLE);

					// The context must be an AccountActivity. The flag is cleared before the click
					// so that a later reload does not open My Account again.
					AccountActivity account = (AccountActivity) context;
					if (account.completaRegistrazione) {
						account.completaRegistrazione = false;
						account.btnMioAccount_Click(null);
					}
				}
				else
				{
					// A reply with no getClienteResult is treated as rejected credentials; both
					// fields are marked, and any previously held user is dropped.
					txtEmail.setError(((Activity)context).getString(R.string.accesso_negato));
					app.setUtente(null);

					txtPassword.setError(((Activity)context).getString(R.string.accesso_negato));
					TextView lblInfoUtente = (TextView)rootView.findViewById(R.id.lblInfoUtente);
					lblInfoUtente.setText("");

					Button btnAccount = (Button)rootView.findViewById(R.id.btnAccount);
					btnAccount.setVisibility(View.INVISIBLE);

					Button btnRegistrati = (Button)rootView.findViewById(R.id.btnRegistrati);
					btnRegistrati.setVisibility(View.VISIBLE);

					TextView lblStatoAccount = (TextView)rootView.findViewById(R.id.lblStatoAccount);
					lblStatoAccount.setText("");
				}
			}
			catch (Exception ex)
			{
				// Number, date and enum parse errors, as well as malformed XML, all end here with
				// a connection-error toast, leaving the views and the stored user as they were
				// before the parse.
				System.out.println(ex.toString());
				Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
			}
		}
	}
}
