// Stand-in for Hyundai's DIH hub: the SOAP 1.1 endpoint /ws/HKIntegration that answers DIHMessage
// requests. Loopback only; every answer's data comes from files in the data folder.
package de.pridanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DIHHubServer {

    private static final Logger LOG = LoggerFactory.getLogger(DIHHubServer.class);
    private static final String PATH = "/ws/HKIntegration";
    private static final String TNS = "http://dih.hyundai.com/ws/transport";
    private static final String DIH = "http://dih.hyundai.com/DIH/2017";

    private final int port;
    private final Path dataDir;
    private final String senderCode;
    private final String authorizationKey;
    private HttpServer server;

    public DIHHubServer(int port, Path dataDir, String senderCode, String authorizationKey) {
        this.port = port;
        this.dataDir = dataDir;
        this.senderCode = senderCode;
        this.authorizationKey = authorizationKey;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://localhost:" + getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Element content;
            try {
                content = parse(exchange);
            } catch (SOAPException | RuntimeException e) {
                LOG.info("Unparsable request -> fault: {}", e.getMessage());
                send(exchange, fault("Request could not be parsed: " + e.getMessage(), null));
                return;
            }
            send(exchange, answer(content));
        } catch (Exception e) {
            LOG.error("Request handling failed", e);
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, SOAPMessage answer) throws IOException, SOAPException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        answer.writeTo(bytes);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(answer.getSOAPBody().hasFault() ? 500 : 200, bytes.size());
        bytes.writeTo(exchange.getResponseBody());
    }

    /** Returns the tns:Content element of the request's DIHMessage. */
    private static Element parse(HttpExchange exchange) throws IOException, SOAPException {
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
        try (InputStream in = exchange.getRequestBody()) {
            SOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage(headers, in);
            Iterator<?> messages = request.getSOAPBody().getChildElements(new QName(TNS, "DIHMessage"));
            if (messages.hasNext()) {
                Iterator<?> contents = ((SOAPElement) messages.next()).getChildElements(new QName(TNS, "Content"));
                if (contents.hasNext()) {
                    return (Element) contents.next();
                }
            }
            throw new SOAPException("Body holds no DIHMessage with a Content element");
        }
    }

    private SOAPMessage answer(Element content) throws Exception {
        String taskId = text(content, "TaskID");
        String authorizationId = text(content, "AuthorizationID");
        String key1 = text(content, "RequestKey1");
        String message1 = text(content, "RequestMessage1");
        String kind;
        SOAPMessage answer;
        if (!senderCode.equals(authorizationId) || !authorizationKey.equals(text(content, "AuthorizationKey"))) {
            kind = "authorization fault";
            answer = fault("Authorization failed", "AuthorizationID '" + authorizationId + "' was refused");
        } else if (message1 == null || message1.isBlank()) {
            kind = "failed (RequestMessage1 missing)";
            answer = newEnvelope();
            SOAPElement item = response(answer, "failed", "Request was not processed")
                    .addChildElement("ResponseItem", "dih");
            item.addChildElement("ResResultCode", "dih").addTextNode("E001");
            item.addChildElement("ResResultMesaage", "dih").addTextNode("RequestMessage1 is missing");
        } else {
            answer = newEnvelope();
            SOAPElement area = response(answer, "completed", "Request processed");
            Path file = dataDir.resolve(String.valueOf(taskId)).resolve(message1 + ".xml");
            boolean hasData = Files.isRegularFile(file);
            kind = "completed, " + (hasData ? "data from " + file : "no data file " + file);
            if (hasData) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element root = factory.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
                SOAPElement dataArea = area.getParentElement().addChildElement("DataArea", "dih");
                for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        dataArea.appendChild(dataArea.getOwnerDocument().importNode(child, true));
                    }
                }
            }
        }
        LOG.info("TaskID={} RequestKey1={} RequestMessage1={} -> {}", taskId, key1, message1, kind);
        return answer;
    }

    /** Adds DIHMessageResponse > Content > ResponseArea to the answer's body and returns the ResponseArea. */
    private static SOAPElement response(SOAPMessage answer, String code, String message) throws SOAPException {
        SOAPElement area = answer.getSOAPBody().addChildElement("DIHMessageResponse", "tns", TNS)
                .addChildElement("Content", "tns").addChildElement("ResponseArea", "dih");
        area.addChildElement("TrxnResultCode", "dih").addTextNode(code);
        area.addChildElement("TrxnResultMesaage", "dih").addTextNode(message);
        return area;
    }

    private static SOAPMessage fault(String faultString, String detail) throws SOAPException {
        SOAPMessage answer = newEnvelope();
        SOAPFault fault = answer.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client", "soap"), faultString);
        if (detail != null) {
            fault.addDetail().addDetailEntry(new QName(DIH, "AuthorizationError", "dih")).addTextNode(detail);
        }
        return answer;
    }

    /** An empty SOAP 1.1 envelope with the prefixes soap and dih, and no Header. */
    private static SOAPMessage newEnvelope() throws SOAPException {
        SOAPMessage message = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
        SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
        envelope.getHeader().detachNode();
        envelope.removeNamespaceDeclaration(envelope.getPrefix());
        envelope.setPrefix("soap");
        envelope.addNamespaceDeclaration("dih", DIH);
        envelope.getBody().setPrefix("soap");
        return message;
    }

    private static String text(Element scope, String localName) {
        NodeList nodes = scope.getElementsByTagNameNS(DIH, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: DIHHubServer <port> <data-folder> <sender-code> <authorization-key>");
            System.exit(2);
        }
        DIHHubServer hub = new DIHHubServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        hub.start();
        LOG.info("DIH hub stand-in listening at {}", hub.getEndpoint());
        Thread.currentThread().join();
    }
}
