/*
 * Creates a WholesaleInvoice from a VehicleMaster element. The invoice number comes from the
 * element; company, XML and hash come from the caller. The id stays null for generation, and
 * exportedToDMS stays false.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.jpa;

import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.VehicleMaster;

/**
 * Maps a DIH VehicleMaster element onto a new, not yet exported wholesale invoice.
 */
public class WholesaleInvoiceMapper {

    public static WholesaleInvoice fromVehicleMaster(short companyCode, VehicleMaster vehicleMaster, String bodXml, String bodHash) {
        WholesaleInvoice invoice = new WholesaleInvoice();
        invoice.setCompanyCode(companyCode);
        invoice.setInvoiceNumber(vehicleMaster.getInvoiceNumber());
        invoice.setBodXml(bodXml);
        invoice.setBodHash(bodHash);
        return invoice;
    }
}
