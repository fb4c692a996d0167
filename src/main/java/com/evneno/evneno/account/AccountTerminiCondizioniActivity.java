/*
 * Shows the terms and conditions in a WebView and, on acceptance, starts the email-code
 * verification screen with the user received in the launching intent. When that screen returns
 * RESULT_OK, this screen passes the same data intent up to its own caller and finishes. The result
 * therefore travels back through the chain unchanged. Refusing closes the screen without setting a
 * result.
 */
package com.evneno.evneno.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.evneno.R;

import java.util.Locale;

public class AccountTerminiCondizioniActivity extends AppCompatActivity {

    /**
     * Request code used both to start the verification screen and to recognise its reply in
     * onActivityResult.
     */
    private static final int NUOVA_REGISTRAZIONE = 0;
    private Utente utente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_termini_condizioni);
        ActionBar actionbar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this.getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_evneno2, null);
        actionbar.setCustomView(v);
        actionbar.setDisplayShowCustomEnabled(true);

        WebView myWebView = (WebView) findViewById(R.id.webView);

        // getLanguage gives a lowercase language code. Only "it" loads the page from the app's
        // base URL; every other language, "en" included, gets the fixed English page.
        String lang = Locale.getDefault().getLanguage();
        AppEvneNo app = (AppEvneNo) getApplicationContext();
        if (lang.equals("it")) {
            myWebView.loadUrl(app.getUrlNextRent() + "/wsMobile/ioscondizioni.aspx");
        }
        else {
            myWebView.loadUrl("http://condizioni.example/condizioni-di-adesione-testo-en.html");
        }

        Intent i = getIntent();
        utente = (Utente)i.getSerializableExtra("utente");
    }

    /**
     * No setResult here, so the caller receives RESULT_CANCELED with null data.
     */
    public void btnNonAccetto_Click(View v) {
        finish();
    }

    public void btnAccetto_Click(View v) {
        Intent intent = new Intent(AccountTerminiCondizioniActivity.this, AccountVerificaCodiceActivity.class);
        intent.putExtra("utente", utente);
        startActivityForResult(intent, NUOVA_REGISTRAZIONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case NUOVA_REGISTRAZIONE: {
                if (resultCode == RESULT_OK) {
                    // Forwards the child's data intent as is, so the "completa_registrazione"
                    // extra set two screens down reaches this screen's caller.
                    setResult(RESULT_OK, data);
                    finish();
                }
                // Any other result, such as the verification screen's up button, leaves this
                // screen open so the user can accept again.
                break;
            }
        }
    }

}
