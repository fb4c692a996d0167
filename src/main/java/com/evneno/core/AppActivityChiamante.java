package com.evneno.core;

public enum AppActivityChiamante {
    Account,
    Cerca,
    Altro,
    Contratto,
    Prenotazioni
}
