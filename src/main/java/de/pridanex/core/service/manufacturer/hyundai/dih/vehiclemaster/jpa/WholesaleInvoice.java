/*
 * JPA entity of one fetched wholesale invoice: a generated id, the company code, the invoice
 * number, the XML as a LOB, its MD5 hash and an export flag.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.jpa;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

/**
 * A wholesale invoice fetched from DIH: its XML (BOD), the MD5 hash of that XML, and whether it
 * has been imported into the DMS.
 */
@Entity
@Getter
@Setter
public class WholesaleInvoice {

    @Id
    @GeneratedValue
    private Long id;
    private short companyCode;
    private String invoiceNumber;
    @Lob
    private String bodXml;
    private String bodHash;
    /**
     * A new entity starts with false.
     */
    private boolean exportedToDMS;
}
