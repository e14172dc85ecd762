/*
 * Queries the DIH vehicle master web service for standard codes, vehicle orders, vehicle prices
 * and wholesale invoices. All four go through one fluent client, which builds each request
 * envelope with SchemaAdapter and calls a SOAP port created lazily on first use. The daily price
 * sync walks day by day from the stored last-sync date up to today and writes each day's reply as
 * a CP1252 XML file into the company's DMS transfer folder. The daily wholesale sync stores each
 * returned invoice as a database row, skipping any whose XML hash is already stored, and then
 * imports rows not yet flagged as exported into the DMS. JGenericHandler exposes the four queries
 * on demand as XML or file exports. start registers that handler, the entity class and a cron job,
 * shutdown removes the handler and the job, and per-company last-sync dates are kept in
 * DIHProperties and persisted after each company's run.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster;

import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.Authorization;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.DataArea;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.Destination;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.DocumentEnv;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.HeadArea;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.RequestArea;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.ResponseArea;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.ResponseItem;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.Sender;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.DIHMessage;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.DIHMessageContent;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.DIHMessageResponse;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.ObjectFactory;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.VehicleMaster;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.VehicleMaster_Service;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.httpserver.ws.PortWithLogger;
import de.pridanex.core.httpserver.ws.WSPortWithLogger;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractDIHService;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractServiceHandler;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHException;
import de.pridanex.core.service.manufacturer.hyundai.dih.Params;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHCallState;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHClientConfig;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHFluentClient;
import de.pridanex.core.service.manufacturer.hyundai.dih.fluent.DIHSchemaAdapter;
import de.pridanex.core.service.manufacturer.hyundai.dih.partsmaster.AbstractMapper;
import de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.jpa.WholesaleInvoice;
import de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.jpa.WholesaleInvoiceMapper;
import de.pridanex.core.statics.Environment;
import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.Utils;
import de.fernausoft.commons.XMLUtils;
import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.globals.Interface;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;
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
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Fahrzeugstammdaten-Service der Hyundai/Kia HKMC-Interfaces
 */
public class VehicleMasterService extends AbstractDIHService {

    /**
     * <p>Stellt die Abfragen des Fahrzeugstammdaten-Service über jGeneric bereit.</p>
     */
    class JGenericHandler extends AbstractServiceHandler implements de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.VehicleMaster {

        /**
         * Marshals the whole response into a string and wraps it as the XML payload of a
         * QueryXMLResponse. The outer query methods have already removed the head area by this
         * point. JAXB and writer failures both become a RemoteException carrying the cause's
         * localized message, so jGeneric callers only ever see one exception type.
         */
        private static QueryXMLResponse buildQueryXMLResponse(DIHMessageResponse response) throws RemoteException {
            try {
                // The try-with-resources on the StringWriter is what brings IOException into the
                // catch below; closing a StringWriter has no other effect.
                try (StringWriter stringWriter = new StringWriter()) {
                    Marshaller marshaller = DIHContext.getVehicleMasterTransportJAXBContextLoader().createMarshaller(true);
                    marshaller.marshal(response, stringWriter);
                    return QueryXMLResponse.builder()
                            .xmlData(stringWriter.toString())
                            .build();
                }
            } catch (IOException | JAXBException e) {
                throw new RemoteException("Fehler bei der Serialisierung: " + e.getLocalizedMessage(), e);
            }
        }

        /**
         * The base handler keeps the context; the queries themselves run on the enclosing service
         * instance.
         */
        public JGenericHandler(DIHContext dihContext) {
            super(dihContext);
        }

        /**
         * Runs the full daily price sync for every DIH-enabled company on the caller's thread. Its
         * I/O, JAXB and DIH errors are logged per company rather than thrown to the caller.
         */
        @Override
        public void doQueryDailyVehiclePrices() throws RemoteException {
            queryDailyVehiclePrice();
        }

        /**
         * Runs the wholesale invoice sync, which always ends with the DMS import of every stored
         * invoice that is not yet exported.
         */
        @Override
        public void doQueryDailyWholesaleInvoice() throws RemoteException {
            queryDailyWholesalesInvoice();
        }

        /**
         * Validates the request into a company configuration and parameters, runs the
         * standard-code query and returns the reply as XML. The explicit VehicleMasterService.this
         * is needed because this method's name hides the outer overloads inside the inner class. A
         * DIH error is rethrown as RemoteException with its message.
         */
        @Override
        public QueryXMLResponse queryStandardCode(QueryRequest request) throws RemoteException {
            DIHQuery query = checkRequestParameter(VehicleMasterService.this.hyundaiService, request);
            try {
                return buildQueryXMLResponse(VehicleMasterService.this.queryStandardCode(query.companyConfig(), query.params()));
            } catch (DIHException ex) {
                throw new RemoteException("Fehler bei der Abfrage: " + ex.getLocalizedMessage(), ex);
            }
        }

