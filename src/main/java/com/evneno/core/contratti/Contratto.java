/*
 * Holds the data of one rental contract as a mutable, serializable bean with one getter and one
 * setter per field, and no logic, validation or derived values. Related records hang off it as
 * lists of ContrattoPagamento, ContrattoCostoExtra, MezzoDanno and ContrattoConducenteAddizionale,
 * which callers fill and read through the accessors. No accessor reads another field, so fields
 * can be set in any order. Any field left unset keeps the Java default: 0, false or null.
 */
package com.evneno.core.contratti;

import com.evneno.core.mezzi.MezzoDanno;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serialization writes the lists together with their elements, so every element type must also be
 * Serializable; ContrattoPagamento and ContrattoCostoExtra both declare it.
 */
public class Contratto implements Serializable {

    /**
     * The internal code and the contract number are separate longs, and nothing here links or
     * checks them against each other.
     */
    private long codice;
    private long numeroContratto;

    /**
     * The exit branch is kept as three independent values: code, sigla and description. No setter
     * cross-checks them, so whoever changes one must also update the other two, or they will
     * describe different branches.
     */
    private long codiceFilialeUscita;
    private String siglaFilialeUscita;
    private String descrizioneFilialeUscita;
    /**
     * This follows the same three-value pattern as the exit branch, and it is just as unchecked.
     */
    private long codiceFilialePrevistoRientro;
    private String siglaFilialePrevistoRientro;
    private String descrizioneFilialePrevistoRientro;

    /**
     * Nothing here requires dataPrevistoRientro to fall after dataUscita.
     */
    private Date dataUscita;
    private Date dataPrevistoRientro;
    
    /**
     * The code, plate and description of the vehicle, and the code and description of its
     * category, are stored separately and are never derived from one another.
     */
    private long codiceMezzo;
    private String targaMezzo;
    private String descrizioneMezzo;
    private long codiceCategoriaMezzo;
    private String descrizioneCategoriaMezzo;
    
    /**
     * These totals are stored values and are not computed from costiExtra or pagamenti, so editing
     * those lists leaves them unchanged.
     */
    private double totaleImponibile;
    private double totaleIva;
    /**
     * The numeric state and its description are set independently, so changing only one of them
     * leaves the pair disagreeing.
     */
    private int stato;
    private String descrizioneStato;
    /**
     * These lists stay null until a setter is called. Their getters hand out the stored ArrayList
     * itself, so a caller who adds to or removes from the returned list changes this contract
     * directly.
     */
    private ArrayList <ContrattoPagamento> pagamenti;
    private ArrayList <ContrattoCostoExtra> costiExtra;
    /**
     * This field and the ones below that start with a capital letter are assigned in their setters
     * without "this.". That works only because Java is case-sensitive: the lowercase parameter is
     * a different name. If a parameter were renamed to match its field exactly, the setter would
     * assign the parameter to itself.
     */
    private double PercentualeOneri;
    private double DurataNoleggio;

    /**
     * The exit and return odometer values are plain ints, and neither setter compares them with
     * the other.
     */
    private int KmUscita;
    private int KmRientro;
    /**
     * The fuel values at exit and at return are not checked against each other or against
     * SerbatoioMezzo.
     */
    private int SerbatoioUscita;
    private int SerbatoioRientro;

    private String alimentazioneMezzo;
    private int SerbatoioMezzo;

    //Franchigie
    private float FranchigiaDanni;
    /**
     * Both excesses are floats, while the totals above are doubles. A float keeps only about 7
     * significant decimal digits.
     */
    private float FranchigiaFurto;

    //danni
    private ArrayList <MezzoDanno> mezzoDanni;

    /**
     * This defaults to false when it is never set.
     */
    private boolean tariffaSegreta;
    private ArrayList <ContrattoConducenteAddizionale> contrattoConducentiAddizionali;

    public long getCodice() {
        return codice;
    }

    public void setCodice(long codice) {
        this.codice = codice;
    }

    public long getNumeroContratto() {
        return numeroContratto;
    }

    public void setNumeroContratto(long numeroContratto) {
        this.numeroContratto = numeroContratto;
    }

    public long getCodiceFilialeUscita() {
        return codiceFilialeUscita;
    }

