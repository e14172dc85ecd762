package de.pridanex.core.httpserver.ws;

import java.util.List;

import org.apache.cxf.ext.logging.event.LogEvent;

/** Stand-in for one call through a port: the port and the SOAP log events captured until close(). */
public class WSPortWithLogger<P> implements AutoCloseable {

    private final P port;
    private final List<LogEvent> logEvents;
    private final Runnable onClose;

    WSPortWithLogger(P port, List<LogEvent> logEvents, Runnable onClose) {
        this.port = port;
        this.logEvents = logEvents;
        this.onClose = onClose;
    }

    public P getPort() { return port; }
    public List<LogEvent> getLogEvents() { return logEvents; }

    @Override
    public void close() { onClose.run(); }
}
