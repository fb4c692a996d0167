// Stands in for the bank's card gateway (charges and pre-authorisations of payment cards).
// No bank can be reached here: every card is declined unless a test approved its number
// with approva(numeroCarta).
package com.evneno.stubs;

import java.util.HashSet;
import java.util.Set;

public final class CardGateway {
    private static final Set<String> approvate = new HashSet<>();
    private static int autorizzazioni = 0;

    private CardGateway() {
    }

    /** The bank will accept this card from now on (until StandIn.reset()). */
    public static synchronized void approva(String numeroCarta) {
        approvate.add(pulisci(numeroCarta));
    }

    /** Charges the card: the authorisation number, or null when the bank declines. */
    static synchronized String addebita(String numeroCarta, double importo) {
        return autorizza("A", numeroCarta);
    }

    /** Pre-authorises (holds) the amount: the authorisation number, or null when declined. */
    static synchronized String preautorizza(String numeroCarta, double importo) {
        return autorizza("P", numeroCarta);
    }

    static synchronized void reset() {
        approvate.clear();
    }

    private static String autorizza(String tipo, String numeroCarta) {
        if (numeroCarta == null || !approvate.contains(pulisci(numeroCarta)))
            return null;
        autorizzazioni++;
        return tipo + String.format("%06d", autorizzazioni);
    }

    private static String pulisci(String numeroCarta) {
        return numeroCarta == null ? "" : numeroCarta.replaceAll("[^0-9]", "");
    }
}
