/*
 * Connects the application to the ServiceMaster SOAP endpoint for two tasks, HKMC_LTS_CODE and
 * HKMC_RECALL_CAMPAIGN, through a DIHFluentClient that builds requests with the inner
 * SchemaAdapter and gets its port lazily from getPort. queryDailyLTSCodes steps day by day from
 * each enabled company's last sync date up to today. It writes every day that returns data as an
 * XML file into the company's transfer directory and persists the sync date at the end. The inner
 * JGenericHandler offers the same queries as a jGeneric provider, registered by start and removed
 * by shutdown, and turns DIHException into RemoteException. getPort builds the port once and adds
 * an interceptor that gives recall-campaign sends their own receive timeout.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.servicemaster;

import _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.dih._2017.DataArea;
import _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport.DIHMessage;
import _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport.DIHMessageResponse;
import _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport.ObjectFactory;
import _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport.ServiceMaster;
import _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport.ServiceMaster_Service;

import de.pridanex.core.httpserver.ws.PortWithLogger;
import de.pridanex.core.httpserver.ws.WSPortWithLogger;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractDIHService;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractServiceHandler;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHException;
import de.pridanex.core.service.manufacturer.hyundai.dih.HyundaiFault;
import de.pridanex.core.service.manufacturer.hyundai.dih.Params;
import de.pridanex.core.service.manufacturer.hyundai.dih.RequestParams;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHCallState;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHClientConfig;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHFluentClient;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHSchemaAdapter;
import de.pridanex.core.statics.Environment;
import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.Utils;
import de.fernausoft.commons.XMLUtils;
import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.globals.Interface;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryFileResponse;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryXMLResponse;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HKMC_LTS_CODE - Lohnsatzkatalog
 */
public class ServiceMasterService extends AbstractDIHService {

    /**
     * Entry points for remote callers, each validating its input before delegating to the outer
     * query methods. The LTS methods take company configuration and params from
     * checkRequestParameter, while the recall-campaign methods look up the company themselves.
     */
    class JGenericHandler extends AbstractServiceHandler implements de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster {

        /**
         * Marshals the complete response object into a string. Because the query methods clear the
         * head area first, it is absent from this XML. Closing the StringWriter declares
         * IOException, which is wrapped together with JAXBException into a RemoteException.
         */
        private static QueryXMLResponse buildQueryXMLResponse(DIHMessageResponse response) throws RemoteException {
            try {
                try (var stringWriter = new StringWriter()) {
                    var marshaller = DIHContext.getServiceMasterTransportJAXBContextLoader().createMarshaller(true);
                    marshaller.marshal(response, stringWriter);
                    return QueryXMLResponse.builder().xmlData(stringWriter.toString()).build();
                }
            } catch (IOException | JAXBException e) {
                throw new RemoteException("Fehler bei der Serialisierung: " + e.getLocalizedMessage(), e);
            }
        }

        public JGenericHandler(DIHContext dihContext) {
            super(dihContext);
        }

        @Override
        public void doQueryDailyLTSCodes() throws RemoteException {
            queryDailyLTSCodes();
        }

        @Override
        public QueryXMLResponse queryLTSCode(QueryRequest request) throws RemoteException {
            // checkRequestParameter resolves the company configuration and query params. The
            // result is serialized only after a successful call, and a DIHException becomes a
            // RemoteException carrying its message.
            var query = checkRequestParameter(hyundaiService, request);
            try {
                return buildQueryXMLResponse(queryLTSCodes(query.companyConfig(), query.params()));
            } catch (DIHException ex) {
                throw new RemoteException("Fehler bei der LTS-Abfrage: " + ex.getLocalizedMessage(), ex);
            }
        }

        @Override
        public QueryFileResponse queryLTSCodeExportToFile(QueryRequest request) throws RemoteException {
            // Reuses queryLTSCode, so the exported file holds exactly the XML string that method
            // returns, and its errors surface before any export happens.
            return exportQueryResultToFile(queryLTSCode(request));
        }

