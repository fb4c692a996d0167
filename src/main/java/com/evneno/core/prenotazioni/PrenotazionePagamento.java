package com.evneno.core.prenotazioni;

import java.io.Serializable;
import java.util.Date;

public class PrenotazionePagamento implements Serializable {

    private int codice;
    private String descrizione;
    private String descrizioneEN;
    private String numeroAutorizzazione;
    private Date dataPagamento;
    private float importoPagamento;
    private boolean preautorizzazione;

    public void setCodice(int codice) {
        this.codice = codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public void setDescrizioneEN(String descrizioneEN) {
        this.descrizioneEN = descrizioneEN;
    }

    public void setNumeroAutorizzazione(String numeroAutorizzazione) {
        this.numeroAutorizzazione = numeroAutorizzazione;
    }

    public Date getDataPagamento() {
        return dataPagamento;
    }

    public void setDataPagamento(Date dataPagamento) {
        this.dataPagamento = dataPagamento;
    }

    public float getImportoPagamento() {
        return importoPagamento;
    }

    public void setImportoPagamento(float importoPagamento) {
        this.importoPagamento = importoPagamento;
    }

    public boolean isPreautorizzazione() {
        return preautorizzazione;
    }

    public void setPreautorizzazione(boolean preautorizzazione) {
        this.preautorizzazione = preautorizzazione;
    }
}
