package com.evneno.evneno.prenotazione;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.evneno.R;

/**
 * Conferma del deposito cauzionale registrato, aperta dalle due schermate del deposito senza extra.
 * Il pulsante e il Back tornano RESULT_OK, così le schermate del deposito si chiudono.
 */
public class PrenotazioneDepositoCauzionaleRegistratoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prenotazione_deposito_cauzionale_registrato);
	}

	@Override
	public void onBackPressed() {
		btnFine_Click(null);
	}

	public void btnFine_Click(View view){
		setResult(RESULT_OK);
		finish();
	}
}
