package de.pridanex.core.httpserver.ws;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ext.logging.event.LogEvent;

/**
 * Stand-in for the host's port holder: the port's LoggingFeature hands its events to the call
 * that the current thread has started with start().
 */
public class PortWithLogger<P> {

    private final P port;
    private final ThreadLocal<List<LogEvent>> currentCall = new ThreadLocal<>();

    public PortWithLogger(P port, LoggingFeature loggingFeature) {
        this.port = port;
        loggingFeature.setSender(event -> {
            List<LogEvent> events = currentCall.get();
            if (events != null) {
                events.add(event);
            }
        });
    }

    public WSPortWithLogger<P> start() {
        List<LogEvent> events = new ArrayList<>();
        currentCall.set(events);
        return new WSPortWithLogger<>(port, events, currentCall::remove);
    }
}
