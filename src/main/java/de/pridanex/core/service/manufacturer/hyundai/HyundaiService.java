/*
 * Runs the Hyundai interface package as a dynamic service. start builds and starts the workshop
 * automation, HCX and DIH contexts and then publishes a ClaimService; shutdown stops the contexts
 * in the same order and withdraws that service. Configuration changes are passed on to the three
 * contexts. Per-company settings are assembled on demand from the configuration store into
 * CompanyConfiguration objects, one for each company the DMS engine knows. Each context receives
 * this service in its constructor, and configChange and shutdown use the contexts, so both depend
 * on start having run first.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext;
import de.pridanex.core.service.manufacturer.hyundai.hcx.HCXContext;
import de.pridanex.core.service.manufacturer.hyundai.wa.WorkshopAutomation;
import de.fernausoft.jgeneric.JGenericRequestContext;
import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.ClaimService;
import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.hyundai.ConfigurationParameter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyundaiService extends AbstractDynamicService implements ConfigurationParameter {

    // --------------------------------------------------------------------------------------------------
    //
    // --- Inner class -----------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    private class ClaimServiceImpl implements ClaimService {

        /**
         * Forwards the claim check for a VIN to the ClaimService of the caller's login session,
         * which is taken from the current request context under the key de.kfz3000.LoginSession;
         * without a session it logs and fails with RemoteException before any remote call is made.
         */
        @Override
        public void checkClaimsForVin(CheckClaimsForVinRequest request) throws RemoteException {
            var loginSession = (LoginSession) JGenericRequestContext.getAttribute("de.kfz3000.LoginSession");
            if (loginSession == null) {
                LOG.warn("Kein LoginSession im RequestContext gefunden. Abbruch der Claim-Prüfung für VIN {}", request.vin());
                throw new RemoteException("Kein LoginSession im RequestContext gefunden.");
            }

            // The caller's native-window-handle value is copied into the outgoing context, and the
            // returned resource is closed when the block ends, also when the forwarded call
            // throws.
            try (var x = JGenericRequestContext.withOutgoingCtx(
                    "native-window-handle",
                    JGenericRequestContext.getRequestCtxValue("native-window-handle")))
            {
                ((ClaimService) loginSession.getRemoteService(ClaimService.class)).checkClaimsForVin(request);
            }
            catch (RemoteException e) {
                // A failed remote check is logged and passed on to the caller.
                LOG.error("Fehler bei der Prüfung der Claims für VIN {}: {}", request.vin(), e.getMessage(), e);
                throw e;
            }
        }

    }

    // ------------------------------------------------------
    //
    // --- Constants --------------------------------------
    //
    // ------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(HyundaiService.class);

    // ------------------------------------------------------
    //
    // --- members ----------------------------------------
    //
    // ------------------------------------------------------

    private WorkshopAutomation workshopAutomationContext;
    /**
     * The three contexts are created in start and set to null in shutdown, so they are non-null
     * only between those two calls.
     */
    private HCXContext hcxContext;
    private DIHContext dihContext;

    // ------------------------------------------------------
    //
    // --- Construction -----------------------------------
    //
    // ------------------------------------------------------

    public HyundaiService() {
        // M015 is the same identifier AbstractDIHService uses to look up its database file server.
        super("M015", "Schnittstellenpaket Hyundai");
    }

    // --------------------------------------------------------------------------------------------------
    //
    // --- public methods -------------------------------------------------------------------------------
    //
    // --------------------------------------------------------------------------------------------------

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest)
            throws ConfigurationChangeException {

        // For every company, the dealer-id and hc keys are reported as passing the test before the
        // contexts check their own keys; the contexts are then called in a fixed order: workshop
        // automation, HCX, DIH.
        var firmen = serverContext.getDmsEngine().getFirmen();
        for (Firma f : firmen) {
            event.setOkTestResults(f.getFirmenNr(), "company[{company}].dealer-id");
            event.setOkTestResults(f.getFirmenNr(), "company[{company}].hc");
        }
        workshopAutomationContext.configChange(event, isTest);
        hcxContext.configChange(event, isTest);
        dihContext.configChange(event, isTest);
    }

    /**
     * Linear search that rebuilds every company's configuration on each call, reading all keys
     * from the configuration store; returns null when no company has the given number.
     */
    public CompanyConfiguration findCompanyConfiguration(int companyCode) {

        List<CompanyConfiguration> configs = getCompanyConfigurations();
        for (CompanyConfiguration companyConfiguration : configs) {
            if ( companyConfiguration.getFirma().getFirmenNr() == companyCode)
                return companyConfiguration;
        }
        return null;
    }

    public CompanyConfiguration getCompanyConfiguration(int firmNr) {

        // Each call builds a fresh object, so changing it does not write anything back to the
        // configuration.
        CompanyConfiguration config = new CompanyConfiguration(this.serverContext.getDmsEngine().getFirma(firmNr));
        config.setDealerId(configuration.getString(firmNr, "company[{company}].dealer-id"));
        config.setHerstellerCode(configuration.getString(firmNr, "company[{company}].hc"));

        config.setHcxEnabled(configuration.getBoolean(firmNr, "company[{company}].hgsi.enabled"));
        config.setWaEnabled(configuration.getBoolean(firmNr, "company[{company}].wa.enabled"));

        config.setDihEnabled(configuration.getBoolean(firmNr, "company[{company}].dih.enabled"));
        // The sub-interface flags are read only when DIH itself is on and are otherwise forced
        // false, e.g. parts-order.enabled=true with dih.enabled=false yields false. The sender
        // code, key and suffix below are read in both cases.
        if ( config.isDihEnabled()) {
            config.setDihPartsOrderInterfaceEnabled( configuration.getBoolean(firmNr, "company[{company}].dih.parts-order.enabled"));
            config.setDihWholesaleInterfaceEnabled( configuration.getBoolean(firmNr, "company[{company}].dih.wholesale.enabled"));
            config.setDihIRISEnabled( configuration.getBoolean(firmNr, "company[{company}].dih.iris.enabled"));
        } else {
            config.setDihPartsOrderInterfaceEnabled(false);
            config.setDihWholesaleInterfaceEnabled(false);
            config.setDihIRISEnabled(false);
        }
        config.setDihSenderCode( configuration.getString(firmNr, "company[{company}].dih.sender-code"));
        config.setDihAuthorizationKey( configuration.getString(firmNr, "company[{company}].dih.authorization-key"));
        config.setDihMobisSuffix( configuration.getString(firmNr, "company[{company}].dih.mobis-suffix"));
        return config;
    }

    /**
     * One entry per company returned by the DMS engine, in that order.
     */
    public List<CompanyConfiguration> getCompanyConfigurations() {
        List<CompanyConfiguration> list = new ArrayList<>();
        var firmen = serverContext.getDmsEngine().getFirmen();
        for (Firma firma : firmen) {
            list.add(getCompanyConfiguration(firma.getFirmenNr()));
        }
        return list;
    }

    @Override
    public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
        return ConfigurationParameter.class;
    }

    public DIHContext getDihContext() { return dihContext; }
    public HCXContext getHcxContext() { return hcxContext; }
    public WorkshopAutomation getWorkshopAutomationContext() { return workshopAutomationContext; }

    @Override
    public void shutdown() {

        // Stops the contexts in start order and drops the references; a second call, or a call
        // without start, throws NullPointerException at the first context.
        workshopAutomationContext.shutdown();
        workshopAutomationContext = null;

        hcxContext.shutdown();
        hcxContext = null;

        dihContext.shutdown();
        dihContext = null;

        // Withdraws the provider registered at the end of start.
        serverContext.getjGenericServer().unregisterProvider(ClaimService.class);
    }

    @Override
    public void start() throws ServiceException {

        // Each context gets this service and is started before the next one is created; if one
        // start throws, the later contexts stay unset and the claim service is not registered.
        workshopAutomationContext = new WorkshopAutomation(this);
        workshopAutomationContext.start();

        hcxContext = new HCXContext(this);
        hcxContext.start();

        dihContext = new DIHContext(this);
        dihContext.start();

        // provide the claim service to remote clients
        serverContext.getjGenericServer().registerProvider(ClaimService.class, new ClaimServiceImpl());
    }

}
