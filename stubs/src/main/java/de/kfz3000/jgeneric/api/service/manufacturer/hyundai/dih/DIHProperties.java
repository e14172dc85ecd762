package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import java.time.LocalDate;

import lombok.Data;

/** Stand-in for the jGeneric API's DIH properties of a company: the last-sync dates. */
@Data
public class DIHProperties {
    private Integer companyCode;
    private LocalDate ltsCodeLastSync;
    private LocalDate partsMasterLastSync;
    private LocalDate vehiclePriceLastSync;
    private LocalDate wholesalesInvoiceLastSync;
}
