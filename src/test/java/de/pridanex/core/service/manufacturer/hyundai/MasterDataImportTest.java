/*
 * Drives DIH.startMasterDataImport with ZIP files placed in tmp and checks company 1's masterdata
 * folder afterwards. A valid import is a ZIP of XML files of one type and date, or a ZIP of such
 * ZIPs. Its XML is pretty printed and replaces older files of the same type, while PARTS_MASTER
 * data becomes a sorted HYTEILE.txt. The type's last-sync date lands in DIHProperties and
 * dih.properties. Refused imports throw a RemoteException whose message holds a given phrase. The
 * helpers build ZIPs in memory, write tmp files and inspect the last progress reporter.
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
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryFileRequest;
import de.pridanex.core.client.progress.ProgressReporter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Job 5: master data import from ZIP files with DIH.startMasterDataImport. */
class MasterDataImportTest extends HyundaiServiceTestBase {

    /**
     * Opening tag only: callers append elements and the closing tag themselves.
     */
    static final String NS = "<DataArea xmlns=\"http://dih.hyundai.com/DIH/2017\">";
    /**
     * Prefixes without the final index. Tests append 0, 1 and so on plus .xml, giving names such
     * as ..._1_F0.xml.
     */
    static final String LTS = "HB07_HKMC_LTS_CODE_XML_2024-05-01_1_F";
    static final String PRICE = "HB07_HKMC_VEHICLE_PRICE_XML_2024-05-01_1_F";
    static final String PARTS = "HB07_HKMC_PARTS_MASTER_XML_2024-06-10_1_F";

