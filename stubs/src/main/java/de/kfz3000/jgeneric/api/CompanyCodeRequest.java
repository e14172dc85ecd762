package de.kfz3000.jgeneric.api;

/** Stand-in for the jGeneric API's request that names a company. */
public record CompanyCodeRequest(Integer companyCode) {}
