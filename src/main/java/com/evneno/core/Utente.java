package com.evneno.core;

import java.io.Serializable;
import java.util.ArrayList;

public class Utente implements Serializable {

    private int codice;
    private String email;
    private String password;
    private String nome;
    private String cognome;
    private String strTokenCurr;
    private boolean abilitatoCarSharing;
    private boolean emailConvalidata;
    private boolean abilitato;
    private boolean verificato;
    private boolean consenso3;
    private boolean inviatoDocIdentitaFronte;
    private boolean inviatoDocIdentitaRetro;
    private boolean inviatoPatenteFronte;
    private boolean inviatoPatenteRetro;
    private boolean inviatoFotoCliente;
    private String codiceRegistrazione;
    private UtenteDatiConducente datiConducente;
    private UtenteDatiFatturazione datiFatturazione;
    private ArrayList<UtenteMetodoPagamento> metodiPagamento = new ArrayList<>();
    private ArrayList<CodicePromozionale> codiciPromozionali = new ArrayList<>();
    private int indiceCodicePromozionaleCorrente;

    public void setCodice(int codice) {
        this.codice = codice;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public void setStrTokenCurr(String strTokenCurr) {
        this.strTokenCurr = strTokenCurr;
    }

    public void setEmailConvalidata(boolean emailConvalidata) {
        this.emailConvalidata = emailConvalidata;
    }

    public void setAbilitato(boolean abilitato) {
        this.abilitato = abilitato;
    }

    public void setVerificato(boolean verificato) {
        this.verificato = verificato;
    }

    public boolean getConsenso3() {
        return consenso3;
    }

    public void setConsenso3(boolean consenso3) {
        this.consenso3 = consenso3;
    }

    public boolean isInviatoDocIdentitaFronte() {
        return inviatoDocIdentitaFronte;
    }

    public void setInviatoDocIdentitaFronte(boolean inviatoDocIdentitaFronte) {
        this.inviatoDocIdentitaFronte = inviatoDocIdentitaFronte;
    }

    public boolean isInviatoDocIdentitaRetro() {
        return inviatoDocIdentitaRetro;
    }

    public void setInviatoDocIdentitaRetro(boolean inviatoDocIdentitaRetro) {
        this.inviatoDocIdentitaRetro = inviatoDocIdentitaRetro;
    }

    public boolean isInviatoPatenteFronte() {
        return inviatoPatenteFronte;
    }

    public void setInviatoPatenteFronte(boolean inviatoPatenteFronte) {
        this.inviatoPatenteFronte = inviatoPatenteFronte;
    }

    public boolean isInviatoPatenteRetro() {
        return inviatoPatenteRetro;
    }

    public void setInviatoPatenteRetro(boolean inviatoPatenteRetro) {
        this.inviatoPatenteRetro = inviatoPatenteRetro;
    }

    public boolean isInviatoFotoCliente() {
        return inviatoFotoCliente;
    }

    public void setInviatoFotoCliente(boolean inviatoFotoCliente) {
        this.inviatoFotoCliente = inviatoFotoCliente;
    }

    public String getCodiceRegistrazione() {
        return codiceRegistrazione;
    }

    public void setCodiceRegistrazione(String codiceRegistrazione) {
        this.codiceRegistrazione = codiceRegistrazione;
    }

    public UtenteDatiConducente getDatiConducente() {
        return datiConducente;
    }

    public void setDatiConducente(UtenteDatiConducente datiConducente) {
        this.datiConducente = datiConducente;
    }

    public UtenteDatiFatturazione getDatiFatturazione() {
        return datiFatturazione;
    }

    public void setDatiFatturazione(UtenteDatiFatturazione datiFatturazione) {
        this.datiFatturazione = datiFatturazione;
    }

    public ArrayList<UtenteMetodoPagamento> getMetodiPagamento() {
        return metodiPagamento;
    }

    public ArrayList<CodicePromozionale> getCodiciPromozionali() {
        return codiciPromozionali;
    }

    public Boolean getAbilitatoCarSharing() {
        return abilitatoCarSharing;
    }

    public void setAbilitatoCarSharing(boolean abilitatoCarSharing) {
        this.abilitatoCarSharing = abilitatoCarSharing;
    }

    public int getIndiceCodicePromozionaleCorrente() {
        return indiceCodicePromozionaleCorrente;
    }

    public void setCodicePromozionaleSelezionato(int indiceCodicePromozionaleCorrente) {
        this.indiceCodicePromozionaleCorrente = indiceCodicePromozionaleCorrente;
    }
}
