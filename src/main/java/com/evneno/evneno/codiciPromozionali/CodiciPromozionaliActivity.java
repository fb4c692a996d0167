/*
 * Shows the promotional codes passed in the intent extra "codiciPromozionali". When a row is
 * tapped, its position is stored as the selected code on the user held by the application object,
 * and the screen closes. Because only the position is stored, the intent's list and the user's own
 * list are matched by index.
 */
package com.evneno.evneno.codiciPromozionali;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppEvneNo;
import com.evneno.core.Utente;
import com.evneno.evneno.R;

import java.util.ArrayList;

public class CodiciPromozionaliActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codici_promozionali);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView codici = (ListView) findViewById(R.id.lstCodiciPromozionali);

        // The extra is read as a raw ArrayList. If it is missing, onCreate returns before an
        // adapter is set, so the list stays empty and taps do nothing.
        ArrayList lista = (ArrayList) this.getIntent().getSerializableExtra("codiciPromozionali");

        if (lista == null) {
            return;
        }

        ListCodiciPromozionaliAdapter adapter = new ListCodiciPromozionaliAdapter(lista, this.getBaseContext());
        codici.setAdapter(adapter);

        codici.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The user is taken from the application object at tap time. With no user, the tap
                // is ignored and the screen stays open.
                AppEvneNo global = (AppEvneNo) getApplicationContext();
                Utente utente = global.getUtente();
                if (utente == null) {
                    return;
                }

                // The index is set only when the user has at least one code. Otherwise the user is
                // still written back and the screen still closes.
                if (utente.getCodiciPromozionali().size() > 0) {
                    utente.setCodicePromozionaleSelezionato(position);
                }

                global.setUtente(utente);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes the screen the same way finish does after a
        // selection.
        if (id == android.R.id.home)  {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
