// Stands in for the company's booking services: the OTA operations of
// /WebServices/nextRentOTAService.asmx (branches, availability and rates, book, cancel, change)
// and getInfoPrenotazione / getPrenotazioniAttive of /wsMobile/wsMobile.asmx.
package com.evneno.stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import org.w3c.dom.Element;

final class BookingOps {
    private BookingOps() {
    }

    /** Every branch with the flags that the branch list reads (one RefPoint each). */
    static String filiali(Stato s, StandIn.Richiesta r) {
        Xml x = new Xml().apri("OTA_VehLocSearchRSResult").vuoto("Success").apri("VehMatchedLocs");
        for (Stato.Filiale f : s.filiali)
            x.apri("VehMatchedLoc").apri("LocationDetail", "AtAirport", f.aeroporto, "Code", f.codice, "Name", f.nome)
                    .apri("Address").apri("AddressLine").testo(f.indirizzo).chiudi("AddressLine")
                    .apri("CityName").testo(f.citta).chiudi("CityName")
                    .apri("PostalCode").testo(f.cap).chiudi("PostalCode").chiudi("Address")
                    .vuoto("Telephone", "PhoneNumber", f.telefono)
                    .vuoto("Position", "Latitude", f.latitudine, "Longitude", f.longitudine)
                    .apri("RefPoint", "RefPointType", f.virtuale ? "Virtual" : "Branch", "Name", f.van ? "VAN" : "CAR")
                    .testo(f.elefast ? "ELEFAST" : "STANDARD").chiudi("RefPoint")
                    .chiudi("LocationDetail").chiudi("VehMatchedLoc");
        return x.chiudi("VehMatchedLocs").chiudi("OTA_VehLocSearchRSResult").toString();
    }

    /** Every category of the fleet, Available when a car is free at the pick-up branch for those
     *  dates and else Unavailable (described by a car of the category elsewhere), priced for the
     *  days (with the promo code in AgentSine), their extras, deposit and excess. */
    static String disponibilita(Stato s, StandIn.Richiesta r) {
        String esito = "OTA_VehAvailRateRSResult";
        Date uscita = data(r.attr("VehRentalCore", "PickUpDateTime"));
        Date rientro = data(r.attr("VehRentalCore", "ReturnDateTime"));
        Stato.Filiale fu = s.filiale(String.valueOf(r.attr("PickUpLocation", "LocationCode")));
        if (uscita == null || rientro == null || fu == null || !uscita.before(rientro))
            return errore(esito, "Date o filiale non valide");
        Stato.Promo promo = s.promo(String.valueOf(r.attr("Source", "AgentSine")));
        int giorni = Stato.giorni(uscita, rientro);
        Xml x = new Xml().apri(esito).vuoto("Success").apri("VehAvailRSCore").apri("VehVendorAvails")
                .apri("VehVendorAvail").apri("VehAvails");
        for (Stato.Categoria c : s.categorie) {
            Stato.Mezzo m = s.mezzoLibero(fu, c, uscita, rientro, null);
            boolean libero = m != null;
            for (int i = 0; m == null && i < s.mezzi.size(); i++)
                if (s.mezzi.get(i).categoria == c)
                    m = s.mezzi.get(i);
            if (m == null)
                continue;
            x.apri("VehAvail").apri("VehAvailCore", "Status", libero ? "Available" : "Unavailable")
                    .apri("Vehicle", "TransmissionType", m.cambio, "PassengerQuantity", m.passeggeri,
                            "BaggageQuantity", m.bagagli, "VendorCarType", c.gruppo, "Code", c.sipp)
                    .vuoto("VehType", "DoorCount", m.porte)
                    .vuoto("VehMakeModel", "ModelYear", m.modello) // the app reads the model name here
                    .vuoto("VehIdentity", "VehicleID_Number", m.box ? "1" : "0")
                    .chiudi("Vehicle")
                    .apri("RentalRate").vuoto("VehicleCharge", "Amount", Stato.importo(giorni * Stato.tariffa(c, promo)))
                    .chiudi("RentalRate").apri("PricedEquips");
            for (Stato.Extra e : s.extras)
                x.apri("PricedEquip").apri("Equipment", "EquipType", e.codice)
                        .apri("Description").testo(e.descrizione).chiudi("Description").chiudi("Equipment")
                        .apri("Charge", "Amount", Stato.importo(e.importo), "Description", e.info,
                                "IncludedInRate", e.incluso, "GuaranteedInd", e.garantito)
                        .vuoto("MinMax", "MaxChargeDays", e.maxGiorni)
                        .vuoto("Calculation", "UnitName", e.unita, "Quantity", giorni)
                        .chiudi("Charge").chiudi("PricedEquip");
            x.chiudi("PricedEquips").chiudi("VehAvailCore").apri("VehAvailInfo").apri("PaymentRules")
                    .vuoto("PaymentRule", "RuleType", "0", "Amount", Stato.importo(c.deposito))
                    .vuoto("PaymentRule", "RuleType", "1", "Amount", Stato.importo(c.depositoCoperture))
                    .vuoto("PaymentRule", "RuleType", "2", "Amount", Stato.importo(c.franchigiaDanni))
                    .vuoto("PaymentRule", "RuleType", "3", "Amount", Stato.importo(c.franchigiaFurto))
                    .chiudi("PaymentRules").chiudi("VehAvailInfo").chiudi("VehAvail");
        }
        return x.chiudi("VehAvails").chiudi("VehVendorAvail").chiudi("VehVendorAvails").chiudi("VehAvailRSCore")
                .chiudi(esito).toString();
    }

