package com.evneno.core.mezzi;

import java.io.Serializable;

public class MezzoDanno implements Serializable {

    private int posizione;
    private String note;

    public int getPosizione() {
        return posizione;
    }

    public void setPosizione(int posizione) {
        this.posizione = posizione;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
