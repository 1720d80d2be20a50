package com.solrofen.handshake;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import oracle.xml.parser.v2.DOMParser;

import org.junit.Test;
import org.w3c.dom.Element;

public class SRITest {
    private static final String RESPUESTA = "<dbResponse><parameterBlock name='AN_COD_OPE_COD_MEN' isnull='false'>"
            + "<parameterValue><scalarParameter value='0'/></parameterValue></parameterBlock></dbResponse>";

    private static String peticion(String tag) {
        return "<dbRequest name=\"P\"><spParameter name=\"" + tag + "\" value=\"\"/></dbRequest>";
    }

    private static Element enviar(String peticion, byte[] replica, ByteArrayOutputStream out) throws Exception {
        DOMParser dom = new DOMParser();
        dom.parse(new StringReader(peticion));
        // the reply as a socket may hand it over: one byte a read
        ByteArrayInputStream enTrozos = new ByteArrayInputStream(replica) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        return new SRI().executeOutbound(enTrozos, out, dom.getDocument().getDocumentElement());
    }

    private static String largo(int n) {
        return new String(new byte[] { (byte) (n / 256), (byte) n }, ISO_8859_1);
    }

    @Test
    public void enviaElDbRequestYDevuelveElDbResponse() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String peticion = peticion("AN_COD_OPE_COD_MEN");
        Element elem = enviar(peticion, (largo(RESPUESTA.length() + 4) + RESPUESTA + "\u0000\u0000").getBytes(ISO_8859_1), out);
        assertEquals(largo(peticion.length() + 2) + peticion, new String(out.toByteArray(), ISO_8859_1));
        assertEquals("dbResponse", elem.getTagName());
        assertEquals("0", ((Element) elem.getElementsByTagName("scalarParameter").item(0)).getAttribute("value"));
    }

    @Test
    public void elErrorLlevaElTagDeLaPeticion() throws Exception {
        for (String tag : new String[] { "PNO_COD_OPERATIVO_COD_MSJ", "PNO_RESULTADO_TRANSACCION", "AN_COD_OPE_COD_MEN" }) {
            Element elem = enviar(peticion(tag), new byte[] { 0, 2 }, new ByteArrayOutputStream());
            Element bloque = (Element) elem.getElementsByTagName("parameterBlock").item(0);
            assertEquals(tag, bloque.getAttribute("name"));
            assertEquals("java.net.SocketTimeoutException",
                    ((Element) bloque.getElementsByTagName("scalarParameter").item(0)).getAttribute("value"));
        }
    }

    @Test
    public void testSRIProcesaLaTramaPorSocket() throws Exception {
        String trama = peticion("PNO_RESULTADO_TRANSACCION");
        String[] recibida = new String[1];
        try (ServerSocket servidor = new ServerSocket(7777, 1, InetAddress.getLoopbackAddress())) {
            Thread proveedor = new Thread(() -> {
                try (Socket socket = servidor.accept()) {
                    byte[] peticion = new byte[trama.length() + 2];
                    new DataInputStream(socket.getInputStream()).readFully(peticion);
                    recibida[0] = new String(peticion, ISO_8859_1);
                    socket.getOutputStream().write((largo(RESPUESTA.length() + 2) + RESPUESTA).getBytes(ISO_8859_1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            proveedor.start();
            System.setProperty("sri.host", "127.0.0.1");
            assertEquals(RESPUESTA, new TestSRI().procesarTrama(trama));
            proveedor.join();
        }
        assertEquals(largo(trama.length() + 2) + trama, recibida[0]);
    }
}
