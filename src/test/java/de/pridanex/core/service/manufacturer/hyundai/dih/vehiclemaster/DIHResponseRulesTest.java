/*
 * Checks two response rules of the Hyundai DIH client: how failed web-service calls are turned
 * into DIH exceptions, and when the vehicle master's SchemaAdapter accepts a DIH message response.
 * The first test goes through AbstractDIHService.handleWebServiceException directly. The second
 * starts a HyundaiService in a ServerContext and feeds one response object, changed step by step,
 * to checkResponse.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.ResponseArea;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.dih._2017.ResponseItem;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.DIHMessageContent;
import _generated.service.manufacturer.hyundai.dih.vehiclemaster.ws.com.hyundai.dih.ws.transport.DIHMessageResponse;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractDIHService;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHException;
import de.pridanex.core.service.manufacturer.hyundai.dih.HyundaiFault;

import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.nio.file.Path;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class DIHResponseRulesTest {

    /**
     * JUnit gives each test a fresh empty directory; the second test uses it as files.path, so no
     * files land in a shared folder.
     */
    @TempDir
    Path dir;

    @Test
    void soapFaultsBecomeHyundaiFaultsWithTheirDetailsAndOtherErrorsDIHExceptions() throws Exception {
        // The fault has no detail element yet, so the first mapped message shows "-" for its
        // details.
        SOAPFault fault = SOAPFactory.newInstance().createFault("Abgelehnt", new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"));
        assertTrue(map(new SOAPFaultException(fault)).getMessage().endsWith("Fault-String: Abgelehnt, Fault-Details: -"));

        // addDetail creates the detail element; the next line uses getDetail because SAAJ refuses
        // a second addDetail on the same fault.
        fault.addDetail().addDetailEntry(new QName("urn:dih", "A"));
        fault.getDetail().addDetailEntry(new QName("urn:dih", "B"));
        DIHException withDetails = map(new SOAPFaultException(fault));
        assertTrue(withDetails instanceof HyundaiFault);
        // Each detail entry is listed after a "\n\t- " separator. Limit -1 keeps trailing empty
        // parts, so the number of parts minus one is the number of entries: "x\n\t- A\n\t- B"
        // splits into 3, giving 2. The full message is passed as the failure text.
        assertEquals(2, withDetails.getMessage().split("\n\t- ", -1).length - 1, withDetails.getMessage());

        // A plain WebServiceException still becomes a DIHException, but never a HyundaiFault.
        assertFalse(map(new WebServiceException("Verbindung abgelehnt")) instanceof HyundaiFault);
    }

    @Test
    void onlyACompletedResponseAreaIsAccepted() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("files.path", dir.toString());
        // Closing the context stops the started service and shuts down the cron and database
        // engines.
        try (ServerContext serverContext = new ServerContext(settings)) {
            HyundaiService service = new HyundaiService();
            serverContext.startService(service);
            // SchemaAdapter is an inner class, so it is created on the vehicle master service of
            // the started HyundaiService.
            var adapter = service.getDihContext().getVehicleMasterService().new SchemaAdapter();
            DIHMessageResponse response = new DIHMessageResponse();
            response.setContent(new DIHMessageContent());
            assertTrue(assertThrows(DIHException.class, () -> adapter.checkResponse(response)).getMessage().endsWith("keine ResponseArea"));

            ResponseArea responseArea = new ResponseArea();
            responseArea.setTrxnResultCode("failed");
            responseArea.setTrxnResultMesaage("Abbruch");
            response.getContent().setResponseArea(responseArea);
            assertTrue(assertThrows(DIHException.class, () -> adapter.checkResponse(response)).getMessage().endsWith("TrxnResultCode: failed, TrxnResultMesaage: Abbruch"));

            ResponseItem item = new ResponseItem();
            item.setResResultCode("E7");
            item.setResResultMesaage("Datum fehlt");
            responseArea.getResponseItem().add(item);
            // With the result code still "failed", the message now ends with the item's code and
            // message instead of the transaction's.
            assertTrue(assertThrows(DIHException.class, () -> adapter.checkResponse(response)).getMessage().endsWith("ResResultCode: E7, ResResultMessage: Datum fehlt"));

            // The E7 item stays in the list, yet checkResponse returns normally: once the result
            // code is "completed", the item codes do not cause a rejection.
            responseArea.setTrxnResultCode("completed");
            adapter.checkResponse(response);
        }
    }

    /**
     * assertThrows proves that the handler throws rather than returns for these inputs. It hands
     * back the thrown DIHException, using the interface id "HKMC_TEST" and company 1.
     */
    private static DIHException map(WebServiceException e) {
        return assertThrows(DIHException.class, () -> AbstractDIHService.handleWebServiceException(LoggerFactory.getLogger(DIHResponseRulesTest.class),
                "HKMC_TEST", new CompanyConfiguration(new Firma(1, "Autohaus 1")), e));
    }
}
