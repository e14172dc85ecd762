package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

/** Stand-in for the jGeneric API's request that names a file in the tmp folder. */
public record QueryFileRequest(Integer companyCode, String fileName) {}
