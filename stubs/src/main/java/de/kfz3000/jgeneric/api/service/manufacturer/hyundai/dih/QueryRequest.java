package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

/** Stand-in for the jGeneric API's DIH query: a company and up to three key/message pairs. */
public record QueryRequest(Integer companyCode, String requestKey1, String requestMessage1, String requestKey2,
                           String requestMessage2, String requestKey3, String requestMessage3) {}
