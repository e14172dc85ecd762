/*
 * Reports the setting "company[{company}].hgsi.enabled" as OK for every company that the DMS
 * engine lists. On start and shutdown it only logs.
 */
package de.pridanex.core.service.manufacturer.hyundai.hcx;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCX context of the Hyundai interface package. Its only setting is the key
 * "company[{company}].hgsi.enabled", which HyundaiService reads itself.
 */
public class HCXContext {

    private static final Logger LOG = LoggerFactory.getLogger(HCXContext.class);

    private final HyundaiService service;

    public HCXContext(HyundaiService service) {
        this.service = service;
    }

    public void configChange(ConfigurationChangeEvent event, boolean isTest) {
        // Goes over every company of the DMS engine, not only the configured ones, so each company
        // gets exactly one OK result for this key whatever its value.
        for (Firma f : service.getServerContext().getDmsEngine().getFirmen()) {
            event.setOkTestResults(f.getFirmenNr(), "company[{company}].hgsi.enabled");
        }
    }

    public void shutdown() {
        LOG.info("HCX beendet");
    }

    public void start() {
        LOG.info("HCX gestartet");
    }
}
