package com.solrofen.handshake;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;

/** One outbound call as the socket adapter makes it, with the provider's reply given as bytes. */
class Intercambio {
    final String enviado;
    final Element respuesta;

    Intercambio(ICustomParser parser, String payLoad, String replica) throws Exception {
        // ISO-8859-1 maps each char up to 0xFF to one byte, so a reply written as a string gives
        // exactly those bytes.
        this(parser, payLoad, new ByteArrayInputStream(replica.getBytes(ISO_8859_1)));
    }

    Intercambio(ICustomParser parser, String payLoad, InputStream replica) throws Exception {
        DOMParser dom = new DOMParser();
        dom.parse(new StringReader(payLoad));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        respuesta = parser.executeOutbound(replica, out, dom.getDocument().getDocumentElement());
        // Decoding the same way keeps one char per byte, so tests compare the wire bytes exactly.
        enviado = new String(out.toByteArray(), ISO_8859_1);
    }

    /** The reply as a socket may hand it over: one byte a read. */
    static InputStream enTrozos(String replica) {
        return new ByteArrayInputStream(replica.getBytes(ISO_8859_1)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // At most one byte per read, so a parser that expects one read to fill its buffer
                // fails here.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    /** Checks the bytes the parser put on the wire and what its MensajeISOSocketSalida holds, the reply in pieces. */
    static void comprobar(ICustomParser parser, String payLoad, String replica, String enviado, String salida)
            throws Exception {
        Intercambio x = new Intercambio(parser, payLoad, enTrozos(replica));
        assertEquals(enviado, x.enviado);
        assertEquals(salida, x.salida());
    }

    String campo(String nombre) {
        // Takes the first element of that name in the reply; if none exists, this throws
        // NullPointerException.
        return respuesta.getElementsByTagName(nombre).item(0).getTextContent();
    }

    /** codigoError, estado and mensajeISO of a MensajeISOSocketSalida. */
    String salida() {
        // The fields are joined by single spaces, so an empty mensajeISO leaves a trailing space,
        // as in "6 Error ".
        return campo("codigoError") + " " + campo("estado") + " " + campo("mensajeISO");
    }
}
