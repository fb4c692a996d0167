// Stand-in helper: builds the XML of the stand-in's SOAP answers (no white space between
// tags, attribute values escaped), as the company's web services would write them.
package com.evneno.stubs;

final class Xml {
    private final StringBuilder sb = new StringBuilder();

    /** Opens an element; attributes are name/value pairs. */
    Xml apri(String nome, Object... attributi) {
        sb.append('<').append(nome);
        for (int i = 0; i < attributi.length; i += 2)
            sb.append(' ').append(attributi[i]).append("=\"").append(escape(String.valueOf(attributi[i + 1]))).append('"');
        sb.append('>');
        return this;
    }

    /** An element without content. */
    Xml vuoto(String nome, Object... attributi) {
        apri(nome, attributi);
        sb.setLength(sb.length() - 1);
        sb.append("/>");
        return this;
    }

    Xml testo(String testo) {
        sb.append(escape(testo));
        return this;
    }

    Xml chiudi(String nome) {
        sb.append("</").append(nome).append('>');
        return this;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "&#10;");
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
