package com.evneno.core;

import java.io.Serializable;

public class CodicePromozionale implements Serializable {

    private String key;
    private String descrizione;
    private String descrizioneFatturazione;
    private TipoPagamento tipoPagamento;
    private boolean aziendale;
    private boolean tariffaSegreta;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public void setDescrizioneFatturazione(String descrizioneFatturazione) {
        this.descrizioneFatturazione = descrizioneFatturazione;
    }

    public TipoPagamento getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(TipoPagamento tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    public boolean IsAziendale() {
        return aziendale;
    }

    public void setAziendale(boolean aziendale) {
        this.aziendale = aziendale;
    }

    public boolean isTariffaSegreta() {
        return tariffaSegreta;
    }

    public void setTariffaSegreta(boolean tariffaSegreta) {
        this.tariffaSegreta = tariffaSegreta;
    }
}
