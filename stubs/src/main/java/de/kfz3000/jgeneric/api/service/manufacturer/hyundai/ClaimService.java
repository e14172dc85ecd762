package de.kfz3000.jgeneric.api.service.manufacturer.hyundai;

import de.fernausoft.jgeneric.RemoteException;

/** Stand-in for the jGeneric API's Hyundai claim service. */
public interface ClaimService {

    record CheckClaimsForVinRequest(String vin) {}

    void checkClaimsForVin(CheckClaimsForVinRequest request) throws RemoteException;
}
