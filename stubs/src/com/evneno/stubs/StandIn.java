// Stands in for the rental company's web services (the SOAP services /wsMobile/wsMobile.asmx and
// /WebServices/nextRentOTAService.asmx, the pages /wsMobile/getFattura.aspx and
// /wsMobile/ioscondizioni.aspx, and the promo banner and pages of PromoOps): an HTTPS server on
// localhost:8443 that answers the app's calls from the state in Stato. Tests steer it only through
// start(), reset(), codiceVerificaEmail() and guasto().
package com.evneno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class StandIn {
    static final int PORTA = 8443;
    private static HttpsServer server;
    private static Stato stato;
    private static final Set<String> GUASTI = new HashSet<>();

    private StandIn() {
    }

    /** Starts the server once (later calls do nothing), with the key store named by the system
     *  properties test.tls.keystore and test.tls.pass. */
    public static synchronized void start() {
        if (server != null)
            return;
        try {
            stato = Stato.daSeed();
            char[] pass = System.getProperty("test.tls.pass").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", PORTA), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StandIn::gestisci);
            // The server's dispatcher thread takes the daemon flag of the thread that starts it:
            // started from a daemon thread, it does not keep the JVM alive after the app or tests.
            Thread avvio = new Thread(s::start);
            avvio.setDaemon(true);
            avvio.start();
            avvio.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in not started: " + e, e);
        }
    }

    /** Back to the seed state (and no card approved by the bank any more). */
    public static synchronized void reset() {
        try {
            stato = Stato.daSeed();
        } catch (Exception e) {
            throw new IllegalStateException("seed not read: " + e, e);
        }
        CardGateway.reset();
        GUASTI.clear();
    }

    /** Until reset(), the calls of this SOAP operation fail with HTTP 500, as a failing service does. */
    public static synchronized void guasto(String operazione) {
        GUASTI.add(operazione);
    }

    /** The last e-mail verification code that registration made for this address, or null. */
    public static synchronized String codiceVerificaEmail(String email) {
        Stato.Cliente c = stato == null ? null : stato.cliente(email);
        return c == null ? null : c.codiceVerifica;
    }

    private static void gestisci(HttpExchange ex) {
        try {
            String percorso = ex.getRequestURI().getPath();
            String metodo = ex.getRequestMethod();
            if (metodo.equals("POST") && (percorso.equals("/wsMobile/wsMobile.asmx")
                    || percorso.equals("/WebServices/nextRentOTAService.asmx"))) {
                String corpo = testo(ex.getRequestBody().readAllBytes());
                String risposta = null;
                if (corpo != null)
                    synchronized (StandIn.class) {
                        risposta = soap(corpo);
                    }
                rispondi(ex, corpo == null ? 400 : risposta == null ? 500 : 200, "text/xml; charset=utf-8", risposta == null ? "" : risposta);
            } else if (metodo.equals("GET") && percorso.equals("/wsMobile/getFattura.aspx")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String html;
                synchronized (StandIn.class) {
                    html = RentalOps.fattura(stato, q.get("email"), q.get("id"));
                }
                rispondi(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? "Fattura non trovata" : html);
            } else if (metodo.equals("GET") && percorso.equals("/wsMobile/ioscondizioni.aspx")) {
                String html;
                synchronized (StandIn.class) {
                    StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Condizioni</title></head><body>");
                    for (String riga : stato.condizioni.split("\n"))
                        if (!riga.isBlank())
                            sb.append("<p>").append(Xml.escape(riga.trim())).append("</p>");
                    html = sb.append("</body></html>").toString();
                }
                rispondi(ex, 200, "text/html; charset=utf-8", html);
            } else if (metodo.equals("GET") && (percorso.equals(PromoOps.BANNER) || percorso.startsWith(PromoOps.CARTELLA))) {
                String pagina;
                synchronized (StandIn.class) {
                    pagina = PromoOps.pagina(stato, percorso, query(ex.getRequestURI().getRawQuery()),
                            "https://" + ex.getRequestHeaders().getFirst("Host"));
                }
                rispondi(ex, pagina == null ? 404 : 200, percorso.endsWith(".svg") ? "image/svg+xml" : "text/html; charset=utf-8",
                        pagina == null ? "not found" : pagina);
            } else {
                rispondi(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            System.out.println("[stand-in] " + e);
            try {
                rispondi(ex, 500, "text/plain", e.toString());
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** The body as the UTF-8 that the app declares, or null (HTTP 400) when it is not valid UTF-8. */
    private static String testo(byte[] corpo) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(corpo)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** Answers one SOAP call, or null (HTTP 500) for an unknown operation or a body that is not XML. */
    private static String soap(String corpo) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(corpo)));
        } catch (Exception e) {
            return null;
        }
        Element envelope = doc.getDocumentElement();
        Element body = primoFiglio(envelope, "Body");
        Element op = body == null ? null : primoFiglio(body, null);
        if (op == null)
            return null;
        String nome = op.getLocalName();
        if (GUASTI.contains(nome))
            return null;
        Richiesta r = new Richiesta(op);
        Stato s = stato;
        String risultato;
        switch (nome) {
            case "getCliente": risultato = AccountOps.getCliente(s, r); break;
            case "RegistraCliente": risultato = AccountOps.registraCliente(s, r); break;
            case "VerificaEmailCliente": risultato = AccountOps.verificaEmailCliente(s, r); break;
            case "RegistraDatiAnagraficiCliente": risultato = AccountOps.registraDatiAnagrafici(s, r); break;
            case "RegistraDatiFatturazioneClienteV2": risultato = AccountOps.registraDatiFatturazione(s, r); break;
            case "RegistraTokenPushNotificationAndroid": risultato = AccountOps.registraToken(s, r); break;
            case "OTA_VehLocSearchRS": risultato = BookingOps.filiali(s, r); break;
            case "OTA_VehAvailRateRS": risultato = BookingOps.disponibilita(s, r); break;
            case "OTA_VehResRS": risultato = BookingOps.prenota(s, r); break;
            case "OTA_VehCancelRS": risultato = BookingOps.annulla(s, r); break;
            case "OTA_VehModifyRS": risultato = BookingOps.modifica(s, r); break;
            case "getInfoPrenotazione": risultato = BookingOps.infoPrenotazione(s, r); break;
            case "getPrenotazioniAttive": risultato = BookingOps.prenotazioniAttive(s, r); break;
            case "InserisciPagamentoSuPrenotazione":
            case "InserisciPagamentoSuPrenotazioneCliNoReg":
            case "InserisciPreautorizzazioneSuPrenotazione": risultato = PaymentOps.pagaConCarta(s, r, nome); break;
            case "InserisciPagamentoRimessaSuPrenotazione": risultato = PaymentOps.rimessaDiretta(s, r); break;
            case "GetUpgradeDisponibili": risultato = RentalOps.upgradeDisponibili(s, r); break;
            case "PrenotazioneSetUpgrade": risultato = RentalOps.setUpgrade(s, r); break;
            case "ContrattoCheckOut": risultato = RentalOps.checkOut(s, r); break;
            case "ApriVeicolo": risultato = RentalOps.apriVeicolo(s, r); break;
            case "getStoricoContratti": risultato = RentalOps.storicoContratti(s, r); break;
            case "ContrattoCheckIn": risultato = RentalOps.checkIn(s, r); break;
            default:
                System.out.println("[stand-in] unknown operation " + nome);
                return null;
        }
        String ns = op.getNamespaceURI() == null ? "" : " xmlns=\"" + Xml.escape(op.getNamespaceURI()) + "\"";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + Xml.escape(String.valueOf(envelope.getNamespaceURI())) + "\"><soap:Body><" + nome + "Response" + ns + ">"
                + risultato + "</" + nome + "Response></soap:Body></soap:Envelope>";
    }

    private static Element primoFiglio(Element padre, String nomeLocale) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (nomeLocale == null || nomeLocale.equals(n.getLocalName())))
                return (Element) n;
        return null;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null)
            for (String coppia : q.split("&")) {
                int i = coppia.indexOf('=');
                if (i > 0)
                    m.put(coppia.substring(0, i), URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    private static void rispondi(HttpExchange ex, int stato, String tipo, String testo) throws Exception {
        byte[] b = testo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(stato, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
    }

    /** The parameters of one call: the operation's descendant elements, by local name. */
    static final class Richiesta {
        private final Element op;

        Richiesta(Element op) {
            this.op = op;
        }

        /** The first element of that local name, or null. */
        Element el(String nome) {
            NodeList nl = op.getElementsByTagNameNS("*", nome);
            return nl.getLength() == 0 ? null : (Element) nl.item(0);
        }

        List<Element> tutti(String nome) {
            List<Element> r = new ArrayList<>();
            NodeList nl = op.getElementsByTagNameNS("*", nome);
            for (int i = 0; i < nl.getLength(); i++)
                r.add((Element) nl.item(i));
            return r;
        }

        /** The trimmed text of a parameter, or null when it is absent. */
        String p(String nome) {
            Element e = el(nome);
            return e == null ? null : e.getTextContent().trim();
        }

        /** An attribute of the first element of that local name, or null. */
        String attr(String elemento, String attributo) {
            Element e = el(elemento);
            return e == null || !e.hasAttribute(attributo) ? null : e.getAttribute(attributo);
        }

        double num(String nome) {
            try {
                return Double.parseDouble(p(nome));
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }
}
