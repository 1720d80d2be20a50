package com.solrofen.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import oracle.tip.pc.services.translation.util.ICustomParser;

import org.junit.Test;

/** Parsers whose 2-byte length counts the body alone. */
public class LongitudExcluidaTest {
    private static final String HEX = "<e><header>49</header><mensajeISO>30B2</mensajeISO></e>";
    private static final String TD = "<e><mensajeISO>0200" + "8000000000000000" + "0000000000000002"
            + "CARD_MANAGEMENT00037234Postilion:CardManagementUpdateLoad</mensajeISO>"
            + "<field127><t>1</t></field127></e>";

    /** The header and message go out as the bytes their hex gives; the reply comes back in hex. */
    private void enviaYLeeHex(ICustomParser parser) throws Exception {
        Intercambio.comprobar(parser, HEX, "\u0000\u0003\u00c2A\u00ff", "\u0000\u0003I0\u00b2", "0 EXITO C241FF");
    }

    @Test
    public void agua() throws Exception {
        Intercambio.comprobar(new ISO8583Agua(), "<e><mensajeISO>0200AB</mensajeISO></e>", "\u0000\u00060210AB",
                "\u0000\u00060200AB", "0 EXITO 0210AB");
    }

    @Test
    public void avanceEfectivo() throws Exception {
        enviaYLeeHex(new ISO8583AvanceEfectivo());
    }

    @Test
    public void operacionesTarjetaCredito() throws Exception {
        enviaYLeeHex(new ISO8583OperacionesTarjetaCredito());
    }

    @Test
    public void pagoTarjeta() throws Exception {
        PrintStream salida = System.out;
        ByteArrayOutputStream impreso = new ByteArrayOutputStream();
        System.setOut(new PrintStream(impreso, true));
        try {
            enviaYLeeHex(new ISO8583PagoTarjeta());
        } finally {
            System.setOut(salida);
        }
        // the card data stays off the console
        assertFalse(impreso.toString().contains("4930B2"));
        assertFalse(impreso.toString().contains("I0\u00b2"));
    }

    @Test
    public void pagoTarjetaHexInvalidoTerminaEnError() throws Exception {
        Intercambio x = new Intercambio(new ISO8583PagoTarjeta(), "<e><mensajeISO>3&amp;</mensajeISO></e>", "");
        assertEquals("java.lang.NumberFormatException ERROR ", x.salida());
        assertEquals(" ---------- For input string: \"3&\" under radix 16 - java.lang.NumberFormatException: For input string: \"3&\" under radix 16",
                x.campo("mensajeError"));
    }

    @Test
    public void tarjetaInternacional() throws Exception {
        enviaYLeeHex(new ISO8583TarjetaInternacional());
    }

    @Test
    public void longitudCeroEsSocketTimeout() throws Exception {
        assertEquals("java.net.SocketTimeoutException 8 ERROR ", new Intercambio(new ISO8583Agua(), HEX, "\u0000\u0000").salida());
        for (ICustomParser parser : new ICustomParser[] { new ISO8583AvanceEfectivo(), new ISO8583PagoTarjeta(),
                new ISO8583TarjetaInternacional() }) {
            assertEquals("java.net.SocketTimeoutException ERROR ", new Intercambio(parser, HEX, "\u0000\u0000").salida());
        }
    }

    @Test
    public void autorizadorTD() throws Exception {
        String bitmap = "\u0080\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0002";
        String cardManagement = "<CardManagementUpdateLoad><field127><t>1</t></field127></CardManagementUpdateLoad>";
        String trama = "\u0000\u00b1" + "0200" + bitmap + "CARD_MANAGEMENT"
                + "000136" + "\u0000\u0000\u0004\u0000\u0000\u0000\u0000\u0000"
                + "00123" + "234Postilion:CardManagementUpdateLoad3" + "082" + cardManagement;
        Intercambio.comprobar(new ISO8583AutorizadorTD(), TD,
                trama.replace("0200", "0210"), trama, "0 OK 021080000000000000000000000000000002CARD_MANAGEMENT");
    }

    @Test
    public void autorizadorTDRespuestaSinCardManagementTerminaEnError() throws Exception {
        String respuesta = "0210\u0080\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0002"
                + "APROBADO" + "0000000000000000000000000000000000000000";
        Intercambio x = new Intercambio(new ISO8583AutorizadorTD(), TD, "\u0000\u0044" + respuesta);
        assertEquals("6 Error ", x.salida());
    }

    @Test
    public void autorizadorTDSinField127() throws Exception {
        Intercambio.comprobar(new ISO8583AutorizadorTD(), "<e><mensajeISO>0200</mensajeISO></e>", "", "", "6 Error ");
    }
}
