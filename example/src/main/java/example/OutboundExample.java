/*
 * Parses the payload file, connects to the given host and port, builds the named parser by
 * reflection, lets it exchange over the socket's streams and prints the element it returns as XML.
 */
package example;

import java.io.File;
import java.net.Socket;

import oracle.tip.adapter.socket.test.PrintNode;
import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;

/**
 * Does the socket adapter's part for one outbound call:
 * OutboundExample PARSER_CLASS HOST PORT PAYLOAD_FILE
 */
public class OutboundExample {

    public static void main(String[] args) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new File(args[3]).toURI().toURL());
        Element payLoad = parser.getDocument().getDocumentElement();
        // The connection opens before the parser class is loaded, so a wrong class name fails only
        // after connecting; the socket is closed once the reply has been printed.
        try (Socket socket = new Socket(args[1], Integer.parseInt(args[2]))) {
            ICustomParser customParser = (ICustomParser) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            Element respuesta = customParser.executeOutbound(socket.getInputStream(), socket.getOutputStream(), payLoad);
            System.out.println(PrintNode.printNode(respuesta));
        }
    }
}