    /** Books the first free car of the category; ConfID carries the booking's "number-year". */
    static String prenota(Stato s, StandIn.Richiesta r) {
        String esito = "OTA_VehResRSResult";
        Date uscita = data(r.attr("VehRentalCore", "PickUpDateTime"));
        Date rientro = data(r.attr("VehRentalCore", "ReturnDateTime"));
        Stato.Filiale fu = s.filiale(String.valueOf(r.attr("PickUpLocation", "LocationCode")));
        Stato.Filiale fr = s.filiale(String.valueOf(r.attr("ReturnLocation", "LocationCode")));
        Stato.Categoria c = s.categoria(String.valueOf(r.attr("VehPref", "Code")));
        String email = AccountOps.v(r, "Email");
        if (uscita == null || rientro == null || fu == null || fr == null || c == null || !uscita.before(rientro) || email.isEmpty())
            return errore(esito, "Dati della prenotazione non validi");
        Stato.Prenotazione p = s.prenota(fu, fr, uscita, rientro, c, extras(s, r), s.promo(String.valueOf(r.attr("Source", "AgentSine"))),
                email, AccountOps.v(r, "GivenName"), AccountOps.v(r, "Surname"), r.attr("Voucher", "Identifier"));
        if (p == null)
            return errore(esito, "Nessun veicolo disponibile");
        return new Xml().apri(esito).vuoto("Success").apri("VehResRSCore").apri("VehReservation").apri("VehSegmentCore")
                .vuoto("ConfID", "Type", "14", "ID_Context", p.riferimento())
                .chiudi("VehSegmentCore").chiudi("VehReservation").chiudi("VehResRSCore").chiudi(esito).toString();
    }

    /** Cancels the booking. The app cancels every booking right after making it and then pays it
     *  under the number of this answer: a payment makes it active again (Stato.registraPagamento). */
    static String annulla(Stato s, StandIn.Richiesta r) {
        String esito = "OTA_VehCancelRSResult";
        Stato.Prenotazione p = s.prenotazione(r.attr("UniqueID", "ID_Context"));
        if (p == null || p.stato.equals("ritirata"))
            return errore(esito, "Prenotazione non trovata");
        p.stato = "annullata";
        return new Xml().apri(esito).vuoto("Success").apri("VehCancelRSCore", "CancelStatus", "Cancelled")
                .vuoto("UniqueID", "Type", "14", "ID_Context", p.riferimento())
                .chiudi("VehCancelRSCore").chiudi(esito).toString();
    }

