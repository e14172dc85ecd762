/*
 * Covers the ServiceMaster API against the hub: the daily LTS code job, single LTS code and recall
 * campaign queries with their ExportToFile variants, and the SOAP trace files. A daily run starts
 * at a company's stored ltsCodeLastSync, asks the hub for one file per day and writes each file
 * found to masterdata. It then stores today in dih.properties for companies the hub accepted.
 * Queries return the hub's XML, or write it to tmp and return the name. Failures arrive as
 * RemoteException, with messages and error codes checked for an unknown company, DIH off, a hub
 * result code and a refused key.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster.QueryRecallCampaignRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster.RecallCampaign;

import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ServiceMasterTest extends HyundaiServiceTestBase {

    @Test
    void dailyLtsCodesAreWrittenPerDayAndARefusedCompanyKeepsItsDate() throws Exception {
        // Two days back, the run covers start, start+1 and today, and only start+1 gets hub data.
        LocalDate start = LocalDate.now().minusDays(2);
        for (int company = 1; company <= 2; company++) {
            DIHProperties properties = new DIHProperties();
            properties.setCompanyCode(company);
            properties.setLtsCodeLastSync(start);
            provider(DIH.class).setProperties(properties);
        }
        // company 1 comes first and is refused, company 2 still runs
        settings.setProperty("company[1].dih.authorization-key", "WRONG");
        settings.setProperty("company[2].dih.authorization-key", "KEY1");
        // The request message is the ISO date, so this file answers only the query for start+1.
        hubData("HKMC_LTS_CODE", start.plusDays(1).toString(), "<ServiceMaster><LTSCode>L1</LTSCode><LTSDescription>Räder</LTSDescription></ServiceMaster>");

        provider(ServiceMaster.class).doQueryDailyLTSCodes();

        Path masterdata = transfer(2).resolve("masterdata");
        try (Stream<Path> files = Files.list(masterdata)) {
            // Days without hub data leave no file, and the file name is the LTS prefix plus the
            // ISO date.
            assertEquals(List.of("HB07_HKMC_LTS_CODE_XML_" + start.plusDays(1) + ".xml"), files.map(p -> p.getFileName().toString()).toList());
        }
        // Read as cp1252 so Räder decodes. The file has no XML declaration and no HeadArea.
        String xml = Files.readString(masterdata.resolve("HB07_HKMC_LTS_CODE_XML_" + start.plusDays(1) + ".xml"), Charset.forName("cp1252"));
        assertTrue(!xml.startsWith("<?xml") && xml.contains("Räder") && !xml.contains("HeadArea"), xml);
        // Company 2 moves to today. Company 1 was refused, so it keeps start and gets no
        // masterdata folder.
        assertEquals(LocalDate.now().toString(), readProperties(2).getProperty("ltsCodeLastSync"));
        assertEquals(start.toString(), readProperties(1).getProperty("ltsCodeLastSync"));
        assertFalse(Files.exists(transfer(1).resolve("masterdata")));

        // a run that starts at the day already written replaces that day's file
        DIHProperties again = new DIHProperties();
        again.setCompanyCode(2);
        // Setting the date back to start+1 makes the next run fetch that day again.
        again.setLtsCodeLastSync(start.plusDays(1));
        provider(DIH.class).setProperties(again);
        provider(ServiceMaster.class).doQueryDailyLTSCodes();
        // The rewritten file has the same content as before, since the hub data did not change.
        assertEquals(xml, Files.readString(masterdata.resolve("HB07_HKMC_LTS_CODE_XML_" + start.plusDays(1) + ".xml"), Charset.forName("cp1252")));
    }

    @Test
    void ltsCodeQueryAsXmlAndAsFile() throws Exception {
        hubData("HKMC_LTS_CODE", "L1", "<ServiceMaster><LTSCode>L1</LTSCode><LabourTime>0.5</LabourTime></ServiceMaster>");
        ServiceMaster serviceMaster = provider(ServiceMaster.class);
        // L1 matches the request message the hub file above was stored under.
        QueryRequest request = new QueryRequest(1, "LTS", "L1", null, null, null, null);

        String xml = serviceMaster.queryLTSCode(request).xmlData();
        // The answer keeps the hub's elements and a completed status but drops HeadArea.
        assertTrue(xml.contains("<LabourTime>0.5</LabourTime>") && xml.contains("completed") && !xml.contains("HeadArea"), xml);
        // ExportToFile writes the very same XML into tmp and returns only its name.
        assertEquals(xml, Files.readString(dir.resolve("tmp").resolve(serviceMaster.queryLTSCodeExportToFile(request).fileName())));

        assertEquals("Ungültiger CompanyCode: 9", assertThrows(RemoteException.class,
                () -> serviceMaster.queryLTSCode(new QueryRequest(9, "LTS", "L1", null, null, null, null))).getMessage());
        // Company 3 has DIH off.
        assertThrows(RemoteException.class, () -> serviceMaster.queryLTSCode(new QueryRequest(3, "LTS", "L1", null, null, null, null)));
        // Without a value the hub answers with result code E001, which ends up in the message.
        RemoteException failed = assertThrows(RemoteException.class, () -> serviceMaster.queryLTSCode(new QueryRequest(1, "LTS", null, null, null, null, null)));
        assertTrue(failed.getMessage().contains("ResResultCode: E001"), failed.getMessage());
    }

    @Test
    void recallCampaignsOfAVinAsListAndAsFile() throws Exception {
        hubData("HKMC_RECALL_CAMPAIGN", "VIN1", "<ServiceMaster><VIN>VIN1</VIN><CampaignNo>C1</CampaignNo><CampaignDescription>Bremse</CampaignDescription></ServiceMaster>"
                + "<ServiceMaster><CampaignNo>C2</CampaignNo><CampaignDescription>Airbag</CampaignDescription></ServiceMaster>");
        ServiceMaster serviceMaster = provider(ServiceMaster.class);

        // Both ServiceMaster elements become campaigns, though only the first carries a VIN.
        assertEquals(List.of(new RecallCampaign("C1", "Bremse"), new RecallCampaign("C2", "Airbag")),
                serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(1, "VIN1")).campaigns());
        // VIN2 has no hub file and yields an empty list, not an error.
        assertEquals(List.of(), serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(1, "VIN2")).campaigns());
        String file = serviceMaster.queryRecallCampaignExportToFile(new QueryRecallCampaignRequest(1, "VIN1")).fileName();
        assertTrue(Files.readString(dir.resolve("tmp").resolve(file)).contains("<CampaignNo>C2</CampaignNo>"));

        assertEquals("Ungültiger CompanyCode: 9", assertThrows(RemoteException.class,
                () -> serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(9, "VIN1"))).getMessage());
        // Company 2's wrong key brings a SOAP fault. The query reports error code 1000 with fault
        // code and string in the message, while the export variant reports code 0.
        RemoteException refused = assertThrows(RemoteException.class, () -> serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(2, "VIN1")));
        assertEquals(1000, refused.getErrorCode());
        assertTrue(refused.getMessage().contains("Fault-Code: soap:Client, Fault-String: Authorization failed"), refused.getMessage());
        assertEquals(0, assertThrows(RemoteException.class,
                () -> serviceMaster.queryRecallCampaignExportToFile(new QueryRecallCampaignRequest(2, "VIN1"))).getErrorCode());
    }

    @Test
    void everySoapMessageLeavesATraceFile() throws Exception {
        ServiceMaster serviceMaster = provider(ServiceMaster.class);
        serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(1, "VIN1"));
        // One accepted and one refused exchange, so each company's folder gets its own traces.
        assertThrows(RemoteException.class, () -> serviceMaster.queryRecallCampaign(new QueryRecallCampaignRequest(2, "VIN1")));

        // Every exchange leaves an outgoing request and an incoming response. Only the SOAP fault
        // response is flagged as an error file.
        assertEquals(List.of("Incoming soapResponse.txt false", "Outgoing soapRequest.txt false"), traces(1));
        assertEquals(List.of("Incoming soapFaultResponse.txt true", "Outgoing soapRequest.txt false"), traces(2));
        Properties meta = traceMetadata(1).get(0);
        assertEquals(List.of("ID0150", "HYUNDAI", "FSA Abfrage", "HKMC_RECALL_CAMPAIGN", "true"), List.of(meta.getProperty("interface"),
                meta.getProperty("brand"), meta.getProperty("description"), meta.getProperty("tags"), meta.getProperty("traceFile")));
    }

    private List<String> traces(int company) throws Exception {
        // Sorting removes the dependence on listing order: Incoming sorts before Outgoing.
        return traceMetadata(company).stream().map(m -> m.getProperty("direction") + " " + m.getProperty("name") + " " + m.getProperty("errorFile")).sorted().toList();
    }

    private List<Properties> traceMetadata(int company) throws Exception {
        // Traces sit under files/M015/<company>, and only their .meta files are loaded.
        try (Stream<Path> files = Files.list(dir.resolve("files").resolve("M015").resolve(String.valueOf(company)))) {
            return files.filter(p -> p.toString().endsWith(".meta")).map(ServiceMasterTest::load).toList();
        }
    }

    private Properties readProperties(int company) {
        return load(transfer(company).resolve("dih.properties"));
    }

    /**
     * Turns any IO failure into an unchecked exception so the method fits inside a stream's map.
     */
    private static Properties load(Path path) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path)) {
            properties.load(reader);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
