/*
 * Converts one parts master element into a single semicolon-separated HYTEILE line.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.partsmaster;

import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsCharacteristic;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsDocumentLine;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsMaster;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * HKMC_PARTS_MASTER - Teilestamm, converted into lines of the HYTEILE file.
 */
public class PartsMasterService {

    /**
     * One HYTEILE line "PartNumber;PartDescription;RetailPrice" from the part's one document line
     * and its one pricing group.
     */
    public static String convertSinglePartsMasterToHYTEILE(PartsMaster partsMaster) {
        // Only the first document line and the first pricing group are used; an empty list of
        // either throws IndexOutOfBoundsException.
        PartsDocumentLine documentLine = partsMaster.getPartsDocumentLine().get(0);
        PartsCharacteristic characteristic = documentLine.getPartsCharacteristic();
        BigDecimal retailPrice = documentLine.getPartPricingGroup().get(0).getRetailPrice();
        // A null description or price becomes an empty field, but String.join writes a null part
        // number as "null". toPlainString avoids exponent form: a price of 1E+2 is written as 100.
        return String.join(";", characteristic.getPartNumber(), Objects.toString(characteristic.getPartDescription(), ""),
                retailPrice == null ? "" : retailPrice.toPlainString());
    }
}