    public void setCodiceFilialeUscita(long codiceFilialeUscita) {
        this.codiceFilialeUscita = codiceFilialeUscita;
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

    public long getCodiceFilialePrevistoRientro() {
        return codiceFilialePrevistoRientro;
    }

    public void setCodiceFilialePrevistoRientro(long codiceFilialePrevistoRientro) {
        this.codiceFilialePrevistoRientro = codiceFilialePrevistoRientro;
    }

    public String getSiglaFilialePrevistoRientro() {
        return siglaFilialePrevistoRientro;
    }

    public void setSiglaFilialePrevistoRientro(String siglaFilialePrevistoRientro) {
        this.siglaFilialePrevistoRientro = siglaFilialePrevistoRientro;
    }

    public String getDescrizioneFilialePrevistoRientro() {
        return descrizioneFilialePrevistoRientro;
    }

    public void setDescrizioneFilialePrevistoRientro(String descrizioneFilialePrevistoRientro) {
        this.descrizioneFilialePrevistoRientro = descrizioneFilialePrevistoRientro;
    }

    /**
     * Returns the stored java.util.Date object itself. Calling setTime on the result changes this
     * contract's date.
     */
    public Date getDataUscita() {
        return dataUscita;
    }

    /**
     * Keeps the caller's Date object rather than a copy, so any later change the caller makes to
     * it shows up here.
     */
    public void setDataUscita(Date dataUscita) {
        this.dataUscita = dataUscita;
    }

    public Date getDataPrevistoRientro() {
        return dataPrevistoRientro;
    }

    public void setDataPrevistoRientro(Date dataPrevistoRientro) {
        this.dataPrevistoRientro = dataPrevistoRientro;
    }

    public long getCodiceMezzo() {
        return codiceMezzo;
    }

    public void setCodiceMezzo(long codiceMezzo) {
        this.codiceMezzo = codiceMezzo;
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

    public long getCodiceCategoriaMezzo() {
        return codiceCategoriaMezzo;
    }

    public void setCodiceCategoriaMezzo(long codiceCategoriaMezzo) {
        this.codiceCategoriaMezzo = codiceCategoriaMezzo;
    }

    public String getDescrizioneCategoriaMezzo() {
        return descrizioneCategoriaMezzo;
    }

    public void setDescrizioneCategoriaMezzo(String descrizioneCategoriaMezzo) {
        this.descrizioneCategoriaMezzo = descrizioneCategoriaMezzo;
    }

    public double getTotaleImponibile() {
        return totaleImponibile;
    }

    public void setTotaleImponibile(double totaleImponibile) {
        this.totaleImponibile = totaleImponibile;
    }

    public double getTotaleIva() {
        return totaleIva;
    }

    public void setTotaleIva(double totaleIva) {
        this.totaleIva = totaleIva;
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

    /**
     * Returns the live list, or null if setPagamenti was never called.
     */
    public ArrayList<ContrattoPagamento> getPagamenti() {
        return pagamenti;
    }

    /**
     * Stores the caller's list reference, so this contract and the caller share one list from then
     * on.
     */
    public void setPagamenti(ArrayList<ContrattoPagamento> pagamenti) {
        this.pagamenti = pagamenti;
    }

    public ArrayList<ContrattoCostoExtra> getCostiExtra() {
        return costiExtra;
    }

    public void setCostiExtra(ArrayList<ContrattoCostoExtra> costiExtra) {
        this.costiExtra = costiExtra;
    }

    public double getPercentualeOneri() {
        return PercentualeOneri;
    }

    /**
     * The lowercase parameter here assigns the capitalised field PercentualeOneri.
     */
    public void setPercentualeOneri(double percentualeOneri) {
        PercentualeOneri = percentualeOneri;
    }

    public double getDurataNoleggio() {
        return DurataNoleggio;
    }

    public void setDurataNoleggio(double durataNoleggio) {
        DurataNoleggio = durataNoleggio;
    }

    public int getKmUscita() {
        return KmUscita;
    }

    public void setKmUscita(int kmUscita) {
        KmUscita = kmUscita;
    }

    public int getKmRientro() {
        return KmRientro;
    }

    public void setKmRientro(int kmRientro) {
        KmRientro = kmRientro;
    }

    public int getSerbatoioUscita() {
        return SerbatoioUscita;
    }

    public void setSerbatoioUscita(int serbatoioUscita) {
        SerbatoioUscita = serbatoioUscita;
    }

    public int getSerbatoioRientro() {
        return SerbatoioRientro;
    }

    public void setSerbatoioRientro(int serbatoioRientro) {
        SerbatoioRientro = serbatoioRientro;
    }

    public String getAlimentazioneMezzo() {
        return alimentazioneMezzo;
    }

    public void setAlimentazioneMezzo(String alimentazioneMezzo) {
        this.alimentazioneMezzo = alimentazioneMezzo;
    }

    public int getSerbatoioMezzo() {
        return SerbatoioMezzo;
    }

    public void setSerbatoioMezzo(int serbatoioMezzo) {
        SerbatoioMezzo = serbatoioMezzo;
    }

    public float getFranchigiaDanni() {
        return FranchigiaDanni;
    }

    public void setFranchigiaDanni(float franchigiaDanni) {
        FranchigiaDanni = franchigiaDanni;
    }

    public float getFranchigiaFurto() {
        return FranchigiaFurto;
    }

    public void setFranchigiaFurto(float franchigiaFurto) {
        FranchigiaFurto = franchigiaFurto;
    }

    public ArrayList<MezzoDanno> getMezzoDanni() {
        return mezzoDanni;
    }

    public void setMezzoDanni(ArrayList<MezzoDanno> mezzoDanni) {
        this.mezzoDanni = mezzoDanni;
    }

    public boolean isTariffaSegreta() {
        return tariffaSegreta;
    }

    public void setTariffaSegreta(boolean tariffaSegreta) {
        this.tariffaSegreta = tariffaSegreta;
    }

    public ArrayList<ContrattoConducenteAddizionale> getContrattoConducentiAddizionali() {
        return contrattoConducentiAddizionali;
    }

    /**
     * Stores the caller's list reference, the same as the other list setters.
     */
    public void setContrattoConducentiAddizionali(ArrayList<ContrattoConducenteAddizionale> contrattoConducentiAddizionali) {
        this.contrattoConducentiAddizionali = contrattoConducentiAddizionali;
    }
}
