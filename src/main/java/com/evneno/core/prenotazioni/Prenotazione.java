/*
 * Holds the data of one reservation as a mutable, serializable bean, with a getter and a setter
 * per field and no logic or validation. It hangs lists of PrenotazioneCostoExtra,
 * PrenotazionePagamento and MezzoDanno off itself, plus one CodicePromozionale. Several fields
 * that Contratto keeps as numbers or Dates are Strings here, so moving data between the two needs
 * explicit conversion. Fields can be set in any order, and unset fields keep the Java defaults.
 */
package com.evneno.core.prenotazioni;

import com.evneno.core.CodicePromozionale;
import com.evneno.core.mezzi.MezzoDanno;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Prenotazione implements Serializable {

    /**
     * Unlike Contratto, the code and the number are Strings here, so copying them into Contratto's
     * long fields needs parsing, which fails on non-numeric text.
     */
    private String codice;
    private String numeroPrenotazione;
    /**
     * This registration date is a String rather than a Date, so no date arithmetic is possible on
     * it. Its format is whatever the writer supplied.
     */
    private String dataRegistrazione;
    private String nominativo;

    /**
     * The branch sigla and description for exit and return are stored separately and never
     * cross-checked.
     */
    private String siglaFilialeUscita;
    private String descrizioneFilialeUscita;
    private String siglaFilialeRientro;
    private String descrizioneFilialeRientro;

    private String numeroVoucher;
    /**
     * The category, its description and sippCode are independent Strings, and none of them is
     * derived from the others.
     */
    private String categoria;
    private String descrizioneCategoria;
    private String sippCode;
    /**
     * These are mutable java.util.Date objects that the accessors pass by reference. Nothing
     * requires the return date to come after the exit date.
     */
    private Date dataUscita;
    private Date dataPrevistoRientro;
    private String urlImg;
    private double durataNoleggio;
    /**
     * The taxable amount and the VAT are stored values and are not recomputed from the extra
     * costs.
     */
    private double imponibile;
    private double iva;
    /**
     * The numeric state and its description must be kept in step by the caller.
     */
    private int stato;
    private String descrizioneStato;
    private String targaMezzo;
    private String descrizioneMezzo;
    private String email;
    private double percentualeOneri;
    private boolean prenotazioneCarSharing;
    /**
     * The PIN is kept as a String, so leading zeros survive, which would not happen with a numeric
     * type.
     */
    private String pinDiVerifica;
    /**
     * This amount is a float, unlike the doubles used for imponibile and iva, and it defaults to
     * 0.0 when unset.
     */
    private float importoDaPreautorizzare;
    private Date dataInizioRegPreautorizzazione;

    //Franchigie
    private float franchigiaDanni;
    /**
     * Unlike in Contratto, these fields are lowercase, so their setters assign through "this.".
     */
    private float franchigiaFurto;

    /**
     * These lists stay null until they are set, and their getters return the live lists.
     */
    private ArrayList<PrenotazioneCostoExtra> prenotazioneCostiExtra;
    private ArrayList<PrenotazionePagamento> prenotazionePagamenti;
    private ArrayList<MezzoDanno> mezzoDanni;
    //promozioni
    private CodicePromozionale codicePromozionale;

    //mostra bottone trova auto
    private boolean filialeUscitaVirtuale;
    /**
     * This flag is stored as given and is not computed from filialeUscitaVirtuale or from the
     * coordinates.
     */
    private boolean mostraTrovaAuto;
    /**
     * The coordinates default to 0.0, which cannot be told apart from a real position at 0.0.
     */
    private double latitudineParcheggio;
    private double longitudineParcheggio;

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getNumeroPrenotazione() {
        return numeroPrenotazione;
    }

    public void setNumeroPrenotazione(String numeroPrenotazione) {
        this.numeroPrenotazione = numeroPrenotazione;
    }

    /**
     * Returns the text exactly as it was set; no parsing is done.
     */
    public String getDataRegistrazione() {
        return dataRegistrazione;
    }

    public void setDataRegistrazione(String dataRegistrazione) {
        this.dataRegistrazione = dataRegistrazione;
    }

    public String getNominativo() {
        return nominativo;
    }

    public void setNominativo(String nominativo) {
        this.nominativo = nominativo;
    }

    public String getSiglaFilialeUscita() {
        return siglaFilialeUscita;
    }

    public void setSiglaFilialeUscita(String siglaFilialeUscita) {
        this.siglaFilialeUscita = siglaFilialeUscita;
    }

    public String getDescrizioneFilialeUscita() {
        return descrizioneFilialeUscita;
    }

    public void setDescrizioneFilialeUscita(String descrizioneFilialeUscita) {
        this.descrizioneFilialeUscita = descrizioneFilialeUscita;
    }

    public String getSiglaFilialeRientro() {
        return siglaFilialeRientro;
    }

    public void setSiglaFilialeRientro(String siglaFilialeRientro) {
        this.siglaFilialeRientro = siglaFilialeRientro;
    }

    public String getDescrizioneFilialeRientro() {
        return descrizioneFilialeRientro;
    }

    public void setDescrizioneFilialeRientro(String descrizioneFilialeRientro) {
        this.descrizioneFilialeRientro = descrizioneFilialeRientro;
    }

    public String getNumeroVoucher() {
        return numeroVoucher;
    }

    public void setNumeroVoucher(String numeroVoucher) {
        this.numeroVoucher = numeroVoucher;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getDescrizioneCategoria() {
        return descrizioneCategoria;
    }

    public void setDescrizioneCategoria(String descrizioneCategoria) {
        this.descrizioneCategoria = descrizioneCategoria;
    }

    public String getSippCode() {
        return sippCode;
    }

    public void setSippCode(String sippCode) {
        this.sippCode = sippCode;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getDataUscita() {
        return dataUscita;
    }

    public void setDataUscita(Date dataUscita) {
        this.dataUscita = dataUscita;
    }

    public Date getDataPrevistoRientro() {
        return dataPrevistoRientro;
    }

    public void setDataPrevistoRientro(Date dataPrevistoRientro) {
        this.dataPrevistoRientro = dataPrevistoRientro;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public double getDurataNoleggio() {
        return durataNoleggio;
    }

    public void setDurataNoleggio(double durataNoleggio) {
        this.durataNoleggio = durataNoleggio;
    }

    public double getImponibile() {
        return imponibile;
    }

    public void setImponibile(double imponibile) {
        this.imponibile = imponibile;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }

    public int getStato() {
        return stato;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public String getDescrizioneStato() {
        return descrizioneStato;
    }

    public void setDescrizioneStato(String descrizioneStato) {
        this.descrizioneStato = descrizioneStato;
    }

    public String getTargaMezzo() {
        return targaMezzo;
    }

    public void setTargaMezzo(String targaMezzo) {
        this.targaMezzo = targaMezzo;
    }

    public String getDescrizioneMezzo() {
        return descrizioneMezzo;
    }

    public void setDescrizioneMezzo(String descrizioneMezzo) {
        this.descrizioneMezzo = descrizioneMezzo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public double getPercentualeOneri() {
        return percentualeOneri;
    }

    public void setPercentualeOneri(double percentualeOneri) {
        this.percentualeOneri = percentualeOneri;
    }

    public boolean isPrenotazioneCarSharing() {
        return prenotazioneCarSharing;
    }

    public void setPrenotazioneCarSharing(boolean prenotazioneCarSharing) {
        this.prenotazioneCarSharing = prenotazioneCarSharing;
    }

    public String getPinDiVerifica() {
        return pinDiVerifica;
    }

    public void setPinDiVerifica(String pinDiVerifica) {
        this.pinDiVerifica = pinDiVerifica;
    }

    public float getImportoDaPreautorizzare() {
        return importoDaPreautorizzare;
    }

    public void setImportoDaPreautorizzare(float importoDaPreautorizzare) {
        this.importoDaPreautorizzare = importoDaPreautorizzare;
    }

    public Date getDataInizioRegPreautorizzazione() {
        return dataInizioRegPreautorizzazione;
    }

    public void setDataInizioRegPreautorizzazione(Date dataInizioRegPreautorizzazione) {
        this.dataInizioRegPreautorizzazione = dataInizioRegPreautorizzazione;
    }

    public float getFranchigiaDanni() {
        return franchigiaDanni;
    }

    public void setFranchigiaDanni(float franchigiaDanni) {
        this.franchigiaDanni = franchigiaDanni;
    }

    public float getFranchigiaFurto() {
        return franchigiaFurto;
    }

    public void setFranchigiaFurto(float franchigiaFurto) {
        this.franchigiaFurto = franchigiaFurto;
    }

    /**
     * Returns the stored list or null. Changes made to the returned list change this reservation.
     */
    public ArrayList<PrenotazioneCostoExtra> getPrenotazioneCostiExtra() {
        return prenotazioneCostiExtra;
    }

    /**
     * Keeps the caller's list reference, so later edits by the caller show up here.
     */
    public void setPrenotazioneCostiExtra(ArrayList<PrenotazioneCostoExtra> prenotazioneCostiExtra) {
        this.prenotazioneCostiExtra = prenotazioneCostiExtra;
    }

    public ArrayList<PrenotazionePagamento> getPrenotazionePagamenti() {
        return prenotazionePagamenti;
    }

    public void setPrenotazionePagamenti(ArrayList<PrenotazionePagamento> prenotazionePagamenti) {
        this.prenotazionePagamenti = prenotazionePagamenti;
    }

    public ArrayList<MezzoDanno> getMezzoDanni() {
        return mezzoDanni;
    }

    public void setMezzoDanni(ArrayList<MezzoDanno> mezzoDanni) {
        this.mezzoDanni = mezzoDanni;
    }

    /**
     * Returns the stored promotion object or null; nothing here checks it.
     */
    public CodicePromozionale getCodicePromozionale() {
        return codicePromozionale;
    }

    public void setCodicePromozionale(CodicePromozionale codicePromozionale) {
        this.codicePromozionale = codicePromozionale;
    }

    public boolean isFilialeUscitaVirtuale() {
        return filialeUscitaVirtuale;
    }

    public void setFilialeUscitaVirtuale(boolean filialeUscitaVirtuale) {
        this.filialeUscitaVirtuale = filialeUscitaVirtuale;
    }

    public boolean isMostraTrovaAuto() {
        return mostraTrovaAuto;
    }

    /**
     * Only the caller decides this value; no setter here changes it as a side effect.
     */
    public void setMostraTrovaAuto(boolean mostraTrovaAuto) {
        this.mostraTrovaAuto = mostraTrovaAuto;
    }

    public double getLatitudineParcheggio() {
        return latitudineParcheggio;
    }

    /**
     * No range check is made, so any double, including values outside geographic limits, is
     * stored.
     */
    public void setLatitudineParcheggio(double latitudineParcheggio) {
        this.latitudineParcheggio = latitudineParcheggio;
    }

    public double getLongitudineParcheggio() {
        return longitudineParcheggio;
    }

    public void setLongitudineParcheggio(double longitudineParcheggio) {
        this.longitudineParcheggio = longitudineParcheggio;
    }
}
