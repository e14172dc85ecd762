/*
 * Lists the DIH master data types and derives each type's file name by putting "HKMC_" before the
 * constant name.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

/**
 * The HKMC master data types that DIH delivers as XML files.
 */
public enum HKMCType {
    LTS_CODE, LTS_VIN, OCN, PARTS_MASTER, VEHICLE_PRICE;

    /** The type as it is named in the HKMC files, such as "HKMC_LTS_CODE". */
    public String getTypeString() {
        return "HKMC_" + name();
    }
}
