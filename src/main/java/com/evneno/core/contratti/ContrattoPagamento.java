/*
 * Holds one payment recorded on a contract as a serializable bean, with a getter and a setter for
 * each field and no logic. Instances live in the list that Contratto exposes through getPagamenti.
 * Any field left unset keeps its default: 0, 0.0 or null.
 */
package com.evneno.core.contratti;

import java.io.Serializable;
import java.util.Date;

public class ContrattoPagamento implements Serializable {

    private long codice;
    private String descrizionePagamento;
    /**
     * This code is an int, while codice is a long, so the two cannot be used interchangeably
     * without a cast.
     */
    private int codiceAnagraficaPagamento;
    /**
     * The getter and setter pass the same mutable Date object in and out, so changing it elsewhere
     * changes this payment.
     */
    private Date dataPagamento;
    /**
     * No sign or range check is made, so zero and negative amounts are stored as given.
     */
    private double importoPagamento;
    private String descrizioneAggiuntivaPagamento;

    public long getCodice() {
        return codice;
    }

    public void setCodice(long codice) {
        this.codice = codice;
    }

    public String getDescrizionePagamento() {
        return descrizionePagamento;
    }

    public void setDescrizionePagamento(String descrizionePagamento) {
        this.descrizionePagamento = descrizionePagamento;
    }

    public int getCodiceAnagraficaPagamento() {
        return codiceAnagraficaPagamento;
    }

    public void setCodiceAnagraficaPagamento(int codiceAnagraficaPagamento) {
        this.codiceAnagraficaPagamento = codiceAnagraficaPagamento;
    }

    public Date getDataPagamento() {
        return dataPagamento;
    }

    public void setDataPagamento(Date dataPagamento) {
        this.dataPagamento = dataPagamento;
    }

    public double getImportoPagamento() {
        return importoPagamento;
    }

    public void setImportoPagamento(double importoPagamento) {
        this.importoPagamento = importoPagamento;
    }

    public String getDescrizioneAggiuntivaPagamento() {
        return descrizioneAggiuntivaPagamento;
    }

    public void setDescrizioneAggiuntivaPagamento(String descrizioneAggiuntivaPagamento) {
        this.descrizioneAggiuntivaPagamento = descrizioneAggiuntivaPagamento;
    }
}
