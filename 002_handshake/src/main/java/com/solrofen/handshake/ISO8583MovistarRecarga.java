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

public class ISO8583MovistarRecarga implements ICustomParser {

    public ISO8583MovistarRecarga() {
        super();
    }

    /**
     * Sends the ISO message of the payload (given in hex) framed with a length prefix and a TPDU header,
     * then reads the reply and wraps it, hex encoded, in a MensajeISOSocketSalida element.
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
        try {

            // The payload's first child is the default message text, and a mensajeISO child
            // replaces it. Without a break, the last mensajeISO child wins.
            String trama = payLoad.getFirstChild().getNodeValue();
            String header="";
            NodeList nl = payLoad.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {

                if ("mensajeISO".equals(nl.item(i).getNodeName())) {
                    trama = nl.item(i).getFirstChild().getNodeValue();

                }
            }

            trama=header+trama;
            int tramaLength;
            byte[] msgData;
            byte[] tramaBinary;

            trama = StringEscapeUtils.unescapeXml(trama);
            // Each pair of hex digits becomes one char from 0 to 255, so ISO-8859-1 below gives
            // exactly one byte per char. For example, "0200" gives 2 bytes.
            trama=stringHex(trama);
            // the length prefix also counts the 5 TPDU bytes
            tramaLength=trama.getBytes("ISO-8859-1").length+5;
            tramaBinary=trama.getBytes("ISO-8859-1");
            // The buffer holds 2 length bytes, then 5 TPDU bytes, then the message. A 100-byte
            // message gives tramaLength 105, prefix bytes 0x00 0x69, and an array of 107 bytes.
            msgData = new byte[tramaLength+2];
            // The length prefix is big-endian, high byte first.
            msgData[0] = (byte) (tramaLength / 256);
            msgData[1] = (byte) (tramaLength % 256);
            // TPDU header
            msgData[2]= 0x60;
            msgData[3]= 0x00;
            msgData[4]= 0;
            msgData[5]= 0;
            msgData[6]= 0x06;
            for(int i = 0; i < tramaBinary.length; i++)
            {
                // The message starts at offset 7, after the length prefix and the TPDU.
                msgData[i + 7] = tramaBinary[i];
            }

            out.write(msgData);

            DataInputStream din = new DataInputStream(in);
            byte[] nrOfRecs = new byte[2];
            din.readFully(nrOfRecs);
            // Going through hex reads both bytes as one unsigned big-endian value. For example,
            // 0x01 0x2C gives "012C", which is 300, so the result is never negative.
            int iNrOfRecs = Integer.valueOf(hexString(nrOfRecs), 16);
            // The reply length includes its 5 TPDU bytes. Anything smaller cannot hold the TPDU
            // and would make the message array size negative.
            if (iNrOfRecs < 5) {
                throw new IOException("Invalid reply length: " + iNrOfRecs);
            }

            byte[] tpdu = new byte[5];
            // The reply TPDU is read only to skip it and is not returned.
            din.readFully(tpdu);

            byte[] message = new byte[iNrOfRecs-5];
            din.readFully(message);


            StringBuffer strBuf = new StringBuffer();
                String enc = "UTF-8";
                strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                              "<MensajeISOSocketSalida xmlns='http://www.bank.example/MensajeISOSocket'>");
                strBuf.append("<codigoError>0</codigoError>");
                strBuf.append("<estado>EXITO</estado>");
                strBuf.append("<mensajeError></mensajeError>");
                strBuf.append("<mensajeISO>");
                // The reply is returned as uppercase hex, two characters per byte.
                strBuf.append(StringEscapeUtils.escapeXml(hexString(message)));
                strBuf.append("</mensajeISO>");
                strBuf.append("</MensajeISOSocketSalida>");
                DOMParser parser = new DOMParser();
                parser.setValidationMode(0);
                parser.parse(new InputSource(new StringReader(strBuf.toString())));
                elem =
(Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);


        return elem;
        }catch(Exception ex){
              StringBuffer strBuf = new StringBuffer();
              String enc = "UTF-8";
              strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                        "<MensajeISOSocketSalida xmlns='http://www.bank.example/MensajeISOSocket'>");
              strBuf.append("<codigoError>");
              strBuf.append(ex.getClass().getName());
              strBuf.append("</codigoError>");
              strBuf.append("<estado>ERROR</estado>");
              strBuf.append("<mensajeError>");
              strBuf.append(StringEscapeUtils.escapeXml("----- "+ex.getMessage()+" - "+ ex.toString()));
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

    // turns a string of hex digit pairs into the characters they encode
    public static String stringHex(String trama) {
        StringBuilder stb = new StringBuilder();
        // An odd-length input makes substring throw, and a non-hex pair makes parseInt throw. For
        // example, "3031" becomes "01".
        for (int i = 0; i < trama.length(); i = i + 2) {
            String str = trama.substring(i, i + 2);

            int val = Integer.parseInt(str, 16);
            stb.append((char) val);
        }
        return stb.toString();
    }
    /**
     * Each byte becomes two uppercase hex digits. For example, {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String hexString(byte[] data) {
        String digits = "0123456789ABCDEF";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b :data) {
            // Masking before the shift keeps negative bytes within 0 to 15, so charAt stays in
            // range.
            byte msb = (byte)((b & 0xF0) >> 4);
            byte lsb = (byte)(b & 0x0F);
            sb.append(digits.charAt(msb));
            sb.append(digits.charAt(lsb));
        }
        return sb.toString();

    }

}
