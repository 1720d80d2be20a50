package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ISO8583PagoDirecto implements ICustomParser {

    public ISO8583PagoDirecto() {
        super();
    }

    /**
     * Sends the ISO message of the payload framed with a length prefix, then reads the reply
     * and wraps it in a MensajeISOSocketSalida element.
     *
     * @param in input stream the reply is read from
     * @param out output stream the framed message is written to
     * @param payLoad XML element holding the ISO message
     *
     * @return the MensajeISOSocketSalida element with the reply or the error details
     */

    public Element executeOutbound(InputStream in, OutputStream out,
                                   Element payLoad) throws Exception {
        Element elem = null;
        byte[] message= null;
        // paso marks the last step reached and is put into mensajeError, showing where a failure
        // happened.
        String paso=null;
        try {
            paso="1";
            // The first child is the default message text. The break makes the first mensajeISO
            // child win. The text is sent without XML unescaping.
            String trama = payLoad.getFirstChild().getNodeValue();
            NodeList nl = payLoad.getChildNodes();
            paso="2";
            for (int i = 0; i < nl.getLength(); i++) {

                if ("mensajeISO".equals(nl.item(i).getNodeName())) {
                    trama = nl.item(i).getFirstChild().getNodeValue();
                    break;
                }
            }
            paso="3";
            // The prefix counts its own two bytes, using default-charset bytes. A 50-byte message
            // gives 52, with prefix bytes 0x00 0x34.
            int tamanio=trama.getBytes().length+2;
            byte[] msgData = new byte[tamanio];

            msgData[0]=(byte)(tamanio/256);
            msgData[1]=(byte)(tamanio % 256);

            // non-breaking spaces are sent as plain spaces
            for(int i = 0; i < trama.getBytes().length; i++)
            {
                // The replacement is one byte for one, so the length already written in the prefix
                // stays correct.
                if(trama.getBytes()[i]!= (byte) 160){
                msgData[i+2] = trama.getBytes()[i];
                }else
                msgData[i+2] = 32;
            }

            out.write(msgData);
            paso="4";
            DataInputStream din = new DataInputStream(in);
            byte[] nrOfRecs = new byte[2];
            din.readFully(nrOfRecs);
            // Both bytes are read unsigned, minus the prefix's own 2 bytes. For example, 0x00 0x34
            // gives 50 body bytes.
            int iNrOfRecs = (nrOfRecs[1]<0? nrOfRecs[1]+256 : nrOfRecs[1])+((nrOfRecs[0] & 0xff)*256)-2;
            paso="5";
            // A prefix below 2 gives a negative size. Exactly 2 gives an empty body.
            if (iNrOfRecs < 0) {
                throw new IOException("Invalid reply length: " + iNrOfRecs);
            }
            message = new byte[iNrOfRecs];

            din.readFully(message);


            // blank out bytes that would break the unescaped XML below
            for(int i=0;i<message.length;i++){
                // The replacement is one byte for one, so the reply length is unchanged.
                if(message[i]==(byte)0 ||message[i]== (byte) 180 || message[i]==(byte)60 || message[i]==(byte)38)
                    message[i]=32;
            }

            StringBuffer strBuf = new StringBuffer();
                String enc = "UTF-8";
                strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                              "<msn:MensajeISOSocketSalida xmlns:msn='http://www.bank.example/MensajeISOSocket'>");
                strBuf.append("<codigoError>0</codigoError>");
                strBuf.append("<estado>EXITO</estado>");
                strBuf.append("<mensajeError></mensajeError>");
                strBuf.append("<mensajeISO>");

                // The body is decoded with the platform default charset and appended without
                // escapeXml, which is why the bytes above are blanked first.
                strBuf.append(new String(message));
                strBuf.append("</mensajeISO>");
                strBuf.append("</msn:MensajeISOSocketSalida>");
                paso="6";
                DOMParser parser = new DOMParser();
                parser.setValidationMode(0);
                paso="7";
                parser.parse(new InputSource(new StringReader(strBuf.toString())));
                paso="8";
                elem =
(Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
                paso="9";
        }catch(Exception ex){
            StringBuffer strBuf = new StringBuffer();
            String enc = "UTF-8";
            strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                          "<msn:MensajeISOSocketSalida xmlns:msn='http://www.bank.example/MensajeISOSocket'>");
            strBuf.append("<codigoError>");
            strBuf.append(ex.getClass().getName());
            strBuf.append("</codigoError>");
            strBuf.append("<estado>ERROR</estado>");
            strBuf.append("<mensajeError>");
            strBuf.append(StringEscapeUtils.escapeXml(paso+" ------ "+ex.getMessage()+" - "+ ex.toString()));
            strBuf.append("</mensajeError>");
            strBuf.append("<mensajeISO></mensajeISO>");
            strBuf.append("</msn:MensajeISOSocketSalida>");
            DOMParser parser = new DOMParser();
            parser.setValidationMode(0);
            parser.parse(new InputSource(new StringReader(strBuf.toString())));
            elem =
(Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
 ex.printStackTrace();
        }

        return elem;
    }

    /**
     * Inbound requests are not handled by this parser.
     *
     * @param in input stream on which the actual request is received
     *
     * @return always null
     */
    public  Element executeInboundRequest(InputStream in) throws Exception {
        return null;
    }

    /**
     * Inbound replies are not handled by this parser; nothing is written.
     *
     * @param payLoad XML element representing the actual payload received
     * @param out output stream on which the actual response is sent
     */
    public void executeInboundReply(Element payLoad,
                                    OutputStream out) throws Exception {

  }

}
