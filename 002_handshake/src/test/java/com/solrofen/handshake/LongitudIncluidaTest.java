package com.solrofen.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.tip.pc.services.translation.util.ICustomParser;

import org.junit.Test;

/** Parsers whose 2-byte length counts its own two bytes. */
public class LongitudIncluidaTest {
    private static final String PAYLOAD = "<e><mensajeISO>0200AB</mensajeISO></e>";

    private void enviaYLee(ICustomParser parser) throws Exception {
        Intercambio.comprobar(parser, PAYLOAD, "\u0000\u00080210AB", "\u0000\u00080200AB", "0 EXITO 0210AB");
    }

    @Test
    public void bono() throws Exception {
        enviaYLee(new ISO8583Bono());
    }

    @Test
    public void cnel() throws Exception {
        enviaYLee(new ISO8583CNEL());
    }

    @Test
    public void cnelCnb() throws Exception {
        enviaYLee(new ISO8583CnelCnb());
    }

    @Test
    public void depositoTemporal() throws Exception {
        enviaYLee(new ISO8583DepositoTemporal());
    }

    @Test
    public void eeg() throws Exception {
        enviaYLee(new ISO8583EEG());
    }

    @Test
    public void municipio() throws Exception {
        enviaYLee(new ISO8583Municipio());
    }

    @Test
    public void pagoDirecto() throws Exception {
        enviaYLee(new ISO8583PagoDirecto());
    }

    @Test
    public void senae() throws Exception {
        enviaYLee(new ISO8583SENAE());
    }

    @Test
    public void respuestaSinLongitudTerminaEnError() throws Exception {
        Intercambio cnel = new Intercambio(new ISO8583CNEL(), PAYLOAD, "\u0000\u0002");
        assertEquals("java.lang.Exception ERROR ", cnel.salida());
        assertEquals(" ---------- NO SE PUDO OBTENER RESPUESTA DEL PROVEEDOR - java.lang.Exception: NO SE PUDO OBTENER RESPUESTA DEL PROVEEDOR",
                cnel.campo("mensajeError"));
        for (ICustomParser parser : new ICustomParser[] { new ISO8583Municipio(), new ISO8583PagoDirecto() }) {
            Intercambio x = new Intercambio(parser, PAYLOAD, "\u0000\u0001");
            assertEquals("java.io.IOException ERROR ", x.salida());
            assertTrue(x.campo("mensajeError").contains("Invalid reply length: -1"));
        }
    }

    @Test
    public void pagoDirectoLimpiaEspaciosDuros() throws Exception {
        Intercambio.comprobar(new ISO8583PagoDirecto(), "<e><mensajeISO>02\u00a000</mensajeISO></e>",
                "\u0000\u00080<&\u0000\u00b4B", "\u0000\u000702 00", "0 EXITO 0    B");
    }
}
