/*
 * Keeps the schema-specific work out of the fluent client. buildRequest turns the call state into
 * a request message, and checkResponse throws a DIHException for a response that reports an error.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.fluent;

import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHException;

/**
 * Builds a service's request message from the call state and checks its response message.
 */
public interface DIHSchemaAdapter<Req, Resp, D> {

    Req buildRequest(CompanyConfiguration companyConfiguration, DIHClientConfig config, DIHCallState<D> state);

    void checkResponse(Resp responseMessage) throws DIHException;
}
