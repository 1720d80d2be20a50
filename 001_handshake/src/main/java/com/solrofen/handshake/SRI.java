/*
 * Sends an outbound request over a socket and parses the reply. executeOutbound serializes the
 * request element to text, writes it behind a two-byte length header, reads a reply framed the
 * same way and returns its dbResponse element. Any exception on that path becomes a synthetic
 * dbResponse that names the exception class under an error parameter picked from the request text,
 * and it is logged. The inbound methods do nothing.
 */
package com.solrofen.handshake;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.fabric.logging.LogFormatter;
import oracle.tip.adapter.socket.test.PrintNode;
import oracle.tip.pc.services.translation.util.ICustomParser;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SRI implements ICustomParser {
    /**
     * Parameter names searched for in the serialized request; the first one found names the
     * parameterBlock of any error response.
     */
    private static final String TAG_COD_ERROR_MATRICULA = "PNO_COD_OPERATIVO_COD_MSJ";
    private static final String TAG_COD_ERROR_RISE = "PNO_RESULTADO_TRANSACCION";
    private static final String TAG_COD_ERROR_OFP = "AN_COD_OPE_COD_MEN";

    /**
     * Resolves every external entity or DTD reference to empty text, so both parsers below read
     * nothing from the referenced resource.
     */
    private static final EntityResolver SIN_ENTIDADES_EXTERNAS = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };


    public Element executeOutbound(InputStream in, OutputStream out, Element payLoad) throws Exception {
        Element elem = null;
        Logger logger = Logger.getLogger("oracle.soa.Logger");
        LogFormatter.configFormatter(logger);

        String tagError = TAG_COD_ERROR_MATRICULA;


        try {

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            StringWriter buffer = new StringWriter();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(payLoad),
                    new StreamResult(buffer));
            String trama = buffer.toString().trim();

            // Checked in this order, so a request containing several of these tags reports errors
            // under the earlier one.
            if (trama.indexOf(TAG_COD_ERROR_MATRICULA) >=0) {
              tagError = TAG_COD_ERROR_MATRICULA;
            } else if (trama.indexOf(TAG_COD_ERROR_RISE) >=0)  {
              tagError = TAG_COD_ERROR_RISE;
            } else if (trama.indexOf(TAG_COD_ERROR_OFP) >=0)  {
              tagError = TAG_COD_ERROR_OFP;
            }

            // Two-byte big-endian length header (including itself) followed by the payload
            int tamanio = trama.getBytes().length + 2;
            byte msgData[] = new byte[tamanio];
            // For a 300-byte payload tamanio is 302, which gives header bytes 1 and 46; totals of
            // 65536 or more do not fit in these two bytes.
            msgData[0] = (byte)(tamanio/256);
            msgData[1] = (byte)(tamanio%256);
            for(int i=0 ; i< trama.getBytes().length; i++) {
                msgData[i+2] = trama.getBytes()[i];
            }
            out.write(msgData);

            //Read of the number of records
            DataInputStream din = new DataInputStream(in);
            byte[] nrOfRecs = new byte[2];
            din.readFully(nrOfRecs);

            // Rebuilds the unsigned total and subtracts the two header bytes: bytes 1 and 46 give
            // 46 + 256 - 2 = 300 body bytes. The ternary turns a signed -56 back into 200.
            int iNrOfRecs = (nrOfRecs[1] < 0? nrOfRecs[1] + 256 : nrOfRecs[1]) + (256 * (nrOfRecs[0] & 0xff)) - 2;

            // An empty or malformed header is raised as a timeout, so the catch block reports it
            // the same way as a stalled reply.
            if( iNrOfRecs <= 0) {
                throw new SocketTimeoutException();
            }

            byte message[] = new byte[iNrOfRecs];
            din.readFully(message);

            // Strip trailing zero bytes
            int i;
            // Stops at the last non-zero byte; if every byte is zero, i ends at -1 and the copy is
            // empty.
            for (i= message.length-1; i>=0 && message[i]==0; i--) {}
            message= Arrays.copyOf(message, i+1);

            DOMParser parser = new DOMParser();
            parser.setValidationMode(0);
            parser.setEntityResolver(SIN_ENTIDADES_EXTERNAS);
            parser.parse(new InputSource(new StringReader(new String(message))));
            // Only the first dbResponse element is returned; if the reply has none, elem is null.
            elem = (Element)parser.getDocument().getElementsByTagName("dbResponse").item(0);

            nrOfRecs = null;
            message = null;

        } catch (Exception ex) {


            // The error reply has the normal dbResponse shape, so callers read the failure as a
            // parameter value.
            StringBuffer strBuf = new StringBuffer();
            String enc = "UTF-8";
            strBuf.append("<?xml version='1.0' encoding='" + enc +
                "' ?>");
            strBuf.append("<dbResponse>");
            strBuf.append("<parameterBlock name='" + tagError + "' isnull='false'>");
            strBuf.append("<parameterValue>");
            strBuf.append("<scalarParameter value='" + ex.getClass().getName() + "'/>");
            strBuf.append("</parameterValue>");
            strBuf.append("</parameterBlock>");
            strBuf.append("</dbResponse>");

            DOMParser parser = new DOMParser();
            parser.setValidationMode(0);
            parser.setEntityResolver(SIN_ENTIDADES_EXTERNAS);
            parser.parse(new InputSource(new StringReader(strBuf.toString())));
            elem = (Element)parser.getDocument().getElementsByTagName("dbResponse").item(0);



            logger.log(Level.SEVERE, PrintNode.printNode(elem));


        }


        return elem;

    }

    public Element executeInboundRequest(InputStream in) throws Exception {
        return null;
    }

    public void executeInboundReply(Element payLoad, OutputStream out) throws Exception {
    }
}
