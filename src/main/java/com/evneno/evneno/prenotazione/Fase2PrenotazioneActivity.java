package com.evneno.evneno.prenotazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.CodicePromozionale;
import com.evneno.core.Filiale;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.core.prenotazioni.VehicleAvail;
import com.evneno.core.prenotazioni.VehicleAvailCharge;
import com.evneno.evneno.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Phase 2 of a booking: the chosen car, its extras to tick and the total, then on to phase 3.
 */
public class Fase2PrenotazioneActivity extends AppCompatActivity {
    private static final int NUOVA_PRENOTAZIONE = 0;
    private VehicleAvail vehicleAvailCurr;
    private Filiale filialeUscita;
    private Filiale filialeRientro;
    private Date dataUscita;
    private Date dataRientro;
    private String codiceSconto = "";
    private Prenotazione prenotazioneDaModificare = null;
    private CodicePromozionale codicePromozionaleCorrente = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fase2_prenotazione);

        vehicleAvailCurr = (VehicleAvail) getIntent().getSerializableExtra("vehicleAvail");
        filialeUscita = (Filiale) getIntent().getSerializableExtra("filialeUscita");
        filialeRientro = (Filiale) getIntent().getSerializableExtra("filialeRientro");
        dataUscita = (Date) getIntent().getSerializableExtra("dataUscita");
        dataRientro = (Date) getIntent().getSerializableExtra("dataRientro");
        // La chiave è scritta "prenotazioneDaModficare", come in Fase1 e Fase3
        prenotazioneDaModificare = (Prenotazione) getIntent().getSerializableExtra("prenotazioneDaModficare");
        codiceSconto = getIntent().getStringExtra("codiceSconto");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppEvneNo app = (AppEvneNo) getApplicationContext();
        if (app.getUtente() != null && app.getUtente().getCodiciPromozionali().size() > 0) {
            codicePromozionaleCorrente = app.getUtente().getCodiciPromozionali().get(app.getUtente().getIndiceCodicePromozionaleCorrente());
        }

        // Aggiorno le informazioni della filiali
        TextView lblFiliali = (TextView) findViewById(R.id.lblFilili);
        if (filialeUscita.getCodice().equalsIgnoreCase(filialeRientro.getCodice())) {
            lblFiliali.setText(filialeUscita.getDescrizione());
        } else {
            lblFiliali.setText(filialeUscita.getDescrizione() + " - " + filialeRientro.getDescrizione());
        }

        // Aggiorno la label delle date
        TextView lblDate = (TextView) findViewById(R.id.lblDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.formato_data_ora));
        lblDate.setText(dateFormat.format(dataUscita) + " - " + dateFormat.format(dataRientro));

        // Aggiorno il mezzo
        TextView lblDescrizioneCategoriaMezzo = (TextView) findViewById(R.id.lblDescrizioneCategoriaMezzo);
        lblDescrizioneCategoriaMezzo.setText(vehicleAvailCurr.getVehMakeModel() + " " + getString(R.string.o_similare));
        TextView lblGruppoMezzo = (TextView) findViewById(R.id.lblGruppoMezzo);
        lblGruppoMezzo.setText(getString(R.string.gruppo_mezzo) + ": " + vehicleAvailCurr.getVendorCarType());

        // Extra: l'adapter riceve l'activity, che gestisce gli onClick delle righe
        ListView listExtra = (ListView) findViewById(R.id.listExtra);
        listExtra.setAdapter(new ListExtraAdapter(this, vehicleAvailCurr.getCharges(), vehicleAvailCurr.getBoxTelematicoPresente(), codicePromozionaleCorrente));

        aggiornaImporto();
    }

    // region IMPORTO
    private void aggiornaImporto() {
        TextView lblImporto = (TextView) findViewById(R.id.lblImportoPrenotazione);

        // Con la tariffa riservata gli importi non si mostrano
        if (codicePromozionaleCorrente != null && codicePromozionaleCorrente.isTariffaSegreta()) {
            lblImporto.setText(getString(R.string.tariffa_segreta));
            return;
        }

        DecimalFormat df = new DecimalFormat("#,###.00 €");
        float importo = vehicleAvailCurr.getRateTotalAmount();
        for (VehicleAvailCharge charge : vehicleAvailCurr.getCharges()) {
            if (charge.isSelezionato() && !charge.isIncludedInRate()) {
                importo += charge.getAmountPerDays();
            }
        }
        lblImporto.setText(getString(R.string.fase2_totale) + " " + df.format(importo));
    }
    // endregion

    // region LISTENER E CALLBACK
    // Checkbox di una riga di listview_extra: il tag è l'extra della riga
    public void switchExtra_Click(View v) {
        VehicleAvailCharge charge = (VehicleAvailCharge) v.getTag();
        charge.setSelezionato(((CheckBox) v).isChecked());
        aggiornaImporto();
    }

    // Icona info di una riga di listview_extra: il tag è l'extra della riga
    public void imgInfo_Click(View v) {
        VehicleAvailCharge charge = (VehicleAvailCharge) v.getTag();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Fase2PrenotazioneActivity.this);
        alertDialogBuilder.setTitle(charge.getDescrizione());
        // Testo nella lingua del dispositivo: <DescrizioneAggiuntiva><it>...</it></DescrizioneAggiuntiva>
        alertDialogBuilder.setMessage(charge.getDescrizioneAggiuntiva("DescrizioneAggiuntiva", Locale.getDefault().getLanguage()));
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.create().show();
    }

    public void btnAvanti_Click(View v) {
        Intent intent = new Intent(this, Fase3PrenotazioneActivity.class);
        intent.putExtra("vehicleAvail", vehicleAvailCurr);
        intent.putExtra("filialeUscita", filialeUscita);
        intent.putExtra("filialeRientro", filialeRientro);
        intent.putExtra("dataUscita", dataUscita);
        intent.putExtra("dataRientro", dataRientro);
        intent.putExtra("prenotazioneDaModficare", prenotazioneDaModificare);
        intent.putExtra("codiceSconto", codiceSconto);
        startActivityForResult(intent, NUOVA_PRENOTAZIONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Quando la Fase3 termina con OK, passo il risultato indietro e chiudo
        if (requestCode == NUOVA_PRENOTAZIONE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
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
    // endregion
}
