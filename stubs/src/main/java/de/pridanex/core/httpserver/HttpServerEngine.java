package de.pridanex.core.httpserver;

import jakarta.xml.ws.BindingProvider;

import java.util.Properties;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;

/**
 * Stand-in for the HTTP server engine's SOAP client set-up: hands back the CXF client of a port
 * and, when the settings name "soap.endpoint", points the port there.
 */
public class HttpServerEngine {

    private final Properties settings;

    public HttpServerEngine(Properties settings) {
        this.settings = settings;
    }

    public Client configureSOAPClient(Object port) {
        String endpoint = settings.getProperty("soap.endpoint");
        if (endpoint != null && !endpoint.isBlank()) {
            ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        }
        return ClientProxy.getClient(port);
    }
}
