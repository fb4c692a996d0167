package com.evneno.core;

import java.io.Serializable;

public class Filiale implements Serializable {

    private String codice;
    private String descrizione;
    private String indirizzo;
    private String citta;
    private String cap;
    private String telefono;
    private double latitudine;
    private double longitudine;
    private boolean inAeroporto;
    private boolean virtuale;
    private boolean vanAbilitati;
    private boolean elefastAbilitato;

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public double getLatitudine() {
        return latitudine;
    }

    public void setLatitudine(double latitudine) {
        this.latitudine = latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    public void setLongitudine(double longitudine) {
        this.longitudine = longitudine;
    }

    public boolean isInAeroporto() {
        return inAeroporto;
    }

    public void setInAeroporto(boolean inAeroporto) {
        this.inAeroporto = inAeroporto;
    }

    public boolean isVirtuale() {
        return virtuale;
    }

    public void setVirtuale(boolean virtuale) {
        this.virtuale = virtuale;
    }

    public boolean isVanAbilitati() {
        return vanAbilitati;
    }

    public void setVanAbilitati(boolean vanAbilitati) {
        this.vanAbilitati = vanAbilitati;
    }

    public boolean isElefastAbilitato() {
        return elefastAbilitato;
    }

    public void setElefastAbilitato(boolean elefastAbilitato) {
        this.elefastAbilitato = elefastAbilitato;
    }
}
