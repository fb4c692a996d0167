package com.evneno.core;

import java.io.Serializable;
import java.util.Date;

public class UtenteDatiConducente implements Serializable {

    private long codice;
    private int codiceClienteRegistrato;
    private String nome;
    private String cognome;
    private String indirizzo;
    private String citta;
    private String cap;
    private String provincia;
    private String nazione;
    private String numeroPatente;
    private String luogoRilascioPatente;
    private String codiceFiscale;
    private Date dataScadenzaPatente;
    private Date dataDiNascita;
    private Date dataRilascioPatente;
    private String nazioneDiNascita;
    private String telefono;
    private String email;
    private boolean verificato;

    public void setCodice(long codice) {
        this.codice = codice;
    }

    public void setCodiceClienteRegistrato(int codiceClienteRegistrato) {
        this.codiceClienteRegistrato = codiceClienteRegistrato;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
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

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getNazione() {
        return nazione;
    }

    public void setNazione(String nazione) {
        this.nazione = nazione;
    }

    public String getNumeroPatente() {
        return numeroPatente;
    }

    public void setNumeroPatente(String numeroPatente) {
        this.numeroPatente = numeroPatente;
    }

    public void setLuogoRilascioPatente(String luogoRilascioPatente) {
        this.luogoRilascioPatente = luogoRilascioPatente;
    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public void setCodiceFiscale(String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
    }

    public void setDataScadenzaPatente(Date dataScadenzaPatente) {
        this.dataScadenzaPatente = dataScadenzaPatente;
    }

    public Date getDataDiNascita() {
        return dataDiNascita;
    }

    public void setDataDiNascita(Date dataDiNascita) {
        this.dataDiNascita = dataDiNascita;
    }

    public void setDataRilascioPatente(Date dataRilascioPatente) {
        this.dataRilascioPatente = dataRilascioPatente;
    }

    public String getNazioneDiNascita() {
        return nazioneDiNascita;
    }

    public void setNazioneDiNascita(String nazioneDiNascita) {
        this.nazioneDiNascita = nazioneDiNascita;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setVerificato(boolean verificato) {
        this.verificato = verificato;
    }
}
