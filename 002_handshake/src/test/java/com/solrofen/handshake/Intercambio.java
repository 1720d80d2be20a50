package com.solrofen.handshake;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;

/** One outbound call as the socket adapter makes it, with the provider's reply given as bytes. */
class Intercambio {
    final String enviado;
    final Element respuesta;

    Intercambio(ICustomParser parser, String payLoad, String replica) throws Exception {
        DOMParser dom = new DOMParser();
        dom.parse(new StringReader(payLoad));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        respuesta = parser.executeOutbound(new ByteArrayInputStream(replica.getBytes(ISO_8859_1)), out,
                dom.getDocument().getDocumentElement());
        enviado = new String(out.toByteArray(), ISO_8859_1);
    }

    /** Checks the bytes the parser put on the wire and what its MensajeISOSocketSalida holds. */
    static void comprobar(ICustomParser parser, String payLoad, String replica, String enviado, String salida)
            throws Exception {
        Intercambio x = new Intercambio(parser, payLoad, replica);
        assertEquals(enviado, x.enviado);
        assertEquals(salida, x.salida());
    }

    String campo(String nombre) {
        return respuesta.getElementsByTagName(nombre).item(0).getTextContent();
    }

    /** codigoError, estado and mensajeISO of a MensajeISOSocketSalida. */
    String salida() {
        return campo("codigoError") + " " + campo("estado") + " " + campo("mensajeISO");
    }
}
