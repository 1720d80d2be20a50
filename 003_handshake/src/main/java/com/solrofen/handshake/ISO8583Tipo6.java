package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import oracle.tip.adapter.socket.SocketLogger;
import oracle.tip.adapter.socket.test.PrintNode;
import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ISO8583Tipo6 implements ICustomParser{

	public Element executeOutbound(InputStream in, OutputStream out, Element payLoad) throws Exception {

        Element elem = null; 
        
        try {
        	SocketLogger.logDebug(PrintNode.printNode(payLoad));
            
            String trama = payLoad.getFirstChild().getNodeValue();
        	String header = "";
			NodeList nl = payLoad.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				
				// The last mensajeISO child wins. Without one, the first child's text is used.
				if ("mensajeISO".equals(nl.item(i).getNodeName())) {			
					trama = nl.item(i).getFirstChild().getNodeValue();
				}
			}
			trama = header + trama;
			trama = StringEscapeUtils.unescapeXml(trama);
			// Each pair of hex digits becomes one char from 0 to 255, so the ISO-8859-1 encoding
			// below turns every char into exactly one byte.
			trama = stringHex(trama);

			// The length sent counts the message bytes plus the five header bytes but not the
			// two-byte prefix itself, so a 10-byte message gives 15 and a 17-byte buffer.
			int tramaLength = trama.getBytes("ISO-8859-1").length + 5;

			byte[] tramaBinary = trama.getBytes("ISO-8859-1");

			byte[] msgData = new byte[(tramaLength + 2)];

			// two-byte length prefix, then a five-byte header before the message
			msgData[0] = (byte) (tramaLength / 256);
			// The length is split big-endian, so 300 is sent as 0x01, 0x2C. Lengths above 65535 do
			// not fit and wrap.
			msgData[1] = (byte) (tramaLength % 256);

			msgData[2] = 0x60;
			msgData[3] = 0x00;
			msgData[4] = 0x00;
			msgData[5] = 0x00;
			msgData[6] = 0x06;

			for (int i = 0; i < tramaBinary.length; i++) {
				msgData[i + 7] = tramaBinary[i];
			}
        	
        	out.write(msgData);
        	
        					
					
			DataInputStream din = new DataInputStream(in);
			byte[] nrOfRecs = new byte[2];
			din.readFully(nrOfRecs);
			// The reply length also counts its five header bytes, so the body read is that length
			// minus five. A length under five makes the array size negative and ends in the error
			// reply.
			int iNrOfRecs = Integer.valueOf(hexString(nrOfRecs), 16);
			byte[] tpdu = new byte[5];
			din.readFully(tpdu);
			byte[] message = new byte[(iNrOfRecs - 5)];
			din.readFully(message);
            
        
	        StringBuffer strBuf = new StringBuffer();
	        String enc = "UTF-8";
	        strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
	                      "<MensajeISOSocketSalida xmlns='http://www.solrofen.com" + 
	                      "/MensajeISOSocket'>");
	        
	        strBuf.append("<codigoError>0" + "</codigoError>");
	        strBuf.append("<estado>EXITO</estado>");
	        strBuf.append("<mensajeError>" + "" + "</mensajeError>");
	        strBuf.append("<mensajeISO>" + StringEscapeUtils.escapeXml(hexString(message)) + "</mensajeISO>");
	        strBuf.append("</MensajeISOSocketSalida>");
	        
	        DOMParser parser = new DOMParser();        
	        parser.setValidationMode(0);
	        parser.parse(new InputSource(new StringReader(strBuf.toString())));
	        elem =
	                (Element) parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
        } 	catch (Exception ex) {
	        
	        // Any failure, including a stream that ends before a full read, yields an ERROR
	        // element instead of an exception, with the exception class name in codigoError.
	        StringBuffer strBuf = new StringBuffer();
	        String enc = "UTF-8";
	        strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
	                      "<MensajeISOSocketSalida xmlns='http://www.solrofen.com" + 
	                      "/MensajeISOSocket'>");
	        
	        strBuf.append("<codigoError>" + ex.getClass().getName() + "</codigoError>");
	        strBuf.append("<estado>ERROR</estado>");
	        strBuf.append("<mensajeError>" + StringEscapeUtils.escapeXml("----- " + ex.getMessage() + " - " + ex.toString()) + 
	                      "</mensajeError>");
	        strBuf.append("<mensajeISO></mensajeISO>");
					  
	        strBuf.append("</MensajeISOSocketSalida>");
	        
	        DOMParser parser = new DOMParser();        
	        parser.setValidationMode(0);
	        parser.parse(new InputSource(new StringReader(strBuf.toString())));
	        elem =
	                (Element) parser.getDocument().getElementsByTagName("MensajeISOSocketSalida").item(0);
	        SocketLogger.logDebug("Out elem:" + PrintNode.printNode(elem));
	        ex.printStackTrace();
        }
        SocketLogger.logDebug("Out elem:" + PrintNode.printNode(elem));
        return elem;
    }
	
	/**
	 * Input must have an even number of hex digits. An odd length or a non-hex pair throws.
	 */
	public static String stringHex(String trama) {
		StringBuilder stb = new StringBuilder();
		for (int i = 0; i < trama.length(); i += 2) {
			String str = trama.substring(i, i + 2);
			int val = Integer.parseInt(str, 16);
			stb.append((char) val);

		}
		return stb.toString();
	}
	
	public static String hexString(byte[] data) {
		String[] hexStrings = new String[256];
		for (int i = 0; i < 256; i++) {
			StringBuilder d = new StringBuilder(2);
			char ch = Character.forDigit((byte) i >> 4 & 0xF, 16);
			d.append(Character.toUpperCase(ch));
			ch = Character.forDigit((byte) i & 0xF, 16);
			d.append(Character.toUpperCase(ch));
			hexStrings[i] = d.toString();
		}

		StringBuilder d = new StringBuilder(data.length * 2);
		for (byte value : data) {
			// Masking turns the signed byte into an index from 0 to 255, so -1 becomes "FF".
			d.append(hexStrings[value & 0xFF]);
		}
		return d.toString();
	}
	
	

    /* (non-Javadoc)
     * @see oracle.tip.pc.services.translation.util.ICustomParser#executeInboundRequest(java.io.InputStream)
     */
    public Element executeInboundRequest(InputStream in) throws Exception {

        return null;
    }

    /* (non-Javadoc)
     * @see oracle.tip.pc.services.translation.util.ICustomParser#executeInboundReply(org.w3c.dom.Element, java.io.OutputStream)
     */
    public void executeInboundReply(Element payLoad, OutputStream out) throws Exception {

    }

}
