package com.solrofen.handshake;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import oracle.xml.parser.v2.DOMParser;

import org.junit.Test;
import org.w3c.dom.Element;

public class ISO8583Tipo6Test {
    private static final String TPDU = "`\u0000\u0000\u0000\u0006";

    @Test
    public void enviaConTpduYDevuelveLaRespuestaEnHex() throws Exception {
        DOMParser dom = new DOMParser();
        dom.parse(new StringReader("<e><mensajeISO>30B2</mensajeISO></e>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the reply as a socket may hand it over: one byte a read
        ByteArrayInputStream enTrozos = new ByteArrayInputStream(("\u0000\u0007" + TPDU + "1\u00c2").getBytes(ISO_8859_1)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Element elem = new ISO8583Tipo6().executeOutbound(enTrozos, out, dom.getDocument().getDocumentElement());
        assertEquals("\u0000\u0007" + TPDU + "0\u00b2", new String(out.toByteArray(), ISO_8859_1));
        assertEquals("EXITO", elem.getElementsByTagName("estado").item(0).getTextContent());
        assertEquals("31C2", elem.getElementsByTagName("mensajeISO").item(0).getTextContent());
    }
}