    @Test
    void zipOfZipsIsUnpackedPrettyPrintedAndDeleted() throws Exception {
        Path masterdata = Files.createDirectories(transfer(1).resolve("masterdata"));
        // An older LTS_CODE file and an OCN file exist beforehand, so the import must remove the
        // first and leave the second alone.
        Path oldLts = Files.writeString(masterdata.resolve("HB07_HKMC_LTS_CODE_XML_2024-01-01_1_F7.xml"), "<old/>");
        Path ocn = Files.writeString(masterdata.resolve("HB07_HKMC_OCN_XML_2024-01-01_1_F0.xml"), "<ocn/>");
        String lts0 = NS + "<ServiceMaster><LTSCode>A1</LTSCode><LabourTime>1.5</LabourTime></ServiceMaster></DataArea>";
        // The outer ZIP holds two inner ZIPs: one with two LTS_CODE parts and one with a single
        // VEHICLE_PRICE part. Both types are therefore imported in one run.
        tmpFile("import.zip", zip(
                "lts.zip", zip(LTS + "0.xml", lts0, LTS + "1.xml", NS + "<ServiceMaster><LTSCode>B2</LTSCode></ServiceMaster></DataArea>"),
                "price.zip", zip(PRICE + "0.xml", NS + "<VehicleMaster><ModelCode>M1</ModelCode></VehicleMaster></DataArea>")));

        provider(DIH.class).startMasterDataImport(new QueryFileRequest(1, "import.zip"));

        try (Stream<Path> files = Files.list(masterdata)) {
            // Sorted by name, LTS comes before OCN before PRICE. The new files keep the exact
            // names they had in the ZIP.
            assertEquals(List.of(LTS + "0.xml", LTS + "1.xml", ocn.getFileName().toString(), PRICE + "0.xml"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        assertFalse(Files.exists(oldLts), "old LTS_CODE file removed");
        String pretty = Files.readString(masterdata.resolve(LTS + "0.xml"));
        // Indentation is two spaces per level: ServiceMaster at two spaces, LTSCode at four.
        assertTrue(pretty.contains("\n  <ServiceMaster>") && pretty.contains("\n    <LTSCode>A1</LTSCode>"), pretty);
        assertTrue(Files.readString(masterdata.resolve(PRICE + "0.xml")).contains("\n    <ModelCode>M1</ModelCode>"));
        assertEquals("<ocn/>", Files.readString(ocn), "other types untouched");
        assertTmpEmpty();
        // Six steps for this input of one outer ZIP, two inner ZIPs and three XML files.
        assertProgress(6);
        DIHProperties properties = provider(DIH.class).getProperties(new CompanyCodeRequest(1));
        // The stored date is one day after the date in the file names, so 2024-05-01 becomes
        // 2024-05-02. PARTS_MASTER stays null because no parts file was imported.
        assertEquals(LocalDate.of(2024, 5, 2), properties.getLtsCodeLastSync());
        assertNull(properties.getPartsMasterLastSync());
        assertTrue(Files.readString(transfer(1).resolve("dih.properties")).contains("ltsCodeLastSync=2024-05-02"));
    }

    @Test
    void partsMasterBecomesSortedHyteileInCp1252() throws Exception {
        Path masterdata = Files.createDirectories(transfer(1).resolve("masterdata"));
        // A previous HYTEILE.txt exists so the run must replace it rather than extend it.
        Files.writeString(masterdata.resolve("HYTEILE.txt"), "OLD;Alt;1.00\n");
        // each file unsorted on its own; F1 nests the DataArea in another element
        tmpFile("parts.zip", zip(
                PARTS + "0.xml", NS + part("D4", "Zündkerze", "4.00") + part("B2", "Filter", "12.50") + "</DataArea>",
                PARTS + "1.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope><Body>" + NS
                        + part("C3", "Dichtung", "0.99") + part("A1", "Stoßdämpfer", "89.90") + "</DataArea></Body></Envelope>"));

        provider(DIH.class).startMasterDataImport(new QueryFileRequest(1, "parts.zip"));

        Path hyteile = masterdata.resolve("HYTEILE.txt");
        // Entries from both files are merged and sorted by part number, A1 to D4, each as
        // number;description;price.
        List<String> lines = List.of("A1;Stoßdämpfer;89.90", "B2;Filter;12.50", "C3;Dichtung;0.99", "D4;Zündkerze;4.00");
        assertEquals(lines, Files.readAllLines(hyteile, Charset.forName("cp1252")));
        // Each line costs its length plus one newline byte. "A1;Stoßdämpfer;89.90" has 20
        // characters and so 21 bytes, which only holds if ß and ä take one byte each as in cp1252,
        // and lines end with a single newline.
        assertEquals(lines.stream().mapToInt(l -> l.length() + 1).sum(), Files.size(hyteile), "one byte per character: cp1252");
        try (Stream<Path> files = Files.list(masterdata)) {
            assertEquals(1, files.count(), "only HYTEILE.txt, no XML files");
        }
        assertTmpEmpty();
        assertProgress(4);
        // The date 2024-06-10 in the PARTS name is stored as 2024-06-11.
        assertEquals(LocalDate.of(2024, 6, 11), provider(DIH.class).getProperties(new CompanyCodeRequest(1)).getPartsMasterLastSync());
        assertTrue(Files.readString(transfer(1).resolve("dih.properties")).contains("partsMasterLastSync=2024-06-11"));
    }

    @Test
    void invalidImportsAreRefused() throws Exception {
        // An empty DataArea: every case below is refused by its name, layout or count, not by its
        // content.
        String lts0 = NS + "</DataArea>";
        tmpFile("ok.zip", zip(LTS + "0.xml", lts0));
        // These four cases are refused from the request alone: a name leaving tmp, a missing file,
        // a file that is not a ZIP, and company 3 with DIH off.
        refused(1, "../x.zip", "ungültig");
        refused(1, "missing.zip", "existiert nicht");
        tmpFile("data.txt", "x".getBytes());
        refused(1, "data.txt", "keine ZIP-Datei");
        refused(3, "ok.zip", "nicht aktiviert");
        assertTrue(Files.exists(dir.resolve("tmp").resolve("ok.zip")), "refused before touching the file");
        // From here each case writes a new bad.zip for company 1, which must be deleted after the
        // refusal, unlike ok.zip above.
        refused(zip(LTS + "0.xml", lts0, "inner.zip", zip(LTS + "0.xml", lts0)), "Mischung aus XML und ZIP");
        // An empty ZIP is refused with the same message as a mix of XML and ZIP entries.
        refused(zip(), "Mischung aus XML und ZIP oder leer");
        // A slash in the entry name puts the XML into a subfolder.
        refused(zip("sub/" + LTS + "0.xml", lts0), "Unterordner");
        refused(zip("readme.txt", "x"), "nicht unterstützte Datei");
        // The first name lacks the part between the date and the F index, and FOO is not a known
        // type.
        refused(zip("HB07_HKMC_LTS_CODE_XML_2024-05-01_F0.xml", lts0), "Namensschema");
        refused(zip("HB07_HKMC_FOO_XML_2024-05-01_1_F0.xml", lts0), "Namensschema");
        refused(zip(LTS + "0.xml", lts0, "HB07_HKMC_OCN_XML_2024-05-01_1_F1.xml", lts0), "gemischte HKMC-Typen");
        // Two different dates in one ZIP.
        refused(zip(LTS + "0.xml", lts0, "HB07_HKMC_LTS_CODE_XML_2024-05-02_1_F1.xml", lts0), "unterschiedliche Datenstände");
        // Month 13 matches the name pattern but is not a date.
        refused(zip("HB07_HKMC_LTS_CODE_XML_2024-13-01_1_F0.xml", lts0), "Ungültiges Datum");
        // 0 and 00 count as the same index.
        refused(zip(LTS + "0.xml", lts0, LTS + "00.xml", lts0), "Doppelte Index-Nummer");
        // Indices must run from 0 without gaps: 0 and 2 lacks 1.
        refused(zip(LTS + "0.xml", lts0, LTS + "2.xml", lts0), "nicht lückenlos");
        // 1 alone lacks 0.
        refused(zip(LTS + "1.xml", lts0), "nicht lückenlos");
        // A single PARTS_MASTER XML is refused, even when wrapped in an inner ZIP.
        refused(zip("inner.zip", zip(PARTS + "0.xml", lts0)), "PARTS_MASTER muss aus mehreren XML-Dateien bestehen");
        try (Stream<Path> files = Files.list(transfer(1).resolve("masterdata"))) {
            assertEquals(0, files.count(), "nothing imported");
        }
        // No refused import may have set the LTS date.
        assertNull(provider(DIH.class).getProperties(new CompanyCodeRequest(1)).getLtsCodeLastSync());
    }

    /** A refused import of a new file "bad.zip" with the given content: the file is deleted. */
    void refused(byte[] zip, String messagePart) throws Exception {
        // The same name is reused for every case, so each case overwrites the last one's file.
        tmpFile("bad.zip", zip);
        refused(1, "bad.zip", messagePart);
        assertFalse(Files.exists(dir.resolve("tmp").resolve("bad.zip")), "import ZIP deleted");
    }

    void refused(int company, String fileName, String messagePart) {
        // The file name doubles as the assertion message, so a failure names the case.
        RemoteException ex = assertThrows(RemoteException.class,
                () -> provider(DIH.class).startMasterDataImport(new QueryFileRequest(company, fileName)), fileName);
        assertTrue(ex.getMessage().contains(messagePart), ex.getMessage());
    }

    static String part(String number, String description, String price) {
        // Nests the part number and description under PartsCharacteristic and the retail price
        // under PartPricingGroup, which supply the three fields of a HYTEILE line.
        return "<PartsMaster><PartsDocumentLine><PartsCharacteristic><PartNumber>" + number + "</PartNumber><PartDescription>"
                + description + "</PartDescription></PartsCharacteristic><PartPricingGroup><RetailPrice>" + price
                + "</RetailPrice></PartPricingGroup></PartsDocumentLine></PartsMaster>";
    }

    /** A ZIP from name/content pairs; content is a String (written as UTF-8) or a byte[]. */
    static byte[] zip(Object... pairs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries are read two at a time, so an odd count throws
            // ArrayIndexOutOfBoundsException, and zip() with no arguments yields a valid empty
            // ZIP.
            for (int i = 0; i < pairs.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) pairs[i]));
                // Strings become UTF-8 bytes, and a byte[] is taken as given, which lets ZIPs be
                // nested.
                out.write(pairs[i + 1] instanceof byte[] b ? b : ((String) pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // Closing the stream in the try block writes the ZIP's central directory before the bytes
        // are taken.
        return bytes.toByteArray();
    }

    void tmpFile(String name, byte[] content) throws Exception {
        // Creates tmp on first use.
        Files.write(Files.createDirectories(dir.resolve("tmp")).resolve(name), content);
    }

    void assertTmpEmpty() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("tmp"))) {
            // Comparing with an empty list prints any leftover paths on failure.
            assertEquals(List.of(), files.toList(), "import ZIP, inner ZIPs and extraction folders deleted");
        }
    }

    void assertProgress(long steps) {
        // Only the most recent reporter is checked, so this must run right after the import it
        // covers. Total, steps done and a successful finish must all match.
        ProgressReporter reporter = serverContext.getClientEngine().getLastProgressReporter();
        assertEquals(steps, reporter.getTotal());
        assertEquals(steps, reporter.getStepsDone());
        assertTrue(reporter.isFinishedOk());
    }
}
