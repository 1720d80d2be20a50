/*
 * Sends a text message behind a four-digit ASCII decimal length and a trailing CRLF. It then reads
 * a reply that starts with the same kind of length and returns that reply in an XML envelope. In
 * both directions the length counts only the message bytes, not the four digits or the CRLF.
 * executeOutbound reports any exception as an envelope with estado ERROR, the exception class as
 * codigoError and its message as mensajeError.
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

public class ISO8583CNT implements ICustomParser
{

  public ISO8583CNT()
  {
    super();
  }

  public Element executeOutbound(InputStream in, OutputStream out,
                                  Element payLoad)
    throws Exception
  {
        Element elem = null;
        try {
          String trama = payLoad.getFirstChild().getNodeValue();

            NodeList nl = payLoad.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                // Takes the first mensajeISO child; if there is none, the payload's first child
                // value is used.
                if ("mensajeISO".equals(nl.item(i).getNodeName())) {
                    trama = nl.item(i).getFirstChild().getNodeValue();
                    break;
                }
            }
            // four-digit zero-padded length prefix in ASCII
            String tam = String.format("%4d", StringEscapeUtils.unescapeXml(trama).getBytes().length).replace(" ", "0");
            // Example: a 57-byte message gets tam "0057", made from the space-padded "  57".
            // Unescaping after the digits are prepended leaves them unchanged and produces the
            // same message bytes that were counted.
            trama = StringEscapeUtils.unescapeXml(tam + trama);
            int tamanio = trama.getBytes().length;
            byte[] msgData = new byte[tamanio];
            for (int i = 0; i < trama.getBytes().length; i++) {
                msgData[i] = trama.getBytes()[i];
            }

            // The CRLF goes after the counted message and is not included in the length.
            out.write((new String(msgData) + "\r\n").getBytes());

            DataInputStream din = new DataInputStream(in);
            byte nrOfRecs[] = new byte[4];
            din.readFully(nrOfRecs);

            // The reply's first four bytes are read as decimal text; a non-digit makes parseInt
            // throw, which ends in the error envelope.
            tam = new String(nrOfRecs, "UTF-8");
            int iNrOfRecs = Integer.parseInt(tam);

                  // The reply length covers only the body, so exactly iNrOfRecs bytes follow the
                  // four digits.
                  byte message[] = new byte[iNrOfRecs];
                  din.readFully(message);


                  StringBuffer strBuf = new StringBuffer();
                  String enc = "UTF-8";
                  strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" + "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");

                  strBuf.append("<codigoError>");
                  strBuf.append("0");
                  strBuf.append("</codigoError>");

                  strBuf.append("<estado>");
                  strBuf.append("EXITO");
                  strBuf.append("</estado>");

                  strBuf.append("<mensajeError>");
                  strBuf.append("");
                  strBuf.append("</mensajeError>");

                  strBuf.append("<mensajeISO>");
                  // Unlike the request, the reply body is decoded explicitly as UTF-8.
                  strBuf.append(StringEscapeUtils.escapeXml(new String(message, enc)));
                  strBuf.append("</mensajeISO>");
                  strBuf.append("</MensajeISOSocketSalida>");
                  DOMParser parser = new oracle.xml.parser.v2.DOMParser();
                  parser.setValidationMode(0);
                  parser.parse(new InputSource(new StringReader(strBuf.toString())));
                  elem = (Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
                  return elem;
      } catch (Exception ex) {
          StringBuffer strBuf = new StringBuffer();
          String enc = "UTF-8";
          strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" + "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");

          strBuf.append("<codigoError>");
          strBuf.append(ex.getClass().getName());
          strBuf.append("</codigoError>");

          strBuf.append("<estado>");
          strBuf.append("ERROR");
          strBuf.append("</estado>");

          strBuf.append("<mensajeError>");
          // Only getMessage() is reported here, because the class name is already in codigoError.
          strBuf.append(StringEscapeUtils.escapeXml(ex.getMessage()));
          strBuf.append("</mensajeError>");

          strBuf.append("<mensajeISO>");
          strBuf.append("");
          strBuf.append("</mensajeISO>");
          strBuf.append("</MensajeISOSocketSalida>");
          DOMParser parser = new oracle.xml.parser.v2.DOMParser();
          parser.setValidationMode(0);
          parser.parse(new InputSource(new StringReader(strBuf.toString())));
          elem = (Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
          ex.printStackTrace();
      }
      return elem;
  }

  /**
   * Returns null; no inbound requests are handled.
   */
  public Element executeInboundRequest(InputStream in) throws Exception
  {
    return null;
  }

  /**
   * Writes nothing to out.
   */
  public void executeInboundReply(Element payLoad, OutputStream out) throws Exception
  {
      
  }    
    
}
