/*
 * Describes one charge attached to a vehicle offer: its code, description, amount, unit, day
 * limit, quantity, a selection flag, an info text and two flags for guaranteed and included in the
 * rate. Besides the plain accessors it derives two values. getAmountPerDays bills a daily amount
 * for the quantity, capped at maxChargeDays. getDescrizioneAggiuntiva pulls the text of an element
 * nested inside a tag found in info.
 */
package com.evneno.core.prenotazioni;

import java.io.Serializable;

public class VehicleAvailCharge implements Serializable {

    private String code;
    private String descrizione;
    private float amount;
    private String unitName;
    private int maxChargeDays;
    private int quantity;
    private boolean selezionato;
    private String info;
    private boolean GuaranteedInd;
    private boolean includedInRate;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getMaxChargeDays() {
        return maxChargeDays;
    }

    public void setMaxChargeDays(int maxChargeDays) {
        this.maxChargeDays = maxChargeDays;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isSelezionato() {
        return selezionato;
    }

    public void setSelezionato(boolean selezionato) {
        this.selezionato = selezionato;
    }

    public String getInfo() {
        return info;
    }

    public boolean isGuaranteedInd() {
        return GuaranteedInd;
    }

    public void setGuaranteedInd(boolean guaranteedInd) {
        GuaranteedInd = guaranteedInd;
    }

    public boolean isIncludedInRate() {
        return includedInRate;
    }

    public void setIncludedInRate(boolean includedInRate) {
        this.includedInRate = includedInRate;
    }

    /**
     * Finds the first "<tag>" and "</tag>" in info. The slice starts one character before the
     * opening tag ends, so it keeps its ">". The method then cuts suffisso.length()+3 characters
     * from each end. For example, with info "<T><s>hi</s></T>", tag "T" and suffisso "s", the
     * slice is "><s>hi</s>" (10 chars) and the result is substring(4, 6) = "hi". A missing tag
     * gives "". So does any exception, as when info or suffisso is null or the slice is too short
     * for the cuts.
     */
    public String getDescrizioneAggiuntiva( String tag, String suffisso) {
        String ris = "";

        try {
            int posInizioTag = info.indexOf("<" + tag + ">");
            int posFineStringa = info.indexOf("</" + tag + ">");

            if (posInizioTag >= 0 && posFineStringa > 0) {
                String descrizione = info.substring(posInizioTag + 2 + tag.length() - 1, posFineStringa);
                ris = descrizione.substring(suffisso.length() + 2 + 1, descrizione.length() - (suffisso.length() + 3));
            }
        } catch (Exception ignored) {
        }
        return ris;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * The chargeable days are min(quantity, maxChargeDays). For example, amount 10, quantity 7 and
     * maxChargeDays 5 give 50 when the unit is "Day". A quantity or limit of 0 gives 0.
     */
    public float getAmountPerDays() {
        int giorni = this.quantity > this.maxChargeDays ? this.maxChargeDays : this.quantity;

        // The match is exact and case-sensitive, and any other unit returns the flat amount
        // whatever the quantity. A null unitName throws NullPointerException.
        if (this.unitName.equals("Day"))
            return this.amount * giorni;
        else
            return this.amount;
    }
}
