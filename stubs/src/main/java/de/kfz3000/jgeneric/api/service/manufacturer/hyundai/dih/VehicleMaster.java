package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import de.fernausoft.jgeneric.RemoteException;

/** Stand-in for the jGeneric API's DIH VehicleMaster interface. */
public interface VehicleMaster {
    void doQueryDailyVehiclePrices() throws RemoteException;
    void doQueryDailyWholesaleInvoice() throws RemoteException;
    QueryXMLResponse queryStandardCode(QueryRequest request) throws RemoteException;
    QueryFileResponse queryStandardCodeExportToFile(QueryRequest request) throws RemoteException;
    QueryXMLResponse queryVehicleOrder(QueryRequest request) throws RemoteException;
    QueryFileResponse queryVehicleOrderExportToFile(QueryRequest request) throws RemoteException;
    QueryXMLResponse queryVehiclePrice(QueryRequest request) throws RemoteException;
    QueryFileResponse queryVehiclePriceExportToFile(QueryRequest request) throws RemoteException;
    QueryXMLResponse queryWholesalesInvoice(QueryRequest request) throws RemoteException;
    QueryFileResponse queryWholesalesInvoiceExportToFile(QueryRequest request) throws RemoteException;
}
