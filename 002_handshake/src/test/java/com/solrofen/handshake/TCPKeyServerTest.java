package com.solrofen.handshake;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TCPKeyServerTest {
    private static final String PAYLOAD = "<TramaTCPKeyServerIn>LLAVE 01</TramaTCPKeyServerIn>";

    @Test
    public void devuelveLaRespuestaDelKeyServer() throws Exception {
        Intercambio x = new Intercambio(new TCPKeyServer(), PAYLOAD, "0000A1B2 \u0000\u0000");
        assertEquals("LLAVE 01", x.enviado);
        assertEquals("0000A1B2", x.respuesta.getTextContent());
    }

    @Test
    public void codigoDeErrorOFlujoCerrado() throws Exception {
        assertEquals("0005", new Intercambio(new TCPKeyServer(), PAYLOAD, "0005A1B2").respuesta.getTextContent());
        assertEquals("0001", new Intercambio(new TCPKeyServer(), PAYLOAD, "").respuesta.getTextContent());
    }
}
