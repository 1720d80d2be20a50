/*
 * Forwards the text of a payload's mensajeISO element over a stream, framed by a two-byte length
 * that includes itself, and returns the reply inside a MensajeISOSocketSalida element.
 * executeOutbound writes the full frame, then blocks until it has read the two-byte reply length
 * and the remaining body. On success the element holds codigoError 0, estado EXITO and the escaped
 * reply. On any exception it holds estado ERROR with the exception class and text, and no message.
 * The inbound methods do nothing.
 */
package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ISO8583EEG implements ICustomParser {

    public Element executeOutbound(InputStream in, OutputStream out,
            Element payLoad) throws Exception {

        Element elem = null;

        try {

            // Default when no mensajeISO child is present; otherwise replaced by that element's
            // first child value.
            String trama = payLoad.getFirstChild().getNodeValue();

            NodeList nl = payLoad.getChildNodes();

            for (int i = 0; i < nl.getLength(); i++) {

                if ("mensajeISO".equals(nl.item(i).getNodeName())) {

                    trama = nl.item(i).getFirstChild().getNodeValue();

                    break;

                }

            }

            // Unescapes entities like &lt; so the raw characters, not their XML form, are sent.
            trama = StringEscapeUtils.unescapeXml(trama);

            // el tamaño enviado incluye los 2 bytes de cabecera
            int tamanio = (trama.getBytes().length) + 2;

            // Header counts itself: a 254-byte message gives tamanio 256, header bytes 1 and 0,
            // and 256 bytes written.
            byte[] msgData = new byte[tamanio];

            msgData[0] = (byte) (tamanio / 256);
            msgData[1] = (byte) (tamanio % 256);

            for (int i = 0; i < trama.getBytes().length; i++) {
                msgData[i + 2] = trama.getBytes()[i];
            }

            out.write(msgData);

            // los 2 bytes indicando el tamaño del mensaje
            DataInputStream din = new DataInputStream(in);
            byte[] nrOfRecs = new byte[2];

            din.readFully(nrOfRecs);

            // The low byte is converted to 0..255 and the high byte masked, then 2 is subtracted
            // for the header: 0x01 0x00 gives 254 body bytes. A value under 2 throws and leads to
            // the error reply.
            int iNrOfRecs = (nrOfRecs[1] < 0 ? nrOfRecs[1] + 256
                    : nrOfRecs[1])
                    + (nrOfRecs[0] & 0xff) * 256 - 2;

            // los n bytes del mensaje ISO8583PACK
            byte[] message = new byte[iNrOfRecs];

            din.readFully(message);

            StringBuffer strBuf = new StringBuffer();

            String enc = "UTF-8";
            strBuf
                    .append("<?xml version='"
                            + "1.0' encoding='"
                            + enc
                            + "' ?>"
                            + "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");

            strBuf.append("<codigoError>0</codigoError>");

            strBuf.append("<estado>EXITO</estado>");

            strBuf.append("<mensajeError>");

            strBuf.append("</mensajeError>");

            strBuf.append("<mensajeISO>");

            // Default-charset decoding, then XML escaping so the reply text cannot add elements.
            strBuf.append(StringEscapeUtils.escapeXml(new String(message)));

            strBuf.append("</mensajeISO>");

            strBuf.append("</MensajeISOSocketSalida>");

            DOMParser parser = new DOMParser();

            parser.setValidationMode(0);

            parser.parse(new InputSource(new StringReader(strBuf
                    .toString())));

            elem = (Element) parser.getDocument().getElementsByTagName(
                    "MensajeISOSocketSalida").item(0);

            return elem;

        } catch (Exception ex) {

            StringBuffer strBuf = new StringBuffer();

            String enc = "UTF-8";

            strBuf
                    .append("<?xml version='"
                            + "1.0' encoding='"
                            + enc
                            + "' ?>"
                            + "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");

            strBuf.append("<codigoError>");

            // On error codigoError holds the exception class name and mensajeISO is left empty.
            strBuf.append(ex.getClass().getName());

            strBuf.append("</codigoError>");

            strBuf.append("<estado>ERROR</estado>");

            strBuf.append("<mensajeError>");

            strBuf.append(StringEscapeUtils.escapeXml(" ---------- " + ex.getMessage() + " - "
                    + ex.toString()));

            strBuf.append("</mensajeError>");

            strBuf.append("<mensajeISO>");

            strBuf.append("</mensajeISO>");

            strBuf.append("</MensajeISOSocketSalida>");

            DOMParser parser = new DOMParser();

            parser.setValidationMode(0);

            parser.parse(new InputSource(new StringReader(strBuf
                    .toString())));

            elem = (Element) parser.getDocument().getElementsByTagName(
                    "MensajeISOSocketSalida").item(0);

            ex.printStackTrace();

        }

        return elem;

    }

    @Override
    public Element executeInboundRequest(InputStream in) throws Exception {
        // Returns null; only the outbound direction is implemented here.
        return null;
    }

    public void executeInboundReply(Element payLoad, OutputStream out)
            throws Exception {

    }

}
