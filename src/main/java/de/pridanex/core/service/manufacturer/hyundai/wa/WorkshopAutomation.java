/*
 * Reports the setting "company[{company}].wa.enabled" as OK for every company that the DMS engine
 * lists. On start and shutdown it only logs.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workshop Automation context of the Hyundai interface package. Its only setting is the key
 * "company[{company}].wa.enabled", which HyundaiService reads itself.
 */
public class WorkshopAutomation {

    private static final Logger LOG = LoggerFactory.getLogger(WorkshopAutomation.class);

    private final HyundaiService service;

    public WorkshopAutomation(HyundaiService service) {
        this.service = service;
    }

    public void configChange(ConfigurationChangeEvent event, boolean isTest) {
        // Covers every company of the DMS engine, not only those with a company configuration; a
        // value is never checked here, so no error can arise for this key.
        for (Firma f : service.getServerContext().getDmsEngine().getFirmen()) {
            event.setOkTestResults(f.getFirmenNr(), "company[{company}].wa.enabled");
        }
    }

    public void shutdown() {
        LOG.info("Workshop Automation beendet");
    }

    public void start() {
        LOG.info("Workshop Automation gestartet");
    }
}
