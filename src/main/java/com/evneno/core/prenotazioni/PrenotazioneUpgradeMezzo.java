/*
 * Carries one vehicle-upgrade option: vehicle code and category, model description, extra amount,
 * plate, a verification PIN and an upgrade multiplier. Each field has a getter and a setter that
 * store and return the value unchanged, with no checks, so nulls and any numbers pass straight
 * through. Being Serializable, instances can be written with Java serialization, and every field
 * here is a primitive or a String, so all of them are kept.
 */
package com.evneno.core.prenotazioni;

import java.io.Serializable;

public class PrenotazioneUpgradeMezzo implements Serializable {
    private long codiceMezzo;
    private int codiceCategoriaMezzo;
    private String descrizioneModelloMezzo;
    /**
     * The field name starts with a capital letter, so its setter assigns it without "this."
     * because the parameter's name differs only in case.
     */
    private float ImportoAddizionale;
    private String targa;
    private String pinVerifica;
    private int moltiplicatoreUpgrade;

    public long getCodiceMezzo() {
        return codiceMezzo;
    }

    public void setCodiceMezzo(long codiceMezzo) {
        this.codiceMezzo = codiceMezzo;
    }

    public int getCodiceCategoriaMezzo() {
        return codiceCategoriaMezzo;
    }

    public void setCodiceCategoriaMezzo(int codiceCategoriaMezzo) {
        this.codiceCategoriaMezzo = codiceCategoriaMezzo;
    }

    public String getDescrizioneModelloMezzo() {
        return descrizioneModelloMezzo;
    }

    public void setDescrizioneModelloMezzo(String descrizioneModelloMezzo) {
        this.descrizioneModelloMezzo = descrizioneModelloMezzo;
    }

    public float getImportoAddizionale() {
        return ImportoAddizionale;
    }

    public void setImportoAddizionale(float importoAddizionale) {
        ImportoAddizionale = importoAddizionale;
    }

    public String getTarga() {
        return targa;
    }

    public void setTarga(String targa) {
        this.targa = targa;
    }

    public String getPinVerifica() {
        return pinVerifica;
    }

    public void setPinVerifica(String pinVerifica) {
        this.pinVerifica = pinVerifica;
    }

    public int getMoltiplicatoreUpgrade() {
        return moltiplicatoreUpgrade;
    }

    public void setMoltiplicatoreUpgrade(int moltiplicatoreUpgrade) {
        this.moltiplicatoreUpgrade = moltiplicatoreUpgrade;
    }
}
