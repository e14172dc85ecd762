/*
 * Base class for DIH web service clients of the Hyundai package. The constructor takes the owning
 * DIHContext and derives the HyundaiService, the database engine and a database file server from
 * it. Protected helpers let subclasses validate a servlet request or a bare company number and
 * point a SOAP port at a URL. Further helpers apply default timeouts to its client and store each
 * SOAP message as a trace file in the database. The static handleWebServiceException turns any
 * WebServiceException into a logged HyundaiFault or DIHException.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.httpserver.ws.CharsetCorrectionInterceptor;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.fernausoft.commons.JSONUtils;
import de.kfz3000.generic.GenericException;
import de.kfz3000.globals.Brand;
import de.kfz3000.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileBuilder;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.kfz3000plus.shared.db.file.metadata.MetadataBuilder;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.event.EventType;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogMessageFormatter;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDIHService {

    // --------------------------------------------------------------------------------------------------
    //
    // --- Inner classes --------------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    protected static class DIHBaseParameter {
        /**
         * Result of checkBaseParameter: the configuration of a DIH-enabled company, its number
         * copied from the Firma at construction, and the file the response is written to, which is
         * either caller-named inside the tmp directory or a newly created temp file.
         */
        public final CompanyConfiguration companyConfiguration;
        public final int companyNumber;
        public final Path responseFile;

        public DIHBaseParameter(CompanyConfiguration companyConfiguration, Path exportFile) {
            this.companyConfiguration = companyConfiguration;
            this.companyNumber = companyConfiguration.getFirma().getFirmenNr();
            this.responseFile = exportFile;
        }
    }

    // --------------------------------------------------------------------------------------------------
    //
    // --- Constants ------------------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(AbstractDIHService.class);

    // --------------------------------------------------------------------------------------------------
    //
    // --- Public  methods ------------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    public static void handleWebServiceException(Logger logger, String requestInterface, CompanyConfiguration companyConfiguration, WebServiceException e)
            throws HyundaiFault, DIHException {

        // Always ends by throwing after logging: HyundaiFault when a SOAP fault with a fault code
        // was found, otherwise DIHException, which also covers exceptions that are not SOAP
        // faults.
        String message = "Fehler während des Sendevorgangs. Ausnahme '" + e.getLocalizedMessage() + "'";

        // read fault properties
        String faultCode = null;
        String faultString = null;
        String faultDetails = null;

        if ( e instanceof SOAPFaultException soapFault) {
            // build message
            SOAPFault fault = soapFault.getFault();
            if ( fault != null) {
                faultCode = fault.getFaultCode();
                faultString = fault.getFaultString();
                faultDetails = "-";
                // Details stay "-" when there is no detail element; with one, each child is
                // appended on its own line after a tab and dash, e.g. children a and b give "\n\t-
                // a\n\t- b", and a detail without children gives an empty string.
                if ( fault.hasDetail()) {
                    faultDetails = "";
                    Detail d = fault.getDetail();
                    Iterator<?> iter = d.getChildElements();
                    while (iter.hasNext()) {
                        faultDetails = faultDetails + "\n\t- " + iter.next().toString();
                    }
                }
                String faultInfos = "Fault-Code: " + faultCode + "\nFault-String: " + faultString + "\nFault-Details: " + faultDetails;
                message = message + "\n\nFault-Infos\n" + faultInfos;
            }
        }
        LoggerUtils.error(logger, e, "[{0} - Firma:{1}] {2}", requestInterface, companyConfiguration.getFirma().getFirmenNr(), message);
        // A fault whose code is null is reported as DIHException, even though its fault string was
        // read.
        if ( faultCode != null) {
            throw new HyundaiFault(faultCode, faultString, faultDetails, e);
        }
        throw new DIHException("Fehler beim Senden der Nachricht", e);
    }

    // --------------------------------------------------------------------------------------------------
    //
    // --- Members --------------------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    protected DIHContext dihContext;
    protected HyundaiService hyundaiService;

    protected DatabaseFileServer databaseFileServer = null;
    protected DatabaseEngine databaseEngine = null;

    /**
     * Resolves the collaborators once; dihContext.getService() must already return the
     * HyundaiService, and the file server is looked up under M015, the id HyundaiService passes to
     * its superclass.
     */
    protected AbstractDIHService(DIHContext dihContext) {
        this.dihContext = dihContext;
        this.hyundaiService = dihContext.getService();
        this.databaseEngine = hyundaiService.getServerContext().getDatabaseEngine();
        this.databaseFileServer = databaseEngine.getFileServer("M015");
    }

    // --------------------------------------------------------------------------------------------------
    //
    // --- public methods -------------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    public HyundaiService getHyundaiService() {
        return hyundaiService;
    }

    // --------------------------------------------------------------------------------------------------
    //
    // --- protected methods ----------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    protected CompanyConfiguration assertEnabled(int companyCode) throws DIHException {
        // For callers without a servlet parameter; 0 counts as no company given, and unknown
        // companies and companies with DIH off fail with the same message.
        if (companyCode == 0)
            throw new DIHException("Fehler bei der Überprüfung der Parameter: Die Firmennummer muss angegeben werden, wenn keine LoginSession existiert");

        var config = hyundaiService.findCompanyConfiguration(companyCode);
        if (config == null || config.isDihEnabled() == false)
            throw new DIHException("DIH ist in Firma " + companyCode + " nicht aktiviert");
        return config;
    }

    protected void attachTraceHandler(LogEvent event, Metadata.Direction direction, int companyCode, Interface iface, Brand brand, int processId, String description, String ... tags) {

        String prefix = "";
        // Only an incoming fault event marks the trace as an error file. The prefix picks the
        // stored name, e.g. soapRequest.txt for an outgoing message or soapFaultResponse.txt for
        // an incoming fault. Any other direction stores nothing.
        boolean isFault = event.getType() == EventType.FAULT_IN;
        switch (direction) {
        case Outgoing:
            prefix = "Request";
            break;

        case Incoming:
            prefix = isFault ? "FaultResponse" : "Response";
            break;

        default:
            return;
        }

        DatabaseFileBuilder databaseFileBuilder = databaseFileServer.createDatabaseFileBuilder();
        MetadataBuilder metadataBuilder = databaseFileServer.createMetadataBuilder();

        metadataBuilder
            .setDirection(direction)
            .setInterface(iface)
            .setBrand(brand)
            .isTraceFile()
            .withDescription(description)
            .setErrorFile(isFault);

        for (var tag : tags) {
            metadataBuilder.addTag(tag);
        }

        // Zero or negative means no process; the shorter overload always passes 0.
        if (processId > 0)
            metadataBuilder.setProcessId(processId);

        String virtualFileName = "soap" + prefix + ".txt";

        // The stored file is deleted automatically after the server's configured number of trace
        // keep days; a DatabaseFileException is only logged, so it does not reach the SOAP call
        // being traced.
        try {
            databaseFileBuilder
                .from(LogMessageFormatter.format(event))
                .setName(virtualFileName)
                .setCompanyCode(companyCode)
                .setMediaType("text/plain")
                .autoDeleteIn(Duration.ofDays(databaseFileServer.getTracefilesKeepDays()))
                .withMetadata(metadataBuilder.build())
                .build();
        } catch (DatabaseFileException e) {
            LOG.warn("Konnte keine Tracedaten in der Datenabk speichern", e);
        }
    }

    /**
     * Same as the overload above, with no process id.
     */
    protected void attachTraceHandler(LogEvent event, Metadata.Direction direction, int companyCode, Interface iface, Brand brand, String description, String ... tags) {
        attachTraceHandler(event, direction, companyCode, iface, brand, 0, description, tags);
    }

    protected DIHBaseParameter checkBaseParameter(GenericServletParameter servletParameter) throws GenericException {

        JSONObject parameter = servletParameter.getRequestParameter();
        var paramResponseFile = JSONUtils.getStringOrNull(parameter, "responseFile");
        // companyCode defaults to 0 when missing, which is rejected below unless a login session
        // supplies the code.
        var companyCode = JSONUtils.getIntOrDefault(parameter, "companyCode", 0);

        // A logged-in employee's company overrides any companyCode sent in the request.
        if ( servletParameter.getLoginSession() != null) {
            companyCode = servletParameter.getLoginSession().getMitarbeiter().getCompanyCode();
        }
        if (companyCode == 0)
            throw new GenericException("Fehler bei der Überprüfung der Parameter: Die Firmennummer muss angegeben werden, wenn keine LoginSession existiert");

        Path responseFile = null;
        // A caller-named file is resolved against the DMS tmp directory and rejected if its
        // normalized absolute path lies outside it, e.g. "../x.xml". An absolute name resolves to
        // itself and must also lie inside. The path kept is the resolved, not the normalized, one.
        if (paramResponseFile != null) {
            Path tmpPath = hyundaiService.getServerContext().getDmsEngine().getTmpPath();
            responseFile = tmpPath.resolve(paramResponseFile);
            Path basePath = tmpPath.toAbsolutePath().normalize();
            if (!responseFile.toAbsolutePath().normalize().startsWith(basePath))
                throw new GenericException("Fehler bei der Überprüfung der Parameter: Die Antwortdatei muss im temporären Verzeichnis liegen");
        } else {
            try {
                // Without a name, a new empty file named dih…xml is created in the tmp directory;
                // only this generated file is deleted again when the company check below fails.
                responseFile = Files.createTempFile(hyundaiService.getServerContext().getDmsEngine().getTmpPath(), "dih", ".xml");
            } catch (IOException e) {
                throw new GenericException("Fehler bei der Anlage der temporären Datei", e);
            }
        }
        // Checked after the response file is resolved; a temporary file created for a disabled
        // company is deleted again.
        var config = hyundaiService.findCompanyConfiguration(companyCode);
        if (config == null || config.isDihEnabled() == false) {
            if (paramResponseFile == null)
                responseFile.toFile().delete();
            throw new GenericException("DIH ist in Firma " + companyCode + " nicht aktiviert");
        }

        return new DIHBaseParameter(config, responseFile);
    }

    /**
     * Starts from the SOAP client the HTTP server engine configures for the port and creates an
     * HTTP client policy when the conduit has none. It sets both the connect and receive timeouts
     * to 120000 ms (two minutes) and adds a UTF-8 CharsetCorrectionInterceptor to the incoming
     * interceptors.
     */
    protected Client configureClientWithDefaults(Object processPort) {

        Client client = hyundaiService.getServerContext().getHttpServerEngine().configureSOAPClient(processPort);

        HTTPConduit http = (HTTPConduit) client.getConduit();
        HTTPClientPolicy httpClientPolicy = http.getClient();
        if (httpClientPolicy == null) {
            httpClientPolicy = new HTTPClientPolicy();
            http.setClient(httpClientPolicy);
        }
        httpClientPolicy.setConnectionTimeout(Duration.ofMinutes(2).toMillis());
        httpClientPolicy.setReceiveTimeout(Duration.ofMinutes(2).toMillis());

        client.getInInterceptors().add(new CharsetCorrectionInterceptor(StandardCharsets.UTF_8));

        return client;
    }

    /**
     * Sets the endpoint URL on the port's request context, so each port can target a different
     * address, and sets CXF's no_io_exceptions property to true.
     */
    protected void configurePort(Object port, String url) {

        BindingProvider bindingProvider = (BindingProvider) port;
        LOG.debug("DIH Endpunkt auf URL '{}' gesetzt", url);
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        bindingProvider.getRequestContext().put("org.apache.cxf.transport.no_io_exceptions", Boolean.TRUE);
    }

    protected void importIntoDMS(String method, String bod) {

    }
}
