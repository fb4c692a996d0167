package com.evneno.evneno.contratti;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppActivityChiamante;
import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.core.contratti.Contratto;
import com.evneno.evneno.R;

/**
 * Il contratto appena emesso (codiceContratto da ApriVeicoloActivity): numero e auto, poi la
 * verifica dei danni. Finisce con RESULT_OK e "activityDaAprire" = Contratto, che ogni schermata
 * della catena del ritiro passa indietro. Come ApriVeicoloActivity blocca il tasto indietro.
 */
public class ContrattoEmessoActivity extends AppCompatActivity {

    private static final int VERIFICA_DANNI = 888;

    private long codiceContratto;
    private Contratto contratto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contratto_emesso);

        codiceContratto = this.getIntent().getLongExtra("codiceContratto", 0);

        Utente utente = ((AppEvneNo) getApplicationContext()).getUtente();
        if (utente != null) {
            new CaricaContratto(utente.getEmail(), utente.getPassword(), this).execute();
        }
    }

    private void mostraContratto(String risposta) {
        for (Contratto c : ContrattoInCorsoActivity.leggiContratti(risposta)) {
            if (c.getCodice() == codiceContratto) {
                contratto = c;
                ((TextView) findViewById(R.id.lblNumeroContratto)).setText("Nr " + c.getSiglaFilialeUscita() + " " + c.getNumeroContratto());
                ((TextView) findViewById(R.id.lblTargaVeicolo)).setText(c.getTargaMezzo() + " - " + c.getDescrizioneMezzo());
                break;
            }
        }
    }

    public void btnVerificaDanni_Click(View v) {
        // Senza contratto letto non c'è verifica dei danni: si va comunque alla sezione contratti.
        if (contratto == null) {
            concludi();
            return;
        }
        Intent intent = new Intent(this, CheckInVeicoloActivity.class);
        intent.putExtra("contratto", contratto);
        startActivityForResult(intent, VERIFICA_DANNI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VERIFICA_DANNI && resultCode == Activity.RESULT_OK) {
            concludi();
        }
    }

    private void concludi() {
        Intent data = new Intent();
        data.putExtra("activityDaAprire", AppActivityChiamante.Contratto);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // blocco tasto per andare indietro
    }

    private static class CaricaContratto extends AsyncTask<String, Void, String> {
        private String email;
        private String password;
        private ContrattoEmessoActivity activity;

        public CaricaContratto(String email, String password, ContrattoEmessoActivity activity) {
            this.email = email;
            this.password = password;
            this.activity = activity;
            ((RelativeLayout) activity.findViewById(R.id.loadingPanel)).setVisibility(View.VISIBLE);
            ((LinearLayout) activity.findViewById(R.id.panelContratto)).setVisibility(View.GONE);
        }

        protected String doInBackground(String... args) {
            return StoricoNoleggiActivity.richiestaStoricoContratti(activity, email, password);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ((RelativeLayout) activity.findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
            ((LinearLayout) activity.findViewById(R.id.panelContratto)).setVisibility(View.VISIBLE);
            if (result.length() > 0) {
                activity.mostraContratto(result);
            } else {
                Toast.makeText(activity, R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        }
    }
}
