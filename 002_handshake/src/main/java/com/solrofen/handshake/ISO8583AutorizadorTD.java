/*
 * Builds a binary request frame from the payload, sends it, and returns the decoded reply as an
 * XML element. The mensajeISO text keeps its four leading characters and the bytes after the
 * bitmap as text, but its hex bitmap is packed into raw bytes. A field 127 block is then appended,
 * built from the serialized field127 element plus length prefixes and eight fixed packed bytes.
 * The reply is unpacked the opposite way, cut after the CARD_MANAGEMENT marker and wrapped by
 * generarMensajeSalida. Failures give codigoError 6 with the debug trail collected in strBufDebug.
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
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

public class ISO8583AutorizadorTD implements ICustomParser {

        public ISO8583AutorizadorTD() {
            super();
        }

        /**
         * Realiza la comunicacion opcion longitud
         */
        public Element executeOutbound(InputStream in, OutputStream out, Element payLoad) throws Exception {

            Element elem = null;
            String trama = null;
            String field_127_tmp = null;
            StringBuffer strBufDebug = new StringBuffer();
            try {

                int bitmap_len = 16;
                String bitmap_hex = "";
                trama = payLoad.getFirstChild().getNodeValue();
                
                NodeList nl = payLoad.getChildNodes();
                boolean mensajeiso = false;
                for (int i = 0; i < nl.getLength(); i++) {
                    // Only the first mensajeISO child is used, because the flag blocks later
                    // matches.
                    if ("mensajeISO".equals(nl.item(i).getNodeName()) && mensajeiso == false) {                            
                           trama = nl.item(i).getFirstChild().getNodeValue();
                           mensajeiso = true;
                    }
                        
                    // The whole field127 element, tags included, is serialized without an XML
                    // declaration and wrapped; the loop stops at the first such element.
                    if ("field127".equals(nl.item(i).getNodeName())) {
                           DOMImplementationLS lsImpl = (DOMImplementationLS) nl.item(i).getOwnerDocument().getImplementation()
                              .getFeature("LS", "3.0");
                           LSSerializer serializer = lsImpl.createLSSerializer();
                           serializer.getDomConfig().setParameter("xml-declaration", false);
                           String str = serializer.writeToString(nl.item(i));
                                                               
                            field_127_tmp = "<CardManagementUpdateLoad>"+str+"</CardManagementUpdateLoad>";
                           
                            break;
                    }
                }
                
                byte[] data = new byte[128];
                byte b2[] = new byte[128];
                String field_127 = "00037234Postilion:CardManagementUpdateLoad";
                        // Removes every occurrence of this fixed literal from the message text
                        // before the rebuilt block is appended.
                        trama=trama.replace(field_127, "");
                        field_127="234Postilion:CardManagementUpdateLoad3";                        
                        // Packs 16 hex digits into 8 raw bytes that sit between the six-digit
                        // length and the text of the block.
                        b2 = convertirAsciiToBcd("0000040000000000", 16);
                        // Adds a three-digit zero-padded length before the wrapped XML: 85
                        // characters gives 085. Because %3s only sets a minimum width, 1000 or
                        // more characters gives four digits.
                        field_127= field_127 + String.format("%3s", field_127_tmp.trim().length()).replace(" ", "0")+field_127_tmp;
                        // Five-digit zero-padded length of the whole text so far, placed in front
                        // of it on the next line.
                        String field_127_len = String.format("%5s", field_127.trim().length()).replace(" ", "0");
                        field_127= field_127_len+field_127; 
                        
                // Buffer layout is a six-digit length, then 8 packed bytes, then the text; the
                // sizes follow that layout.
                byte field_127_b[] = new byte[field_127.length()+8+6] ;
                // This length covers the 8 packed bytes and the text but not its own six digits.
                field_127_len = String.format("%6s", field_127.trim().length()+8).replace(" ", "0");
                int indice_127=0;
                System.arraycopy(field_127_len.getBytes(), 0, field_127_b, 0, field_127_len.getBytes().length);
                indice_127=indice_127+field_127_len.length();
                        
                System.arraycopy(b2, 0, field_127_b, indice_127, b2.length);
                indice_127=indice_127+b2.length;
                        b2 = null;
                System.arraycopy(field_127.getBytes(), 0, field_127_b, indice_127, field_127.getBytes().length);
                indice_127=indice_127+field_127.getBytes().length;
                        
                      
                
                
                        // Reads the first hex digit after the four-character type. A value above 7
                        // means the top bit of the first bitmap byte is set, and then 32 hex
                        // digits (16 bytes) are packed instead of 16.
                        if (Integer.parseInt(trama.substring(4, 5), 16) > 7)
                            bitmap_len = 32;
                                                
                        // Each pair of bitmap hex digits shrinks to one byte. For example, 100
                        // text bytes with a 16-digit bitmap plus a 145-byte block gives 100 + 145
                        // - 8 = 237.
                        int tamanio = trama.getBytes().length+field_127_b.length - (bitmap_len / 2);
                        byte[] msgData = new byte[tamanio + 2];
                        //Agrege Header
                        msgData[0] = (byte)(tamanio / 256);
                        msgData[1] = (byte)(tamanio % 256);
                        // j is pre-incremented, so the first byte lands at index 2, after the
                        // length prefix.
                        int j = 1;
                        for (int i = 0; i < trama.getBytes().length; i++) {

                            j++;
                            // At index 4 the bitmap is packed in place. i jumps so the loop
                            // resumes at the first character after the bitmap. With 16 digits the
                            // bytes fill msgData[6..13] and j ends at 13, so the next byte goes to
                            // 14.
                            if (i == 4) {
                                    bitmap_hex = trama.substring(i, i+bitmap_len);
                                    data = convertirAsciiToBcd(bitmap_hex, bitmap_len);
                                    System.arraycopy(data, 0, msgData, j, data.length);
                                    
                                    i = i - 1 + bitmap_len;
                                    
                                    j = (j - 1)+ (bitmap_len / 2);

                            }else{

                                // Copies byte i of the default-charset encoding of the message
                                // text.
                                msgData[j] = trama.getBytes()[i];
                            }                            
                        }                              
                        // The block starts right after the last byte written, at j+1.
                        System.arraycopy(field_127_b, 0, msgData, j+1, field_127_b.length);
                        field_127_b=null;
                        out.write(msgData);
                        data = null;
                        msgData=null;
                        
                        strBufDebug.append("<br/> Mensaje enviado");
                        String msgType = "";
                        String messageAscii = "";
                        String inMsgHex = "";

                        DataInputStream din = new DataInputStream(in);
                        byte[] nrOfRecs = new byte[2];
                        din.readFully(nrOfRecs);
                        // The two bytes become four hex digits read as an unsigned number, so 0x01
                        // 0x2C gives 012C = 300. A zero length leaves message empty, and the
                        // substring below then throws into the catch.
                        int iNrOfRecs =  Integer.valueOf(hexString(nrOfRecs), 16);

                        nrOfRecs=null;
                        strBufDebug.append("<br/> Longitud de trama in -> " + iNrOfRecs);
                        

                        byte[] message = new byte[iNrOfRecs];

                        din.readFully(message);

                        inMsgHex = hexString(message);
                        // The first 4 bytes (8 hex digits) become the four-character message type.
                        msgType = convertHexToString(inMsgHex.substring(0, 8));
                        
                        bitmap_len = 16;
                        // %02x formats a negative byte as its unsigned value, so 0xC8 gives c8. A
                        // leading digit above 7 again selects the 16-byte bitmap.
                        if (Integer.parseInt(String.format("%02x", message[4]).substring(0, 1), 16) > 7)
                            bitmap_len = 32;                        
                        byte[] inBitmap = new byte[(bitmap_len / 2)];
                        System.arraycopy(message, 4, inBitmap, 0, bitmap_len / 2);
                        bitmap_hex = hexString(inBitmap);
                        inBitmap=null;
                        
                        int restMessageLen = message.length - 4 - (bitmap_len / 2);
                        byte[] messageTmp = new byte[restMessageLen];
                        // Copies all but the last 40 bytes after the bitmap, leaving the final 40
                        // entries of messageTmp as zero; a remainder shorter than 40 makes the
                        // copy throw into the catch.
                        System.arraycopy(message, 4+(bitmap_len / 2), messageTmp, 0, messageTmp.length-40);
                        
                        message = null;

                        // The hex round trip maps each byte to the character with the same value,
                        // 0 to 255.
                        messageAscii = convertHexToString(hexString(messageTmp));
                        // The reply is rebuilt as text: type characters, then the bitmap as hex
                        // digits, then the body.
                        messageAscii = msgType + bitmap_hex + messageAscii;

                        messageTmp = null;
                        
                        int indfin = messageAscii.indexOf("CARD_MANAGEMENT");
                        if (indfin < 0)
                            throw new Exception("RESPUESTA SIN CARD_MANAGEMENT");
                        // Keeps the text up to and including the 15-character marker and drops
                        // everything after it.
                        messageAscii =  messageAscii.substring(0, indfin+15);
                       
                        // The debug text goes in unescaped, so its <br/> markers become empty
                        // child elements of mensajeError.
                        StringBuffer strBuf = generarMensajeSalida("0", "OK", strBufDebug.toString(),
                                                                   StringEscapeUtils.escapeXml(messageAscii));
                        
                        DOMParser parser = new DOMParser();
                        parser.setValidationMode(0);
                        parser.parse(new InputSource(new StringReader(strBuf.toString())));
                        elem =
                                (Element)parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);

                        return elem;

                } catch (Exception ex) {
                        
                    strBufDebug.append("<br/> Exception: " + ex.getClass().getName());

                    // The exception text is escaped because the debug trail is later inserted
                    // without escaping.
                    strBufDebug.append("<br/> Exception Message: " +
                                        StringEscapeUtils.escapeXml(ex.getMessage() + " - " + ex.toString()));
                    StringBuffer strBuf = generarMensajeSalida("6", "Error", strBufDebug.toString(), "");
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
         * Concatenates the four values into the response document without escaping, so callers
         * must escape any text that may hold markup characters.
         */
        private StringBuffer generarMensajeSalida(final String codigoError, final String estado,
                                                  final String mensajeError, final String mensajeISO) {
            StringBuffer strBuf = new StringBuffer();
            String enc = "UTF-8";
            strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                "<MensajeISOSocketSalida xmlns='http://www.solrofen.com/MensajeISOSocket'>");
            strBuf.append("<codigoError>");
            strBuf.append(codigoError);
            strBuf.append("</codigoError>");
            strBuf.append("<estado>");
            strBuf.append(estado);
            strBuf.append("</estado>");
            strBuf.append("<mensajeError>");
            strBuf.append(mensajeError);
            strBuf.append("</mensajeError>");
            strBuf.append("<mensajeISO>");
            strBuf.append(mensajeISO);
            strBuf.append("</mensajeISO>");
            strBuf.append("</MensajeISOSocketSalida>");
            return strBuf;
        }

        /**
         * Packs pairs of hex digits into bytes, e.g. 8238 gives 0x82 and 0x38. It reads only the
         * first bitmap_len characters and throws NumberFormatException on a non-hex digit.
         */
        private byte[] convertirAsciiToBcd(String bitmap, int bitmap_len) {
            int ind = 0;
            int pos = 0;
            int j = 0;
            int posi = 0;
            byte[] b1 = new byte[bitmap_len / 2];
            while (ind < bitmap_len - 1) {
                pos = Integer.parseInt(bitmap.substring(ind, ind+1), 16);
                j = pos*16;
                ind++;
                pos = Integer.parseInt(bitmap.substring(ind, ind+1), 16);
                j = j+pos;
                b1[posi] = (byte)j;

                ind++;
                posi++;
            }
            return b1;
        }
        
        /**
         * Same pairing as the method above, but Character.digit returns -1 for a bad digit instead
         * of throwing, and an odd length throws on the last pair.
         */
        public byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) +
                                     Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        }
        
        /**
         * Two uppercase hex digits per byte, looked up in a 256-entry table rebuilt on each call;
         * masking with 0xFF turns -1 into index 255, FF.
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
         * Turns each hex pair into the character of that value; a trailing odd digit is ignored
         * because the loop needs two digits left.
         */
        public static String convertHexToString(String hex) {

          StringBuilder sb = new StringBuilder();

          //49204c6f7665204a617661 split into two characters 49, 20, 4c...
          for( int i=0; i<hex.length()-1; i+=2 ){

              //grab the hex in pairs
              String output = hex.substring(i, (i + 2));
              //convert hex to decimal
              int decimal = Integer.parseInt(output, 16);
              //convert the decimal to character
              sb.append((char)decimal);

          }         

          return sb.toString();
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
