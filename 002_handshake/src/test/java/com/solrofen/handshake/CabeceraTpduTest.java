package com.solrofen.handshake;

import static org.junit.Assert.assertEquals;

import oracle.tip.pc.services.translation.util.ICustomParser;

import org.junit.Test;

/** Parsers whose 2-byte length counts a 5-byte header (TPDU) before the body. */
public class CabeceraTpduTest {
    private static final String TPDU = "`\u0000\u0000\u0000\u0006";

    private void enviaYLeeHex(ICustomParser parser) throws Exception {
        Intercambio.comprobar(parser, "<e><mensajeISO>30B2</mensajeISO></e>", "\u0000\u0007" + TPDU + "1\u00c2",
                "\u0000\u0007" + TPDU + "0\u00b2", "0 EXITO 31C2");
    }

    @Test
    public void broadnetRecarga() throws Exception {
        enviaYLeeHex(new ISO8583BroadnetRecarga());
    }

    @Test
    public void movistarRecarga() throws Exception {
        enviaYLeeHex(new ISO8583MovistarRecarga());
    }

    @Test
    public void movistarRecargaRespuestaCorta() throws Exception {
        Intercambio x = new Intercambio(new ISO8583MovistarRecarga(), "<e><mensajeISO>30</mensajeISO></e>", "\u0000\u0004");
        assertEquals("java.io.IOException ERROR ", x.salida());
        assertEquals("----- Invalid reply length: 4 - java.io.IOException: Invalid reply length: 4", x.campo("mensajeError"));
    }

    @Test
    public void cnb() throws Exception {
        Intercambio.comprobar(new ISO8583Cnb(), "<e><mensajeISO>0200AB</mensajeISO></e>", "\u0000\u000b`00200210AB",
                "\u0000\u000b`00200200AB", "0 EXITO 0210AB");
    }
}
