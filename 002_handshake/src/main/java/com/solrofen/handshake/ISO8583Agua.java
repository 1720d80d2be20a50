/*
 * Sends one message over an open stream pair and turns the reply into an XML element.
 * executeOutbound takes the payload's mensajeISO text and adds a two-byte big-endian length in
 * front. It writes that, then blocks until it has read a two-byte length and exactly that many
 * reply bytes. The reply text is placed in a MensajeISOSocketSalida document with codigoError 0.
 * Any exception instead produces the same document shape with estado ERROR and the failing step in
 * codigoError.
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

public class ISO8583Agua implements ICustomParser {

        public ISO8583Agua() {
            super();
        }

        /**
         * Realiza la comunicacion opcion longitud
         */
        public Element executeOutbound(InputStream in, OutputStream out, Element payLoad) throws Exception {
            // Step marker that advances through the exchange; the catch block appends it to
            // codigoError, so an EOF while reading the reply length reports step 7.
            String paso ="1";
            Element elem = null;
            try {


                // Default text from the first child node, replaced below when a mensajeISO child
                // exists.
                String trama = payLoad.getFirstChild().getNodeValue();
                
                String header = "";
                NodeList nl = payLoad.getChildNodes();
                paso ="2";
                // There is no break, so with several mensajeISO children the last one wins.
                for (int i = 0; i < nl.getLength(); i++) {
                    if ("mensajeISO".equals(nl.item(i).getNodeName()))
                            trama = nl.item(i).getFirstChild().getNodeValue();
                }
                paso ="3";
                // Uses the platform default charset; the length prefix counts these bytes, not
                // characters.
                byte[] bTrama = trama.getBytes();
                int tramaLength = bTrama.length;
                paso ="4";
                byte[] msgData = new byte[tramaLength + 2];
                //Agrege Header
                msgData[0] = (byte)(tramaLength / 256);
                // Big-endian length: 300 bytes gives 1 and 44 (1*256 + 44); above 65535 the high
                // byte loses bits in the cast.
                msgData[1] = (byte)(tramaLength % 256);
                paso ="5";
                for (int i = 0; i < bTrama.length; i++) {

                    msgData[i + 2] = bTrama[i];
                }
                paso ="6";
                out.write(msgData);
                paso ="7";
                DataInputStream din = new DataInputStream(in);
                byte[] nrOfRecs = new byte[2];
                // readFully blocks until both bytes arrive and throws EOFException if the stream
                // ends first.
                din.readFully(nrOfRecs);
                paso ="8";
                // Rebuilds the unsigned length: bytes 0x01 and 0xC8 give (-56 + 256) + 1*256 =
                // 456, so the result stays within 0 to 65535.
                int iNrOfRecs =  ((nrOfRecs[1]<0?nrOfRecs[1]+256:nrOfRecs[1]) + (nrOfRecs[0] & 0xff)*256);
                // A zero length is raised as SocketTimeoutException, which the catch turns into an
                // error reply at step 8.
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
                // Decoded with the default charset and escaped, so characters such as < or &
                // cannot break the XML.
                strBuf.append(StringEscapeUtils.escapeXml(new String(message)));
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
                
                // Every failure above, including parse errors, is answered with an error document
                // instead of being rethrown.
                StringBuffer strBuf = new StringBuffer();
                String enc = "UTF-8";
                strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                    "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");
                strBuf.append("<codigoError>");
                strBuf.append(ex.getClass().getName() + " " + paso);
                strBuf.append("</codigoError>");
                strBuf.append("<estado>ERROR</estado>");
                strBuf.append("<mensajeError>");

                strBuf.append(StringEscapeUtils.escapeXml(" ---------- " + ex.getMessage() + " - " + ex.toString()));
                strBuf.append("</mensajeError>");
                strBuf.append("<mensajeISO></mensajeISO>");
                strBuf.append("</MensajeISOSocketSalida>");

                DOMParser parser = new DOMParser();
                parser.setValidationMode(0);
                // An exception while parsing this error document is not caught and leaves the
                // method.
                parser.parse(new InputSource(new StringReader(strBuf.toString())));
                elem =
                        (Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
                ex.printStackTrace();

            }
            return elem;

        }

        /**
         * Renders each byte as two uppercase hex digits, e.g. {0x0A, -1} gives 0AFF; the 256-entry
         * table is rebuilt on every call.
         */
        public static String hexString(byte[] b) {
            String[] hexStrings = new String[256];
            for (int i = 0; i < 256; i++) {
                StringBuilder d = new StringBuilder(2);
                // For i above 127 the cast yields a negative byte and the shift sign-extends, but
                // masking keeps the nibble: 200 gives -56 >> 4 = -4, and -4 & 0xF = 12, digit C.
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
