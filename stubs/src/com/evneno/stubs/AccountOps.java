// Stands in for the account operations of the company's web service /wsMobile/wsMobile.asmx:
// log-in (getCliente), registration with its e-mail code, personal and billing data, push token.
// No mail can be sent here: the verification code is logged and kept for StandIn.codiceVerificaEmail.
package com.evneno.stubs;

import java.text.SimpleDateFormat;
import java.util.Random;

final class AccountOps {
    private static final Random CASO = new Random();

    private AccountOps() {
    }

    /** The customer and everything the app's log-in parser reads; no getClienteResult when the
     *  e-mail or the password is wrong (the app then shows "access denied"). */
    static String getCliente(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        Xml x = new Xml();
        if (c == null)
            return x.toString();
        x.apri("getClienteResult", "Codice", c.id, "Email", c.email, "Password", c.password, "Nome", c.nome,
                "Cognome", c.cognome, "StrTokenCurr", c.token, "AbilitatoCarsharing", c.carsharing,
                "EmailVerificata", c.emailVerificata, "Abilitato", true, "Verificato", c.verificato,
                "Consenso3", c.consenso3, "DocumentiInviati", c.documentiInviati);
        // A date never given goes out as now: the app shows a birth date equal to today as empty.
        x.vuoto("ClienteRegistratoDatiConducente", "Codice", c.id, "CodiceClienteRegistrato", c.id,
                "Cognome", c.cognome, "Nome", c.nome, "Indirizzo", c.indirizzo, "NumeroCivico", "",
                "Citta", c.citta, "Cap", c.cap, "Provincia", c.provincia, "Nazione", c.nazione,
                "NumeroPatente", c.numeroPatente, "LuogoRilascioPatente", c.luogoRilascioPatente,
                "CodiceFiscale", c.codiceFiscale, "DataScadenzaPatente", Stato.data(c.scadenzaPatente),
                "DataDiNascita", Stato.data(c.dataNascita), "DataRilascioPatente", Stato.data(c.rilascioPatente),
                "NazioneNascita", c.nazioneNascita, "NumeroTelefono", c.telefono, "Email", c.email,
                "Verificato", c.verificato);
        for (Stato.Carta k : c.carte)
            x.vuoto("ClienteRegistratoMetodoPagamentoMobile", "Codice", k.codice, "Abilitato", true,
                    "CircuitoCarta", circuito(k.numero), "NumeroCarta", Stato.maschera(k.numero), "CodiceSicurezza", "",
                    "DataScadenzaCarta", scadenza(k.scadenza), "IntestatarioCarta", k.intestatario,
                    "DataRegistrazione", Stato.data(k.registrata));
        Stato.Fatturazione f = c.fatturazione;
        if (f != null)
            x.vuoto("AziendaFatturazione", "RagioneSociale", f.ragioneSociale, "Codice", f.codice,
                    "Indirizzo", f.indirizzo, "Cap", f.cap, "Citta", f.citta, "Provincia", f.provincia,
                    "Nazione", f.nazione, "PartitaIva", f.partitaIva, "CodiceFiscale", f.codiceFiscale,
                    "Email", f.email, "Telefono", f.telefono, "PersonaGiuridica", f.personaGiuridica,
                    "CodiceSDI", f.codiceSdi, "EmailPec", f.emailPec);
        for (Stato.Promo p : c.promo)
            x.vuoto("ClienteRegistratoCodicePromozionaleMobile", "KeyCodicePromo", p.key,
                    "DescrizioneCodicePromo", p.descrizione, "TipoPagamento", p.tipoPagamento,
                    "IsAziendale", p.aziendale, "IsTariffaRiservata", p.tariffaRiservata);
        return x.chiudi("getClienteResult").toString();
    }

    /** A new customer, refused when the e-mail is already registered; makes the e-mail code. */
    static String registraCliente(Stato s, StandIn.Richiesta r) {
        String email = v(r, "email_cliente").trim();
        if (email.isEmpty() || !email.contains("@") || v(r, "password_cliente").isEmpty())
            return esito("RegistraClienteResult", 3, "E-mail e password obbligatorie");
        if (s.cliente(email) != null)
            return esito("RegistraClienteResult", 1, "Indirizzo e-mail gia' registrato");
        Stato.Cliente c = new Stato.Cliente();
        c.id = s.prossimoCliente++;
        c.email = email;
        c.password = v(r, "password_cliente");
        c.nome = v(r, "nome");
        c.cognome = v(r, "cognome");
        c.codiceVerifica = String.format("%06d", CASO.nextInt(1000000));
        s.clienti.add(c);
        System.out.println("[stand-in] e-mail to " + email + ": verification code " + c.codiceVerifica);
        return esito("RegistraClienteResult", 0, "Ti abbiamo inviato il codice di verifica");
    }

