package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.CompanyCodeRequest;

/** Stand-in for the jGeneric API's DIH interface. */
public interface DIH {
    DIHProperties getProperties(CompanyCodeRequest request) throws RemoteException;
    void setProperties(DIHProperties properties) throws RemoteException;
    void startMasterDataImport(QueryFileRequest request) throws RemoteException;
}
