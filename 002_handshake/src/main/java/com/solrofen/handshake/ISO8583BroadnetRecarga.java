/*
 * Sends a message given as hexadecimal text over a socket stream as raw bytes and returns the
 * reply as hexadecimal text in an XML envelope. executeOutbound turns the payload's mensajeISO
 * text into bytes with stringHex and frames it behind a two-byte length and a fixed five-byte
 * header. It then reads a reply framed the same way and converts its body back to hex with
 * hexString. In both directions the length counts the five header bytes but not the two length
 * bytes, and any failure becomes an envelope with estado ERROR.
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

public class ISO8583BroadnetRecarga implements ICustomParser
{

  public ISO8583BroadnetRecarga()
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
          String header = "";
          NodeList nl = payLoad.getChildNodes();
          for (int i = 0; i < nl.getLength(); i++) {
              if ("mensajeISO".equals(nl.item(i).getNodeName())) {
                  // There is no break, so when several mensajeISO children exist, the last one
                  // wins.
                  trama = nl.item(i).getFirstChild().getNodeValue();
              } 
          }
          // header is empty, so this leaves trama unchanged.
          trama = header + trama;
          trama = StringEscapeUtils.unescapeXml(trama);          
          // After this step each char holds one byte value from 0 to 255, and ISO-8859-1 encodes
          // each char back to exactly that byte.
          trama = stringHex(trama);
          
          // length prefix counts the 5-byte TPDU plus the message
          int tramaLength = trama.getBytes("ISO-8859-1").length + 5;
          byte[] tramaBinary = trama.getBytes("ISO-8859-1");
          // Example: 40 hex digits give 20 bytes, tramaLength 25, the prefix 0x00 0x19 and a
          // 27-byte frame.
          byte msgData[] = new byte[(tramaLength + 2)];
          msgData[0] = (byte)(tramaLength/256);
          msgData[1] = (byte)(tramaLength%256);          
          msgData[2] = (byte) Integer.parseInt("60",16);
          msgData[3] = (byte) Integer.parseInt("00",16);
          msgData[4] = (byte) Integer.parseInt("00",16);
          msgData[5] = (byte) Integer.parseInt("00",16);
          msgData[6] = (byte) Integer.parseInt("06",16);
          
          // Message bytes start at index 7, after the two length bytes and the five header bytes.
          for (int i = 0; i < tramaBinary.length; i++) {
              msgData[i + 7] = tramaBinary[i];
          }
          out.write(msgData);
          DataInputStream din = new DataInputStream(in);
          byte nrOfRecs[] = new byte[2];
          din.readFully(nrOfRecs);

        // The two length bytes become four hex digits that are parsed in base 16, which gives an
        // unsigned big-endian value; 0x00 0x2A becomes "002A", which is 42.
        int iNrOfRecs = Integer.valueOf(hexString(nrOfRecs), 16);
          byte tpdu[] = new byte[5];
          // The reply's five header bytes are read and discarded so that the next read starts at
          // the message body.
          din.readFully(tpdu);
          
          // A reply length under 5 makes this size negative; the allocation then throws, and the
          // error envelope is returned.
          byte message[] = new byte[iNrOfRecs-5];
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
          // The body is returned as upper-case hex, with two digits per byte.
          strBuf.append(StringEscapeUtils.escapeXml(hexString(message)));        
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
          strBuf.append(StringEscapeUtils.escapeXml("----- "+ex.getMessage() + " - " + ex.toString()));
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
    // converts a hex text into a string with one char per hex pair
    public static String stringHex (String trama) {
        StringBuilder stb = new StringBuilder ();
        String str = null;
        int val;
        // Reads two chars at a time, so "0A1F" gives chars 10 and 31. An odd-length input throws
        // StringIndexOutOfBoundsException on the last pair, and a non-hex pair throws
        // NumberFormatException; executeOutbound catches both.
        for (int i = 0; i<trama.length (); i+=2) {
            str = trama.substring (i,i+2);
            val = Integer.parseInt (str, 16);
            stb.append ((char)(val));
        }
        return stb.toString ();
    }
    // converts bytes into upper-case hex text
    public static String hexString(byte[] b) {
        // The 256-entry lookup table is rebuilt on every call.
        final String[] hexStrings = new String[256];
        for (int i = 0; i < 256; i++) {
            StringBuilder d = new StringBuilder(2);
            // The cast to byte makes values 128 to 255 negative, but masking the sign-extended
            // shift with 0xF still yields the right high nibble; for example 200 becomes "C8".
            char ch = Character.forDigit((byte) i >> 4 & 0xF, 16);
            d.append(Character.toUpperCase(ch));
            ch = Character.forDigit((byte) i & 0xF, 16);
            d.append(Character.toUpperCase(ch));
            hexStrings[i] = d.toString();
        }

        StringBuilder d = new StringBuilder(b.length * 2);
        for (byte value : b) {
            // value & 0xFF turns the signed byte into a table index from 0 to 255; an empty array
            // returns an empty string.
            d.append(hexStrings[value & 0xFF]);
        }
        return d.toString();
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
