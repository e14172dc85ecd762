/*
 * Runs the DIH part of HyundaiService. start creates and starts the service-master and
 * vehicle-master services and then registers the DIH jGeneric provider; shutdown undoes this,
 * taking the provider away first. configChange reports a result for every dih.* key of each
 * configured company and fails only a blank sender code or authorization key when DIH is on.
 * Per-company DIHProperties live in a concurrent cache that is filled lazily from the company's
 * properties file and written through on every persist. The static JAXB loaders are shared by all
 * instances.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.pridanex.core.service.manufacturer.hyundai.dih.servicemaster.ServiceMasterService;
import de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.VehicleMasterService;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DIH context of the Hyundai interface package: starts the DIH services and the jGeneric DIH
 * provider, checks the dih.* keys and keeps the DIH properties of each company in
 * "&lt;transfer path&gt;/hyundai/dih/dih.properties".
 */
public class DIHContext {

    public static final Logger LOG = LoggerFactory.getLogger(DIHContext.class);

    /**
     * Each loader covers one generated schema package and builds its context only when the first
     * marshaller or unmarshaller is asked for.
     */
    private static final JAXBContextLoader SERVICE_MASTER_TRANSPORT_JAXB = new JAXBContextLoader(
            _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport.ObjectFactory.class);
    private static final JAXBContextLoader VEHICLE_MASTER_TRANSPORT_JAXB = new JAXBContextLoader(
            _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.ObjectFactory.class);
    private static final JAXBContextLoader PARTS_MASTER_JAXB = new JAXBContextLoader(
            _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ObjectFactory.class);

    public static JAXBContextLoader getServiceMasterTransportJAXBContextLoader() { return SERVICE_MASTER_TRANSPORT_JAXB; }
    public static JAXBContextLoader getVehicleMasterTransportJAXBContextLoader() { return VEHICLE_MASTER_TRANSPORT_JAXB; }
    public static JAXBContextLoader getPartsMasterJAXBContextLoader() { return PARTS_MASTER_JAXB; }

    /**
     * Keyed by company code. Once an entry exists, getDIHProperties no longer reads the file, so a
     * file changed on disk is not seen through it.
     */
    final Map<Integer, DIHProperties> companyPropertiesCache = new ConcurrentHashMap<>();

    private final HyundaiService service;
    /**
     * Both service fields are null until start and again after shutdown; getVehicleMasterService
     * returns that null outside this window.
     */
    private ServiceMasterService serviceMasterService;
    private VehicleMasterService vehicleMasterService;

    public DIHContext(HyundaiService service) {
        this.service = service;
    }

    /**
     * Every dih.* key is OK, but sender code and authorization key must be given for a company
     * with DIH enabled.
     */
    public void configChange(ConfigurationChangeEvent event, boolean isTest) {
        for (CompanyConfiguration config : service.getCompanyConfigurations()) {
            // These keys have no check of their own and are reported OK once per company.
            for (String key : List.of("enabled", "parts-order.enabled", "wholesale.enabled", "iris.enabled", "mobis-suffix")) {
                event.setOkTestResults(config.getCompanyCode(), "company[{company}].dih." + key);
            }
            // Sender code and authorization key go through the same rule, so each gets exactly one
            // result per company, OK or error.
            checkRequired(event, config, "company[{company}].dih.sender-code", config.getDihSenderCode());
            checkRequired(event, config, "company[{company}].dih.authorization-key", config.getDihAuthorizationKey());
        }
    }

    /**
     * From the cache, else from the company's file, else new and empty.
     */
    public DIHProperties getDIHProperties(int companyCode) {
        // computeIfAbsent loads a company at most once while its entry is absent, so concurrent
        // first calls share one object. A malformed date in the file makes LocalDate.parse throw
        // out of this call, nothing is cached, and the next call tries again.
        return companyPropertiesCache.computeIfAbsent(companyCode, this::loadDIHProperties);
    }

    public HyundaiService getService() { return service; }
    public VehicleMasterService getVehicleMasterService() { return vehicleMasterService; }

