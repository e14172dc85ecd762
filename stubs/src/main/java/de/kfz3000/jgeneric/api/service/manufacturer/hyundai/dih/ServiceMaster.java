package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import de.fernausoft.jgeneric.RemoteException;

import java.util.List;

import lombok.Builder;

/** Stand-in for the jGeneric API's DIH ServiceMaster interface. */
public interface ServiceMaster {

    record QueryRecallCampaignRequest(Integer companyCode, String vin) {}

    @Builder
    record QueryRecallCampaignResponse(List<RecallCampaign> campaigns) {}

    record RecallCampaign(String campaignNo, String description) {}

    void doQueryDailyLTSCodes() throws RemoteException;
    QueryXMLResponse queryLTSCode(QueryRequest request) throws RemoteException;
    QueryFileResponse queryLTSCodeExportToFile(QueryRequest request) throws RemoteException;
    QueryRecallCampaignResponse queryRecallCampaign(QueryRecallCampaignRequest request) throws RemoteException;
    QueryFileResponse queryRecallCampaignExportToFile(QueryRecallCampaignRequest request) throws RemoteException;
}
