/*
 * Exchanges a raw text request and reply with a key server over a stream pair and returns the
 * reply as an XML element. executeOutbound writes the payload's first child text and reads one
 * block of at most 100 bytes. It keeps the full trimmed reply only when it starts with "0000", and
 * otherwise keeps just its first four characters. armarNodoRespuesta wraps that string, or an
 * exception's message and class name, as the escaped text of a TramaTCPKeyServerOut element. main
 * runs the trailing-zero trimming on its own.
 */
package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;

import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TCPKeyServer implements ICustomParser {
    public TCPKeyServer() {
        super();
    }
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
            String trama = payLoad.getFirstChild().getNodeValue();
            // Written through PrintStream, so the text is encoded with the platform default
            // charset and sent without a length prefix.
            enviarRequestKeyServer(outputStream, trama);//enviar mensaje  
            String respuestaKeyServer = leerRespuestaKeyServer(inputStream);//leer respuesta 
            // A reply shorter than four characters makes substring throw, and the outer catch then
            // returns the exception text instead of a code.
            String codError = respuestaKeyServer.substring(0,4);  
            if(codError.equals("0000")){
                try{ 
                    respuestaKeyServer = respuestaKeyServer.trim();
                }catch(Exception ex){
                    respuestaKeyServer = codError;
                }
            }else{
                respuestaKeyServer = codError;
            }
            elem = armarNodoRespuesta(respuestaKeyServer);
        } catch (Exception ex) {// esta exepcion devuelve la respuesta de errorKeyServer
            elem = armarNodoRespuesta(ex.getMessage()+" "+ex.getClass().getName());
            ex.printStackTrace();
        }
        return elem;
    }
 
    private void enviarRequestKeyServer(OutputStream out, String trama){
        PrintStream pout = new PrintStream(out);
        pout.print(trama);
    }
 
    private String leerRespuestaKeyServer(InputStream in) throws IOException {
        String sOut = "";
        
        DataInputStream din = new DataInputStream(in);
        byte[] buff = new byte[100];
        // A single read returns whatever is available, up to 100 bytes, so a longer reply or one
        // split across packets is cut to this first chunk.
        int k = din.read(buff);
        if (k != -1) {
            int h=buff.length-1;
            //recorrido de la ultima hasta primera posicion sin considerar los vacios que toma por default
            for(; h >= 0 && buff[h] == 0; h--);
            buff = Arrays.copyOf(buff, h+1);
            for (int i = 0; i < buff.length; i++) {
              sOut+=(char) buff[i];
            }
        }
        else{
          // End of stream before any data becomes the code "0001", which executeOutbound handles
          // like any other code that is not "0000".
          sOut="0001";
        }
        
        return eliminarCaracteresNulos(sOut);
          
    }
  
    /**
     * The string becomes the element's text content; escaping keeps characters such as < or & from
     * breaking the parse.
     */
    private Element armarNodoRespuesta(String s) throws XMLParseException, SAXException, IOException{
        StringBuffer strBuf = new StringBuffer();
        String enc = "UTF-8";
        strBuf.append("<?xml version='1.0' encoding='" + enc + "' ?>" +
                      "<TramaTCPKeyServerOut xmlns='http://www.bank.example/KeyServer'>");
        strBuf.append(StringEscapeUtils.escapeXml(s));
        strBuf.append("</TramaTCPKeyServerOut>");

        DOMParser parser = new DOMParser();
        parser.setValidationMode(0); // sin validación
        parser.parse(new InputSource(new StringReader(strBuf.toString())));
        return (Element) (parser.getDocument().getElementsByTagName("TramaTCPKeyServerOut")).item(0);
    }
    private String eliminarCaracteresNulos(String s){
        // A new char array holds the char value 0, so the pattern matches NUL characters, and
        // replaceAll removes every one, including any between other bytes.
        char[] aRegEx = new char[1];
        String sRegEx = new String(aRegEx);
        return s.replaceAll(sRegEx, "");
    }
    
    /**
     * Sets the first four slots to the ASCII codes for "1234", trims trailing zeros the same way
     * leerRespuestaKeyServer does, and prints "1234" and 4.
     */
    public static void main(String ...args){
        byte buff[] = new byte[100];
        int h = buff.length-1;
        buff[0]= 49;
        buff[1]= 50;
        buff[2]= 51;
        buff[3]= 52;
        //recorrido de la ultima hasta primera
        for(; h >= 0 && buff[h] == 0; h--){
        }
        buff = Arrays.copyOf(buff,h+1);
        
        System.out.println(new String(buff));
        System.out.println(buff.length);
    }
}
