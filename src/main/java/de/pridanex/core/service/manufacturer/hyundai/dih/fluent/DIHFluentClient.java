/*
 * Runs DIH web service calls generically over port type P, request Req, response Resp and data
 * area D. call creates a Call with a new DIHCallState, and the Call's fluent setters fill it.
 * execute asks the adapter for the request, applies the operation to a port from the supplier, and
 * hands every logged SOAP message to the trace handler. Last, it lets the adapter check the
 * response. Per-call data lives only in the Call, so one client can serve many calls.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.fluent;

import de.pridanex.core.httpserver.ws.WSPortWithLogger;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractDIHService;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHException;
import de.pridanex.core.service.manufacturer.hyundai.dih.Params;
import de.pridanex.core.service.manufacturer.hyundai.dih.RequestParams;
import de.kfz3000.globals.Brand;
import de.kfz3000.globals.Interface;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import jakarta.xml.ws.WebServiceException;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.cxf.ext.logging.event.LogEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends DIH messages through a port: call(...) starts a call, its parameters are added fluently
 * and execute(...) builds, sends and checks the message. Every SOAP message of the call goes to
 * the trace handler, also when the call fails.
 */
public class DIHFluentClient<P, Req, Resp, D> {

    /**
     * One call, from its head area values to its response.
     */
    public class Call {

        private final DIHCallState<D> state;
        private Interface iface;
        private String description;

        private Call(DIHCallState<D> state) {
            this.state = state;
        }

        public Call addRequestParameter1(String key, String message) {
            state.setRequestParameter(0, key, message);
            return this;
        }

        /**
         * Copies each non-null pair to the same index. A null pair leaves what was set before, so
         * a pair from addRequestParameter1 survives when param1 is null.
         */
        public Call withParams(Params params) {
            RequestParams[] all = { params.param1(), params.param2(), params.param3() };
            for (int i = 0; i < all.length; i++) {
                if (all[i] != null) {
                    state.setRequestParameter(i, all[i].key(), all[i].message());
                }
            }
            return this;
        }

        /**
         * Without this call, iface and description stay null and are passed to the trace handler
         * as null.
         */
        public Call withInterface(Interface iface, String description) {
            this.iface = iface;
            this.description = description;
            return this;
        }

        public Resp execute(CompanyConfiguration companyConfiguration) throws DIHException {
            // The request is built before a port is taken, so an adapter failure opens no port.
            Req request = adapter.buildRequest(companyConfiguration, config, state);
            Resp response = null;
            // try-with-resources closes the port after tracing, whether the operation succeeded or
            // not.
            try (WSPortWithLogger<P> port = portSupplier.get()) {
                try {
                    response = operation.apply(port.getPort(), request);
                } catch (WebServiceException e) {
                    // If handleWebServiceException returns instead of throwing, response stays
                    // null and that null goes to checkResponse.
                    AbstractDIHService.handleWebServiceException(LOG, state.getTaskId(), companyConfiguration, e);
                } finally {
                    // Runs in finally, so the logged messages of a failed call are traced as well,
                    // all before the port is closed.
                    for (LogEvent event : port.getLogEvents()) {
                        // Event types whose name ends in "_OUT" count as outgoing and all others
                        // as incoming. The task id is passed as the only tag.
                        Metadata.Direction direction = event.getType().name().endsWith("_OUT") ? Metadata.Direction.Outgoing : Metadata.Direction.Incoming;
                        traceHandler.trace(event, direction, companyConfiguration.getCompanyCode(), iface, Brand.HYUNDAI, description, state.getTaskId());
                    }
                }
            }
            // The response is checked only after the port is closed and the traces are written, so
            // a DIH error answer is still kept as a trace.
            adapter.checkResponse(response);
            return response;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(DIHFluentClient.class);

    private final Supplier<WSPortWithLogger<P>> portSupplier;
    private final DIHClientConfig config;
    private final DIHSchemaAdapter<Req, Resp, D> adapter;
    private final BiFunction<P, Req, Resp> operation;
    private final DIHTraceHandler traceHandler;

    public DIHFluentClient(Supplier<WSPortWithLogger<P>> portSupplier, DIHClientConfig config, DIHSchemaAdapter<Req, Resp, D> adapter,
                           BiFunction<P, Req, Resp> operation, DIHTraceHandler traceHandler) {
        this.portSupplier = portSupplier;
        this.config = config;
        this.adapter = adapter;
        this.operation = operation;
        this.traceHandler = traceHandler;
    }

    public Call call(String taskId, String releaseId, String systemEnvironment) {
        return new Call(new DIHCallState<>(taskId, releaseId, systemEnvironment));
    }
}
