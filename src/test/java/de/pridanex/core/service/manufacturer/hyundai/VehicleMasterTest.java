/*
 * Covers the VehicleMaster API: the daily vehicle price job, the daily wholesale invoice job with
 * its database rows and DMS import, the cron run of that job, and four single queries. Daily jobs
 * start at a company's stored last-sync date and fetch one hub file per day. A new date is stored
 * only for companies the hub accepts and that have DIH on. Wholesale invoices become
 * WholesaleInvoice rows and files in transfer/<company>/dms-import. The helpers read both through
 * fresh Hibernate sessions and file listings, so each check sees what the job committed.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.VehicleMaster;
import de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster.jpa.WholesaleInvoice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

class VehicleMasterTest extends HyundaiServiceTestBase {

    /**
     * All dates in this class are built relative to this value.
     */
    static final LocalDate TODAY = LocalDate.now();

    @Test
    void dailyVehiclePricesFromLastSyncToToday() throws Exception {
        settings.setProperty("company[3].dih.authorization-key", "KEY1"); // DIH off must still skip company 3
        DIHProperties properties = new DIHProperties();
        properties.setCompanyCode(1);
        // The run covers TODAY-2, TODAY-1 and TODAY, and the hub has files for the first and the
        // last.
        properties.setVehiclePriceLastSync(TODAY.minusDays(2));
        provider(DIH.class).setProperties(properties);
        hubData("HKMC_VEHICLE_PRICE", TODAY.minusDays(2).toString(), "<VehicleMaster><ModelCode>M1</ModelCode><Price>100</Price></VehicleMaster>");
        hubData("HKMC_VEHICLE_PRICE", TODAY.toString(), "<VehicleMaster><ModelCode>M2</ModelCode></VehicleMaster>");

        provider(VehicleMaster.class).doQueryDailyVehiclePrices();

        String first = Files.readString(priceFile(1, TODAY.minusDays(2)));
        assertTrue(first.contains("M1</") && first.contains("100</") && !first.contains("HeadArea") && !first.contains("<?xml"), first);
        // With no hub file for TODAY-1, no price file is written for it.
        assertFalse(Files.exists(priceFile(1, TODAY.minusDays(1))));
        String today = Files.readString(priceFile(1, TODAY));
        assertTrue(today.contains("M2</"));
        // The stored date is today, the last day fetched.
        assertEquals(TODAY, lastSync(1).getVehiclePriceLastSync());
        // the next run starts at today again and replaces today's file
        provider(VehicleMaster.class).doQueryDailyVehiclePrices();
        // Unchanged hub data gives an identical file.
        assertEquals(today, Files.readString(priceFile(1, TODAY)));
        // refused key: no date is stored; DIH off: nothing is fetched
        assertNull(lastSync(2).getVehiclePriceLastSync());
        assertFalse(Files.exists(transfer(3)));
    }

    @Test
    void dailyWholesaleInvoicesAreStoredOnceAndImported() throws Exception {
        settings.setProperty("company[3].dih.authorization-key", "KEY1"); // wholesale flag is forced off with DIH
        // Hub data sits at start, start+9 and start+10, with start twenty days back.
        LocalDate start = TODAY.minusDays(20);
        DIHProperties properties = new DIHProperties();
        properties.setCompanyCode(1);
        properties.setWholesalesInvoiceLastSync(start);
        provider(DIH.class).setProperties(properties);
        // The file for start holds two invoices, one per VehicleMaster element.
        hubData("HKMC_WHOLESALE_INV", start.toString(), invoice("I1") + invoice("I2"));
        hubData("HKMC_WHOLESALE_INV", start.plusDays(9).toString(), invoice("I3"));
        hubData("HKMC_WHOLESALE_INV", start.plusDays(10).toString(), invoice("I4"));
        // A row for company 3 stored directly. With DIH off it must stay unexported.
        persist(3, "OFF", invoice("OFF"));

        provider(VehicleMaster.class).doQueryDailyWholesaleInvoice();

        // I4 is missing after the first run, and the date stops at start+9. By these checks one
        // run covers ten days, start to start+9, not all days up to today.
        assertEquals(List.of("OFF:false", "I1:true", "I2:true", "I3:true"), invoices());
        assertEquals(start.plusDays(9), lastSync(1).getWholesalesInvoiceLastSync());
        assertNull(lastSync(3).getWholesalesInvoiceLastSync());
        // Company 3 gets no DMS import folder at all.
        assertFalse(Files.exists(dir.resolve("transfer/3/dms-import")));
        List<String> imported = imports();
        assertEquals(3, imported.size());
        // Each import file starts with a bare DataArea tag, without the namespace declaration.
        assertTrue(imported.stream().allMatch(xml -> xml.startsWith("<DataArea>") && xml.contains("InvoiceNumber>I")), imported.get(0));

        // the next run starts again at start+9: I3 is not stored or imported twice
        provider(VehicleMaster.class).doQueryDailyWholesaleInvoice();

        // The second run covers start+9 to start+18. I4 is added and I3, fetched a second time,
        // appears only once.
        assertEquals(List.of("OFF:false", "I1:true", "I2:true", "I3:true", "I4:true"), invoices());
        // Only I4 leads to a new import file.
        assertEquals(4, imports().size());
        assertEquals(start.plusDays(18), lastSync(1).getWholesalesInvoiceLastSync());
    }

    @Test
    void invoiceRefusedByTheDmsStaysUnexportedAndIsRetried() throws Exception {
        // The BAD row holds unclosed XML.
        WholesaleInvoice broken = persist(1, "BAD", "<VehicleMaster><InvoiceNumber>BAD");
        persist(1, "OK", invoice("OK"));
        VehicleMaster vehicleMaster = provider(VehicleMaster.class);

        // Two runs: OK must not be imported again by the second one, while BAD stays pending.
        vehicleMaster.doQueryDailyWholesaleInvoice();
        vehicleMaster.doQueryDailyWholesaleInvoice();

        // the invoice after the refused one is imported once and marked exported
        assertEquals(List.of("BAD:false", "OK:true"), invoices());
        // One file in dms-import: OK, written once across both runs.
        assertEquals(1, imports().size());
        try (Session s = serverContext.getDatabaseEngine().openHibernateSession()) {
            var tx = s.beginTransaction();
            // Repairing BAD's XML in its own committed transaction lets the next run export it.
            s.find(WholesaleInvoice.class, broken.getId()).setBodXml(invoice("BAD"));
            tx.commit();
        }
        vehicleMaster.doQueryDailyWholesaleInvoice();
        assertEquals(List.of("BAD:true", "OK:true"), invoices());
        // BAD adds exactly one file, and OK is not repeated.
        assertEquals(2, imports().size());
    }

    @Test
    void cronJobFetchesWholesaleInvoices() throws Exception {
        hubData("HKMC_WHOLESALE_INV", TODAY.toString(), invoice("C1"));

        // Company 1 has no stored date, yet the scheduled run fetches today's invoice.
        serverContext.getCronEngine().runCronJobsNow();

        assertEquals(List.of("C1:true"), invoices());
        assertEquals(1, imports().size());
    }

    @Test
    void queriesAnswerWithTheHubDataWithoutHeadArea() throws Exception {
        VehicleMaster vehicleMaster = provider(VehicleMaster.class);
        QueryRequest request = new QueryRequest(1, "MODEL", "M1", null, null, null, null);
        for (String task : List.of("HKMC_STANDARD_CODE", "HKMC_VEHICLE_ORDER", "HKMC_VEHICLE_PRICE", "HKMC_WHOLESALE_INV")) {
            // Each task folder gets an M1 file whose Description names the task, so each answer
            // shows which task its query asked.
            hubData(task, "M1", "<VehicleMaster><Description>" + task + "</Description></VehicleMaster>");
        }
        List<String> answers = List.of(vehicleMaster.queryStandardCode(request).xmlData(), vehicleMaster.queryVehicleOrder(request).xmlData(),
                vehicleMaster.queryVehiclePrice(request).xmlData(), vehicleMaster.queryWholesalesInvoice(request).xmlData());
        assertEquals(List.of(true, true, true, true), List.of(answers.get(0).contains("HKMC_STANDARD_CODE</"),
                answers.get(1).contains("HKMC_VEHICLE_ORDER</"), answers.get(2).contains("HKMC_VEHICLE_PRICE</"), answers.get(3).contains("HKMC_WHOLESALE_INV</")));
        assertTrue(answers.stream().noneMatch(xml -> xml.contains("HeadArea")), answers.get(0));
        assertTrue(answers.get(1).contains("completed</"), answers.get(1));

        String fileName = vehicleMaster.queryVehicleOrderExportToFile(request).fileName();
        // The exported file holds exactly the vehicle order answer.
        assertEquals(answers.get(1), Files.readString(dir.resolve("tmp").resolve(fileName)));

        assertEquals("Ungültiger CompanyCode: 9", assertThrows(RemoteException.class,
                () -> vehicleMaster.queryVehicleOrder(new QueryRequest(9, "MODEL", "M1", null, null, null, null))).getMessage());
        // Company 3 has DIH off.
        assertThrows(RemoteException.class, () -> vehicleMaster.queryVehicleOrder(new QueryRequest(3, "MODEL", "M1", null, null, null, null)));
        RemoteException failed = assertThrows(RemoteException.class,
                () -> vehicleMaster.queryVehiclePriceExportToFile(new QueryRequest(1, "MODEL", null, null, null, null, null)));
        // With no value the hub answers E001, and the export variant reports it too.
        assertTrue(failed.getMessage().contains("E001"), failed.getMessage());
    }

    private DIHProperties lastSync(int company) throws RemoteException {
        return provider(DIH.class).getProperties(new CompanyCodeRequest(company));
    }

    private Path priceFile(int company, LocalDate date) {
        return transfer(company).resolve("masterdata").resolve("HB07_HKMC_VEHICLE_PRICE_XML_" + date + ".xml");
    }

    private static String invoice(String number) {
        return "<VehicleMaster><VIN>V" + number + "</VIN><InvoiceNumber>" + number + "</InvoiceNumber></VehicleMaster>";
    }

    private WholesaleInvoice persist(int company, String number, String xml) {
        WholesaleInvoice invoice = new WholesaleInvoice();
        // The entity holds the company code as a short.
        invoice.setCompanyCode((short) company);
        invoice.setInvoiceNumber(number);
        invoice.setBodXml(xml);
        // The hash is just the invoice number, which differs for every row these tests persist.
        invoice.setBodHash(number);
        try (Session s = serverContext.getDatabaseEngine().openHibernateSession()) {
            var tx = s.beginTransaction();
            // Committed in its own session so the job sees the row.
            s.persist(invoice);
            tx.commit();
        }
        return invoice;
    }

    /** "number:exported" of each stored invoice, in the order stored. */
    private List<String> invoices() {
        try (Session s = serverContext.getDatabaseEngine().openHibernateSession()) {
            // A new session per call, so the list reflects what the job committed.
            return s.createQuery("from WholesaleInvoice order by id", WholesaleInvoice.class).getResultList().stream()
                    .map(i -> i.getInvoiceNumber() + ":" + i.isExportedToDMS()).toList();
        }
    }

    private List<String> imports() throws Exception {
        // Files come in listing order, so callers check counts or every item, never a position.
        try (Stream<Path> files = Files.list(dir.resolve("transfer/1/dms-import"))) {
            return files.map(file -> {
                try {
                    // Reads each import file with Files.readString's default charset, UTF-8.
                    return Files.readString(file);
                } catch (Exception e) {
                    // Wrapped unchecked because a lambda in map cannot throw the checked
                    // IOException.
                    throw new IllegalStateException(e);
                }
            }).toList();
        }
    }
}
