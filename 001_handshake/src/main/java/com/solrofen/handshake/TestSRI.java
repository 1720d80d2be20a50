/*
 * Runs the same exchange as SRI by hand, outside the adapter. main builds a fixed stored-procedure
 * request string, and procesarTrama sends it over a TCP socket with a two-byte length header. It
 * then reads the reply framed the same way, checks that the reply parses as XML and returns the
 * raw reply text. The host comes from the sri.host system property with a fixed default, and the
 * port is fixed.
 */
package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.Arrays;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TestSRI {

    /**
     * Same resolver as in SRI: external entities resolve to empty text.
     */
    private static final EntityResolver SIN_ENTIDADES_EXTERNAS = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };
    
    public String procesarTrama(String trama) {
        String resultado = "";
        byte message[] = null;
        
        // try-with-resources closes the socket on every path, including the caught failures.
        try (Socket socket = new Socket(System.getProperty("sri.host", "10.1.7.30"), 7777)) {
            
        // A reply that stalls for 10 seconds raises SocketTimeoutException, which is an
        // IOException, so the method returns an empty string.
        socket.setSoTimeout(10000);   
    
        // Two-byte big-endian length header (including itself) followed by the payload
        int tamanio = trama.getBytes().length + 2;
        byte msgData[] = new byte[tamanio];
        // 300 payload bytes give tamanio 302 and header bytes 1 and 46.
        msgData[0] = (byte)(tamanio/256);
        msgData[1] = (byte)(tamanio%256);
        for(int i=0 ; i< trama.getBytes().length; i++) {
            msgData[i+2] = trama.getBytes()[i];
        }
        
        socket.getOutputStream().write(msgData);
        
        //Read of the number of records
        byte[] nrOfRecs = new byte[2];
        DataInputStream din = new DataInputStream(socket.getInputStream());
        din.readFully(nrOfRecs);
        
        // Same decoding as in SRI but without its non-positive check; a header value below 2 makes
        // the array size negative, and the resulting NegativeArraySizeException is not among the
        // caught types.
        int iNrOfRecs = (nrOfRecs[1] < 0? nrOfRecs[1] + 256 : nrOfRecs[1]) + (256 * (nrOfRecs[0] & 0xff)) - 2;
        
        message = new byte[iNrOfRecs];
        din.readFully(message);
    
        // Strip trailing zero bytes
        int i;
        // Trailing zero padding is dropped; an all-zero body leaves an empty array.
        for (i= message.length-1; i>=0 && message[i]==0; i--) {}
        message= Arrays.copyOf(message, i+1);   
        
        DOMParser parser = new DOMParser();
        parser.setValidationMode(0);        
        parser.setEntityResolver(SIN_ENTIDADES_EXTERNAS);
        // The parsed document is unused; parsing only serves as a check, since a failure here
        // skips the assignment below and leaves resultado empty.
        parser.parse(new InputSource(new StringReader(new String(message))));
        
        resultado = new String(message);
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XMLParseException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }        
        
        
        // Empty string on any caught failure, otherwise the reply text.
        return resultado;
    }
    
    
    public static void main(String[] args) {
        TestSRI testSRI = new TestSRI();
        
        // Contains PNO_RESULTADO_TRANSACCION, the tag SRI would choose for error replies to this
        // request.
        String trama = "<dbRequest user=\"usuario01\" MCN=\"91639408\" pkg=\"TSW_PCK_SISTEMA_RISE\" name=\"TSW_PRO_CONSULTA\" base=\"\">" + 
            "<spParameter name=\"PSI_CODIGO_AGENCIA_IFI\" dataType=\"string\" io=\"I\" maxlen=\"0\" value=\"0\"/>" + 
            "<spParameter name=\"PSI_CODIGO_CANAL_PAGO_IFI\" dataType=\"string\" io=\"I\" maxlen=\"0\" value=\"VENTANILLA\"/>" + 
            "<spParameter name=\"PSI_NOMBRE_OPERADOR_IFI\" dataType=\"string\" io=\"I\" maxlen=\"0\" value=\"usuario01\"/>" + 
            "<spParameter name=\"PSI_PROVINCIA_IFI\" dataType=\"string\" io=\"I\" maxlen=\"0\" value=\"109\"/>" + 
            "<spParameter name=\"PSI_NUMERO_RUC\" dataType=\"string\" io=\"I\" maxlen=\"0\" value=\"0999999999001\"/>" + 
            "<spParameter name=\"PNI_CODIGO_ENTIDAD_IFI\" dataType=\"string\" io=\"I\" maxlen=\"0\" value=\"7\"/>" + 
            "<spParameter name=\"PSO_RAZON_SOCIAL\" dataType=\"string\" io=\"IO\" maxlen=\"0\" value=\"\"/>" + 
            "<spParameter name=\"PNO_VALOR_GLOBAL\" dataType=\"string\" io=\"IO\" maxlen=\"0\" value=\"\"/>" + 
            "<spParameter name=\"PSO_DETALLE_GLOBAL\" dataType=\"string\" io=\"IO\" maxlen=\"0\" value=\"\"/>" + 
            "<spParameter name=\"PNO_VALOR_A_LA_FECHA\" dataType=\"string\" io=\"IO\" maxlen=\"0\" value=\"\"/>" + 
            "<spParameter name=\"PSO_DETALLE_A_LA_FECHA\" dataType=\"string\" io=\"IO\" maxlen=\"0\" value=\"\"/>" + 
            "<spParameter name=\"PNO_RESULTADO_TRANSACCION\" dataType=\"string\" io=\"IO\" maxlen=\"0\" value=\"\"/>" + 
            "</dbRequest>";
        
        System.out.println(testSRI.procesarTrama(trama));
        
        
    
    
    }
}