    /**
     * Keeps the properties in the cache and writes them to the company's file. A failure to
     * write is only logged.
     */
    public void persistDIHProperties(DIHProperties properties) {
        // The cache is updated before the write, so after a failed write the new values are still
        // served from memory while the file keeps the old ones.
        companyPropertiesCache.put(properties.getCompanyCode(), properties);
        // Only non-null dates are written; a date set to null is absent from the file and reads
        // back as null.
        Properties file = new Properties();
        putDate(file, "ltsCodeLastSync", properties.getLtsCodeLastSync());
        putDate(file, "partsMasterLastSync", properties.getPartsMasterLastSync());
        putDate(file, "vehiclePriceLastSync", properties.getVehiclePriceLastSync());
        putDate(file, "wholesalesInvoiceLastSync", properties.getWholesalesInvoiceLastSync());
        Path path = getPropertiesFile(properties.getCompanyCode());
        try {
            // The hyundai/dih folders below the transfer path may not exist yet for a company that
            // never stored properties.
            Files.createDirectories(path.getParent());
            // newBufferedWriter truncates an existing file, so the file holds exactly the current
            // dates and no stale keys.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                file.store(writer, "DIH Properties Firma " + properties.getCompanyCode());
            }
        } catch (IOException e) {
            LOG.error("[Firma: {}] DIH Properties konnten nicht in {} gespeichert werden", properties.getCompanyCode(), path, e);
        }
    }

    public void shutdown() {
        // The provider is removed before the services it uses are stopped. start must have run
        // first, because both service fields are used here without a null check.
        service.getServerContext().getjGenericServer().unregisterProvider(DIH.class);
        vehicleMasterService.shutdown();
        vehicleMasterService = null;
        serviceMasterService.shutdown();
        serviceMasterService = null;
        LOG.info("DIH beendet");
    }

    public void start() {
        // Both services are running before the provider is registered. DIHServiceHandler receives
        // this context, not the services.
        serviceMasterService = new ServiceMasterService(this);
        serviceMasterService.start();
        vehicleMasterService = new VehicleMasterService(this);
        vehicleMasterService.start();
        service.getServerContext().getjGenericServer().registerProvider(DIH.class, new DIHServiceHandler(this));
        LOG.info("DIH gestartet");
    }

    private static void checkRequired(ConfigurationChangeEvent event, CompanyConfiguration config, String key, String value) {
        // Example: with DIH on, a sender code of " " gives an error; with DIH off, an empty sender
        // code gives OK, as for company 3 in HyundaiServiceTest.
        if (config.isDihEnabled() && (value == null || value.isBlank())) {
            event.setErrorTestResults(config.getCompanyCode(), key, "Muss angegeben werden, wenn DIH aktiviert ist");
        } else {
            event.setOkTestResults(config.getCompanyCode(), key);
        }
    }

    private Path getPropertiesFile(int companyCode) {
        // Example: for company 1 the file is dih.properties in hyundai/dih below the transfer
        // interfaces path of company 1.
        return service.getServerContext().getDmsEngine().getTransferInterfacesPath(companyCode).resolve("hyundai").resolve("dih").resolve("dih.properties");
    }

    private DIHProperties loadDIHProperties(int companyCode) {
        DIHProperties properties = new DIHProperties();
        properties.setCompanyCode(companyCode);
        Path path = getPropertiesFile(companyCode);
        // A missing file gives an object with only the company code set and all dates null.
        if (Files.exists(path)) {
            Properties file = new Properties();
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                file.load(reader);
            } catch (IOException e) {
                LOG.error("[Firma: {}] DIH Properties konnten nicht aus {} gelesen werden", companyCode, path, e);
            }
            properties.setLtsCodeLastSync(getDate(file, "ltsCodeLastSync"));
            properties.setPartsMasterLastSync(getDate(file, "partsMasterLastSync"));
            properties.setVehiclePriceLastSync(getDate(file, "vehiclePriceLastSync"));
            properties.setWholesalesInvoiceLastSync(getDate(file, "wholesalesInvoiceLastSync"));
        }
        return properties;
    }

    private static LocalDate getDate(Properties file, String key) {
        String value = file.getProperty(key);
        // Values must have the ISO form that putDate writes through LocalDate.toString; any other
        // text makes parse throw.
        return value == null ? null : LocalDate.parse(value);
    }

    private static void putDate(Properties file, String key, LocalDate date) {
        if (date != null) {
            file.setProperty(key, date.toString());
        }
    }
}
