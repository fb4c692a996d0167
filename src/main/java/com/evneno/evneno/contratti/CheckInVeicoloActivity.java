/*
 * Shows the damage list of a contract received as the "contratto" extra. It also lets the user
 * email a damage report through a chooser, and closes with RESULT_OK when the end button is
 * pressed. The back key is ignored, so that button is this class's only call to finish.
 */
package com.evneno.evneno.contratti;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.contratti.Contratto;
import com.evneno.evneno.R;

public class CheckInVeicoloActivity extends AppCompatActivity {

    private Contratto contratto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_veicolo);

        // The extra must be present: onCreate and sendMailDanni both dereference this field.
        contratto = (Contratto) this.getIntent().getSerializableExtra("contratto");

        ListView lst = (ListView) findViewById(R.id.listViewDanni);

        // Without a damage list, the "no damage" label stays visible and the ListView gets no
        // adapter.
        if (contratto.getMezzoDanni() != null) {

            TextView lblNessunDanno = (TextView) findViewById(R.id.lblNessunDanno);
            lblNessunDanno.setVisibility(View.GONE);

            ListDanniAdapter adapter = new ListDanniAdapter(this.getBaseContext(), contratto.getMezzoDanni());
            lst.setAdapter(adapter);
        }
    }

    @Override
    public void onBackPressed() {
        // blocco tasto per andare indietro
    }

    /**
     * Builds a plain-text ACTION_SEND with a fixed recipient and a subject that includes the
     * vehicle plate. It goes through a chooser so the user picks the mail app.
     */
    public void sendMailDanni(View view) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        String[] mailToAddress = {"assistenza@noleggio.example"};

        intent.setData(Uri.parse("mailto:"));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, mailToAddress);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Danni: " + this.contratto.getTargaMezzo());
        intent.putExtra(Intent.EXTRA_TEXT, "Scrivi la descrizione dei danni");

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void btnFine_Click(View view) {

        Intent result = new Intent();
        result.putExtra("ok", true);

        // The caller receives RESULT_OK with a null data Intent, so only the result code reaches
        // it.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

}
