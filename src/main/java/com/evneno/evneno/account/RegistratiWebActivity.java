package com.evneno.evneno.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.evneno.R;

import java.util.ArrayList;

/**
 * Opened by AccountActivity.
 * Without extras it is the way into registration: it starts AccountRegistratiActivity and passes
 * its RESULT_OK back (that chain has already saved the credentials in "setting_file").
 * With "my_account" it shows the account home (ListAccountHomeAdapter, rows 0 to 5): personal data,
 * documents and billing data open their screens. "abilita_elefast" opens the same home, whose
 * alerts show what is still missing. Leaving the home returns RESULT_OK, so the caller reloads
 * the customer.
 */
public class RegistratiWebActivity extends AppCompatActivity {
    private static final int NUOVA_REGISTRAZIONE = 0;

    private Utente utente = null;
    private boolean documentiVisibili = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrati_web);
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.action_bar_evneno2, null);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(customView);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        if (!getIntent().getBooleanExtra("my_account", false)) {
            // Nuova registrazione
            if (savedInstanceState == null) {
                Intent intent = new Intent(this, AccountRegistratiActivity.class);
                startActivityForResult(intent, NUOVA_REGISTRAZIONE);
            }
            return;
        }

        supportActionBar.setTitle(R.string.acc_mio_account);

        utente = ((AppEvneNo) getApplicationContext()).getUtente();

        // Without a customer there is nothing to show; RESULT_OK would make the caller reload a
        // customer that is not there, so the screen closes with RESULT_CANCELED.
        if (utente == null) {
            finish();
            return;
        }

        setResult(RESULT_OK);

        ListView lstAccountHome = (ListView) findViewById(R.id.lstAccountHome);
        lstAccountHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The documents rows have no screen of their own
                if (documentiVisibili)
                    return;

                switch (position) {
                    case 1:
                        startActivity(new Intent(RegistratiWebActivity.this, AccountDatiPersonaliActivity.class));
                        break;
                    case 3:
                        mostraDocumenti();
                        break;
                    case 4:
                        startActivity(new Intent(RegistratiWebActivity.this, AccountDatiFatturazioneActivity.class));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The data screens change the customer in memory: show the rows again
        if (utente == null)
            return;

        if (documentiVisibili)
            mostraDocumenti();
        else
            mostraHome();
    }

    private void mostraHome() {
        ArrayList<String> righe = new ArrayList<String>();
        righe.add(getString(R.string.dati_accesso));
        righe.add(getString(R.string.dati_personali));
        righe.add(getString(R.string.dati_patente));
        righe.add(getString(R.string.invia_i_tuoi_documenti));
        righe.add(getString(R.string.dati_di_fatturazione));
        righe.add(getString(R.string.metodo_pagamento));

        ListView lstAccountHome = (ListView) findViewById(R.id.lstAccountHome);
        lstAccountHome.setAdapter(new ListAccountHomeAdapter(this, righe, utente));
        documentiVisibili = false;
    }

    private void mostraDocumenti() {
        ArrayList<String> righe = new ArrayList<String>();
        righe.add(getString(R.string.fotografa_fronte_patente));
        righe.add(getString(R.string.fotografa_retro_patente));
        righe.add(getString(R.string.fotografa_il_fronte_doc_identita));
        righe.add(getString(R.string.fotografa_il_retro_doc_identita));
        righe.add(getString(R.string.la_tua_foto));

        ListView lstAccountHome = (ListView) findViewById(R.id.lstAccountHome);
        lstAccountHome.setAdapter(new ListAccountInviaDocumenti(this, righe, utente));
        documentiVisibili = true;
    }

    @Override
    public void onBackPressed() {
        // From the documents list, back to the account home
        if (documentiVisibili)
            mostraHome();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (documentiVisibili)
                    mostraHome();
                else
                    finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NUOVA_REGISTRAZIONE) {
            if (resultCode == RESULT_OK)
                setResult(RESULT_OK, data);
            finish();
        }
    }
}
