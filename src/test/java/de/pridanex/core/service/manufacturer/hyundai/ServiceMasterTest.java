package de.pridanex.core.service.manufacturer.hyundai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster.QueryRecallCampaignRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster.RecallCampaign;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceMasterTest extends HyundaiServiceTestBase {

    @Test
    void recallCampaignsOfAVin() throws Exception {
        hubData("HKMC_RECALL_CAMPAIGN", "VIN1", "<ServiceMaster><VIN>VIN1</VIN><CampaignNo>C1</CampaignNo><CampaignDescription>Bremse</CampaignDescription></ServiceMaster>"
                + "<ServiceMaster><CampaignNo>C2</CampaignNo><CampaignDescription>Airbag</CampaignDescription></ServiceMaster>");
        ServiceMaster serviceMaster = provider(ServiceMaster.class);

        assertEquals(List.of(new RecallCampaign("C1", "Bremse"), new RecallCampaign("C2", "Airbag")),
                serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(1, "VIN1")).campaigns());
        assertEquals(List.of(), serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(1, "VIN2")).campaigns());
        RemoteException refused = assertThrows(RemoteException.class, () -> serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(2, "VIN1")));
        assertEquals(1000, refused.getErrorCode());
        assertTrue(refused.getMessage().contains("Authorization failed"), refused.getMessage());
    }
}
