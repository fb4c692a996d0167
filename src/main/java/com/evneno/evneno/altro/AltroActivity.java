package com.evneno.evneno.altro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.core.AppActivityChiamante;
import com.evneno.core.AppEvneNo;
import com.evneno.evneno.R;
import com.evneno.evneno.codiciPromozionali.CodiciPromozionaliActivity;
import com.evneno.evneno.contratti.StoricoNoleggiActivity;

/**
 * The "Altro" section: opens the offices map, the rental history and the promo codes.
 * Choosing another section in the menu returns RESULT_OK with "activityDaAprire", and the caller
 * opens that section.
 */
public class AltroActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_altro);

        LayoutInflater inflator = (LayoutInflater) this.getSupportActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflator.inflate(R.layout.action_bar_evneno, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void btnUffici_Click(View v)
    {
        startActivity(new Intent(this, UfficiMapsActivity.class));
    }

    public void btnStoricoNoleggi_Click(View v)
    {
        // Without a logged-in customer the history screen shows its "not logged in" label.
        startActivity(new Intent(this, StoricoNoleggiActivity.class));
    }

    public void btnCodiciPromozionali_Click(View v)
    {
        Intent intent = new Intent(this, CodiciPromozionaliActivity.class);
        // Without a logged-in customer no list is passed and the screen stays empty.
        AppEvneNo app = (AppEvneNo) getApplicationContext();
        if (app.getUtente() != null)
            intent.putExtra("codiciPromozionali", app.getUtente().getCodiciPromozionali());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.altro:
                return true;
            case R.id.account:
                intent = new Intent();
                intent.putExtra("activityDaAprire", AppActivityChiamante.Account);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case R.id.cerca:
                intent = new Intent();
                intent.putExtra("activityDaAprire", AppActivityChiamante.Cerca);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case R.id.contratti:
                intent = new Intent();
                intent.putExtra("activityDaAprire", AppActivityChiamante.Contratto);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case R.id.prenotazioni:
                intent = new Intent();
                intent.putExtra("activityDaAprire", AppActivityChiamante.Prenotazioni);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
