package com.evneno.core;

import android.app.Application;

import com.evneno.evneno.R;

public class AppEvneNo extends Application {

    private Utente utente;

    public AppEvneNo() {
        super();
    }

    public Utente getUtente() {
        return utente;
    }

    public void setUtente(Utente utente) {
        this.utente = utente;
    }

    public String getUrlNextRent() {
        return getString(R.string.url_next_rent);
    }
}
