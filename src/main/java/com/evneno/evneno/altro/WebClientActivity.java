/*
 * Shows a web page in a WebView, adding the signed-in user's details to its URL as query
 * parameters, and lets pages the site serves close or redirect this screen. After each page load,
 * injected JavaScript passes the current location to MyJavaScriptInterface. That starts
 * RetrievePromo, which downloads the same URL in the background and looks for marker strings in
 * the body to decide whether to open bookings, open the account screen or just finish. The options
 * menu offers the same navigation by hand.
 */
package com.evneno.evneno.altro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.evneno.core.AppActivityChiamante;
import com.evneno.core.AppEvneNo;
import com.evneno.evneno.R;
import com.evneno.evneno.account.AccountActivity;
import com.evneno.evneno.contratti.ContrattoInCorsoActivity;
import com.evneno.evneno.prenotazione.PrenotazioniActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class WebClientActivity extends AppCompatActivity
{
    /**
     * Request code for every screen started from here, both from the menu and from RetrievePromo.
     */
    private static final int NUOVA_ACTIVITY=803;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_client);
        setTitle("");

        // Inflated with the action bar's themed context so the custom view picks up the action
        // bar's styling.
        LayoutInflater inflator = (LayoutInflater) this.getSupportActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflator.inflate(R.layout.action_bar_evneno, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        String urlLink = getIntent().getStringExtra("urlLink");

        AppEvneNo app = (AppEvneNo)getApplication();
        // Falls back to a fresh instance; the query string is extended only when getUtente returns
        // a user.
        if (app == null)
            app = new AppEvneNo();

        if (app.getUtente() != null)
            urlLink = urlLink + (urlLink.contains("?") ? "&" : "?") + "email="+Uri.encode(app.getUtente().getEmail(), "@")+"&nome="+Uri.encode(app.getUtente().getNome())+"&cognome="+Uri.encode(app.getUtente().getCognome())+"&abilitato="+app.getUtente().getAbilitatoCarSharing().toString();

        WebView myWebView = (WebView) findViewById(R.id.webViewClient);
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Calls the object registered below under the name "android", so every finished
                // page reports its final URL to onUrlChange.
                view.loadUrl("javascript:window.android.onUrlChange(window.location.href);");
            }
        });

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setGeolocationEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSaveFormData(false);
        myWebView.getSettings().setSavePassword(false);
        myWebView.getSettings().setDatabaseEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // Geolocation permission decisions are stored under the app's private files directory.
        myWebView.getSettings().setGeolocationDatabasePath(this.getFilesDir().getPath());
        myWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                // Grants every origin's location request without retaining it, so the callback
                // runs again for each new request.
                callback.invoke(origin, true, false);
            }
        });

        // The name "android" must match window.android in the script injected from onPageFinished.
        myWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "android");
        myWebView.loadUrl(urlLink);

        // Asks at runtime for both location permissions after the page has started loading; the
        // page's location access depends on the user's answer.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        for (int i=0;i<menu.size();i++)
        {
            // Only the search item's icon is swapped; the other items keep the icons from the menu
            // resource.
            if (menu.getItem(i).getItemId()==R.id.cerca)
                menu.getItem(i).setIcon(R.drawable.search);

        }
        return true;  // Ritorna TRUE per caricare il menu
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Most targets are started and this activity is finished at once, so their results never
        // return here; the account screen is the exception, so this page stays behind it.
        switch (item.getItemId()) {
            case R.id.contratti:
                    intent = new Intent(WebClientActivity.this, ContrattoInCorsoActivity.class);
                    intent.putExtra("chiamante", AppActivityChiamante.Cerca);
                    this.startActivityForResult(intent, NUOVA_ACTIVITY);
                    finish();
                    return true;
            case R.id.cerca:
                    intent = new Intent();
                    intent.putExtra("activityDaAprire", AppActivityChiamante.Cerca);
                    // Search is not opened here: the choice is returned to the caller as RESULT_OK
                    // with activityDaAprire, for the caller to act on.
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
            case R.id.prenotazioni:
                    intent = new Intent(WebClientActivity.this, PrenotazioniActivity.class);
                    intent.putExtra("chiamante", AppActivityChiamante.Cerca);
                    this.startActivityForResult(intent, NUOVA_ACTIVITY);
                    finish();
                    return true;
            case R.id.account:
                    intent = new Intent(WebClientActivity.this, AccountActivity.class);
                    intent.putExtra("chiamante", AppActivityChiamante.Cerca);
                    this.startActivityForResult(intent, NUOVA_ACTIVITY);
                    return true;
            case R.id.altro:
                    intent = new Intent(WebClientActivity.this, AltroActivity.class);
                    intent.putExtra("chiamante", AppActivityChiamante.Cerca);
                    this.startActivityForResult(intent, NUOVA_ACTIVITY);
                    finish();
                    return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static, so it reaches the activity only through the context passed in, which must be an
     * Activity because onPostExecute casts it.
     */
    private static class RetrievePromo extends AsyncTask<String, Void, String>
    {
        private Context context;
        public RetrievePromo(Context context)
        {
            this.context = context;
        }

        protected String doInBackground(String... urls)
        {
            try
            {
                // Fetches the page a second time, independently of the WebView, only to inspect
                // its text.
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null)
                    stringBuilder.append(line);

                bufferedReader.close();
                return stringBuilder.toString();
            }
            catch (Exception exception)
            {
                // null means the download failed, and onPostExecute then does nothing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s)
        {
            if (s != null)
            {
                // Markers are checked in a fixed priority: bookings first, then registration, then
                // plain close, so a body containing several acts on the first match only.
                if (s.contains("_appEvneNoChiudiBrowserPrenotazioni_"))
                {
                    Intent intent = new Intent((Activity)context, PrenotazioniActivity.class);
                    intent.putExtra("chiamante", AppActivityChiamante.Cerca);
                    ((Activity)context).startActivityForResult(intent, NUOVA_ACTIVITY);
                    ((Activity) context).finish();
                }
                else
                {
                    if (s.contains("_appEvneNoChiudiBrowserRegistrati_"))
                    {
                        Intent intent = new Intent((Activity)context, AccountActivity.class);
                        intent.putExtra("chiamante", AppActivityChiamante.Cerca);
                        ((Activity)context).startActivityForResult(intent, NUOVA_ACTIVITY);
                        ((Activity) context).finish();
                    }
                    else
                    {
                        // The plain marker just closes the browser, returning to the caller
                        // without a result.
                        if (s.contains("_appEvneNoChiudiBrowser_"))
                            ((Activity) context).finish();
                    }
                }
            }
        }
    }

    class MyJavaScriptInterface
    {
        Context context;

        public MyJavaScriptInterface(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void onUrlChange(String urlChange)
        {
            // Each finished page load starts one new download of that page's URL.
            new RetrievePromo(context).execute(urlChange);
        }
    }
}
