/*
 * Holds one extra-cost line of a reservation as a serializable bean of independent fields, each
 * with a getter and a setter, and no logic. It has the same fields as ContrattoCostoExtra except
 * azioneExtra, which it does not have.
 */
package com.evneno.core.prenotazioni;

import java.io.Serializable;

public class PrenotazioneCostoExtra implements Serializable {

    //Voce
    private int codiceCosto;
    private String descrizioneCosto;
    /**
     * The selection flag does not affect importoLordo; both keep whatever values they were given.
     */
    private boolean selezionato;
    private double importoLordo;
    private boolean aptIncluso;
    /**
     * No code here caps importoLordo at maxAddebito or compares the two.
     */
    private double maxAddebito;
    /**
     * The cost type is an int code whose meaning is not defined here; it defaults to 0 when unset.
     */
    private int tipoCosto;

    public int getCodiceCosto() {
        return codiceCosto;
    }

    public void setCodiceCosto(int codiceCosto) {
        this.codiceCosto = codiceCosto;
    }

    public String getDescrizioneCosto() {
        return descrizioneCosto;
    }

    public void setDescrizioneCosto(String descrizioneCosto) {
        this.descrizioneCosto = descrizioneCosto;
    }

    public boolean isSelezionato() {
        return selezionato;
    }

    public void setSelezionato(boolean selezionato) {
        this.selezionato = selezionato;
    }

    public double getImportoLordo() {
        return importoLordo;
    }

    public void setImportoLordo(double importoLordo) {
        this.importoLordo = importoLordo;
    }

    public boolean isAptIncluso() {
        return aptIncluso;
    }

    public void setAptIncluso(boolean aptIncluso) {
        this.aptIncluso = aptIncluso;
    }

    public double getMaxAddebito() {
        return maxAddebito;
    }

    public void setMaxAddebito(double maxAddebito) {
        this.maxAddebito = maxAddebito;
    }

    public int getTipoCosto() {
        return tipoCosto;
    }

    public void setTipoCosto(int tipoCosto) {
        this.tipoCosto = tipoCosto;
    }
}
