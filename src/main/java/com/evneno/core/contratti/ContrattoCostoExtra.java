/*
 * Holds one extra-cost line of a contract as a serializable bean whose independent fields each
 * have a getter and a setter, with no logic. It has the same fields as PrenotazioneCostoExtra plus
 * azioneExtra. Code that copies a reservation line into a new instance therefore leaves
 * azioneExtra at 0 unless it sets it explicitly.
 */
package com.evneno.core.contratti;

import java.io.Serializable;

public class ContrattoCostoExtra implements Serializable {

    //Voce
    private int codiceCosto;
    private String descrizioneCosto;
    /**
     * The selection flag and the amount are independent; no code here zeroes or drops the amount
     * of an unselected line.
     */
    private boolean selezionato;
    private double importoLordo;
    private boolean aptIncluso;
    /**
     * No code here compares maxAddebito with importoLordo.
     */
    private double maxAddebito;
    private int tipoCosto;
    /**
     * This field is the only one that PrenotazioneCostoExtra lacks.
     */
    private int azioneExtra;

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

    public int getAzioneExtra() {
        return azioneExtra;
    }

    public void setAzioneExtra(int azioneExtra) {
        this.azioneExtra = azioneExtra;
    }
}
