/*
 * Stand-in for Oracle SOA Suite's socket adapter: the interface its custom parsers implement.
 * The adapter creates the parser by name and calls executeOutbound with the socket's streams.
 */
package oracle.tip.pc.services.translation.util;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public interface ICustomParser {

    Element executeOutbound(InputStream in, OutputStream out, Element payLoad) throws Exception;

    Element executeInboundRequest(InputStream in) throws Exception;

    void executeInboundReply(Element payLoad, OutputStream out) throws Exception;
}
