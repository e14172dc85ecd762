/*
 * Builds the API's recall campaign from a ServiceMaster element's campaign number and description,
 * passing both on unchanged, nulls included.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.servicemaster;

import _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.dih._2017.ServiceMaster;

import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster.RecallCampaign;

/**
 * Maps a DIH ServiceMaster element onto the recall campaign of the jGeneric API.
 */
public class RecallCampaignMapper {

    public static RecallCampaign fromServiceMaster(ServiceMaster serviceMaster) {
        return new RecallCampaign(serviceMaster.getCampaignNo(), serviceMaster.getCampaignDescription());
    }
}
