/*
 * Holds one vehicle offer: descriptive attributes, a picture URL and bitmap, a total rate, deposit
 * and excess amounts, a telematics flag and a list of priced extras. Values are stored exactly as
 * given, with no parsing or validation. Counts such as doors, passengers and baggage stay strings
 * that callers must parse, and amounts are floats. The extras list starts empty and is shared by
 * reference both ways, so this object and its callers see the same list. Serialization keeps every
 * field except the picture bitmap.
 */
package com.evneno.core.prenotazioni;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class VehicleAvail implements Serializable {

    private String status;
    private String baggageQuantity;
    private String airConditionInd;
    private String transmissionType;
    private String passengerQuantity;
    /**
     * Kept as given and never checked here; the same code string can appear on different
     * instances.
     */
    private String code;
    private String vendorCarType;
    private String doorCount;
    private String vehMakeModel;
    private String pictureURL;
    /**
     * A single float total with no currency field alongside it; whatever currency the caller
     * assumes applies.
     */
    private float rateTotalAmount;
    /**
     * A Bitmap is not Serializable, so the picture is transient: a deserialized copy has none.
     */
    private transient Bitmap imageCar;
    /**
     * Starts as an empty list, so getCharges returns a list even when no charges were set; it
     * becomes null only through setCharges(null).
     */
    private ArrayList<VehicleAvailCharge> charges = new ArrayList<>();
    /**
     * Boxed, so it is null until set; a caller that unboxes it to boolean then gets a
     * NullPointerException.
     */
    private Boolean boxTelematicoPresente;
    private float amountDepositoCauzionale;
    private float amountDepositoCauzionaleConCoperture;
    private float amountFranchigiaDanni;
    private float amountFranchigiaFurto;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAirConditionInd() {
        return airConditionInd;
    }

    public void setAirConditionInd(String airConditionInd) {
        this.airConditionInd = airConditionInd;
    }

    public String getTransmissionType() {
        return transmissionType;
    }

    public void setTransmissionType(String transmissionType) {
        this.transmissionType = transmissionType;
    }

    public String getPassengerQuantity() {
        return passengerQuantity;
    }

    public void setPassengerQuantity(String passengerQuantity) {
        this.passengerQuantity = passengerQuantity;
    }

    public String getBaggageQuantity() {
        return baggageQuantity;
    }

    public void setBaggageQuantity(String baggageQuantity) {
        this.baggageQuantity = baggageQuantity;
    }

    public String getVendorCarType() {
        return vendorCarType;
    }

    public void setVendorCarType(String vendorCarType) {
        this.vendorCarType = vendorCarType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDoorCount() {
        return doorCount;
    }

    public void setDoorCount(String doorCount) {
        this.doorCount = doorCount;
    }

    public String getVehMakeModel() {
        return vehMakeModel;
    }

    public void setVehMakeModel(String vehMakeModel) {
        this.vehMakeModel = vehMakeModel;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public float getRateTotalAmount() {
        return rateTotalAmount;
    }

    public void setRateTotalAmount(float rateTotalAmount) {
        this.rateTotalAmount = rateTotalAmount;
    }

    /**
     * Returns the live list rather than a copy, so adding, removing or selecting charges through
     * it changes this vehicle's charges directly.
     */
    public ArrayList<VehicleAvailCharge> getCharges() {
        return charges;
    }

    public Boolean getBoxTelematicoPresente() {
        return boxTelematicoPresente;
    }

    public void setBoxTelematicoPresente(Boolean boxTelematicoPresente) {
        this.boxTelematicoPresente = boxTelematicoPresente;
    }

    public float getAmountDepositoCauzionale() {
        return amountDepositoCauzionale;
    }

    public void setAmountDepositoCauzionale(float amountDepositoCauzionale) {
        this.amountDepositoCauzionale = amountDepositoCauzionale;
    }

    public float getAmountDepositoCauzionaleConCoperture() {
        return amountDepositoCauzionaleConCoperture;
    }

    public void setAmountDepositoCauzionaleConCoperture(float amountDepositoCauzionaleConCoperture) {
        this.amountDepositoCauzionaleConCoperture = amountDepositoCauzionaleConCoperture;
    }

    public float getAmountFranchigiaDanni() {
        return amountFranchigiaDanni;
    }

    public void setAmountFranchigiaDanni(float amountFranchigiaDanni) {
        this.amountFranchigiaDanni = amountFranchigiaDanni;
    }

    public float getAmountFranchigiaFurto() {
        return amountFranchigiaFurto;
    }

    public void setAmountFranchigiaFurto(float amountFranchigiaFurto) {
        this.amountFranchigiaFurto = amountFranchigiaFurto;
    }

    public Bitmap getImageCar() {
        return imageCar;
    }

    public void setImageCar(Bitmap imageCar) {
        this.imageCar = imageCar;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are seen by
     * both.
     */
    public void setCharges(ArrayList<VehicleAvailCharge> charges) {
        this.charges = charges;
    }
}
