// Stands in for the company's promo pages: the banner of the Account screen (/wsMobile/promo.aspx,
// the HTML snippet that the app parses), its picture, the promo page that a tap on the banner opens
// in the in-app web page, and the page whose marker closes that web page on My bookings. All are
// built from the seed's promos and from the customer's data that the app appends to the link.
package com.evneno.stubs;

import java.util.Map;

final class PromoOps {
    static final String BANNER = "/wsMobile/promo.aspx";
    static final String CARTELLA = "/wsMobile/promo/";
    /** The page that the promo page links to: its marker makes the app close the web page and open My bookings. */
    static final String PRENOTAZIONI = CARTELLA + "prenotazioni.aspx";

    private PromoOps() {
    }

    /** The page for a GET on the banner or under its folder, or null (404); base = scheme and host of the request. */
    static String pagina(Stato s, String percorso, Map<String, String> q, String base) {
        if (percorso.equals(PRENOTAZIONI))
            return "<html><head><meta charset=\"utf-8\"></head><body>_appEvneNoChiudiBrowserPrenotazioni_</body></html>";
        Stato.Promo p = inEvidenza(s);
        if (p == null)
            return null;
        if (percorso.equals(BANNER))
            return "<div style='margin:0'><img src='" + base + CARTELLA + p.key + ".svg' width='100%' alt='"
                    + base + CARTELLA + p.key + ".aspx' external='False'/></div>";
        if (percorso.equals(CARTELLA + p.key + ".svg"))
            return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"600\" height=\"120\"><rect width=\"600\" height=\"120\" fill=\"#1565c0\"/>"
                    + "<text x=\"300\" y=\"70\" font-size=\"32\" fill=\"#ffffff\" text-anchor=\"middle\">"
                    + Xml.escape(p.descrizione) + "</text></svg>";
        if (!percorso.equals(CARTELLA + p.key + ".aspx"))
            return null;
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(Xml.escape(p.descrizione)).append("</title></head><body><h1>").append(Xml.escape(p.descrizione)).append("</h1>");
        if (q.get("nome") != null)
            h.append("<p>Ciao ").append(Xml.escape(q.get("nome") + " " + q.getOrDefault("cognome", ""))).append(",</p>");
        h.append("<p>sconto del ").append(Stato.importo(p.sconto)).append("% con il codice ").append(Xml.escape(p.key)).append(".</p>");
        if (q.get("email") != null)
            h.append("<p>Offerta riservata a ").append(Xml.escape(q.get("email"))).append(
                    "true".equals(q.get("abilitato")) ? ", valida anche per il car sharing.</p>" : ".</p>");
        return h.append("<p><a href='").append(PRENOTAZIONI).append("'>Le mie prenotazioni</a></p></body></html>").toString();
    }

    /** The promo of the banner: the public one (neither corporate nor reserved) with the largest discount. */
    private static Stato.Promo inEvidenza(Stato s) {
        Stato.Promo scelta = null;
        for (Stato.Promo p : s.promozioni)
            if (!p.aziendale && !p.tariffaRiservata && (scelta == null || p.sconto > scelta.sconto))
                scelta = p;
        return scelta;
    }
}
