package com.evneno.core;

import java.io.Serializable;
import java.util.Date;

public class UtenteMetodoPagamento implements Serializable {

    private int codice;
    private boolean abilitato;
    private boolean pagamentoDefault;
    private String circuito;
    private String numeroCarta;
    private String codSicurezza;
    private String dataScadenza;
    private String intestatarioCarta;
    private Date dataRegistrazione;

    public int getCodice() {
        return codice;
    }

    public void setCodice(int codice) {
        this.codice = codice;
    }

    public boolean getAbilitato() {
        return abilitato;
    }

    public void setAbilitato(boolean abilitato) {
        this.abilitato = abilitato;
    }

    public void setPagamentoDefault(boolean pagamentoDefault) {
        this.pagamentoDefault = pagamentoDefault;
    }

    public void setCircuito(String circuito) {
        this.circuito = circuito;
    }

    public String getNumeroCarta() {
        return numeroCarta;
    }

    public void setNumeroCarta(String numeroCarta) {
        this.numeroCarta = numeroCarta;
    }

    public void setCodSicurezza(String codSicurezza) {
        this.codSicurezza = codSicurezza;
    }

    public String getDataScadenza() {
        return dataScadenza;
    }

    public void setDataScadenza(String dataScadenza) {
        this.dataScadenza = dataScadenza;
    }

    public void setIntestatarioCarta(String intestatarioCarta) {
        this.intestatarioCarta = intestatarioCarta;
    }

    public void setDataRegistrazione(Date dataRegistrazione) {
        this.dataRegistrazione = dataRegistrazione;
    }
}
