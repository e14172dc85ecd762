/*
 * Validates a query request against the company configuration and turns its three key/message
 * pairs into a DIHQuery for the subclass to run. It also writes an XML answer to a new temporary
 * file and returns only that file's name. Subclasses call checkRequestParameter first and use the
 * configuration and params it returns for the call. They may then pass the XML response to
 * exportQueryResultToFile. The DIHContext given at construction supplies the DMS tmp folder for
 * that export.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryFileResponse;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryXMLResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Shared request checks and file export of the jGeneric handlers of the DIH services.
 */
public abstract class AbstractServiceHandler {

    /**
     * Pairs the checked company configuration with the request's params, so a handler gets both
     * from one call.
     */
    public record DIHQuery(CompanyConfiguration companyConfig, Params params) {
    }

    private final DIHContext dihContext;

    protected AbstractServiceHandler(DIHContext dihContext) {
        this.dihContext = dihContext;
    }

    /**
     * The company must exist and have DIH enabled. The request's key/message pairs become the
     * query's params 1 to 3.
     */
    protected DIHQuery checkRequestParameter(HyundaiService hyundaiService, QueryRequest request) throws RemoteException {
        // Both null checks run before the lookup, so a missing request or company code fails with
        // a NullPointerException carrying these messages and not with a RemoteException.
        Objects.requireNonNull(request, "Request darf nicht null sein");
        Objects.requireNonNull(request.companyCode(), "CompanyCode darf nicht null sein");
        CompanyConfiguration companyConfiguration = hyundaiService.findCompanyConfiguration(request.companyCode());
        // An unknown company code yields null here; HyundaiServiceTest expects this for company 9.
        if (companyConfiguration == null) {
            throw new RemoteException("Ungültiger CompanyCode: " + request.companyCode());
        }
        if (!companyConfiguration.isDihEnabled()) {
            throw new RemoteException("DIH ist für die Firma mit CompanyCode " + request.companyCode() + " nicht aktiviert");
        }
        return new DIHQuery(companyConfiguration, Params.builder()
                .param1(toRequestParams(request.requestKey1(), request.requestMessage1()))
                .param2(toRequestParams(request.requestKey2(), request.requestMessage2()))
                .param3(toRequestParams(request.requestKey3(), request.requestMessage3()))
                .build());
    }

    /**
     * Writes the XML into a new file in the DMS tmp folder and answers with its file name.
     */
    protected QueryFileResponse exportQueryResultToFile(QueryXMLResponse response) throws RemoteException {
        try {
            // createTempFile adds a unique part between "dih" and ".xml", so each export gets a
            // new file. Only the bare file name is returned, so the caller must know the tmp
            // folder to find the file.
            Path file = Files.createTempFile(dihContext.getService().getServerContext().getDmsEngine().getTmpPath(), "dih", ".xml");
            Files.writeString(file, response.xmlData(), StandardCharsets.UTF_8);
            return new QueryFileResponse(file.getFileName().toString());
        } catch (IOException e) {
            throw new RemoteException("Fehler beim Export in eine Datei: " + e.getLocalizedMessage(), e);
        }
    }

    private static RequestParams toRequestParams(String key, String message) {
        // A pair is dropped only when both parts are null, and withParams of the fluent client
        // then skips it. A half pair is kept: (null, "X") still yields RequestParams(null, "X").
        return key == null && message == null ? null : new RequestParams(key, message);
    }
}
