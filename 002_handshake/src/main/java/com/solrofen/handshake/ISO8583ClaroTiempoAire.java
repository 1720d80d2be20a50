/*
 * Exchanges one encrypted frame with a remote peer and returns the reply as XML. executeOutbound
 * takes the frame text and the key from the payload, encrypts the frame with ClaroCipher, writes
 * it after four ASCII length digits, then reads a four-digit length and that many bytes, decrypts
 * them with the same key and wraps the result in nested parametro elements. A failure at any step
 * returns a parametro element with an error marker instead of throwing. The static helpers convert
 * between hex text and characters or bytes, and main runs one exchange over a socket.
 */
package com.solrofen.handshake;

import com.solrofen.cipher.claro.ClaroCipher;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.tip.adapter.socket.test.PrintNode;
import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ISO8583ClaroTiempoAire implements ICustomParser {

	public ISO8583ClaroTiempoAire() {
		super();
	}

	public Element executeOutbound(InputStream in, OutputStream out,
			Element payLoad) throws Exception {
		Element elem = null;
		String trama = "";
		String msgStrDec = null;
		
		String llave_str = "";
		byte[] msgData = null;
		byte[] msgEnc = null;
		byte[] msgDec = null;
		try {
			// Expects the frame text as the first child of the payload's first element and the key
			// as the second child node; whitespace text nodes between the elements would shift
			// these positions.
			trama = payLoad.getFirstChild().getFirstChild().getNodeValue();  
			
			llave_str = payLoad.getChildNodes().item(1).getTextContent();
			
			// The header counts plaintext bytes in the IBM863 charset, not the encrypted bytes
			// that follow it.
			int tramaLength = trama.getBytes("IBM863").length;
			
			byte[] tramaBinary = trama.getBytes("IBM863");
			
			int residuo = 0;
            			
			msgEnc = ClaroCipher.encrypt(tramaBinary, llave_str);
			
			msgData = new byte[msgEnc.length + 4];
			
			// Adding 48 turns each digit into its ASCII character, so a length of 1234 gives
			// '1','2','3','4'; only lengths up to 9999 fit in four digits.
			msgData[0] = (byte) (tramaLength / 1000 + 48);
			
			residuo = tramaLength % 1000;
			
			msgData[1] = (byte) (residuo / 100 + 48);
			
			residuo = residuo % 100;
			
			msgData[2] = (byte) (residuo / 10 + 48);
			
			residuo = residuo % 10;
			
			msgData[3] = (byte) (residuo + 48);
			
			
			for (int i = 4; i < msgEnc.length + 4; i++) {
				msgData[i] = msgEnc[i - 4];
			}
			
			out.write(msgData);
			// los 4 bytes (digitos ASCII) indicando el tamaño del mensaje
			DataInputStream din = new DataInputStream(in);
			byte[] nrOfRecs = new byte[4];
			din.readFully(nrOfRecs);
			
			// Reverses the digit encoding, so "0150" becomes 150.
			int iNrOfRecs = ((nrOfRecs[0] - 48) * 1000);
			
			iNrOfRecs += ((nrOfRecs[1] - 48) * 100);
			
			iNrOfRecs += ((nrOfRecs[2] - 48) * 10);
			
			iNrOfRecs += ((nrOfRecs[3] - 48) * 1);
			
			// A header of "0000" is reported through the catch block as no reply from the
			// provider.
			if (iNrOfRecs <= 0)
			{
				throw new Exception("NO SE PUDO OBTENER RESPUESTA DEL PROVEEDOR");
			}
			byte[] message = new byte[iNrOfRecs];
			din.readFully(message);
			// Decoded with the platform default charset and trimmed, then re-encoded in IBM863 for
			// decryption.
			msgStrDec = new String(message).trim();
			
			msgDec = ClaroCipher.decrypt(msgStrDec.getBytes("IBM863"), llave_str);
			StringBuffer strBuf = new StringBuffer();
			String enc = "UTF-8";
			strBuf.append("<?xml version='"
					+ "1.0' encoding='" + enc + "' ?>"
					+ "<parametro xmlns=\"http://www.solrofen.com/ClaroTcpHandler\">");
			strBuf.append("<parametro>");
			// Keeps letters, digits, '&', '=', ')' and the range '(' to '.', dropping every other
			// character, then escapes '&' so the key=value pairs parse as XML.
			strBuf.append(new String(msgDec).replaceAll("[^a-zA-Z0-9&=)(-.]","").replaceAll("&", "&amp;"));
			strBuf.append("</parametro>");
			strBuf.append("</parametro>");
			DOMParser parser = new DOMParser();
			parser.setValidationMode(0);
			parser.parse(new InputSource(new StringReader(strBuf
					.toString())));
			// Matches come in document order, so item(0) is the outer parametro, which holds the
			// text in its inner parametro child.
			elem = (Element) parser.getDocument().getElementsByTagName(
					"parametro").item(0);
			return elem;
		} catch (Exception ex) {
			ex.printStackTrace();
			StringBuffer strBuf = new StringBuffer();
			String enc = "UTF-8";
			strBuf.append("<?xml version='"
					+ "1.0' encoding='" + enc + "' ?>"
					+ "<parametro xmlns=\"http://www.solrofen.com/ClaroTcpHandler\">");
			// The error reply keeps the same outer element, with -1 in an error child ahead of the
			// escaped exception message.
			strBuf.append("<error>-1</error>");
			strBuf.append("<parametro>");
			strBuf.append(StringEscapeUtils.escapeXml(ex.getMessage()));
			strBuf.append("</parametro>");
			strBuf.append("</parametro>");
			DOMParser parser = new DOMParser();
			parser.setValidationMode(0);
			parser.parse(new InputSource(new StringReader(strBuf
					.toString())));
			elem = (Element) parser.getDocument().getElementsByTagName(
					"parametro").item(0);
			ex.printStackTrace();
			return elem;
		} finally {
			msgStrDec = null;
			msgData = null;
			msgEnc = null;
			msgDec = null;
		}
	}

	public Element executeInboundRequest(InputStream inputStream) {
		return null;
	}

	public void executeInboundReply(Element element, OutputStream outputStream) {

	}
	
	/**
	 * Each pair of hex digits becomes one char, so "4142" gives "AB"; an odd-length input throws
	 * on the last substring.
	 */
	public static String stringHex(String trama) {
	 StringBuilder stb = new StringBuilder();
	 for (int i = 0; i < trama.length(); i += 2) 
	 {
	     String str = trama.substring(i, i + 2);
		 int val = Integer.parseInt(str, 16);
	     stb.append((char) val);
	 }
	 return stb.toString();
	}
	
	public static String hexString(byte[] b) {
	 // Rebuilds the 256-entry table of uppercase two-digit hex strings on each call; masking with
	 // 0xFF maps negative bytes to slots 128..255, so {0x0A, (byte) 0xFF} gives "0AFF".
	 String[] hexStrings = new String[256];
	 for ( int i = 0; i < 256; i++ ) {
		 StringBuilder d = new StringBuilder(2);
		 char ch = Character.forDigit(((byte) i >> 4) & 0xF, 16);
		 d.append(Character.toUpperCase(ch)); // "0123456789ABCDEF"
		 ch = Character.forDigit((byte) i & 0xF, 16);
		 d.append(Character.toUpperCase(ch)); // "0123456789ABCDEF"
		 hexStrings[i] = d.toString();
	 }
	 StringBuilder d = new StringBuilder(b.length * 2);
	 for ( byte aB : b ) {
	     d.append(hexStrings[aB & 0xFF]);
	 }
	 return d.toString();
	}
	
	public static void main(String[] args) throws Exception {
		 String s = "<parametro xmlns=\"http://www.solrofen.com/ClaroTcpHandler\"><parametro>CODMSG=22&amp;NUMTRAN=105838379&amp;VALOR=10.00&amp;TELEFONO=0999999999&amp;CANAL=VEN</parametro><llave nombre=\"llaveCompraTiempoAire\">00000000</llave></parametro>";
		 InputStream sbis = new StringBufferInputStream(s);
		 DocumentBuilderFactory b = DocumentBuilderFactory.newInstance();
		 b.setNamespaceAware(false);
		 DocumentBuilder db = b.newDocumentBuilder();
		 Document doc = db.parse(sbis);
		 // Connects to a fixed host and port and prints the element returned for the sample
		 // payload.
		 Socket miSocket = new Socket("127.0.0.1", 20006);
		 Element out = new ISO8583ClaroTiempoAire().executeOutbound(miSocket.getInputStream(), miSocket.getOutputStream(), doc.getDocumentElement());
		 System.out.println(PrintNode.printNode(out));
	 }
}
