package com.solrofen.handshake;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Parsers that frame with four ASCII digits of length. */
public class LongitudAsciiTest {
    private static final String CLARO = "<parametro><parametro>CODMSG=22</parametro><llave>00000000</llave></parametro>";

    @Test
    public void cnt() throws Exception {
        // 0006 counts the six bytes of 0200AB. The trailing \r\n is sent after the frame and is
        // not counted.
        Intercambio.comprobar(new ISO8583CNT(), "<e><mensajeISO>0200AB</mensajeISO></e>", "00060210AB",
                "00060200AB\r\n", "0 EXITO 0210AB");
        // the length counts the bytes sent, after the entities are undone
        Intercambio.comprobar(new ISO8583CNT(), "<e><mensajeISO>0200&amp;amp;</mensajeISO></e>", "00050210&",
                "00050200&\r\n", "0 EXITO 0210&");
    }

    @Test
    public void claroTiempoAire() throws Exception {
        // the length is the plain text's, the key shifts each character by '0' (48) among '!'..'~'
        Intercambio x = new Intercambio(new ISO8583ClaroTiempoAire(), CLARO, Intercambio.enTrozos("0009s!t}%wmbb"));
        // 0009 counts the nine characters of CODMSG=22. The cipher keeps the length, so nine bytes
        // follow.
        assertEquals("0009s!t}%wmbb", x.enviado);
        assertEquals("CODMSG=22", x.campo("parametro"));
        // A good reply adds no error element.
        assertEquals(0, x.respuesta.getElementsByTagName("error").getLength());
    }

    @Test
    public void claroTiempoAireSinRespuesta() throws Exception {
        // A reply of 0000 announces no body, which must end in the -1 error.
        Intercambio x = new Intercambio(new ISO8583ClaroTiempoAire(), CLARO, "0000");
        assertEquals("-1", x.campo("error"));
        // the key stays out of the error
        assertEquals("NO SE PUDO OBTENER RESPUESTA DEL PROVEEDOR", x.campo("parametro"));
    }
}
