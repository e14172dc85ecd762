package de.pridanex.core.service.manufacturer.hyundai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.QueryDailyWholesalesInvoiceJob;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.ClaimService;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.VehicleMaster;

import java.util.Set;

import org.junit.jupiter.api.Test;

class HyundaiServiceTest extends HyundaiServiceTestBase {

    @Test
    void startRegistersProvidersAndCronJobAndShutdownRemovesThem() throws Exception {
        assertEquals(Set.of(ClaimService.class, DIH.class, ServiceMaster.class, VehicleMaster.class),
                serverContext.getjGenericServer().getProviders().keySet());
        assertEquals(1, serverContext.getCronEngine().getCronJobNames().size());
        assertTrue(serverContext.getCronEngine().getCronJobNames().get(0).startsWith(QueryDailyWholesalesInvoiceJob.class.getName()));

        serverContext.stopService("M015");

        assertTrue(serverContext.getjGenericServer().getProviders().isEmpty());
        assertTrue(serverContext.getCronEngine().getCronJobNames().isEmpty());
    }
}
