// Stands in for the payment operations of the company's web service /wsMobile/wsMobile.asmx:
// card payments (registered customer or guest), security-deposit pre-authorisations and direct
// remittance on a booking. Card charges themselves go to the bank stand-in, CardGateway.
package com.evneno.stubs;

import java.util.Date;

final class PaymentOps {
    private PaymentOps() {
    }

    /** InserisciPagamentoSuPrenotazione, ...CliNoReg (guest, no credentials) and
     *  InserisciPreautorizzazioneSuPrenotazione: a new card (numero_cc) or a saved one
     *  (codice_metodo_pagamento); Codice 0 done, 1 credentials, 2 declined, 3 no such booking. */
    static String pagaConCarta(Stato s, StandIn.Richiesta r, String operazione) {
        String esito = operazione + "Result";
        boolean preautorizzazione = operazione.equals("InserisciPreautorizzazioneSuPrenotazione");
        Stato.Cliente c = null;
        if (!operazione.endsWith("CliNoReg")) {
            c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
            if (c == null)
                return AccountOps.esito(esito, 1, "Credenziali non valide");
        }
        Stato.Prenotazione p = s.prenotazione(r.p("numero_prenotazione"));
        if (p == null || p.stato.equals("ritirata") || (c != null && !p.email.equalsIgnoreCase(c.email)))
            return AccountOps.esito(esito, 3, "Prenotazione non trovata");
        double importo = r.num("importo");
        String numero = AccountOps.v(r, "numero_cc").replaceAll("[^0-9]", "");
        if (numero.isEmpty() && c != null)
            for (Stato.Carta k : c.carte)
                if (String.valueOf(k.codice).equals(r.p("codice_metodo_pagamento")))
                    numero = k.numero;
        String autorizzazione = "";
        String dettaglio = "Conguaglio della prenotazione modificata";
        // A changed booking whose new total is below what was paid: nothing to charge.
        if (importo > 0 || preautorizzazione) {
            autorizzazione = numero.isEmpty() ? null
                    : preautorizzazione ? CardGateway.preautorizza(numero, importo) : CardGateway.addebita(numero, importo);
            if (autorizzazione == null)
                return AccountOps.esito(esito, 2, "Transazione negata");
            dettaglio = "Carta " + Stato.maschera(numero);
            if (c != null && Boolean.parseBoolean(AccountOps.v(r, "registra_carta")) && !haCarta(c, numero))
                s.salvaCarta(c, numero, AccountOps.v(r, "data_scadenza"), AccountOps.v(r, "intestatario_carta"), new Date());
        }
        s.registraPagamento(p, preautorizzazione ? 3 : 1, importo, autorizzazione, dettaglio, new Date());
        return AccountOps.esito(esito, 0, "");
    }

    /** Direct remittance (no card) under a promo code of the customer that allows it (lrc);
     *  Codice 4 when the code does not. */
    static String rimessaDiretta(Stato s, StandIn.Richiesta r) {
        String esito = "InserisciPagamentoRimessaSuPrenotazioneResult";
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        if (c == null)
            return AccountOps.esito(esito, 1, "Credenziali non valide");
        Stato.Prenotazione p = s.prenotazione(r.p("numero_prenotazione"));
        if (p == null || p.stato.equals("ritirata") || !p.email.equalsIgnoreCase(c.email))
            return AccountOps.esito(esito, 3, "Prenotazione non trovata");
        Stato.Promo promo = null;
        for (Stato.Promo k : c.promo)
            if (k.key.equalsIgnoreCase(AccountOps.v(r, "lrc")) && k.tipoPagamento == Stato.RIMESSA_DIRETTA)
                promo = k;
        if (promo == null)
            return AccountOps.esito(esito, 4, "Codice promozionale non abilitato alla rimessa diretta");
        s.registraPagamento(p, 2, r.num("importo"), "", "Rimessa diretta " + promo.key, new Date());
        return AccountOps.esito(esito, 0, "");
    }

    private static boolean haCarta(Stato.Cliente c, String numero) {
        for (Stato.Carta k : c.carte)
            if (k.numero.equals(numero))
                return true;
        return false;
    }
}