    /** Changes dates, branches, category and extras of the customer's booking, keeping its car
     *  when it still fits; its payments stay. */
    static String modifica(Stato s, StandIn.Richiesta r) {
        String esito = "OTA_VehModifyRSResult";
        Stato.Prenotazione p = s.prenotazione(r.attr("UniqueID", "ID_Context"));
        Stato.Cliente cl = s.autentica(r.p("Email"), r.attr("ContactPerson", "CommunicationMethodCode"));
        Date uscita = data(r.attr("VehRentalCore", "PickUpDateTime"));
        Date rientro = data(r.attr("VehRentalCore", "ReturnDateTime"));
        Stato.Filiale fu = s.filiale(String.valueOf(r.attr("PickUpLocation", "LocationCode")));
        Stato.Filiale fr = s.filiale(String.valueOf(r.attr("ReturnLocation", "LocationCode")));
        Stato.Categoria c = s.categoria(String.valueOf(r.attr("VehPref", "Code")));
        if (p == null || cl == null || !p.email.equalsIgnoreCase(cl.email) || p.stato.equals("ritirata"))
            return errore(esito, "Prenotazione non trovata");
        if (uscita == null || rientro == null || fu == null || fr == null || c == null || !uscita.before(rientro))
            return errore(esito, "Dati della prenotazione non validi");
        Stato.Mezzo m = p.mezzo;
        if (m.filiale != fu || m.categoria != c || !s.libero(m, uscita, rientro, p))
            m = s.mezzoLibero(fu, c, uscita, rientro, p);
        if (m == null)
            return errore(esito, "Nessun veicolo disponibile");
        p.mezzo = m;
        p.categoria = c;
        p.filialeUscita = fu;
        p.filialeRientro = fr;
        p.uscita = uscita;
        p.rientro = rientro;
        p.extras = extras(s, r);
        p.promo = s.promo(String.valueOf(r.attr("Source", "AgentSine")));
        p.tariffa = Stato.tariffa(c, p.promo);
        p.importoUpgrade = 0;
        return new Xml().apri(esito).vuoto("Success").vuoto("VehModifyRSCore", "ModifyStatus", "Modified")
                .chiudi(esito).toString();
    }

    /** "box;total" as the only text of the answer, e.g. "true;89.90". */
    static String infoPrenotazione(Stato s, StandIn.Richiesta r) {
        Stato.Prenotazione p = s.prenotazione(r.p("numero_prenotazione"));
        Xml x = new Xml().apri("getInfoPrenotazioneResult");
        if (p != null)
            x.testo(p.mezzo.box + ";" + Stato.importo(p.totale() + p.importoUpgrade));
        return x.chiudi("getInfoPrenotazioneResult").toString();
    }

