/*
 * Lists the payments of either a booking or a contract, both received as serializable intent
 * extras. When a Prenotazione is present its payments are shown and the contract is ignored;
 * otherwise the contract's payments are used, so the caller must supply at least one of the two.
 */
package com.evneno.evneno.altro;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.contratti.Contratto;
import com.evneno.core.prenotazioni.Prenotazione;
import com.evneno.evneno.R;

public class ViewPagamentiActivity extends AppCompatActivity
{
    private Contratto contratto = null;
    private Prenotazione prenotazione = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pagamenti);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prenotazione = (Prenotazione)getIntent().getSerializableExtra("prenotazione");
        contratto = (Contratto)getIntent().getSerializableExtra("contratto");


        ListView listView = (ListView) findViewById(R.id.listPgamenti);
        // The adapter gets exactly one list, with the other argument set to null, depending on
        // which extra arrived.
        if (prenotazione == null )
            listView.setAdapter(new ListPagamentiAdapter(this, null, contratto.getPagamenti()));
        else
            listView.setAdapter(new ListPagamentiAdapter(this, prenotazione.getPrenotazionePagamenti(), null));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The Up arrow simply closes this screen and returns to whatever started it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
