/*
 * Final screen of a booking. It shows the reservation number and one of two info texts, depending
 * on the telematic-box flag; when the flag is set it also reveals the what-to-do label.
 */
package com.evneno.evneno.prenotazione;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.evneno.R;

public class CompletamentoPrenotazioneActivity extends AppCompatActivity {
	private String numeroPrenotazione;
	private boolean prenotazioneBoxTelematico;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completamento_prenotazione);

		numeroPrenotazione = getIntent().getStringExtra("numeroPrenotazione");
		// Defaults to false when the extra is absent, which selects the no-box text.
		prenotazioneBoxTelematico = getIntent().getBooleanExtra("prenotazioneBoxTelematico", false);

		TextView lblNumeroPrenotazione = (TextView) findViewById(R.id.lblNumeroPrenotazione);
		lblNumeroPrenotazione.setText(getString(R.string.prenotazione) + " " + numeroPrenotazione);

		TextView lblInfoPrenotazione = (TextView) findViewById(R.id.lblInfoPrenotazione);
		if (prenotazioneBoxTelematico){
			lblInfoPrenotazione.setText(getString(R.string.conferma_prenotazione_elefast));
			TextView lblCosaFare = (TextView) findViewById(R.id.lblCosaFare);
			lblCosaFare.setVisibility(View.VISIBLE);
		}else{
			lblInfoPrenotazione.setText(getString(R.string.info_conferma_prenotazione_no_elefast));
		}
	}

	/**
	 * Back does nothing, so btnFine_Click is the only way to leave.
	 */
	@Override
	public void onBackPressed() {
		//Non effettuare il back
	}

	/**
	 * Returns OK with completata_prenotazione true, which screens like
	 * CondizioniDiPrenotazioneActivity forward up their own chain.
	 */
	public void btnFine_Click(View view){
		Intent intent = new Intent();
		intent.putExtra("completata_prenotazione", true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