        /**
         * Runs exactly the same path as queryStandardCode(request) and hands the resulting XML to
         * exportQueryResultToFile, so validation and error wrapping match the XML variant.
         */
        @Override
        public QueryFileResponse queryStandardCodeExportToFile(QueryRequest request) throws RemoteException {
            return exportQueryResultToFile(queryStandardCode(request));
        }

        @Override
        public QueryXMLResponse queryVehicleOrder(QueryRequest request) throws RemoteException {
            // Same validation and outer-method qualification as queryStandardCode, here for
            // vehicle orders.
            DIHQuery query = checkRequestParameter(VehicleMasterService.this.hyundaiService, request);
            try {
                return buildQueryXMLResponse(VehicleMasterService.this.queryVehicleOrder(query.companyConfig(), query.params()));
            } catch (DIHException ex) {
                throw new RemoteException("Fehler bei der Abfrage: " + ex.getLocalizedMessage(), ex);
            }
        }

        @Override
        public QueryFileResponse queryVehicleOrderExportToFile(QueryRequest request) throws RemoteException {
            // File export of the vehicle order XML produced by the method above.
            return exportQueryResultToFile(queryVehicleOrder(request));
        }

        @Override
        public QueryXMLResponse queryVehiclePrice(QueryRequest request) throws RemoteException {
            // Same pattern for vehicle prices; only the wording of the wrapped error message
            // differs from the other queries.
            DIHQuery query = checkRequestParameter(VehicleMasterService.this.hyundaiService, request);
            try {
                return buildQueryXMLResponse(VehicleMasterService.this.queryVehiclePrice(query.companyConfig(), query.params()));
            } catch (DIHException ex) {
                throw new RemoteException("Fehler bei der Fahrzeugpreisabfrage: " + ex.getLocalizedMessage(), ex);
            }
        }

        @Override
        public QueryFileResponse queryVehiclePriceExportToFile(QueryRequest request) throws RemoteException {
            // File export of the vehicle price XML produced by the method above.
            return exportQueryResultToFile(queryVehiclePrice(request));
        }

        @Override
        public QueryXMLResponse queryWholesalesInvoice(QueryRequest request) throws RemoteException {
            // Same pattern for wholesale invoices; unlike the daily sync, this path neither stores
            // rows nor imports anything into the DMS.
            DIHQuery query = checkRequestParameter(VehicleMasterService.this.hyundaiService, request);
            try {
                return buildQueryXMLResponse(VehicleMasterService.this.queryWholesalesInvoice(query.companyConfig(), query.params()));
            } catch (DIHException ex) {
                throw new RemoteException("Fehler bei der Abfrage: " + ex.getLocalizedMessage(), ex);
            }
        }

        @Override
        public QueryFileResponse queryWholesalesInvoiceExportToFile(QueryRequest request) throws RemoteException {
            // File export of the wholesale invoice XML produced by the method above.
            return exportQueryResultToFile(queryWholesalesInvoice(request));
        }

    }

    /**
     * Der Service speziefische Adapter
     */
    class SchemaAdapter implements DIHSchemaAdapter<DIHMessage, DIHMessageResponse, DataArea> {

        /**
         * Builds a fresh request message for every call. The head area always carries document
         * environment, sender, destination, authorization and a creation timestamp, while request
         * and data areas come only from the call state. The client config fills the group and
         * destination fields, and the company configuration supplies the sender code, the company
         * name and the authorization key. The sender code is used twice: once as the sender code
         * and once as the authorization ID.
         */
        @Override
        public DIHMessage buildRequest(CompanyConfiguration config, DIHClientConfig dihConfig, DIHCallState<DataArea> state) {

            DIHMessage dihMessage = transportFactory.createDIHMessage();
            DIHMessageContent content = transportFactory.createDIHMessageContent();
            HeadArea headArea = dihFactory.createHeadArea();
            Destination destination = dihFactory.createDestination();
            Authorization authorization = dihFactory.createAuthorization();
            DocumentEnv documentEnv = dihFactory.createDocumentEnv();
            Sender sender = dihFactory.createSender();

            headArea.setDocumentEnv(documentEnv);
            headArea.setSender(sender);
            headArea.setDestination(destination);
            headArea.setAuthorization(authorization);
            content.setHeadArea(headArea);

            // A request area is added only when the state has one. Within it, each key and message
            // slot is set only if present, so unset slots stay absent from the XML.
            if (state.hasRequestArea()) {
                RequestArea ra = dihFactory.createRequestArea();
                state.getRequestKey1().ifPresent(ra::setRequestKey1);
                state.getRequestMessage1().ifPresent(ra::setRequestMessage1);
                state.getRequestKey2().ifPresent(ra::setRequestKey2);
                state.getRequestMessage2().ifPresent(ra::setRequestMessage2);
                state.getRequestKey3().ifPresent(ra::setRequestKey3);
                state.getRequestMessage3().ifPresent(ra::setRequestMessage3);
                content.setRequestArea(ra);
            }

            // The data area is optional and is attached unchanged.
            state.getDataArea().ifPresent(content::setDataArea);
            dihMessage.setContent(content);

            // The head objects were already linked into the head area above, so filling their
            // fields afterwards still reaches the message.
            documentEnv.setReleaseID(state.getReleaseId());
            documentEnv.setSystemEnvironment(state.getSystemEnvironment());
            sender.setTaskID(state.getTaskId());
            sender.setSenderGroupCode(dihConfig.getSenderGroupCode());
            sender.setSenderCode(config.getDihSenderCode());
            sender.setSenderName(config.getFirma().getBezeichnung());
            destination.setDestinationGroupCode(dihConfig.getDestinationGroupCode());
            destination.setDestinationCode(dihConfig.getDestinationCode());
            destination.setDestinationName(dihConfig.getDestinationName());
            authorization.setAuthorizationID(config.getDihSenderCode());
            authorization.setAuthorizationKey(config.getDihAuthorizationKey());
            // The timestamp is taken at build time, so each call gets its own creation time.
            headArea.setCreationDateTime(XMLUtils.createXMLGregorianCalendar(new Date()));

            return dihMessage;
        }