    static String verificaEmailCliente(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        if (c == null)
            return esito("VerificaEmailClienteResult", 1, "Credenziali non valide");
        if (c.codiceVerifica == null || !c.codiceVerifica.equals(v(r, "codice_verifica_email")))
            return esito("VerificaEmailClienteResult", 2, "Codice di verifica errato");
        c.emailVerificata = true;
        return esito("VerificaEmailClienteResult", 0, "");
    }

    /** Personal data; refused when the tax code is not 16 letters and digits. */
    static String registraDatiAnagrafici(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        if (c == null)
            return esito("RegistraDatiAnagraficiClienteResult", 1, "Credenziali non valide");
        if (!v(r, "codice_fiscale").matches("[A-Za-z0-9]{16}"))
            return esito("RegistraDatiAnagraficiClienteResult", 2, "Codice fiscale non valido");
        c.nome = v(r, "nome");
        c.cognome = v(r, "cognome");
        c.indirizzo = v(r, "indirizzo");
        c.citta = v(r, "citta");
        c.cap = v(r, "cap");
        c.provincia = v(r, "provincia");
        c.nazione = v(r, "nazione");
        c.nazioneNascita = v(r, "luogo_di_nascita");
        c.telefono = v(r, "telefono");
        c.codiceFiscale = v(r, "codice_fiscale").toUpperCase();
        try {
            c.dataNascita = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(v(r, "data_di_nascita"));
        } catch (Exception e) {
            // the date stays as it was
        }
        return esito("RegistraDatiAnagraficiClienteResult", 0, "");
    }

    /** Billing data; refused when a VAT number is given that is not 11 digits. */
    static String registraDatiFatturazione(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        if (c == null)
            return esito("RegistraDatiFatturazioneClienteV2Result", 1, "Credenziali non valide");
        String piva = v(r, "partita_iva").trim();
        if (!piva.isEmpty() && !piva.matches("[0-9]{11}"))
            return esito("RegistraDatiFatturazioneClienteV2Result", 2, "Partita IVA non valida");
        Stato.Fatturazione f = new Stato.Fatturazione();
        f.codice = c.id;
        f.ragioneSociale = v(r, "ragione_sociale");
        f.indirizzo = v(r, "indirizzo");
        f.citta = v(r, "citta");
        f.provincia = v(r, "provincia");
        f.cap = v(r, "cap");
        f.nazione = v(r, "nazione");
        f.partitaIva = piva;
        f.codiceFiscale = v(r, "codice_fiscale");
        f.email = v(r, "email");
        f.telefono = v(r, "telefono");
        f.personaGiuridica = Boolean.parseBoolean(v(r, "persona_giuridica"));
        f.emailPec = v(r, "email_pec");
        f.codiceSdi = v(r, "codice_sdi");
        c.fatturazione = f;
        return esito("RegistraDatiFatturazioneClienteV2Result", 0, "");
    }

    static String registraToken(Stato s, StandIn.Richiesta r) {
        Stato.Cliente c = s.autentica(r.p("email_cliente"), r.p("password_cliente"));
        if (c == null)
            return esito("RegistraTokenPushNotificationAndroidResult", 1, "Credenziali non valide");
        c.token = v(r, "token");
        return esito("RegistraTokenPushNotificationAndroidResult", 0, "");
    }

    /** A result element with the Codice (0 = done) and Descrizione that the callers read. */
    static String esito(String elemento, int codice, String descrizione) {
        return new Xml().vuoto(elemento, "Codice", codice, "Descrizione", descrizione).toString();
    }

    /** A parameter's text, "" when absent. */
    static String v(StandIn.Richiesta r, String nome) {
        String t = r.p(nome);
        return t == null ? "" : t;
    }

    private static String circuito(String numero) {
        return numero.startsWith("4") ? "VISA" : numero.startsWith("5") ? "MASTERCARD" : numero.startsWith("3") ? "AMEX" : "CARTA";
    }

    /** The expiry as the app sends it (month and year, "052027") shown as "05/2027". */
    private static String scadenza(String s) {
        return s != null && s.matches("[0-9]{6}") ? s.substring(0, 2) + "/" + s.substring(2) : String.valueOf(s);
    }
}
