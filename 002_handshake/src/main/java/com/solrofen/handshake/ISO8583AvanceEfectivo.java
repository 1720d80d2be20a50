/*
 * Sends a message given as hex text and returns the reply as hex text inside an XML element.
 * executeOutbound joins the header and mensajeISO children, unescapes XML entities and turns each
 * hex digit pair into one byte. It writes those bytes behind a two-byte big-endian length, then
 * reads a length-prefixed reply. The reply is turned back into uppercase hex via hexString. On any
 * exception, codigoError carries the exception class name and mensajeISO is empty.
 */
package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;

import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ISO8583AvanceEfectivo implements ICustomParser {

    public ISO8583AvanceEfectivo() {
        super();
    }

    /**
     * Realiza la comunicacion opcion longitud
     */
    public Element executeOutbound(InputStream in, OutputStream out, Element payLoad) throws Exception {
        Element elem = null;
        try {

            // Default text from the first child node, replaced when a mensajeISO child exists; no
            // break, so the last match of either name wins.
            String trama = payLoad.getFirstChild().getNodeValue();
            
            String header = "";
            NodeList nl = payLoad.getChildNodes();            
            for (int i = 0; i < nl.getLength(); i++) {
                if ("mensajeISO".equals(nl.item(i).getNodeName()))
                        trama = nl.item(i).getFirstChild().getNodeValue();
                if ("header".equals(nl.item(i).getNodeName()))
                        header = nl.item(i).getFirstChild().getNodeValue();
            }            
            trama = header+trama;
            // Entities are unescaped before hex decoding, so the decoding step sees plain hex
            // digits.
            trama = StringEscapeUtils.unescapeXml(trama);
            trama = stringHex(trama);
            
            // ISO-8859-1 maps characters 0 to 255 one-to-one onto bytes, so this length equals the
            // number of hex pairs, e.g. 0200 gives 2.
            int tramaLength = trama.getBytes("ISO-8859-1").length;
            
            byte[] msgData = new byte[tramaLength + 2];
            //Agrege Header            
            msgData[0] = (byte)(tramaLength / 256);
            // Big-endian prefix: 456 bytes gives 1 and 200 (1*256 + 200).
            msgData[1] = (byte)(tramaLength % 256);
            
            for (int i = 0; i < trama.length(); i++) {
                msgData[i + 2] = trama.getBytes("ISO-8859-1")[i];
            }            
            
            out.write(msgData);
            
            DataInputStream din = new DataInputStream(in);
            byte[] nrOfRecs = new byte[2];
            din.readFully(nrOfRecs);
            // Unsigned length rebuilt from two bytes: 0x01 and 0xC8 give 200 + 256 = 456.
            int iNrOfRecs =  ((nrOfRecs[1]<0?nrOfRecs[1]+256:nrOfRecs[1]) + (nrOfRecs[0] & 0xff)*256);
            // A zero length is raised as SocketTimeoutException and handled by the catch below.
            if (iNrOfRecs <= 0)
                throw new SocketTimeoutException("ERROR EN TRAMA TAMA\ufffdO CERO");
                        
            byte[] message = new byte[iNrOfRecs];
                    
            din.readFully(message);
            
            StringBuffer strBuf = new StringBuffer();
            String enc = "UTF-8";
            strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");
            strBuf.append("<codigoError>0</codigoError>");
            strBuf.append("<estado>EXITO</estado>");
            strBuf.append("<mensajeError></mensajeError>");
            strBuf.append("<mensajeISO>");
            // hexString emits only hex digits, so escaping leaves the reply text unchanged.
            strBuf.append(StringEscapeUtils.escapeXml(hexString(message)));
            strBuf.append("</mensajeISO>");
            strBuf.append("</MensajeISOSocketSalida>");

            DOMParser parser = new DOMParser();
            parser.setValidationMode(0);
            parser.parse(new InputSource(new StringReader(strBuf.toString())));

            elem =
                    (Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
            msgData= null;
            message= null;
            nrOfRecs=null;            
            return elem;

        } catch (Exception ex) {
            
            // Any failure, from hex parsing to reading the reply, is answered with this error
            // document rather than rethrown.
            StringBuffer strBuf = new StringBuffer();
            String enc = "UTF-8";
            strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");
            strBuf.append("<codigoError>");
            strBuf.append(ex.getClass().getName());
            strBuf.append("</codigoError>");
            strBuf.append("<estado>ERROR</estado>");
            strBuf.append("<mensajeError>");

            strBuf.append(StringEscapeUtils.escapeXml(" ---------- " + ex.getMessage() + " - " + ex.toString()));
            strBuf.append("</mensajeError>");
            strBuf.append("<mensajeISO></mensajeISO>");
            strBuf.append("</MensajeISOSocketSalida>");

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
     * Converts each hex digit pair to the character of that value, e.g. 0A1B gives chars 10 and
     * 27. An odd length makes the last substring throw, and a non-hex pair throws
     * NumberFormatException.
     */
    private String stringHex(String trama) {
        StringBuilder stb=new StringBuilder();
        String str;
        int val;
        for(int i=0;i<trama.length();i+=2){            
            str=trama.substring(i, i+2);
            val = Integer.parseInt(str, 16);        
            stb.append((char)val);
        }
        return stb.toString();
    }

    /**
     * Produces two uppercase hex digits per byte, using a lookup table rebuilt on every call;
     * masking with 0xFF maps negative bytes to 128 through 255.
     */
    public static String hexString(byte[] b) {
        String[] hexStrings = new String[256];
        for (int i = 0; i < 256; i++) {
            StringBuilder d = new StringBuilder(2);

            char ch = Character.forDigit(((byte) i >> 4) & 0xF, 16);
            
            d.append(Character.toUpperCase(ch));
            ch =  Character.forDigit((byte) i & 0xF, 16);
            d.append(Character.toUpperCase(ch));
            hexStrings[i] = d.toString();
        }
        StringBuilder d = new StringBuilder(b.length * 2);
        for (byte aB : b) d.append(hexStrings[aB & 0xFF]);
        return d.toString();
    }

    /**
     * Inbound requests yield no element.
     */
    public Element executeInboundRequest(InputStream in) throws Exception {
        return null;
    }

    public void executeInboundReply(Element payLoad, OutputStream out) throws Exception {

    }
}