        @Override
        public QueryRecallCampaignResponse queryRecallCampaign(QueryRecallCampaignRequest request) throws RemoteException {
            // An unknown company code and a company with DIH disabled are both rejected before any
            // remote call is made.
            var companyConfiguration = hyundaiService.findCompanyConfiguration(request.companyCode());
            if (companyConfiguration == null) {
                throw new RemoteException("Ungültiger CompanyCode: " + request.companyCode());
            }
            if (!companyConfiguration.isDihEnabled()) {
                throw new RemoteException("DIH ist für die Firma mit CompanyCode " + request.companyCode() + " nicht aktiviert");
            }

            try {
                // The VIN travels as the single request parameter, named VIN.
                var response = ServiceMasterService.this.queryRecallCampaign(companyConfiguration, Params.builder().param1(new RequestParams("VIN", request.vin())).build());
                // A reply without a data area means no campaigns and yields an empty list rather
                // than an error.
                if (response.getContent().getDataArea() == null) {
                    return QueryRecallCampaignResponse.builder().campaigns(List.of()).build();
                }
                // Each ServiceMaster entry of the data area becomes one campaign, in the order the
                // reply lists them.
                var recallCampaigns = response.getContent().getDataArea().getServiceMaster().stream().map(RecallCampaignMapper::fromServiceMaster).toList();
                return QueryRecallCampaignResponse.builder().campaigns(recallCampaigns).build();
            } catch (DIHException ex) {
                // HyundaiFault gets error code 1000; all other DIH failures use the
                // RemoteException constructor without a code, so callers can tell the two apart.
                if (ex instanceof HyundaiFault) {
                    throw new RemoteException(1000, "Fehler bei der Campaign-Abfrage: " + ex.getLocalizedMessage(), ex);
                } else {
                    throw new RemoteException("Fehler bei der Campaign-Abfrage: " + ex.getLocalizedMessage(), ex);
                }
            }
        }

