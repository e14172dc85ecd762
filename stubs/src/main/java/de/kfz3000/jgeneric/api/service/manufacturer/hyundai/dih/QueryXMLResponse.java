package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import lombok.Builder;

/** Stand-in for the jGeneric API's XML answer of a DIH query. */
@Builder
public record QueryXMLResponse(String xmlData) {}