        /**
         * Accepts a reply only when it has a response area whose transaction result code equals
         * "completed" exactly. A null code or any other value fails.
         */
        @Override
        public void checkResponse(DIHMessageResponse responseMessage) throws DIHException {
            ResponseArea responseArea = responseMessage.getContent().getResponseArea();
            if (responseArea != null) {
                if (!"completed".equals(responseArea.getTrxnResultCode())) {
                    // Only the first response item is reported: for a failed reply with items A
                    // and B, the exception names A's code and message and B is dropped. Without
                    // items, the transaction-level code and message are used instead.
                    Optional<ResponseItem> response = responseArea.getResponseItem().stream().findFirst();
                    if (response.isPresent()) {
                        ResponseItem responseItem = response.get();
                        throw new DIHException("Fehlermeldung von DIH erhalten. ResResultCode: %s, ResResultMessage: %s".formatted(responseItem.getResResultCode(), responseItem.getResResultMesaage()));
                    } else {
                        throw new DIHException("Fehlermeldung von DIH erhalten. TrxnResultCode: %s, TrxnResultMesaage: %s".formatted(responseArea.getTrxnResultCode(), responseArea.getTrxnResultMesaage()));
                    }
                }
            } else {
                // A reply without a response area is an error, not a success.
                throw new DIHException("Fehlerhafte Antwort von DIH erhalten. Es gab keine ResponseArea");
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(VehicleMasterService.class);

    /**
     * Created lazily in getPort(String) under the instance lock and then reused for every call.
     */
    private PortWithLogger<VehicleMaster> portWithLogger;
    /**
     * Creates the transport-level wrapper objects, the message and its content.
     */
    private final ObjectFactory transportFactory = new ObjectFactory();
    /**
     * Creates the 2017 schema objects for the head area and the request area. The name is written
     * in full because both generated packages contain a class called ObjectFactory.
     */
    private final _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.ObjectFactory dihFactory = new _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.ObjectFactory();
    /**
     * Shared by all queries. Each call gets its port from getPort() and builds its request through
     * SchemaAdapter.
     */
    private final DIHFluentClient<VehicleMaster, DIHMessage, DIHMessageResponse, DataArea> fluentClient;

    /**
     * Handle set by start() that shutdown() needs to remove the cron job. It is null before start,
     * after shutdown, and when the first scheduling attempt failed.
     */
    private CronJobData queryDailyWholesalesInvoiceCronJobData;

    public VehicleMasterService(DIHContext dihContext) {
        super(dihContext);
        // Fixed client settings for this service; SchemaAdapter reads the sender group code and
        // destination fields from them for every request.
        DIHClientConfig dihConfig = new DIHClientConfig("Example-Vendor", "HYUNDAI_MOTORS", "HB07", "Hyundai Motor Deutschland");
        // The port is passed as a method reference, so no SOAP port is created until the first
        // call. VehicleMaster::dihMessage selects the web service operation, and
        // attachTraceHandler is handed over as the tracing hook.
        fluentClient = new DIHFluentClient<>(this::getPort, dihConfig, new SchemaAdapter(), VehicleMaster::dihMessage, this::attachTraceHandler);
    }

    /**
     * For each DIH-enabled company, fetches vehicle price deltas one day at a time from the stored
     * last-sync date through today, and writes each day that has data to its own file. An error
     * ends the loop for that company only; the next company is still processed.
     */
    public void queryDailyVehiclePrice() {
        for (CompanyConfiguration companyConfiguration : hyundaiService.getCompanyConfigurations()) {
            if (!companyConfiguration.isDihEnabled()) {
                continue;
            }
            int companyCode = companyConfiguration.getFirma().getFirmenNr();
            DIHProperties dihProperties = dihContext.getDIHProperties(companyCode);
            LocalDate syncDate = dihProperties.getVehiclePriceLastSync();
            // A missing date or one in the future restarts at today. Example: a last sync three
            // days ago gives four calls, for that day, the two days after it and today. A last
            // sync of today gives exactly one call, because the do-while always runs once.
            if (syncDate == null || syncDate.isAfter(LocalDate.now())) {
                // Heute
                syncDate = LocalDate.now();
            }
            try {
                // count only numbers the passes for the debug log; no limit is placed on the
                // number of days.
                int count = 0;
                do {
                    count++;
                    LOG.debug("[HKMC_VEHICLE_PRICE - Firma:{}] Starte Fahrzeugpreis-Abfrage für Datum: {} (Lauf #{})",
                            companyConfiguration.getFirma().getFirmenNr(),
                            syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd), count
                    );
                    // Sends the service name, version 1.1, and Test or Production according to the
                    // environment flag. The day is sent as the single DATE request parameter. A
                    // DIHException from execute ends this company's loop.
                    DIHMessageResponse dihResponse = fluentClient.call("HKMC_VEHICLE_PRICE", "1.1",
                                    Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production")
                            .addRequestParameter1("DATE", syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd))
                            .withInterface(Interface.ID0462, "Vehicle Price Delta Abfrage")
                            .execute(companyConfiguration);

                    ResponseArea ra = dihResponse.getContent().getResponseArea();
                    if (ra != null) {
                        LOG.debug("[HKMC_VEHICLE_PRICE - Firma:{}] DIH Response: code={}, msg={}",
                                companyConfiguration.getFirma().getFirmenNr(),
                                ra.getTrxnResultCode(), ra.getTrxnResultMesaage());
                    }

                    // Removing the head area before marshalling keeps it out of the written file.
                    dihResponse.getContent().setHeadArea(null);
                    DataArea dataArea = dihResponse.getContent().getDataArea();
                    // Without a data area no file is written, but the day still counts as synced
                    // below.
                    if (dataArea != null) {
                        int dataCount = dataArea.getVehicleMaster().size();
                        // Files go into a fixed three-level subfolder under the company's DMS
                        // transfer interfaces path.
                        Path masterTransferPath = hyundaiService.getServerContext().getDmsEngine().getTransferInterfacesPath(companyCode)
                                .resolve("hyundai").resolve("dih").resolve("masterdata");
                        // Creates any missing folders; an existing folder is not an error.
                        Files.createDirectories(masterTransferPath);
                        // One file per service and date, so the file name alone ties a file to its
                        // day.
                        Path outFile = masterTransferPath.resolve("HB07_HKMC_VEHICLE_PRICE_XML_%s.xml".formatted(syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd)));
                        Marshaller marshaller = DIHContext.getVehicleMasterTransportJAXBContextLoader().createMarshaller(true);
                        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
                        // Fragment mode leaves out the XML declaration.
                        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

                        // CP1252, nicht abbildbare Zeichen werden ersetzt
                        Charset charset = Charset.forName("cp1252");
                        CharsetEncoder encoder = charset.newEncoder()
                                .onMalformedInput(CodingErrorAction.REPLACE)
                                .onUnmappableCharacter(CodingErrorAction.REPLACE);
                        // TRUNCATE_EXISTING with CREATE replaces earlier output for the same date. The encoder,
                        // not JAXB_ENCODING, decides the bytes on disk, so characters that CP1252
                        // cannot encode are replaced rather than failing the write.
                        try (BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(
                                        Files.newOutputStream(outFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                                        encoder))) {

                            // Marshalling direkt auf den Writer
                            marshaller.marshal(dihResponse, writer);
                        }
                        // The record count was taken from the data area before writing, not from
                        // the file.
                        LOG.info("[HKMC_VEHICLE_PRICE - Firma:{}] Fahrzeugpreis-Delta (Datum:{}) mit {} Datensätzen erstellt: {}",
                                companyConfiguration.getFirma().getFirmenNr(),
                                syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd), dataCount, outFile.toAbsolutePath().toString()
                        );
                    } else {
                        LOG.debug("[HKMC_VEHICLE_PRICE - Firma:{}] Keine Fahrzeugpreise für Datum:{}",
                                companyConfiguration.getFirma().getFirmenNr(),
                                syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd)
                        );
                    }
                    // Stores the day just fetched, not the next one. The next run queries that day
                    // again and replaces the same day's file.
                    dihProperties.setVehiclePriceLastSync(syncDate);
                    // The date is stored before advancing. If day N fails, the stored date stays
                    // at the last day that finished, so the next run starts again from there.
                    syncDate = syncDate.plusDays(1);
                } while (syncDate.compareTo(LocalDate.now()) <= 0);
            } catch (IOException | JAXBException e) {
                // I/O and JAXB errors and DIH errors are logged separately, and each stops only
                // this company's loop.
                LoggerUtils.error(LOG, e, "[HKMC_VEHICLE_PRICE - Firma:{0}] I/O Fehler bei der Delta-Abfrage der Fahrzeugpreise", companyConfiguration.getFirma().getFirmenNr());
            } catch (DIHException e) {
                LoggerUtils.error(LOG, e, "[HKMC_VEHICLE_PRICE - Firma:{0}] Fehler bei der Delta-Abfrage der Fahrzeugpreise", companyConfiguration.getFirma().getFirmenNr());
            } finally {
                // Runs on success and on failure, so the last completed day is saved either way.
                dihContext.persistDIHProperties(dihProperties);
            }
        }
    }

    /**
     * Undoes start(): unregisters the jGeneric provider and removes the cron job. A scheduler
     * error is only logged, and the handle is then kept.
     */
    public void shutdown() {
        dihContext.getService().getServerContext().getjGenericServer().unregisterProvider(de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.VehicleMaster.class);
        try {
            hyundaiService.getServerContext().getCronEngine().removeCronJob(queryDailyWholesalesInvoiceCronJobData);
            queryDailyWholesalesInvoiceCronJobData = null;
        } catch (SchedulerException e) {
            LOG.error("Fehler beim entfernen eines CronJobs", e);
        }
    }

    /**
     * Registers the jGeneric handler and adds WholesaleInvoice to the Hibernate annotated classes,
     * so the invoice queries can map it. It then schedules the wholesale job.
     */
    public void start() {
        ServerContext serverContext = dihContext.getService().getServerContext();
        serverContext.getjGenericServer().registerProvider(de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.VehicleMaster.class, new JGenericHandler(dihContext));
        serverContext.getDatabaseEngine().addHibernateAnnotatedClass(WholesaleInvoice.class);

        try {
            // Quartz cron: second 0, minute 5, every hour from 7 to 18, Monday to Saturday, which
            // is twelve runs a day. A scheduler error is logged and start continues without the
            // job.
            queryDailyWholesalesInvoiceCronJobData = hyundaiService.getServerContext().getCronEngine().addQuarzCronJobFlex(QueryDailyWholesalesInvoiceJob.class, "0 5 7-18 ? * MON-SAT");
        } catch (SchedulerException e) {
            LOG.error("Fehler beim hinzufügen eines CronJobs", e);
        }
    }

    /**
     * For each DIH-enabled company, sends every stored wholesale invoice that is not yet exported
     * to the DMS. Each invoice gets its own transaction, so one failed import neither blocks nor
     * undoes the others. Failed rows keep exportedToDMS false and are retried on the next call.
     */
    void importWholesaleInvoiceToDMS() {
        for (CompanyConfiguration companyConfiguration : hyundaiService.getCompanyConfigurations()) {
            if (!companyConfiguration.isDihEnabled()) {
                continue;
            }
            short companyCode = (short) companyConfiguration.getFirma().getFirmenNr();
            try (Session s = dihContext.getService().getServerContext().getDatabaseEngine().openHibernateSession()) {
                // Loads all of this company's rows with exportedToDMS false at once, before any
                // import runs.
                List<WholesaleInvoice> list = s.createQuery("from WholesaleInvoice p " +
                                "where p.companyCode = :companyCode and p.exportedToDMS = false", WholesaleInvoice.class)
                        .setParameter("companyCode", companyCode)
                        .getResultList();

                for (WholesaleInvoice entity : list) {
                    Transaction tx = s.beginTransaction();
                    try {
                        StringBuilder sb = new StringBuilder();
                        // The stored XML is a single invoice element, so it is wrapped in a
                        // DataArea root before it is handed to the DMS import.
                        sb.append("<DataArea>\n")
                                .append(entity.getBodXml())
                                .append("\n</DataArea>\n");
                        // The flag is set only after this call returns, so an invoice whose import
                        // throws stays unexported.
                        hyundaiService.getServerContext().getDmsEngine().getDmsProxy().importHyundaiDIHData(companyCode, "importWholesalesInvoice", sb.toString());
                        entity.setExportedToDMS(true);
                        // A rollback of an earlier invoice detaches the loaded ones, so the flag is merged back.
                        s.merge(entity);
                        LOG.info("[HKMC_WHOLESALE_INV - Firma:{}] Fahrzeugrechnung {} erfolgreich ins DMS importiert", companyCode, entity.getInvoiceNumber());
                        tx.commit();
                    } catch (DMSRuntimeException | CobolRuntimeException ex) {
                        // Rolls back only while the transaction still allows it, logs the error
                        // and moves on to the next invoice. Exception types other than these two
                        // are not caught here and leave the method.
                        if (tx.getStatus().canRollback()) {
                            tx.rollback();
                        }
                        LOG.error("[HKMC_WHOLESALE_INV - Firma:{}] Fahrzeugrechnung {} konnte nicht erfolgreich ins DMS importiert werden", companyCode, entity.getInvoiceNumber(), ex);
                    }
                }
            }
        }
    }

    /**
     * For each company with the wholesale interface enabled, fetches invoices day by day from the
     * stored last-sync date and stores new ones as WholesaleInvoice rows. After all companies are
     * done, it imports unexported rows into the DMS. One session serves all days of a company, and
     * each day is committed separately.
     */
    void queryDailyWholesalesInvoice() {
        for (CompanyConfiguration companyConfiguration : hyundaiService.getCompanyConfigurations()) {
            if (!companyConfiguration.isDihWholesaleInterfaceEnabled()) {
                continue;
            }
            short companyCode = (short) companyConfiguration.getFirma().getFirmenNr();
            DIHProperties dihProperties = dihContext.getDIHProperties(companyCode);
            LocalDate syncDate = dihProperties.getWholesalesInvoiceLastSync();
            // A missing date or one in the future restarts at today, and the do-while always
            // queries at least one day.
            if (syncDate == null || syncDate.isAfter(LocalDate.now())) {
                // Heute
                syncDate = LocalDate.now();
            }
            // One session per company, closed by the try even when an error ends the loop.
            try (Session s = dihContext.getService().getServerContext().getDatabaseEngine().openHibernateSession()) {
                Transaction tx = s.beginTransaction();
                // count limits the number of days per run, checked below.
                int count = 0;
                do {
                    count++;
                    LOG.debug("[HKMC_WHOLESALE_INV - Firma:{}] Starte Abruf der Fahrzeugrechnungen für Datum: {} (Lauf #{})",
                            companyConfiguration.getFirma().getFirmenNr(),
                            syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd), count
                    );

                    // Same call shape as the price sync, with the day sent as the DATE request
                    // parameter.
                    DIHMessageResponse dihResponse = fluentClient.call("HKMC_WHOLESALE_INV", "1.1",
                                    Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production")
                            .addRequestParameter1("DATE", syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd))
                            .withInterface(Interface.ID0459, "Abfrage Fahrzeugrechnungen")
                            .execute(companyConfiguration);

                    ResponseArea ra = dihResponse.getContent().getResponseArea();
                    if (ra != null) {
                        LOG.debug("[HKMC_WHOLESALE_INV - Firma:{}] DIH Response: code={}, msg={}",
                                companyConfiguration.getFirma().getFirmenNr(),
                                ra.getTrxnResultCode(), ra.getTrxnResultMesaage());
                    }

                    DataArea dataArea = dihResponse.getContent().getDataArea();
                    if (dataArea != null) {
                        // One marshaller per day, reused for each item. Fragment mode leaves out
                        // the XML declaration, so each stored string and its hash cover only the
                        // element itself.
                        Marshaller marshaller = DIHContext.getVehicleMasterTransportJAXBContextLoader().createMarshaller(true);
                        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
                        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

                        // Daten in der Datenbank speichern.

                        for (_generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.VehicleMaster vehicleMaster : dataArea.getVehicleMaster()) {
                            StringWriter sw = new StringWriter();
                            // Marshalling direkt auf den Writer
                            marshaller.marshal(vehicleMaster, sw);
                            // The MD5 hex of the marshalled item is the duplicate key: the same
                            // invoice returned on two days produces the same string and hash, so
                            // it is stored only once.
                            String md5Hash = AbstractMapper.md5Hex(sw.toString());

                            // The lookup checks only the hash, not the company, so an identical
                            // item already stored under any company is skipped.
                            boolean exists = s.createQuery(
                                            "select 1 from WholesaleInvoice v where v.bodHash = :hash", Integer.class)
                                    .setParameter("hash", md5Hash)
                                    .setMaxResults(1)
                                    .uniqueResult() != null;

                            if (!exists) {
                                // The mapper receives the company, the item, its XML and its hash;
                                // the XML is what importWholesaleInvoiceToDMS later sends.
                                WholesaleInvoice entity = WholesaleInvoiceMapper
                                        .fromVehicleMaster(companyCode, vehicleMaster, sw.toString(), md5Hash);
                                s.persist(entity);
                            } else {
                                LOG.debug("[HKMC_WHOLESALE_INV - Firma:{}] Fahrzeugrechnung mit bodHash={} bereits vorhanden – übersprungen",
                                        companyConfiguration.getFirma().getFirmenNr(), md5Hash);
                            }
                        }
                    } else {
                        LOG.debug("[HKMC_WHOLESALE_INV - Firma:{}] Keine Fahrzeugrechnungen für Datum:{}",
                                companyConfiguration.getFirma().getFirmenNr(),
                                syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd)
                        );
                    }

                    // Datum speichern
                    dihProperties.setWholesalesInvoiceLastSync(syncDate);

                    // Batch ausführen
                    s.flush();
                    // clear detaches everything persisted so far, so the session does not grow
                    // across days. The day's rows are committed before the next day starts.
                    s.clear();
                    tx.commit();
                    // A new transaction opens right away, also before a break, so the next day or
                    // the commit after the loop always has one.
                    tx = s.beginTransaction();

                    syncDate = syncDate.plusDays(1);

                    // At most ten days per company and run. Example: with a last sync fifteen days
                    // ago, the run queries that day and the nine after it, stores the tenth as
                    // last sync and stops. The next run restarts there, and the hash check keeps
                    // the re-queried day from adding duplicates.
                    if (count == 10) {
                        LOG.info("[HKMC_WHOLESALE_INV - Firma:{}] Abbruch der Fahrzeugrechnungen nach 10 Durchläufen. Letztes Datum: {}",
                                companyConfiguration.getFirma().getFirmenNr(),
                                syncDate.format(DateUtils.dateTimeFormatter_yyyy_MM_dd)
                        );
                        break;
                    }
                } while (syncDate.compareTo(LocalDate.now()) <= 0);
                // Commits the transaction opened in the last pass, which holds no work, if it is
                // still active.
                if (tx.getStatus().canRollback()) {
                    tx.commit();
                }
            } catch (DIHException e) {
                // A DIH or JAXB error ends this company's days; days committed earlier stay
                // stored.
                LoggerUtils.error(LOG, e, "[HKMC_WHOLESALE_INV - Firma:{0}] Fehler beim Abruf der Fahrzeugrechnungen", companyConfiguration.getFirma().getFirmenNr());
            } catch (JAXBException ex) {
                LoggerUtils.error(LOG, ex, "[HKMC_WHOLESALE_INV - Firma:{0}] Fehler beim Abruf der Fahrzeugrechnungen", companyConfiguration.getFirma().getFirmenNr());
            } finally {
                // Runs in every case, so the last completed day is saved even after an error.
                dihContext.persistDIHProperties(dihProperties);
            }
        }

        // Im DMS importieren
        importWholesaleInvoiceToDMS();
    }

    /**
     * Sends one HKMC_STANDARD_CODE request built from the caller's params and returns the reply
     * with its head area removed, so the head area is left out of the XML given back to jGeneric
     * callers. The trace line in finally is written on success and on failure; a DIHException
     * passes through to the caller.
     */
    DIHMessageResponse queryStandardCode(CompanyConfiguration companyConfiguration, Params params) throws DIHException {
        try {
            LOG.trace("[HKMC_STANDARD_CODE - Firma:{}] Starte Anfrage. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
            DIHMessageResponse dihResponse = fluentClient.call("HKMC_STANDARD_CODE", "1.1",
                            Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production")
                    .withParams(params)
                    .withInterface(Interface.ID0461, "Sandard Codes")
                    .execute(companyConfiguration);

            ResponseArea ra = dihResponse.getContent().getResponseArea();
            if (ra != null) {
                LOG.debug("[HKMC_STANDARD_CODE - Firma:{}] DIH Response: code={}, msg={}",
                        companyConfiguration.getFirma().getFirmenNr(),
                        ra.getTrxnResultCode(), ra.getTrxnResultMesaage());
            }
            dihResponse.getContent().setHeadArea(null);
            return dihResponse;
        } finally {
            LOG.trace("[HKMC_STANDARD_CODE - Firma:{}] Anfrage beendet. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
        }
    }

    /**
     * Same pattern for HKMC_VEHICLE_ORDER: the caller's params, the head area removed from the
     * reply, and a DIHException passed through.
     */
    DIHMessageResponse queryVehicleOrder(CompanyConfiguration companyConfiguration, Params params) throws DIHException {
        try {
            LOG.trace("[HKMC_VEHICLE_ORDER - Firma:{}] Starte Anfrage. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
            DIHMessageResponse dihResponse = fluentClient.call("HKMC_VEHICLE_ORDER", "1.1",
                            Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production")
                    .withParams(params)
                    .withInterface(Interface.ID0463, "Vehicle Order")
                    .execute(companyConfiguration);

            ResponseArea ra = dihResponse.getContent().getResponseArea();
            if (ra != null) {
                LOG.debug("[HKMC_VEHICLE_ORDER - Firma:{}] DIH Response: code={}, msg={}",
                        companyConfiguration.getFirma().getFirmenNr(),
                        ra.getTrxnResultCode(), ra.getTrxnResultMesaage());
            }
            dihResponse.getContent().setHeadArea(null);
            return dihResponse;
        } finally {
            LOG.trace("[HKMC_VEHICLE_ORDER - Firma:{}] Anfrage beendet. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
        }
    }

    /**
     * Same pattern for HKMC_VEHICLE_PRICE. Unlike the daily sync, it takes any params from the
     * caller and writes no file.
     */
    DIHMessageResponse queryVehiclePrice(CompanyConfiguration companyConfiguration, Params params) throws DIHException {
        try {
            LOG.trace("[HKMC_VEHICLE_PRICE - Firma:{}] Starte Anfrage. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
            DIHMessageResponse dihResponse = fluentClient.call("HKMC_VEHICLE_PRICE", "1.1",
                            Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production")
                    .withParams(params)
                    .withInterface(Interface.ID0462, "Vehicle Price")
                    .execute(companyConfiguration);

            ResponseArea ra = dihResponse.getContent().getResponseArea();
            if (ra != null) {
                LOG.debug("[HKMC_VEHICLE_PRICE - Firma:{}] DIH Response: code={}, msg={}",
                        companyConfiguration.getFirma().getFirmenNr(),
                        ra.getTrxnResultCode(), ra.getTrxnResultMesaage());
            }
            dihResponse.getContent().setHeadArea(null);
            return dihResponse;
        } finally {
            LOG.trace("[HKMC_VEHICLE_PRICE - Firma:{}] Anfrage beendet. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
        }
    }

    /**
     * Same pattern for HKMC_WHOLESALE_INV. The reply is only returned; nothing is stored or
     * imported.
     */
    DIHMessageResponse queryWholesalesInvoice(CompanyConfiguration companyConfiguration, Params params) throws DIHException {
        try {
            LOG.trace("[HKMC_WHOLESALE_INV - Firma:{}] Starte Anfrage. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
            DIHMessageResponse dihResponse = fluentClient.call("HKMC_WHOLESALE_INV", "1.1",
                            Environment.IS_TEST_ENVIRONMENT ? "Test" : "Production")
                    .withParams(params)
                    .withInterface(Interface.ID0459, "Abfrage Fahrzeugrechnung")
                    .execute(companyConfiguration);
            ResponseArea ra = dihResponse.getContent().getResponseArea();
            if (ra != null) {
                LOG.debug("[HKMC_WHOLESALE_INV - Firma:{}] DIH Response: code={}, msg={}",
                        companyConfiguration.getFirma().getFirmenNr(),
                        ra.getTrxnResultCode(), ra.getTrxnResultMesaage());
            }
            dihResponse.getContent().setHeadArea(null);
            return dihResponse;
        } finally {
            LOG.trace("[HKMC_WHOLESALE_INV - Firma:{}] Anfrage beendet. Params:{}", companyConfiguration.getFirma().getFirmenNr(), params);
        }
    }

    /**
     * Supplier given to the fluent client; it always asks for the default endpoint.
     */
    private WSPortWithLogger<VehicleMaster> getPort() {
        return getPort(null);
    }

    /**
     * Creates the port on first use and caches it; synchronized so that parallel calls do not
     * build two ports. The url argument matters only on that first call, and later calls reuse the
     * cached port whatever they pass. A null url selects the test or production endpoint by the
     * environment flag.
     */
    private synchronized WSPortWithLogger<VehicleMaster> getPort(String url) {
        if (portWithLogger == null) {
            if (url == null) {
                url = Environment.IS_TEST_ENVIRONMENT
                        ? "https://dihdev.hyundai-europe.com:8182/ws/HKIntegration"
                        : "https://dih.hyundai-europe.com:8182/ws/HKIntegration";
            }
            // Logs SOAP traffic pretty-printed and verbose, including multipart content. The
            // feature is kept together with the port in the wrapper.
            LoggingFeature loggingFeature = new LoggingFeature();
            loggingFeature.setPrettyLogging(true);
            loggingFeature.setVerbose(true);
            loggingFeature.setLogMultipart(true);

            // The service is built from a WSDL bundled as a resource, and the endpoint url is
            // applied afterwards by configurePort.
            VehicleMaster_Service service = new VehicleMaster_Service(Utils.getResourceAsURL("/res/service/manufacturer/hyundai/dih/webservice/VehicleMaster.wsdl"));
            VehicleMaster port = service.getVehicleMasterSOAP(loggingFeature);
            configurePort(port, url);
            configureClientWithDefaults(port);
            portWithLogger = new PortWithLogger<>(port, loggingFeature);
        }
        // start() is called on the cached wrapper each time a port is handed out.
        return portWithLogger.start();
    }
}
