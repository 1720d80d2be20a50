/*
 * Sends a hex-encoded ISO 8583 message over an open stream pair and returns the reply as an XML
 * element. executeOutbound takes the optional header and message text from the payload and joins
 * them. It unescapes them, turns the hex digits into raw bytes with stringHex, puts a two-byte
 * big-endian length in front and writes the frame. It then reads a two-byte length and that many
 * reply bytes, renders them as uppercase hex with hexString, and wraps them in a
 * MensajeISOSocketSalida element marked EXITO. Any exception in these steps yields the same
 * element marked ERROR instead of being thrown.
 */
package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ISO8583PagoTarjeta implements ICustomParser{
    
    /**
     * Only the outbound exchange is implemented: the inbound request returns null and the inbound
     * reply writes nothing.
     */
    @Override
    public Element executeInboundRequest(InputStream inputStream) throws Exception {
        return null;
    }

    @Override
    public void executeInboundReply(Element elmnt, OutputStream outputStream) throws Exception {
    }

    @Override
    public Element executeOutbound(InputStream inputStream, OutputStream outputStream, Element payLoad) throws Exception {
        Element elem = null;
        try {
            System.setProperty("file.encoding", "ISO-8859-1");

            System.out.println("DevA default Charset="+Charset.defaultCharset());

            // The payload's first child text is the fallback when there is no mensajeISO child;
            // with several mensajeISO or header children, the last one seen wins because the loop
            // never stops early.
            String trama = payLoad.getFirstChild().getNodeValue();
            String header = "";
            NodeList nl = payLoad.getChildNodes();
            for (int i=0; i < nl.getLength(); i++){
              if ("mensajeISO".equals(nl.item(i).getNodeName()))
                trama = nl.item(i).getFirstChild().getNodeValue();
              if ("header".equals(nl.item(i).getNodeName())) {
                header = nl.item(i).getFirstChild().getNodeValue();                              
              }
            }
            
            // The header is hex as well, so it is prepended before decoding and becomes the front
            // of the same frame.
            trama = header + trama;
            System.out.println("DevA header + trama length="+trama.length());
            trama = StringEscapeUtils.unescapeXml(trama);
            System.out.println("DevA StringEscapeUtils trama length="+trama.length());
            //Se adapta la trama a nivel Hexadecimal
            trama=stringHex(trama);
            System.out.println("DevA stringHex length="+trama.length());
          
            int tramaLength = trama.getBytes("ISO-8859-1").length;
            System.out.println("DevA tramaLength="+tramaLength);

            byte[] msgData = new byte[tramaLength + 2];

            // Big-endian length that does not count the two prefix bytes: 300 bytes give 0x01,
            // 0x2C. Values above 65535 wrap and no longer match the frame.
            msgData[0] = (byte) (tramaLength / 256);
            msgData[1] = (byte) (tramaLength % 256);

            
            for (int i1 = 0; i1 < trama.length(); i1++)
                msgData[i1 + 2] = trama.getBytes("ISO-8859-1")[i1];

            //enviar mensaje
            outputStream.write(msgData);
            
          //leer respuesta
          DataInputStream din = new DataInputStream(inputStream);
          byte[] nrOfRecs = new byte[2];
          din.readFully(nrOfRecs);
          int iNrOfRecs;
          // Rebuilds the reply length from two unsigned bytes: 0x01 0x2C gives 44 + 256 = 300.
          // Adding 256 to a negative low byte works the same as masking it with 0xff.
          if (nrOfRecs[1] < 0)
              iNrOfRecs = nrOfRecs[1] + 256;
          else
              iNrOfRecs = nrOfRecs[1];
          iNrOfRecs += (nrOfRecs[0] & 0xff) * 256;
          
          // Two unsigned bytes can't be negative, so only a zero length gets here; the catch below
          // records this exception's class name in codigoError.
          if(iNrOfRecs<=0)
            throw new SocketTimeoutException("ERROR EN TRAMA TAMA\ufffdO CERO");  
            
          byte[] message = new byte[iNrOfRecs];
          din.readFully(message);

          StringBuffer strBuf = new StringBuffer();
          String enc = "UTF-8";
          strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                        "<MensajeISOSocketSalida xmlns='http://www.bank.example/MensajeISOSocket'>");
          strBuf.append("<codigoError>0</codigoError>");
          strBuf.append("<estado>EXITO</estado>");
          strBuf.append("<mensajeError></mensajeError>");
          strBuf.append("<mensajeISO>");
          // Reply bytes come back as uppercase hex text, two characters per byte, in the same form
          // the caller sent.
          strBuf.append(StringEscapeUtils.escapeXml(hexString(message)));
          strBuf.append("</mensajeISO>");
          strBuf.append("</MensajeISOSocketSalida>");

          // The XML is built as text and parsed back so the caller receives a DOM element; the
          // root tag here must match the name passed to getElementsByTagName.
          DOMParser parser = new DOMParser();
          parser.setValidationMode(0); // sin validación
          parser.parse(new InputSource(new StringReader(strBuf.toString())));

          elem = (Element) (parser.getDocument().getElementsByTagName("MensajeISOSocketSalida")).item(0);

          msgData = null;
          message = null;
          nrOfRecs = null;
        } catch (Exception ex) {
          // Same root and children as the success path, so callers tell outcomes apart by estado;
          // mensajeISO stays empty.
          StringBuffer strBuf = new StringBuffer();
          String enc = "UTF-8";
          strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                        "<MensajeISOSocketSalida xmlns='http://www.bank.example/MensajeISOSocket'>");
          strBuf.append("<codigoError>");
          strBuf.append(ex.getClass().getName());
          strBuf.append("</codigoError>");
          strBuf.append("<estado>ERROR</estado>");
          strBuf.append("<mensajeError>");
          strBuf.append(StringEscapeUtils.escapeXml(" ---------- "+ex.getMessage()+" - "+ex.toString()));
          strBuf.append("</mensajeError>");
          strBuf.append("<mensajeISO></mensajeISO>");
          strBuf.append("</MensajeISOSocketSalida>");

          DOMParser parser = new DOMParser();
          parser.setValidationMode(0); // sin validación
          parser.parse(new InputSource(new StringReader(strBuf.toString())));

          elem = (Element) (parser.getDocument().getElementsByTagName("MensajeISOSocketSalida")).item(0);
          ex.printStackTrace();
        }
         return elem;
    }
    /**
     * Needs an even number of hex digits: an odd count makes substring overrun and a non-hex pair
     * makes parseInt throw, and both end in executeOutbound's catch.
     */
    private String stringHex(String trama) {
      StringBuilder stb = new StringBuilder();
          for( int i = 0; i < trama.length(); i = i + 2 ) {
              String str = trama.substring( i, i + 2 );
              int val = Integer.parseInt(str, 16);
            stb.append( (char) val);
          }
         return stb.toString();
    }
    /**
     * Builds a 256-entry table of two-digit uppercase hex strings, then looks up each byte through
     * value & 0xFF so that negative bytes use slots 128..255.
     */
    public static String hexString(byte[] b) {
      // gotta make all the hex out of this
      
      String[] hexStrings = new String[0xFF + 1];
      for (int i = 0; i <= 0xFF; i++) {
        StringBuilder d = new StringBuilder(2);
        // For i from 128 up, the cast gives a negative byte, yet after the sign-extended shift, &
        // 0xF still leaves the high nibble: 0xAB becomes -85, then -6, then 0xA.
        char ch = Character.forDigit( ( (byte) i >> 4) & 0xF, 16);
        d.append(Character.toUpperCase(ch));
        ch = Character.forDigit( (byte) i & 0xF, 16);
        d.append(Character.toUpperCase(ch));
        hexStrings[i] = d.toString();
      }
      StringBuilder d = new StringBuilder(b.length * 2);
      for (byte value : b)
        d.append(hexStrings[value & 0xFF]);
      return d.toString();
   }
}
