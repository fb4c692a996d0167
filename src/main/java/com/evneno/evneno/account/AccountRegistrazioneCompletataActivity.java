/*
 * Shows the screen reached after a successful email verification and reports the user's choice
 * back to whoever started it for a result. Each of the two button handlers sets RESULT_OK with a
 * boolean "completa_registrazione" extra and closes the screen. The caller tells the two choices
 * apart only by that extra.
 */
package com.evneno.evneno.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.Utente;
import com.evneno.evneno.R;

public class AccountRegistrazioneCompletataActivity extends AppCompatActivity {

    private Utente utente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_registrazione_completata);
        ActionBar actionbar = getSupportActionBar();
        // The inflater comes from the action bar's themed context, so the custom bar view picks up
        // the action bar theme rather than the activity theme.
        LayoutInflater inflator = (LayoutInflater) this.getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_evneno2, null);
        actionbar.setCustomView(v);
        actionbar.setDisplayShowCustomEnabled(true);

        Intent i = getIntent();
        utente = (Utente)i.getSerializableExtra("utente");
    }

    public void btnCompletaRegistrazione(View v) {
        Intent goback = new Intent();
        // true means the user chose to finish registration now.
        goback.putExtra("completa_registrazione", true);
        setResult(RESULT_OK, goback);
        finish();
    }

    public void btnRegistratiDopo(View v) {
        Intent goback = new Intent();
        // The result code is still RESULT_OK, so a caller that checks only the result code cannot
        // tell this apart from the other button.
        goback.putExtra("completa_registrazione", false);
        setResult(RESULT_OK, goback);
        finish();
    }
}
