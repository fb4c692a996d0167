// Stands in for the company's rental services on /wsMobile/wsMobile.asmx: car swap at pick-up,
// check-out (booking to contract), opening the car through its telematic box (a device: here
// the car is only recorded as opened), the contracts history, the closing of a contract with its
// return charges, and the invoice page /wsMobile/getFattura.aspx.
package com.evneno.stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class RentalOps {
    private RentalOps() {
    }

    /** Cars of a dearer category free at the booking's branch for its dates: the extra amount is
     *  the days times the difference of the daily rates (MoltiplicatoreUpgrade = the days). */
    static String upgradeDisponibili(Stato s, StandIn.Richiesta r) {
        Stato.Prenotazione p = prenotazioneDelCliente(s, r);
        Xml x = new Xml().apri("GetUpgradeDisponibiliResult");
        if (p != null) {
            List<Stato.Mezzo> mezzi = new ArrayList<>();
            for (Stato.Mezzo m : s.mezzi)
                if (m.filiale == p.filialeUscita && m.categoria.tariffa > p.categoria.tariffa && s.libero(m, p.uscita, p.rientro, p))
                    mezzi.add(m);
            mezzi.sort(Comparator.comparingDouble(m -> m.categoria.tariffa));
            for (Stato.Mezzo m : mezzi)
                x.vuoto("PrenotazioneUpgradeMezzo", "CodiceMezzo", m.id, "DescrizioneModello", m.modello,
                        "CodiceCategoriaMezzo", m.categoria.id, "ImportoAddizionale", Stato.importo(upgrade(p, m)),
                        "Targa", m.targa, "PinVerifica", m.pin, "MoltiplicatoreUpgrade", p.giorni());
        }
        return x.chiudi("GetUpgradeDisponibiliResult").toString();
    }

    /** Moves the booking to the chosen car; the app checks for "<PrenotazioneSetUpgradeResult>true". */
    static String setUpgrade(Stato s, StandIn.Richiesta r) {
        Stato.Prenotazione p = prenotazioneDelCliente(s, r);
        Stato.Mezzo m = s.mezzo((long) r.num("codice_mezzo"));
        boolean fatto = p != null && m != null && m.filiale == p.filialeUscita
                && m.categoria.tariffa > p.categoria.tariffa && s.libero(m, p.uscita, p.rientro, p);
        if (fatto) {
            p.importoUpgrade = Stato.arrotonda(p.importoUpgrade + upgrade(p, m));
            p.mezzo = m;
            p.categoria = m.categoria;
        }
        return new Xml().apri("PrenotazioneSetUpgradeResult").testo(String.valueOf(fatto))
                .chiudi("PrenotazioneSetUpgradeResult").toString();
    }

    /** Turns a paid booking into an open contract. Codice 1 no such booking, 2 already picked up,
     *  3 cancelled, 4 not paid in full, 5 deposit due and not registered, 6 car not back yet. */
    static String checkOut(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        Stato.Prenotazione p = s.prenotazione(r.p("codice_prenotazione"));
        String errore = null;
        int codice = 0;
        if (c == null || p == null || !p.email.equalsIgnoreCase(c.email)) {
            codice = 1;
            errore = "Prenotazione non trovata";
        } else if (p.stato.equals("ritirata")) {
            codice = 2;
            errore = "Veicolo gia' ritirato";
        } else if (p.stato.equals("annullata")) {
            codice = 3;
            errore = "Prenotazione annullata";
        } else if (p.pagato() < p.totale() - 0.005) {
            codice = 4;
            errore = "Prenotazione non saldata: completa il pagamento prima del ritiro";
        } else if (p.categoria.deposito > 0 && !preautorizzata(p)) {
            codice = 5;
            errore = "Deposito cauzionale non registrato";
        } else if (!s.libero(p.mezzo, p.uscita, p.rientro, p)) {
            codice = 6;
            errore = "Veicolo non ancora disponibile";
        }
        if (errore != null)
            return esitoContratto(codice, 0, errore);
        Stato.Contratto k = s.apriContratto(p, new Date());
        return esitoContratto(0, k.codice, "");
    }

    /** Opens the car through its telematic box (a device: the car is only recorded as opened). The
     *  answer carries the element and attributes that ApriVeicoloActivity reads (ContrattoCheckOutResult). */
    static String apriVeicolo(Stato s, StandIn.Richiesta r) {
        long codice = (long) r.num("codice_contratto");
        Stato.Contratto k = contrattoDelCliente(s, r);
        if (k == null || k.stato != Stato.CONTRATTO_APERTO)
            return esitoContratto(1, codice, "Contratto non trovato");
        Stato.Mezzo m = k.prenotazione.mezzo;
        m.aperto = true;
        System.out.println("[stand-in] telematic box: car " + m.targa + " opened");
        return esitoContratto(0, codice, "Veicolo aperto");
    }

    /** All the customer's contracts, the open one included (Stato 1 "Aperto", closed 2 "Chiuso"). */
    static String storicoContratti(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        List<Stato.Contratto> lista = new ArrayList<>();
        for (Stato.Contratto k : s.contratti)
            if (c != null && k.prenotazione.email.equalsIgnoreCase(c.email))
                lista.add(k);
        lista.sort(Comparator.comparing((Stato.Contratto k) -> k.uscita).reversed());
        Xml x = new Xml().apri("getStoricoContrattiResult");
        for (Stato.Contratto k : lista) {
            Stato.Prenotazione p = k.prenotazione;
            Stato.Mezzo m = p.mezzo;
            Stato.Categoria cat = p.categoria;
            double totale = s.totale(k);
            double imponibile = s.imponibile(totale);
            // "DimensioneSerbatioMezzo" and "CodiceAnaGraficaPagamento" are spelled as the app reads them.
            x.apri("ContrattoMobile", "Codice", k.codice, "NumeroContratto", k.numero,
                    "CodiceFilialeUscita", p.filialeUscita.id, "SiglaFilialeUscita", p.filialeUscita.codice,
                    "DescrizioneFilialeUscita", p.filialeUscita.nome, "CodiceFilialePrevistoRientro", p.filialeRientro.id,
                    "SiglaFilialePrevistoRientro", p.filialeRientro.codice,
                    "DescrizioneFilialePrevistoRientro", p.filialeRientro.nome, "DataUscita", Stato.data(k.uscita),
                    "DataPrevistoRientro", Stato.data(p.rientro), "CodiceMezzo", m.id, "TargaMezzo", m.targa,
                    "DescrizioneMezzo", m.modello, "CodiceCategoriaMezzo", cat.id, "DescrizioneCategoriaMezzo", cat.descrizione,
                    "TotaleImponibile", Stato.importo(imponibile), "TotaleIva", Stato.importo(totale - imponibile),
                    "Stato", k.stato, "DescrizioneStato", k.stato == Stato.CONTRATTO_APERTO ? "Aperto" : "Chiuso",
                    "AlimentazioneMezzo", m.alimentazione, "DimensioneSerbatioMezzo", m.serbatoio,
                    "KmUscita", k.kmUscita, "SerbatoioUscita", k.serbatoioUscita, "DurataNoleggio", p.giorni(),
                    "FranchigiaFurto", Stato.importo(cat.franchigiaFurto), "FranchigiaDanni", Stato.importo(cat.franchigiaDanni),
                    "KmRientro", k.kmRientro, "SerbatoioRientro", k.serbatoioRientro,
                    "TariffaRiservata", p.promo != null && p.promo.tariffaRiservata);
            for (String[] d : m.danni)
                x.vuoto("MezzoCheckMobile", "NumeroDanno", d[0], "DescrizioneDanno", d[1]);
            for (Stato.Pagamento g : p.pagamenti)
                x.vuoto("PagamentoMobile", "Codice", g.codice, "CodiceAnaGraficaPagamento", g.tipo,
                        "DescrizionePagamento", g.descrizione, "DescrizioneAggiuntivaPagamento", g.dettaglio,
                        "ImportoPagamento", Stato.importo(g.importo), "DataPagamento", Stato.data(g.data));
            for (Stato.Riga riga : s.righe(k))
                x.vuoto("ContrattoMobileCosto", "CodiceCosto", riga.codice, "Descrizione", riga.descrizione,
                        "ImportoLordo", Stato.importo(riga.importo), "AptIncluso", riga.incluso,
                        "MaxAddebito", Stato.importo(riga.maxAddebito), "TipoCosto", riga.tipo);
            x.chiudi("ContrattoMobile");
        }
        return x.chiudi("getStoricoContrattiResult").toString();
    }

    /** Closes the contract with the fuel at return and answers its return charges. Codice 1 no such
     *  contract, 2 already closed, 3 fuel level out of the tank's range. */
    static String checkIn(Stato s, StandIn.Richiesta r) {
        String esito = "ContrattoCheckInResult";
        Stato.Contratto k = contrattoDelCliente(s, r);
        if (k == null)
            return AccountOps.esito(esito, 1, "Contratto non trovato");
        if (k.stato != Stato.CONTRATTO_APERTO)
            return AccountOps.esito(esito, 2, "Contratto gia' chiuso");
        int carburante;
        try {
            carburante = Integer.parseInt(AccountOps.v(r, "carburante_rientro"));
        } catch (NumberFormatException e) {
            carburante = -1;
        }
        if (carburante < 0 || carburante > k.prenotazione.mezzo.serbatoio)
            return AccountOps.esito(esito, 3, "Livello carburante non valido");
        Xml x = new Xml().apri(esito, "Codice", 0, "Descrizione", "");
        for (Stato.Riga riga : s.chiudiContratto(k, carburante, new Date()))
            x.vuoto("ContrattoConteggioRientro", "Descrizione", riga.descrizione, "Importo", Stato.importo(riga.importo));
        return x.chiudi(esito).toString();
    }

    /** The invoice of the customer's contract as an HTML page, or null when there is none. */
    static String fattura(Stato s, String email, String id) {
        Stato.Contratto k;
        try {
            k = s.contratto(Long.parseLong(id));
        } catch (RuntimeException e) {
            return null;
        }
        if (k == null || email == null || !k.prenotazione.email.equalsIgnoreCase(email))
            return null;
        Stato.Prenotazione p = k.prenotazione;
        Stato.Cliente c = s.cliente(email);
        SimpleDateFormat giorno = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        double totale = s.totale(k);
        double imponibile = s.imponibile(totale);
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Fattura</title></head><body>");
        h.append("<h1>Fattura contratto RA ").append(p.filialeUscita.codice).append(' ').append(k.numero)
                .append(k.stato == Stato.CONTRATTO_APERTO ? " (contratto aperto)" : "").append("</h1>");
        riga(h, "Cliente", p.cognome + " " + p.nome + " - " + p.email);
        if (c != null && c.fatturazione != null)
            riga(h, "Intestata a", c.fatturazione.ragioneSociale + " - P.IVA " + c.fatturazione.partitaIva
                    + " - " + c.fatturazione.indirizzo + ", " + c.fatturazione.cap + " " + c.fatturazione.citta);
        riga(h, "Veicolo", p.mezzo.targa + " - " + p.mezzo.modello + " (" + p.categoria.descrizione + ")");
        riga(h, "Uscita", p.filialeUscita.nome + ", " + giorno.format(k.uscita));
        riga(h, "Rientro", p.filialeRientro.nome + ", " + giorno.format(k.rientro != null ? k.rientro : p.rientro));
        h.append("<table border=\"1\"><tr><th>Descrizione</th><th>Importo</th></tr>");
        for (Stato.Riga riga : s.righe(k))
            h.append("<tr><td>").append(Xml.escape(riga.descrizione)).append("</td><td>").append(euro(riga.importo)).append("</td></tr>");
        h.append("</table>");
        riga(h, "Imponibile", euro(imponibile));
        riga(h, "IVA " + Stato.importo(s.iva) + "%", euro(totale - imponibile));
        riga(h, "Totale", euro(totale));
        h.append("<h2>Pagamenti</h2><table border=\"1\"><tr><th>Data</th><th>Descrizione</th><th>Importo</th></tr>");
        for (Stato.Pagamento g : p.pagamenti)
            h.append("<tr><td>").append(giorno.format(g.data)).append("</td><td>").append(Xml.escape(g.descrizione + " " + g.dettaglio))
                    .append("</td><td>").append(euro(g.importo)).append("</td></tr>");
        return h.append("</table></body></html>").toString();
    }

    private static void riga(StringBuilder h, String etichetta, String valore) {
        h.append("<p>").append(Xml.escape(etichetta)).append(": ").append(Xml.escape(valore)).append("</p>");
    }

    private static String euro(double v) {
        return String.format(Locale.ITALY, "%.2f \u20ac", v);
    }

    private static double upgrade(Stato.Prenotazione p, Stato.Mezzo m) {
        return p.giorni() * (m.categoria.tariffa - p.categoria.tariffa);
    }

    private static boolean preautorizzata(Stato.Prenotazione p) {
        for (Stato.Pagamento g : p.pagamenti)
            if (g.preautorizzazione)
                return true;
        return false;
    }

    private static String esitoContratto(int codice, long codiceContratto, String descrizione) {
        return new Xml().vuoto("ContrattoCheckOutResult", "Codice", codice, "CodiceContratto", codiceContratto,
                "Descrizione", descrizione).toString();
    }

    /** The customer's active booking named by codice_prenotazione, or null. */
    private static Stato.Prenotazione prenotazioneDelCliente(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        Stato.Prenotazione p = s.prenotazione(r.p("codice_prenotazione"));
        return c != null && p != null && p.stato.equals("attiva") && p.email.equalsIgnoreCase(c.email) ? p : null;
    }

    /** The customer's contract named by codice_contratto, or null. */
    private static Stato.Contratto contrattoDelCliente(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        Stato.Contratto k = s.contratto((long) r.num("codice_contratto"));
        return c != null && k != null && k.prenotazione.email.equalsIgnoreCase(c.email) ? k : null;
    }
}
