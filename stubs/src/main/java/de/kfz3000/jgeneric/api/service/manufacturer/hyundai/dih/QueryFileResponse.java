package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

/** Stand-in for the jGeneric API's answer that names a file in the tmp folder. */
public record QueryFileResponse(String fileName) {}
