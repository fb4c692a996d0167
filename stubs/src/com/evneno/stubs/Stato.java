// Stands in for the rental company's back office: customers, branches, fleet, rates, bookings,
// payments and contracts, held in memory and started from the seed file stubs/seed.xml.
package com.evneno.stubs;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Stato {
    static final String SEED = "stubs/seed.xml";
    static final long GIORNO = 24L * 3600 * 1000;
    /** A return up to an hour after the planned time is not late. */
    static final long TOLLERANZA = 3600 * 1000;
    /** Server code of the payment type "direct remittance" (TipoPagamento.PagamentoRimessaDiretta). */
    static final int RIMESSA_DIRETTA = 1;
    /** Contract states (Stato / DescrizioneStato of getStoricoContratti). */
    static final int CONTRATTO_APERTO = 1, CONTRATTO_CHIUSO = 2;

    static class Cliente {
        int id;
        String email, password, nome, cognome, token = "", codiceVerifica;
        boolean emailVerificata, verificato, carsharing, consenso3, documentiInviati;
        String indirizzo = "", citta = "", cap = "", provincia = "", nazione = "", nazioneNascita = "",
                telefono = "", codiceFiscale = "", numeroPatente = "", luogoRilascioPatente = "";
        Date dataNascita, scadenzaPatente, rilascioPatente;
        Fatturazione fatturazione;
        List<Carta> carte = new ArrayList<>();
        List<Promo> promo = new ArrayList<>();
    }

    static class Fatturazione {
        long codice;
        String ragioneSociale, indirizzo, cap, citta, provincia, nazione, partitaIva, codiceFiscale, email,
                telefono, codiceSdi, emailPec;
        boolean personaGiuridica;
    }

    static class Carta {
        int codice;
        String numero, scadenza, intestatario;
        Date registrata;
    }

    static class Promo {
        String key, descrizione, descrizioneFatturazione;
        double sconto;
        int tipoPagamento;
        boolean aziendale, tariffaRiservata;
    }

    static class Filiale {
        long id;
        String codice, nome, indirizzo, citta, cap, telefono;
        double latitudine, longitudine;
        boolean aeroporto, virtuale, van, elefast;
    }

    static class Categoria {
        long id;
        String sipp, gruppo, descrizione;
        double tariffa, deposito, depositoCoperture, franchigiaDanni, franchigiaFurto;
    }

    static class Mezzo {
        long id;
        String targa, modello, cambio, alimentazione, pin;
        int porte, passeggeri, bagagli, km, serbatoio, carburante;
        boolean box, aperto;
        Categoria categoria;
        Filiale filiale;
        List<String[]> danni = new ArrayList<>();
    }

    static class Extra {
        String codice, descrizione, unita, info;
        double importo;
        int maxGiorni;
        boolean incluso, garantito;
    }

    static class Prenotazione {
        int numero;
        String stato = "attiva"; // attiva, annullata, ritirata
        Date registrata, uscita, rientro;
        Filiale filialeUscita, filialeRientro;
        Categoria categoria;
        Mezzo mezzo;
        List<Extra> extras = new ArrayList<>();
        Promo promo;
        String email, nome, cognome, voucher = "";
        double tariffa, importoUpgrade;
        List<Pagamento> pagamenti = new ArrayList<>();

        String riferimento() {
            return numero + "-" + new SimpleDateFormat("yyyy").format(registrata);
        }

        int giorni() {
            return Stato.giorni(uscita, rientro);
        }

        double totale() {
            double t = giorni() * tariffa;
            for (Extra e : extras)
                t += importoExtra(e, giorni());
            return arrotonda(t);
        }

        double pagato() {
            double t = 0;
            for (Pagamento p : pagamenti)
                if (!p.preautorizzazione)
                    t += p.importo;
            return arrotonda(t);
        }
    }

    static class Pagamento {
        int codice, tipo; // tipo: 1 carta, 2 rimessa diretta, 3 preautorizzazione
        Date data;
        String descrizione, descrizioneEn, autorizzazione, dettaglio;
        double importo;
        boolean preautorizzazione;
    }

    static class Contratto {
        long codice, numero;
        Prenotazione prenotazione;
        Date uscita, rientro;
        int stato = CONTRATTO_APERTO, kmUscita, kmRientro, serbatoioUscita, serbatoioRientro;
        List<Riga> conteggiRientro = new ArrayList<>();
    }

    /** A cost line of a contract (also a line of its invoice). */
    static class Riga {
        int codice, tipo; // tipo: 0 noleggio, 1 servizio aggiuntivo, 2 conteggio di rientro
        String descrizione;
        double importo, maxAddebito;
        boolean incluso;

        Riga(int codice, int tipo, String descrizione, double importo) {
            this.codice = codice;
            this.tipo = tipo;
            this.descrizione = descrizione;
            this.importo = arrotonda(importo);
            this.maxAddebito = this.importo;
        }
    }

    final List<Cliente> clienti = new ArrayList<>();
    final List<Promo> promozioni = new ArrayList<>();
    final List<Filiale> filiali = new ArrayList<>();
    final List<Categoria> categorie = new ArrayList<>();
    final List<Mezzo> mezzi = new ArrayList<>();
    final List<Extra> extras = new ArrayList<>();
    final List<Prenotazione> prenotazioni = new ArrayList<>();
    final List<Contratto> contratti = new ArrayList<>();
    double prezzoCarburante, iva;
    String condizioni;
    int prossimaPrenotazione = 1001, prossimoPagamento = 1, prossimaCarta = 1, prossimoCliente = 1;
    long prossimoContratto = 5001, prossimoNumeroContratto = 701;

    // ---- seed ----

    static Stato daSeed() throws Exception {
        Element radice = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(SEED)).getDocumentElement();
        Stato s = new Stato();
        Date adesso = new Date(System.currentTimeMillis() / 60000 * 60000);
        Element generale = figli(radice, "generale").get(0);
        s.prezzoCarburante = num(generale, "prezzoCarburante");
        s.iva = num(generale, "iva");
        s.condizioni = figli(radice, "condizioni").get(0).getTextContent().trim();
        for (Element e : figli(radice, "promo")) {
            Promo p = new Promo();
            p.key = e.getAttribute("key");
            p.descrizione = e.getAttribute("descrizione");
            p.descrizioneFatturazione = e.getAttribute("descrizioneFatturazione");
            p.sconto = num(e, "sconto");
            p.tipoPagamento = (int) num(e, "tipoPagamento");
            p.aziendale = vero(e, "aziendale");
            p.tariffaRiservata = vero(e, "tariffaRiservata");
            s.promozioni.add(p);
        }
        for (Element e : figli(radice, "filiale")) {
            Filiale f = new Filiale();
            f.id = (long) num(e, "id");
            f.codice = e.getAttribute("codice");
            f.nome = e.getAttribute("nome");
            f.indirizzo = e.getAttribute("indirizzo");
            f.citta = e.getAttribute("citta");
            f.cap = e.getAttribute("cap");
            f.telefono = e.getAttribute("telefono");
            f.latitudine = num(e, "latitudine");
            f.longitudine = num(e, "longitudine");
            f.aeroporto = vero(e, "aeroporto");
            f.virtuale = vero(e, "virtuale");
            f.van = vero(e, "van");
            f.elefast = vero(e, "elefast");
            s.filiali.add(f);
        }
        for (Element e : figli(radice, "categoria")) {
            Categoria c = new Categoria();
            c.id = (long) num(e, "id");
            c.sipp = e.getAttribute("sipp");
            c.gruppo = e.getAttribute("gruppo");
            c.descrizione = e.getAttribute("descrizione");
            c.tariffa = num(e, "tariffa");
            c.deposito = num(e, "deposito");
            c.depositoCoperture = num(e, "depositoCoperture");
            c.franchigiaDanni = num(e, "franchigiaDanni");
            c.franchigiaFurto = num(e, "franchigiaFurto");
            s.categorie.add(c);
        }
        for (Element e : figli(radice, "mezzo")) {
            Mezzo m = new Mezzo();
            m.id = (long) num(e, "id");
            m.targa = e.getAttribute("targa");
            m.modello = e.getAttribute("modello");
            m.cambio = e.getAttribute("cambio");
            m.alimentazione = e.getAttribute("alimentazione");
            m.pin = e.getAttribute("pin");
            m.porte = (int) num(e, "porte");
            m.passeggeri = (int) num(e, "passeggeri");
            m.bagagli = (int) num(e, "bagagli");
            m.km = (int) num(e, "km");
            m.serbatoio = (int) num(e, "serbatoio");
            m.carburante = (int) num(e, "carburante");
            m.box = vero(e, "box");
            m.categoria = s.categoria(e.getAttribute("categoria"));
            m.filiale = s.filiale(e.getAttribute("filiale"));
            for (Element d : figli(e, "danno"))
                m.danni.add(new String[]{d.getAttribute("numero"), d.getAttribute("descrizione")});
            s.mezzi.add(m);
        }
        for (Element e : figli(radice, "extra")) {
            Extra x = new Extra();
            x.codice = e.getAttribute("codice");
            x.descrizione = e.getAttribute("descrizione");
            x.unita = e.getAttribute("unita");
            x.info = e.getAttribute("info");
            x.importo = num(e, "importo");
            x.maxGiorni = (int) num(e, "maxGiorni");
            x.incluso = vero(e, "incluso");
            x.garantito = vero(e, "garantito");
            s.extras.add(x);
        }
        for (Element e : figli(radice, "cliente")) {
            Cliente c = new Cliente();
            c.id = (int) num(e, "id");
            s.prossimoCliente = Math.max(s.prossimoCliente, c.id + 1);
            c.email = e.getAttribute("email");
            c.password = e.getAttribute("password");
            c.nome = e.getAttribute("nome");
            c.cognome = e.getAttribute("cognome");
            c.emailVerificata = true;
            c.verificato = vero(e, "verificato");
            c.carsharing = vero(e, "carsharing");
            c.consenso3 = vero(e, "consenso3");
            c.documentiInviati = vero(e, "documentiInviati");
            for (Element d : figli(e, "conducente")) {
                c.indirizzo = d.getAttribute("indirizzo");
                c.citta = d.getAttribute("citta");
                c.cap = d.getAttribute("cap");
                c.provincia = d.getAttribute("provincia");
                c.nazione = d.getAttribute("nazione");
                c.nazioneNascita = d.getAttribute("nazioneNascita");
                c.telefono = d.getAttribute("telefono");
                c.codiceFiscale = d.getAttribute("codiceFiscale");
                c.numeroPatente = d.getAttribute("numeroPatente");
                c.luogoRilascioPatente = d.getAttribute("luogoRilascioPatente");
                c.dataNascita = giorno(d.getAttribute("dataNascita"));
                c.rilascioPatente = giorno(d.getAttribute("rilascioPatente"));
                c.scadenzaPatente = giorno(d.getAttribute("scadenzaPatente"));
            }
            for (Element d : figli(e, "fatturazione")) {
                Fatturazione f = new Fatturazione();
                f.codice = c.id;
                f.ragioneSociale = d.getAttribute("ragioneSociale");
                f.indirizzo = d.getAttribute("indirizzo");
                f.cap = d.getAttribute("cap");
                f.citta = d.getAttribute("citta");
                f.provincia = d.getAttribute("provincia");
                f.nazione = d.getAttribute("nazione");
                f.partitaIva = d.getAttribute("partitaIva");
                f.codiceFiscale = d.getAttribute("codiceFiscale");
                f.email = d.getAttribute("email");
                f.telefono = d.getAttribute("telefono");
                f.codiceSdi = d.getAttribute("codiceSdi");
                f.emailPec = d.getAttribute("emailPec");
                f.personaGiuridica = vero(d, "personaGiuridica");
                c.fatturazione = f;
            }
            for (Element d : figli(e, "carta"))
                s.salvaCarta(c, d.getAttribute("numero"), d.getAttribute("scadenza"), d.getAttribute("intestatario"), adesso);
            for (Element d : figli(e, "promo"))
                c.promo.add(s.promo(d.getAttribute("key")));
            s.clienti.add(c);
        }
        // Bookings and contracts of the seed go through the same steps as the app's calls,
        // with their times given in hours from now.
        for (Element e : figli(radice, "prenotazione")) {
            Cliente c = s.cliente(e.getAttribute("cliente"));
            Date uscita = new Date(adesso.getTime() + (long) num(e, "uscitaOre") * 3600 * 1000);
            Date rientro = new Date(adesso.getTime() + (long) num(e, "rientroOre") * 3600 * 1000);
            List<Extra> scelti = new ArrayList<>();
            for (String codice : e.getAttribute("extras").split(","))
                if (s.extra(codice) != null)
                    scelti.add(s.extra(codice));
            Prenotazione p = s.prenota(s.filiale(e.getAttribute("filialeUscita")), s.filiale(e.getAttribute("filialeRientro")),
                    uscita, rientro, s.categoria(e.getAttribute("categoria")), scelti,
                    s.promo(e.getAttribute("promo")), c.email, c.nome, c.cognome, null);
            p.registrata = new Date(uscita.getTime() - 7 * GIORNO);
            if (vero(e, "pagata"))
                s.registraPagamento(p, 1, p.totale(), "A-SEED" + p.numero, "Pagamento alla prenotazione", uscita);
            if (e.hasAttribute("contratto")) {
                Contratto k = s.apriContratto(p, uscita);
                if (e.getAttribute("contratto").equals("chiuso")) {
                    p.mezzo.km += (int) num(e, "kmPercorsi");
                    s.chiudiContratto(k, (int) num(e, "serbatoioRientro"), rientro);
                }
            }
        }
        return s;
    }

    // ---- look-ups ----

    Cliente cliente(String email) {
        for (Cliente c : clienti)
            if (c.email.equalsIgnoreCase(email.trim()))
                return c;
        return null;
    }

    /** The customer if the password matches. The app sends it URL-encoded in some calls and
     *  XML-escaped in others, so either form is accepted. */
    Cliente autentica(String email, String password) {
        Cliente c = email == null ? null : cliente(email);
        if (c == null || password == null)
            return null;
        if (c.password.equals(password))
            return c;
        try {
            if (c.password.equals(URLDecoder.decode(password, StandardCharsets.UTF_8)))
                return c;
        } catch (IllegalArgumentException e) {
            // not URL-encoded
        }
        return null;
    }

    Filiale filiale(String codice) {
        for (Filiale f : filiali)
            if (f.codice.equalsIgnoreCase(codice))
                return f;
        return null;
    }

    Categoria categoria(String sippOId) {
        for (Categoria c : categorie)
            if (c.sipp.equalsIgnoreCase(sippOId) || String.valueOf(c.id).equals(sippOId))
                return c;
        return null;
    }

    Extra extra(String codice) {
        for (Extra x : extras)
            if (x.codice.equals(codice))
                return x;
        return null;
    }

    Promo promo(String key) {
        for (Promo p : promozioni)
            if (p.key.equalsIgnoreCase(key))
                return p;
        return null;
    }

    Mezzo mezzo(long id) {
        for (Mezzo m : mezzi)
            if (m.id == id)
                return m;
        return null;
    }

    /** A booking by its number, as "1001", or as "1001-2025" (number-year). */
    Prenotazione prenotazione(String riferimento) {
        if (riferimento == null)
            return null;
        String numero = riferimento.trim().split("-")[0];
        for (Prenotazione p : prenotazioni)
            if (String.valueOf(p.numero).equals(numero))
                return p;
        return null;
    }

    Contratto contratto(long codice) {
        for (Contratto k : contratti)
            if (k.codice == codice)
                return k;
        return null;
    }

    // ---- availability and prices ----

    /** A car is taken by an open contract, or by an active booking whose dates overlap. */
    boolean libero(Mezzo m, Date uscita, Date rientro, Prenotazione esclusa) {
        for (Contratto k : contratti)
            if (k.stato == CONTRATTO_APERTO && k.prenotazione.mezzo == m)
                return false;
        for (Prenotazione p : prenotazioni)
            if (p != esclusa && p.mezzo == m && p.stato.equals("attiva")
                    && p.uscita.before(rientro) && uscita.before(p.rientro))
                return false;
        return true;
    }

    /** The first car of the category that is free at the branch for those dates. */
    Mezzo mezzoLibero(Filiale filiale, Categoria categoria, Date uscita, Date rientro, Prenotazione esclusa) {
        for (Mezzo m : mezzi)
            if (m.filiale == filiale && m.categoria == categoria && libero(m, uscita, rientro, esclusa))
                return m;
        return null;
    }

    static int giorni(Date uscita, Date rientro) {
        long ms = rientro.getTime() - uscita.getTime();
        return (int) Math.max(1, (ms + GIORNO - 1) / GIORNO);
    }

    static double tariffa(Categoria c, Promo promo) {
        return arrotonda(c.tariffa * (100 - (promo == null ? 0 : promo.sconto)) / 100);
    }

    static double importoExtra(Extra x, int giorni) {
        if (x.incluso)
            return 0;
        return x.unita.equals("Day") ? x.importo * Math.min(giorni, x.maxGiorni) : x.importo;
    }

    // ---- steps shared by the operations and the seed ----

    /** A new booking on a free car, or null when none of that category is free. */
    Prenotazione prenota(Filiale uscita, Filiale rientro, Date dataUscita, Date dataRientro, Categoria categoria,
                         List<Extra> scelti, Promo promo, String email, String nome, String cognome, String voucher) {
        Mezzo m = mezzoLibero(uscita, categoria, dataUscita, dataRientro, null);
        if (m == null)
            return null;
        Prenotazione p = new Prenotazione();
        p.numero = prossimaPrenotazione++;
        p.registrata = new Date();
        p.filialeUscita = uscita;
        p.filialeRientro = rientro;
        p.uscita = dataUscita;
        p.rientro = dataRientro;
        p.categoria = categoria;
        p.mezzo = m;
        p.extras = scelti;
        p.promo = promo;
        p.tariffa = tariffa(categoria, promo);
        p.email = email;
        p.nome = nome;
        p.cognome = cognome;
        if (voucher != null)
            p.voucher = voucher;
        prenotazioni.add(p);
        return p;
    }

    /** Records a payment (tipo 1 card, 2 direct remittance, 3 pre-authorisation); a paid booking
     *  is active again even if the app cancelled it right after booking. */
    Pagamento registraPagamento(Prenotazione p, int tipo, double importo, String autorizzazione, String dettaglio, Date data) {
        Pagamento g = new Pagamento();
        g.codice = prossimoPagamento++;
        g.tipo = tipo;
        g.data = data;
        g.importo = arrotonda(importo);
        g.autorizzazione = autorizzazione;
        g.dettaglio = dettaglio;
        g.preautorizzazione = tipo == 3;
        g.descrizione = tipo == 1 ? "Pagamento con carta di credito" : tipo == 2 ? "Rimessa diretta" : "Preautorizzazione deposito cauzionale";
        g.descrizioneEn = tipo == 1 ? "Credit card payment" : tipo == 2 ? "Direct remittance" : "Security deposit pre-authorisation";
        p.pagamenti.add(g);
        if (p.stato.equals("annullata"))
            p.stato = "attiva";
        return g;
    }

    Carta salvaCarta(Cliente c, String numero, String scadenza, String intestatario, Date data) {
        Carta k = new Carta();
        k.codice = prossimaCarta++;
        k.numero = numero.replaceAll("[^0-9]", "");
        k.scadenza = scadenza;
        k.intestatario = intestatario;
        k.registrata = data;
        c.carte.add(k);
        return k;
    }

    Contratto apriContratto(Prenotazione p, Date quando) {
        Contratto k = new Contratto();
        k.codice = prossimoContratto++;
        k.numero = prossimoNumeroContratto++;
        k.prenotazione = p;
        k.uscita = quando;
        k.kmUscita = p.mezzo.km;
        k.serbatoioUscita = p.mezzo.carburante;
        p.stato = "ritirata";
        contratti.add(k);
        return k;
    }

    /** Closes the contract: the fuel and km at return, the charges for missing fuel and for the
     *  days past the planned return; the car is left at the return branch. */
    List<Riga> chiudiContratto(Contratto k, int carburante, Date quando) {
        Prenotazione p = k.prenotazione;
        k.stato = CONTRATTO_CHIUSO;
        k.rientro = quando;
        k.serbatoioRientro = carburante;
        k.kmRientro = p.mezzo.km;
        int litri = k.serbatoioUscita - carburante;
        if (litri > 0)
            k.conteggiRientro.add(new Riga(902, 2, "Rifornimento carburante: " + litri + " litri", litri * prezzoCarburante));
        long ritardo = quando.getTime() - p.rientro.getTime() - TOLLERANZA;
        if (ritardo > 0) {
            int giorni = (int) ((ritardo + GIORNO - 1) / GIORNO);
            k.conteggiRientro.add(new Riga(903, 2, "Giorni di ritardo: " + giorni, giorni * p.tariffa));
        }
        p.mezzo.carburante = carburante;
        p.mezzo.filiale = p.filialeRientro;
        p.mezzo.aperto = false;
        return k.conteggiRientro;
    }

    /** The cost lines of a booking: rental, extras and car upgrade. */
    List<Riga> righe(Prenotazione p) {
        List<Riga> r = new ArrayList<>();
        r.add(new Riga(900, 0, "Noleggio " + p.categoria.descrizione + ": " + p.giorni() + " giorni", p.giorni() * p.tariffa));
        for (Extra x : p.extras) {
            Riga riga = new Riga(Integer.parseInt(x.codice), 1, x.descrizione, importoExtra(x, p.giorni()));
            riga.incluso = x.incluso;
            riga.maxAddebito = arrotonda(x.unita.equals("Day") ? x.importo * x.maxGiorni : x.importo);
            r.add(riga);
        }
        if (p.importoUpgrade > 0)
            r.add(new Riga(901, 0, "Cambio auto: " + p.mezzo.modello, p.importoUpgrade));
        return r;
    }

    /** The cost lines of a contract: those of its booking and the return charges. */
    List<Riga> righe(Contratto k) {
        List<Riga> r = righe(k.prenotazione);
        r.addAll(k.conteggiRientro);
        return r;
    }

    double totale(Contratto k) {
        double t = 0;
        for (Riga r : righe(k))
            t += r.importo;
        return arrotonda(t);
    }

    double imponibile(double totale) {
        return arrotonda(totale * 100 / (100 + iva));
    }

    // ---- formats ----

    static String data(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d == null ? new Date() : d);
    }

    static String importo(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static double arrotonda(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String maschera(String numero) {
        return "**** **** **** " + numero.substring(Math.max(0, numero.length() - 4));
    }

    // ---- seed helpers ----

    static List<Element> figli(Element padre, String nome) {
        List<Element> r = new ArrayList<>();
        NodeList nl = padre.getElementsByTagName(nome);
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i).getParentNode() == padre)
                r.add((Element) nl.item(i));
        return r;
    }

    private static double num(Element e, String attributo) {
        return e.hasAttribute(attributo) ? Double.parseDouble(e.getAttribute(attributo)) : 0;
    }

    private static boolean vero(Element e, String attributo) {
        return Boolean.parseBoolean(e.getAttribute(attributo));
    }

    private static Date giorno(String s) throws Exception {
        return s.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }
}