    /** The customer's active bookings (by e-mail, guest bookings too) with costs, damages,
     *  payments and promo code. */
    static String prenotazioniAttive(Stato s, StandIn.Richiesta r) {
        Stato.Cliente cl = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        Xml x = new Xml().apri("getPrenotazioniAttiveResult");
        List<Stato.Prenotazione> lista = new ArrayList<>();
        for (Stato.Prenotazione p : s.prenotazioni)
            if (cl != null && p.stato.equals("attiva") && p.email.equalsIgnoreCase(cl.email))
                lista.add(p);
        lista.sort(Comparator.comparing(p -> p.uscita));
        for (Stato.Prenotazione p : lista) {
            Stato.Categoria c = p.categoria;
            Stato.Mezzo m = p.mezzo;
            double totale = p.totale() + p.importoUpgrade;
            double imponibile = s.imponibile(totale);
            x.apri("PrenotazioneMobile", "Codice", p.numero, "NumeroPrenotazione", p.numero,
                    "DataRegistrazione", Stato.data(p.registrata), "Nominativo", p.cognome + " " + p.nome,
                    "SiglaFilialeUscita", p.filialeUscita.codice, "DescrizioneFilialeUscita", p.filialeUscita.nome,
                    "SiglaFilialeRientro", p.filialeRientro.codice, "DescrizioneFilialeRientro", p.filialeRientro.nome,
                    "NumeroVoucher", p.voucher, "Categoria", c.gruppo, "DescrizioneCategoria", c.descrizione,
                    "SippCode", c.sipp, "DataUscita", Stato.data(p.uscita), "DataPrevistoRientro", Stato.data(p.rientro),
                    "Imponibile", Stato.importo(imponibile), "Iva", Stato.importo(totale - imponibile),
                    "DurataNoleggio", p.giorni(), "TargaMezzo", m.targa, "DescrizioneMezzo", m.modello,
                    "PercentualeOneri", "0", "PrenotazioneCarSharing", m.box, "PinDiVerifica", m.pin,
                    "ImportoDaPreautorizzare", Stato.importo(c.deposito),
                    "DataInizioInsPreautorizzazione", Stato.data(new Date(p.uscita.getTime() - 2 * Stato.GIORNO)),
                    "FranchigiaDanni", Stato.importo(c.franchigiaDanni), "FranchigiaFurto", Stato.importo(c.franchigiaFurto),
                    "FilialeUscitaVirtuale", p.filialeUscita.virtuale);
            for (Stato.Riga riga : s.righe(p))
                if (riga.tipo == 1)
                    x.vuoto("PrenotazioneMobileCosto", "CodiceCosto", riga.codice, "Descrizione", riga.descrizione,
                            "Selezionato", true, "ImportoLordo", Stato.importo(riga.importo), "AptIncluso", riga.incluso,
                            "MaxAddebito", Stato.importo(riga.maxAddebito), "TipoCosto", riga.tipo);
            for (String[] d : m.danni)
                x.vuoto("MezzoCheckMobile", "NumeroDanno", d[0], "DescrizioneDanno", d[1]);
            for (Stato.Pagamento g : p.pagamenti)
                x.vuoto("PrenotazioneMobilePagamento", "Codice", g.codice, "Descrizione", g.descrizione,
                        "DescrizioneEn", g.descrizioneEn, "NumeroAutorizzazione", g.autorizzazione,
                        "DataPagamento", Stato.data(g.data), "ImportoPagamento", Stato.importo(g.importo),
                        "IsPreautorizzazione", g.preautorizzazione);
            if (p.promo != null)
                x.vuoto("CodicePromozionale", "Key", p.promo.key, "Descrizione", p.promo.descrizione,
                        "TipoPagamento", p.promo.tipoPagamento, "DescrizioneFatturazione", p.promo.descrizioneFatturazione,
                        "IsAziendale", p.promo.aziendale, "IsTariffaRiservata", p.promo.tariffaRiservata);
            x.chiudi("PrenotazioneMobile");
        }
        return x.chiudi("getPrenotazioniAttiveResult").toString();
    }

    /** The extras of SpecialEquipPrefs, each once. */
    private static List<Stato.Extra> extras(Stato s, StandIn.Richiesta r) {
        List<Stato.Extra> scelti = new ArrayList<>();
        for (Element e : r.tutti("SpecialEquipPref")) {
            Stato.Extra x = s.extra(e.getAttribute("EquipType"));
            if (x != null && !scelti.contains(x))
                scelti.add(x);
        }
        return scelti;
    }

    private static String errore(String esito, String testo) {
        return new Xml().apri(esito).apri("Errors").vuoto("Error", "ShortText", testo).chiudi("Errors")
                .chiudi(esito).toString();
    }

    private static Date data(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
        } catch (Exception e) {
            return null;
        }
    }
}
