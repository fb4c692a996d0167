/*
 * Collects the vehicle's fuel level at return plus a four-item checklist before sending the
 * contract to a confirmation screen. The contract comes from the Intent under "contratto", and a
 * seek bar ranged 0..tank capacity keeps carburanteCorrente and its label in step. The continue
 * handler checks four switches in a fixed order and stops with a toast at the first one that is
 * off. Only when all four are on does it start ConfermaChiusuraActivity for a result, passing the
 * fuel value and the contract. When that screen returns RESULT_OK, this activity passes the same
 * data back to its own caller and finishes, so closing a contract unwinds both screens.
 */
package com.evneno.evneno.contratti;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.contratti.Contratto;
import com.evneno.evneno.R;

public class ContrattoTerminaActivity extends AppCompatActivity {

    private Contratto contratto;
    private TextView textLivelloCarburante;
    /**
     * Becomes true on the first progress callback and stays true afterwards.
     */
    private Boolean livelloCarburanteModificato = false;
    /**
     * Starts at 0 to match the bar's initial position, so pressing continue without moving the bar
     * sends 0.
     */
    private int carburanteCorrente = 0;
    /**
     * Request code matched in onActivityResult to recognise the confirmation screen's result.
     */
    private static final int CHIUDI_CONTRATTO = 564;
    TextToSpeech textToSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contratto_termina);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contratto = (Contratto) getIntent().getSerializableExtra("contratto");

        //Serbatoio
        SeekBar barCarburante = (SeekBar) findViewById(R.id.seekBarCarburante);
        // Progress is measured in the same units as getSerbatoioMezzo, so the bar's range is
        // 0..capacity, e.g. 0..50.
        barCarburante.setMax(contratto.getSerbatoioMezzo());
        // The listener is not attached yet, so this fires no callback, and the label is set by
        // hand on the next lines.
        barCarburante.setProgress(0);
        textLivelloCarburante = (TextView) findViewById(R.id.lblLivelloCarburante);
        textLivelloCarburante.setText(getString(R.string.carburante) + " 0/" + String.valueOf(contratto.getSerbatoioMezzo()));
        barCarburante.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!livelloCarburanteModificato)
                    livelloCarburanteModificato = true;
                // Every change is stored, whether or not it came from the user (fromUser is not
                // checked).
                carburanteCorrente = progress;
                textLivelloCarburante.setText(getString(R.string.carburante) + " " + String.valueOf(progress) + "/" + String.valueOf(contratto.getSerbatoioMezzo()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }));

        AppEvneNo appState = (AppEvneNo) getApplicationContext();
        appState.getUtente();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed close passes through. A cancel or any other result leaves this screen
        // open so the user can go back and adjust.
        if(requestCode == CHIUDI_CONTRATTO){
            if(resultCode == RESULT_OK) {
                // Forwards the confirmation screen's data unchanged to whoever started this
                // activity.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    public void btnContinuaChiusura_Click(View v){
        Switch switchParcheggioAutorizzato = (Switch) findViewById(R.id.switchParcheggi);
        Switch switchRiconsegnaChiavi = (Switch) findViewById(R.id.switchLasciaChiavi);
        Switch switchPrendiTuttiGliOggetti = (Switch) findViewById(R.id.switchPrendiOggetti);
        Switch switchChiudiFinestrini = (Switch) findViewById(R.id.switchChiudiFinestrini);

        // This order decides which message appears when several switches are off: parking first,
        // then keys, objects and windows.
        if(!switchParcheggioAutorizzato.isChecked()){
            Toast.makeText(ContrattoTerminaActivity.this, getString(R.string.alert_parcheggio), Toast.LENGTH_LONG).show();
            return;
        }
        else if(!switchRiconsegnaChiavi.isChecked()){
            Toast.makeText(ContrattoTerminaActivity.this, getString(R.string.alert_chiavi), Toast.LENGTH_LONG).show();
            return;
        }
        else if(!switchPrendiTuttiGliOggetti.isChecked()){
            Toast.makeText(ContrattoTerminaActivity.this, getString(R.string.alert_oggetti), Toast.LENGTH_LONG).show();
            return;
        }
        else if(!switchChiudiFinestrini.isChecked()){
            Toast.makeText(ContrattoTerminaActivity.this, getString(R.string.alert_finestrini), Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only with all four switches on. The fuel value travels as an int extra next to
        // the contract.
        Intent i = new Intent(ContrattoTerminaActivity.this, ConfermaChiusuraActivity.class);
        i.putExtra("carburanteCorrente", carburanteCorrente);
        i.putExtra("contratto", contratto);
        startActivityForResult(i, CHIUDI_CONTRATTO);
    }

}
