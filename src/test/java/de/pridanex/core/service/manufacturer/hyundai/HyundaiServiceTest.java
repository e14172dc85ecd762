/*
 * Tests HyundaiService through the shared test base's server context, settings and providers: its
 * lifecycle, configuration check, company configuration reading and claim check. Each test changes
 * the base settings before the call under test, so it sees the base values except for the keys it
 * sets itself.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.client.Mitarbeiter;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeEvent.TestResult;
import de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.QueryDailyWholesalesInvoiceJob;
import de.fernausoft.jgeneric.JGenericRequestContext;
import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.ClaimService;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.ClaimService.CheckClaimsForVinRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.VehicleMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HyundaiServiceTest extends HyundaiServiceTestBase {

    @Test
    void startRegistersProvidersAndCronJobAndShutdownRemovesThem() throws Exception {
        // Starting is expected to register exactly four providers and one cron job whose name
        // begins with the job's class name; stopping "M015" must remove all of them.
        assertEquals(Set.of(ClaimService.class, DIH.class, ServiceMaster.class, VehicleMaster.class),
                serverContext.getjGenericServer().getProviders().keySet());
        assertEquals(1, serverContext.getCronEngine().getCronJobNames().size());
        assertTrue(serverContext.getCronEngine().getCronJobNames().get(0).startsWith(QueryDailyWholesalesInvoiceJob.class.getName()));

        serverContext.stopService("M015");

        assertTrue(serverContext.getjGenericServer().getProviders().isEmpty());
        assertTrue(serverContext.getCronEngine().getCronJobNames().isEmpty());
    }

    @Test
    void configChangeReportsEveryKeyAndRequiresSenderCodeAndKeyWhenDihIsOn() throws Exception {
        // Company 2 gets an empty authorization key and company 3 an empty sender code. Only
        // company 2's becomes an error, because DIH is on there and off for company 3.
        settings.setProperty("company[2].dih.authorization-key", "");
        settings.setProperty("company[3].dih.sender-code", "");
        ConfigurationChangeEvent event = new ConfigurationChangeEvent();

        service.configChange(event, true);

        List<TestResult> errors = event.getTestResults().stream().filter(r -> !r.ok()).toList();
        assertEquals(1, errors.size());
        assertEquals(2, errors.get(0).company());
        assertEquals("company[{company}].dih.authorization-key", errors.get(0).key());
        // Each key is expected OK for exactly 3 companies; dih.sender-code counts company 3
        // despite its empty value because DIH is off there.
        for (String key : List.of("dealer-id", "hc", "wa.enabled", "hgsi.enabled", "dih.enabled", "dih.sender-code")) {
            assertEquals(3, event.getTestResults().stream().filter(r -> r.ok() && r.key().equals("company[{company}]." + key)).count(), key);
        }
    }

    @Test
    void companyConfigurationReadsEveryKeyAndDropsSubInterfacesWhenDihIsOff() {
        settings.setProperty("company[1].dih.mobis-suffix", "MB");
        settings.setProperty("company[1].wa.enabled", "true");
        settings.setProperty("company[3].dih.iris.enabled", "true");
        settings.setProperty("company[3].dih.parts-order.enabled", "true");

        CompanyConfiguration one = service.getCompanyConfiguration(1);
        assertEquals(List.of("D1", "HY", "S1", "KEY1", "MB", "Autohaus 1"), List.of(one.getDealerId(), one.getHerstellerCode(),
                one.getDihSenderCode(), one.getDihAuthorizationKey(), one.getDihMobisSuffix(), one.getFirma().getBezeichnung()));
        // Company 1 has DIH and its wholesale interface on, and wa on from the setting above. HCX,
        // IRIS and parts order stay off.
        assertTrue(one.isDihEnabled() && one.isDihWholesaleInterfaceEnabled() && one.isWaEnabled());
        assertFalse(one.isHcxEnabled() || one.isDihIRISEnabled() || one.isDihPartsOrderInterfaceEnabled());

        CompanyConfiguration three = service.findCompanyConfiguration(3);
        // Company 3 has the iris and parts-order settings on, yet every DIH sub-interface reads as
        // off because DIH itself is off.
        assertFalse(three.isDihEnabled() || three.isDihWholesaleInterfaceEnabled() || three.isDihIRISEnabled() || three.isDihPartsOrderInterfaceEnabled());
        // An unknown company gives null, not an exception.
        assertNull(service.findCompanyConfiguration(9));
    }

    @Test
    void claimCheckReachesTheClientOfTheSessionWithItsWindowHandle() throws Exception {
        ClaimService claimService = provider(ClaimService.class);
        CheckClaimsForVinRequest request = new CheckClaimsForVinRequest("VIN1");
        // Without a login session in the request context, the call is expected to fail with a
        // RemoteException.
        assertThrows(RemoteException.class, () -> claimService.checkClaimsForVin(request));

        LoginSession session = new LoginSession(new Mitarbeiter(1));
        List<String> received = new ArrayList<>();
        // The client service records the VIN with the request context's window handle and then
        // fails. This lets the test check both that the call reached it and that its error comes
        // back unchanged.
        session.provideClientService(ClaimService.class, r -> {
            received.add(r.vin() + "@" + JGenericRequestContext.getRequestCtxValue("native-window-handle"));
            throw new RemoteException("Client-Fehler");
        });
        // The scope puts the session and the window handle into the request context only for the
        // calls inside it.
        try (var scope = JGenericRequestContext.open(Map.of(LoginSession.ATTRIBUTE, session), Map.of("native-window-handle", "4711"))) {
            assertEquals("Client-Fehler", assertThrows(RemoteException.class, () -> claimService.checkClaimsForVin(request)).getMessage());
        }
        // Exactly one call reached the client, carrying VIN1 and handle 4711.
        assertEquals(List.of("VIN1@4711"), received);
    }
}