        @Override
        public QueryFileResponse queryRecallCampaignExportToFile(QueryRecallCampaignRequest request) throws RemoteException {
            var companyConfiguration = hyundaiService.findCompanyConfiguration(request.companyCode());
            if (companyConfiguration == null) {
                throw new RemoteException("Ungültiger CompanyCode: " + request.companyCode());
            }
            if (!companyConfiguration.isDihEnabled()) {
                throw new RemoteException("DIH ist für die Firma mit CompanyCode " + request.companyCode() + " nicht aktiviert");
            }

            try {
                // Unlike queryRecallCampaign, this exports the raw response XML rather than mapped
                // campaigns. Every DIHException, HyundaiFault included, is wrapped without code
                // 1000.
                return exportQueryResultToFile(buildQueryXMLResponse(ServiceMasterService.this.queryRecallCampaign(companyConfiguration, Params.builder()
                                                                                                                     .param1(new RequestParams("VIN", request.vin()))
                                                                                                                     .build())));
            } catch (DIHException ex) {
                throw new RemoteException("Fehler bei der RecallCampaign-Abfrage: " + ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Translates the fluent client's call state into a DIHMessage and rejects replies whose
     * response area is missing or not completed.
     */
    class SchemaAdapter implements DIHSchemaAdapter<DIHMessage, DIHMessageResponse, DataArea> {

        @Override
        public DIHMessage buildRequest(CompanyConfiguration companyConfiguration, DIHClientConfig config, DIHCallState<DataArea> state) {
            // All head-area parts are created and linked first and filled further down. Since they
            // are linked by reference, the later setters still reach the message that is returned.
            var dihMessage = transportFactory.createDIHMessage();
            var content = transportFactory.createDIHMessageContent();

            var headArea = dihFactory.createHeadArea();
            var destination = dihFactory.createDestination();
            var authorization = dihFactory.createAuthorization();
            var documentEnv = dihFactory.createDocumentEnv();
            var sender = dihFactory.createSender();

            headArea.setDocumentEnv(documentEnv);
            headArea.setSender(sender);
            headArea.setDestination(destination);
            headArea.setAuthorization(authorization);

            content.setHeadArea(headArea);

            // The request area is added only when the state has one. Within it, each key or
            // message is set only if present, so absent parameters are never passed to a setter.
            if (state.hasRequestArea()) {
                var requestArea = dihFactory.createRequestArea();
                state.getRequestKey1().ifPresent(requestArea::setRequestKey1);
                state.getRequestMessage1().ifPresent(requestArea::setRequestMessage1);
                state.getRequestKey2().ifPresent(requestArea::setRequestKey2);
                state.getRequestMessage2().ifPresent(requestArea::setRequestMessage2);
                state.getRequestKey3().ifPresent(requestArea::setRequestKey3);
                state.getRequestMessage3().ifPresent(requestArea::setRequestMessage3);

                content.setRequestArea(requestArea);
            }

            state.getDataArea().ifPresent(content::setDataArea);

            dihMessage.setContent(content);

            documentEnv.setReleaseID(state.getReleaseId());
            documentEnv.setSystemEnvironment(state.getSystemEnvironment());

            sender.setTaskID(state.getTaskId());
            sender.setSenderGroupCode(config.getSenderGroupCode());
            sender.setSenderCode(companyConfiguration.getDihSenderCode());
            sender.setSenderName(companyConfiguration.getFirma().getBezeichnung());

            destination.setDestinationGroupCode(config.getDestinationGroupCode());
            destination.setDestinationCode(config.getDestinationCode());
            destination.setDestinationName(config.getDestinationName());

            // The company's DIH sender code serves as both sender code and authorization ID,
            // paired with that company's own authorization key.
            authorization.setAuthorizationID(companyConfiguration.getDihSenderCode());
            authorization.setAuthorizationKey(companyConfiguration.getDihAuthorizationKey());

            // The creation time is taken when the message is built, so each call carries a fresh
            // timestamp.
            headArea.setCreationDateTime(XMLUtils.createXMLGregorianCalendar(new Date()));
            return dihMessage;
        }

        @Override
        public void checkResponse(DIHMessageResponse responseMessage) throws DIHException {
            // Only the literal result code "completed" counts as success. Otherwise the first
            // response item's result code and message go into the exception, falling back to the
            // transaction-level code and message when there are no items. A reply with no response
            // area at all is rejected as malformed.
            var responseArea = responseMessage.getContent().getResponseArea();
            if (responseArea != null) {
                if (!"completed".equals(responseArea.getTrxnResultCode())) {

                    var response = responseArea.getResponseItem().stream().findFirst();
                    if (response.isPresent()) {
                        var responseItem = response.get();
                        throw new DIHException("Fehlermeldung von DIH erhalten. ResResultCode: %s, ResResultMessage: %s".formatted(responseItem.getResResultCode(),
                                                                                                                                   responseItem.getResResultMesaage()));
                    } else {
                        throw new DIHException("Fehlermeldung von DIH erhalten. TrxnResultCode: %s, TrxnResultMesaage: %s".formatted(responseArea.getTrxnResultCode(),
                                                                                                                                     responseArea.getTrxnResultMesaage()));
                    }
                }
            } else {
                throw new DIHException("Fehlerhafte Antwort von DIH erhalten. Es gab keine ResponseArea");
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ServiceMasterService.class);

    /**
     * Built once by the synchronized getPort and then reused for all calls.
     */
    private PortWithLogger<ServiceMaster> portWithLogger;

    /**
     * Factories for the transport wrapper and for the inner message parts; SchemaAdapter uses both
     * to build each request.
     */
    private final ObjectFactory transportFactory = new ObjectFactory();
    private final _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.dih._2017.ObjectFactory dihFactory;

    private final DIHFluentClient<ServiceMaster, DIHMessage, DIHMessageResponse, DataArea> fluentClient;

    public ServiceMasterService(DIHContext dihContext) {
        super(dihContext);
        this.dihFactory = new _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.dih._2017.ObjectFactory();
        // Fixed sender-group and destination values that buildRequest copies into every head area,
        // the same for every company.
        var dihConfig = new DIHClientConfig("Example-Sender", "HYUNDAI_MOTORS", "HB07", "Hyundai Motor Deutschland");
        // The client gets its port through getPort, so no endpoint is built until the first call.
        // ServiceMaster::dihMessage is the operation each call invokes.
        this.fluentClient = new DIHFluentClient<>(this::getPort, dihConfig, new SchemaAdapter(), ServiceMaster::dihMessage, this::attachTraceHandler);
    }

    public void queryDailyLTSCodes() {
        // Companies are processed independently: an error ends only the current company's run, and
        // the loop moves on to the next company.
        for (var companyConfiguration : hyundaiService.getCompanyConfigurations()) {
            if (!companyConfiguration.isDihEnabled()) {
                continue;
            }
            int companyCode = companyConfiguration.getFirma().getFirmenNr();

            var dihProperties = dihContext.getDIHProperties(companyCode);

            // A missing date, or one in the future, falls back to today, so at least today is
            // queried. Otherwise the stored date itself is queried again before the days after it.
            var syncDate = dihProperties.getLtsCodeLastSync();
            if (syncDate == null || syncDate.isAfter(LocalDate.now())) {
                // Ohne gültiges letztes Sync-Datum mit heute beginnen
                syncDate = LocalDate.now();
            }

            try {
                int count = 0;
                // The do-while runs once per day, from syncDate through today inclusive. For
                // example, with a stored date three days ago it queries four days, the last of
                // which is today.
                do {
                    ++count;
                    LOG.debug("[HKMC_LTS_CODE - Firma:{}] Starte LTS-Code-Abfrage für Datum: {} (Lauf #{})",
                              companyConfiguration.getFirma().getFirmenNr(),
                              syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd),
                              count);
                    // The DATE parameter uses the same formatter as the file name below, so each
                    // file is named after the day it was queried for.
                    var dihResponse = fluentClient.call("HKMC_LTS_CODE", "1.0", (Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production"))
                                                  .addRequestParameter1("DATE", syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd))
                                                  .withInterface(Interface.ID0445, "Arbeitswerte-Abfrage")
                                                  .execute(companyConfiguration);

                    var ra = dihResponse.getContent().getResponseArea();
                    if (ra != null) {
                        LOG.debug("[HKMC_LTS_CODE - Firma:{}] DIH Response: code={}, msg={}",
                                  companyConfiguration.getFirma().getFirmenNr(),
                                  ra.getTrxnResultCode(),
                                  ra.getTrxnResultMesaage());
                    }

                    // HeadArea entfernen
                    dihResponse.getContent().setHeadArea(null);

                    // Days without a data area produce no file and only a debug log, but they
                    // still advance the sync date.
                    var dataArea = dihResponse.getContent().getDataArea();
                    if (dataArea != null) {
                        int dataCount = dataArea.getServiceMaster().size();
                        // Files go into the masterdata subdirectory under the company's transfer
                        // interfaces path. createDirectories does nothing when the directories
                        // already exist.
                        var masterTransferPath = hyundaiService.getServerContext().getDmsEngine().getTransferInterfacesPath(companyCode).resolve("hyundai").resolve("dih")
                                                               .resolve("masterdata");
                        Files.createDirectories(masterTransferPath);
                        var outFile = masterTransferPath
                                                        .resolve("HB07_HKMC_LTS_CODE_XML_%s.xml".formatted(syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd)));

                        var marshaller = DIHContext.getServiceMasterTransportJAXBContextLoader().createMarshaller(true);
                        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
                        // As a fragment the marshaller writes no XML declaration.
                        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

                        var charset = Charset.forName("cp1252");
                        // The file is written as cp1252. Characters that cp1252 cannot represent
                        // are replaced instead of raising an error, so one unmappable character
                        // cannot abort a day's export.
                        var encoder = charset.newEncoder()
                                             .onMalformedInput(CodingErrorAction.REPLACE)
                                             .onUnmappableCharacter(CodingErrorAction.REPLACE);

                        // CREATE plus TRUNCATE_EXISTING means a day that is queried again replaces
                        // the existing file for that date. The starting day of every run is such a day.
                        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(outFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), encoder))) {
                            // Writes the whole response minus the head area removed above. Closing
                            // the writer at the end of the try block flushes the buffer before the
                            // success log.
                            marshaller.marshal(dihResponse, writer);
                        }
                        LOG.info("[HKMC_LTS_CODE - Firma:{}] LTS-Code-Delta (Datum:{}) mit {} Arbeitswerten erstellt: {}",
                                 companyConfiguration.getFirma().getFirmenNr(),
                                 syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd),
                                 dataCount,
                                 outFile.toAbsolutePath().toString());
                    } else {
                        LOG.debug("[HKMC_LTS_CODE - Firma:{}] Keine LTS-Codes für Datum:{}",
                                  companyConfiguration.getFirma().getFirmenNr(),
                                  syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd));
                    }
                    // The date is recorded only after a day's file is written or found empty. A
                    // day that throws is therefore never recorded, and the next run, starting from
                    // the last recorded day, reaches it again.
                    dihProperties.setLtsCodeLastSync(syncDate);
                    syncDate = syncDate.plusDays(1);
                } while (syncDate.compareTo(LocalDate.now()) <= 0);
            } catch (IOException | JAXBException e) {
                LoggerUtils.error(LOG, e, "[HKMC_LTS_CODE - Firma:{0}] I/O Fehler bei der Delta-Abfrage der Arbeistwerte", companyConfiguration.getFirma().getFirmenNr());
            } catch (DIHException e) {
                LoggerUtils.error(LOG, e, "[HKMC_LTS_CODE - Firma:{0}] Fehler bei der Delta-Abfrage der Arbeistwerte", companyConfiguration.getFirma().getFirmenNr());
            } finally {
                // Persisting in finally stores the date reached so far even when a later day
                // failed.
                dihContext.persistDIHProperties(dihProperties);
            }
        }
    }

