/*
 * Stand-in for the providers' servers (tax office, utilities, telcos, card switches), which
 * can't be had here. It is not their code: it speaks the framings that the parsers speak and
 * computes each reply from its request.
 *
 * java standin.ProviderServer MODE PORT    (MODE: incl2, excl2, tpdu, ascii4 or raw)
 *
 * Listens on 127.0.0.1 and serves one request per connection, one connection after another.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProviderServer {

    public static void main(String[] args) throws Exception {
        String modo = args[0];
        if (!modo.matches("incl2|excl2|tpdu|ascii4|raw")) {
            throw new IllegalArgumentException("Modo desconocido: " + modo);
        }
        try (ServerSocket servidor = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Escuchando en " + servidor.getLocalSocketAddress() + ", modo " + modo);
            while (true) {
                try (Socket socket = servidor.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    socket.getOutputStream().write(atender(modo, in));
                    // the parsers may send more (CNT's \r\n): read until the client closes
                    while (in.read() != -1) {
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /** Reads one framed request and returns the framed reply. */
    private static byte[] atender(String modo, DataInputStream in) throws Exception {
        ByteArrayOutputStream peticion = new ByteArrayOutputStream();
        ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
        if ("raw".equals(modo)) {
            byte[] buffer = new byte[4096];
            int leidos = Math.max(in.read(buffer), 0);
            peticion.write(buffer, 0, leidos);
            respuesta.write("0000".getBytes(StandardCharsets.ISO_8859_1));
            respuesta.write(buffer, 0, leidos);
        } else if ("ascii4".equals(modo)) {
            byte[] largo = leer(in, 4, peticion);
            byte[] cuerpo = responder(leer(in, Integer.parseInt(new String(largo, StandardCharsets.ISO_8859_1)), peticion));
            respuesta.write(String.format("%04d", cuerpo.length).getBytes(StandardCharsets.ISO_8859_1));
            respuesta.write(cuerpo);
        } else {
            int propio = "incl2".equals(modo) ? 2 : 0;
            int cabecera = "tpdu".equals(modo) ? 5 : 0;
            byte[] largo = leer(in, 2, peticion);
            byte[] tpdu = leer(in, cabecera, peticion);
            int tamanio = ((largo[0] & 0xFF) << 8 | (largo[1] & 0xFF)) - propio - cabecera;
            byte[] cuerpo = responder(leer(in, tamanio, peticion));
            int total = cuerpo.length + cabecera + propio;
            respuesta.write(total >> 8);
            respuesta.write(total);
            respuesta.write(tpdu);
            respuesta.write(cuerpo);
        }
        System.out.println("peticion: " + hex(peticion.toByteArray()));
        System.out.println("respuesta: " + hex(respuesta.toByteArray()));
        return respuesta.toByteArray();
    }

    private static byte[] leer(DataInputStream in, int n, ByteArrayOutputStream peticion) throws IOException {
        byte[] datos = new byte[n];
        in.readFully(datos);
        peticion.write(datos);
        return datos;
    }

    /** The reply's body, computed from the request's. */
    private static byte[] responder(byte[] cuerpo) throws Exception {
        String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
        if (texto.startsWith("<dbRequest")) {
            NodeList parametros = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(texto))).getElementsByTagName("spParameter");
            StringBuffer strBuf = new StringBuffer("<dbResponse>");
            for (int i = 0; i < parametros.getLength(); i++) {
                Element parametro = (Element) parametros.item(i);
                strBuf.append("<parameterBlock name='" + atributo(parametro.getAttribute("name"))
                        + "' isnull='false'><parameterValue><scalarParameter value='"
                        + atributo(parametro.getAttribute("value")) + "'/></parameterValue></parameterBlock>");
            }
            return strBuf.append("</dbResponse>").toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        if (texto.matches("(?s)\\d{4}.*")) {
            cuerpo[2]++; // ISO 8583 message type: 0200 -> 0210, 0800 -> 0810
        }
        return cuerpo;
    }

    private static String atributo(String valor) {
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    private static String hex(byte[] datos) {
        StringBuilder d = new StringBuilder(datos.length * 2);
        for (byte b : datos) {
            d.append(String.format("%02X", b));
        }
        return d.toString();
    }
}
