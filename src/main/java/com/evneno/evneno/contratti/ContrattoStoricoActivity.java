/*
 * Shows a read-only summary of one rental contract, which arrives in the launching Intent under
 * the key "contratto". All labels are filled once in onCreate, while the customer's name comes
 * from the user held by the application object rather than from the contract. The contract is kept
 * in a field so that the two click handlers can reuse it. One handler hands it to the payments
 * screen, and the other opens an invoice URL in an external viewer, built from the application's
 * base URL, the user's email and the contract code. The action bar's up arrow just finishes the
 * activity.
 */
package com.evneno.evneno.contratti;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.core.contratti.Contratto;
import com.evneno.evneno.R;
import com.evneno.evneno.altro.ViewPagamentiActivity;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ContrattoStoricoActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreate and read again by both click handlers, so those handlers rely on
     * onCreate having run first.
     */
    private Contratto contratto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contratto_storico);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Precondition: the extra must be a Contratto. Every label below dereferences it, so a
        // missing extra makes the first getter call throw.
        contratto = (Contratto) getIntent().getSerializableExtra("contratto");
        Utente user = ((AppEvneNo) getApplicationContext()).getUtente();

        //Header
        TextView lblNumeroContratto = (TextView) findViewById(R.id.lblNumeroContratto);
        // Branch code and contract number side by side, e.g. "Nr MI 1234".
        lblNumeroContratto.setText("Nr " + contratto.getSiglaFilialeUscita() +" "+ String.valueOf(contratto.getNumeroContratto()));

        //Cliente
        TextView lblNominativo = (TextView) findViewById(R.id.lblNominativo);
        lblNominativo.setText(user.getCognome() + " " + user.getNome());

        //Mezzo
        TextView lblTarga = (TextView) findViewById(R.id.lblTargaVeicolo);
        lblTarga.setText(contratto.getTargaMezzo() + " - " + contratto.getDescrizioneMezzo());

        //Km iniziali
        TextView lblKmIniziali = (TextView) findViewById(R.id.lblKmIniziali);
        lblKmIniziali.setText(getString(R.string.km_iniziali) + " " + String.valueOf(contratto.getKmUscita()));

        //Serbatoio iniziale
        TextView lblSerbatoioUscita = (TextView) findViewById(R.id.lblSerbatoioUscita);
        // Fuel at pickup over tank capacity, e.g. 30 of a 50 tank reads "... 30/50".
        lblSerbatoioUscita.setText(getString(R.string.serbatoio_litri) + " " + String.valueOf(contratto.getSerbatoioUscita()) + "/" + contratto.getSerbatoioMezzo());

        //Uscita
        TextView lblFilialeUscita = (TextView) findViewById(R.id.lblFilialeUscita);
        lblFilialeUscita.setText(contratto.getDescrizioneFilialeUscita());
        // One formatter serves both the pickup and the return date, and its pattern comes from a
        // string resource so it can vary by locale.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.formato_data_ora));
        TextView lblDataUscita = (TextView) findViewById(R.id.lblDataUscita);
        lblDataUscita.setText(sdf.format(contratto.getDataUscita()));

        //Rientro
        TextView lblFilialeRientro = (TextView) findViewById(R.id.lblFilialeRientro);
        // The return section shows the planned return branch and date, not actual return data.
        lblFilialeRientro.setText(contratto.getDescrizioneFilialePrevistoRientro());
        TextView lblDataRientro = (TextView) findViewById(R.id.lblDataRientro);
        lblDataRientro.setText(sdf.format(contratto.getDataPrevistoRientro()));

        //Importo
        DecimalFormat decimalFormat = new DecimalFormat("#,###.00 €");
        double totaleImponibile = contratto.getTotaleImponibile();
        double totaleIva = contratto.getTotaleIva();
        // The total is taxable amount plus VAT, narrowed to float before formatting. For example
        // 100.00 + 22.00 gives 122.0, shown as "122.00 €" or "122,00 €" depending on the default
        // locale's separators.
        float importo = (float) (totaleImponibile+totaleIva);
        TextView lblImporto = (TextView) findViewById(R.id.lblImportoContratto);
        // For a secret tariff a fixed text replaces the amount and the invoice button is removed
        // (GONE), so the invoice handler cannot be reached from this screen for such contracts.
        if(contratto.isTariffaSegreta()){
            lblImporto.setText(getString(R.string.tariffa_segreta));
            findViewById(R.id.btnViewFattura).setVisibility(View.GONE);
        }
        else{
            lblImporto.setText(decimalFormat.format(importo));
        }

        //Serbatoio e km rientro
        TextView lblKmRientro = (TextView) findViewById(R.id.lblKmFinali);
        lblKmRientro.setText(getString(R.string.km_finali) + " " + contratto.getKmRientro());
        TextView lblSerbatoioRientro = (TextView) findViewById(R.id.lblSerbatoioRientro);
        // Same "level/capacity" shape as the pickup fuel line, using the return level, e.g. "...
        // 45/50".
        lblSerbatoioRientro.setText(getString(R.string.serbatoio_litri) + " " +String.valueOf(contratto.getSerbatoioRientro() + "/" + contratto.getSerbatoioMezzo()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives here as android.R.id.home and closes the
        // screen. Other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The public (View) signature is the one android:onClick expects. The same contract goes to
     * the payments screen under the same "contratto" key.
     */
    public void btnPagamenti_Click(View v){
        Intent i = new Intent(ContrattoStoricoActivity.this, ViewPagamentiActivity.class);
        i.putExtra("contratto", contratto);
        startActivity(i);
    }

    public void btnVisualizzaFattura_Click(View v){
        AppEvneNo appState = (AppEvneNo) getApplicationContext();
        try {
            // Only the email is URL-encoded as UTF-8, so "@" becomes "%40". The contract code is
            // appended as is. The checked encoding exception, or a missing app for ACTION_VIEW,
            // lands in the catch and nothing opens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.getUrlNextRent() + "/wsMobile/getFattura.aspx?email=" + URLEncoder.encode(appState.getUtente().getEmail(), "utf-8") + "&id=" + contratto.getCodice()));
            startActivity(intent);
        }
        catch (Exception ex){
        }
    }
}