    public void shutdown() {
        // Removes the provider registered by start, identified by the same API interface class.
        dihContext.getService().getServerContext().getjGenericServer().unregisterProvider(de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster.class);
    }

    public void start() {
        // Registers a new JGenericHandler as provider for the ServiceMaster API interface, making
        // the handler's queries reachable by remote callers.
        dihContext.getService().getServerContext().getjGenericServer().registerProvider(de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster.class,
                                                                                        new JGenericHandler(dihContext));
    }

    /**
     * Runs a single HKMC_LTS_CODE call with caller-supplied params and writes no file. A
     * DIHException from the call propagates to the caller.
     */
    DIHMessageResponse queryLTSCodes(CompanyConfiguration companyConfiguration, Params params) throws DIHException {
        try {
            LOG.trace("[HKMC_LTS_CODE - Firma:{}] Starte Anfrage. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
            var dihResponse = fluentClient.call("HKMC_LTS_CODE", "1.0", (Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production"))
                                          .withParams(params)
                                          .withInterface(Interface.ID0445, "LTS-Code Abfrage")
                                          .execute(companyConfiguration);
            var ra = dihResponse.getContent().getResponseArea();
            if (ra != null) {
                LOG.debug("[HKMC_LTS_CODE - Firma:{}] DIH Response: code={}, msg={}",
                          companyConfiguration.getFirma().getFirmenNr(),
                          ra.getTrxnResultCode(),
                          ra.getTrxnResultMesaage());
            }
            // HeadArea entfernen
            dihResponse.getContent().setHeadArea(null);
            // With the head area cleared, callers that marshal this response, such as
            // buildQueryXMLResponse, leave it out of their output.
            return dihResponse;
        } finally {
            // Logged in finally so that the end of every request appears in the trace log, also
            // when the call throws.
            LOG.trace("[HKMC_LTS_CODE - Firma:{}] Anfrage beendet. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
        }
    }

    /**
     * Same flow as queryLTSCodes but for task HKMC_RECALL_CAMPAIGN, release 1.1, under ID0150. The
     * interceptor in getPort matches this task ID to apply its own receive timeout.
     */
    DIHMessageResponse queryRecallCampaign(CompanyConfiguration companyConfiguration, Params params) throws DIHException {
        try {
            LOG.trace("[HKMC_RECALL_CAMPAIGN - Firma:{}] Starte Anfrage. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
            var dihResponse = fluentClient.call("HKMC_RECALL_CAMPAIGN", "1.1", (Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production"))
                                          .withParams(params)
                                          .withInterface(Interface.ID0150, "FSA Abfrage")
                                          .execute(companyConfiguration);
            var ra = dihResponse.getContent().getResponseArea();
            if (ra != null) {
                LOG.debug("[HKMC_RECALL_CAMPAIGN - Firma:{}] DIH Response: code={}, msg={}",
                          companyConfiguration.getFirma().getFirmenNr(),
                          ra.getTrxnResultCode(),
                          ra.getTrxnResultMesaage());
            }
            // HeadArea entfernen
            dihResponse.getContent().setHeadArea(null);
            return dihResponse;
        } finally {
            LOG.trace("[HKMC_RECALL_CAMPAIGN - Firma:{}] Anfrage beendet. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
        }
    }

    /**
     * Uses the environment-dependent default endpoint; this is the supplier passed to the fluent
     * client.
     */
    private WSPortWithLogger<ServiceMaster> getPort() {
        return getPort(null);
    }

    /**
     * Synchronized so concurrent first calls build only one port. The url argument matters only
     * for that first build; later calls return the cached port whatever url they pass.
     */
    private synchronized WSPortWithLogger<ServiceMaster> getPort(String url) {
        if (portWithLogger == null) {
            if (url == null) {
                url = Environment.IS_TEST_ENVIRONMENT ? "https://dihdev.hyundai-europe.com:8182/ws/HKIntegration"
                                                      : "https://dih.hyundai-europe.com:8182/ws/HKIntegration";
            }
            // The same logging feature goes to the SOAP port and to PortWithLogger, with pretty,
            // verbose and multipart logging enabled.
            final var loggingFeature = new LoggingFeature();
            loggingFeature.setPrettyLogging(true);
            loggingFeature.setVerbose(true);
            loggingFeature.setLogMultipart(true);

            // The WSDL is loaded as a classpath resource, and configurePort then receives the
            // endpoint url chosen above.
            ServiceMaster_Service service = new ServiceMaster_Service(Utils.getResourceAsURL("/res/service/manufacturer/hyundai/dih/webservice/ServiceMaster.wsdl"));
            ServiceMaster port = service.getServiceMasterSOAP(loggingFeature);
            configurePort(port, url);

            var client = configureClientWithDefaults(port);
            // RecallCampaign-Anfragen erhalten ein eigenes Empfangs-Timeout von 10 Sekunden
            client.getOutInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.PREPARE_SEND) {

                @Override
                public void handleMessage(Message message) throws Fault {
                    // Only outgoing messages whose first content element is a DIHMessage are
                    // inspected. The task ID is read from the sender in that message's head area.
                    var objs = MessageContentsList.getContentsList(message);
                    if (objs != null && !objs.isEmpty()) {
                        Object firstParam = objs.get(0);
                        if (firstParam instanceof DIHMessage dihMessage) {
                            if ("HKMC_RECALL_CAMPAIGN".equals(dihMessage.getContent().getHeadArea().getSender().getTaskID())) {
                                LOG.debug("Sende DIH RecallCampaign Anfrage mit TaskID: {}", dihMessage.getContent().getHeadArea().getSender().getTaskID());

                                // The policy is placed on this message only, so other tasks keep
                                // the client's defaults. Ten seconds converts to 10000
                                // milliseconds.
                                var policy = new HTTPClientPolicy();
                                policy.setReceiveTimeout(Duration.ofSeconds(10).toMillis());
                                message.put(HTTPClientPolicy.class, policy);
                            }
                        }
                    }
                }
            });
            portWithLogger = new PortWithLogger<>(port, loggingFeature);
        }
        // Each access returns the result of start on the cached wrapper.
        return portWithLogger.start();
    }
}
