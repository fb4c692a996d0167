package com.evneno.core;

/**
 * Looked up by the server's number with values()[n], so the order of the constants is the order of
 * the server's codes: 0 = PagamentoOnline, 1 = PagamentoRimessaDiretta.
 */
public enum TipoPagamento {
    PagamentoOnline,
    PagamentoRimessaDiretta
}
