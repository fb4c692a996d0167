package com.evneno.core;

import java.io.Serializable;

public class UtenteDatiFatturazione implements Serializable {

    private long codice;
    private String ragioneSociale;
    private String indirizzo;
    private String cap;
    private String citta;
    private String provincia;
    private String nazione;
    private String partitaIva;
    private String codiceFiscale;
    private String email;
    private String telefono;
    private boolean personaGiuridica;
    private String codiceSdi;
    private String emailPec;

    public void setCodice(long codice) {
        this.codice = codice;
    }

    public String getRagioneSociale() {
        return ragioneSociale;
    }

    public void setRagioneSociale(String ragioneSociale) {
        this.ragioneSociale = ragioneSociale;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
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

    public String getPartitaIva() {
        return partitaIva;
    }

    public void setPartitaIva(String partitaIva) {
        this.partitaIva = partitaIva;
    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public void setCodiceFiscale(String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setPersonaGiuridica(boolean personaGiuridica) {
        this.personaGiuridica = personaGiuridica;
    }

    public String getCodiceSdi() {
        return codiceSdi;
    }

    public void setCodiceSdi(String codiceSdi) {
        this.codiceSdi = codiceSdi;
    }

    public String getEmailPec() {
        return emailPec;
    }

    public void setEmailPec(String emailPec) {
        this.emailPec = emailPec;
    }
}
