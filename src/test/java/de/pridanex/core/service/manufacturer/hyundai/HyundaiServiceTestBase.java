/*
 * Gives each test a fresh environment. A DIHHubServer serves files from a temporary folder, all
 * service paths point into the JUnit temp directory, and the database is an in-memory H2 instance
 * with its own name. A new HyundaiService is then started in a ServerContext built from those
 * settings. Tests read results through provider and transfer, and feed the hub through hubData.
 * Some tests change the same Properties object after startup to alter a company's key for later
 * calls. Teardown closes the context first and then stops the hub.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import de.pridanex.core.ServerContext;
import de.pridanex.stubs.DIHHubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the DIH hub stand-in on a free loopback port and the real HyundaiService in a server
 * context on temporary folders. Company 1 is accepted by the hub, company 2 has DIH on with a key
 * the hub refuses, company 3 has DIH off.
 */
abstract class HyundaiServiceTestBase {

    @TempDir
    Path dir;
    DIHHubServer hub;
    Properties settings = new Properties();
    ServerContext serverContext;
    HyundaiService service;

    @BeforeEach
    void startService() throws Exception {
        // Port 0 lets the hub take any free port, which getEndpoint reports below. The hub gets
        // sender code S1 and key KEY1, which the company settings either match or miss.
        hub = new DIHHubServer(0, dir.resolve("hub"), "S1", "KEY1");
        hub.start();
        settings.setProperty("tmp.path", dir.resolve("tmp").toString());
        settings.setProperty("transfer.path", dir.resolve("transfer").toString());
        settings.setProperty("files.path", dir.resolve("files").toString());
        // A random UUID gives every test its own database. DB_CLOSE_DELAY=-1 keeps the data while
        // no connection is open, so separate Hibernate sessions in one test see the same rows.
        settings.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        settings.setProperty("soap.endpoint", hub.getEndpoint());
        settings.setProperty("companies", "1,2,3");
        for (int company = 1; company <= 3; company++) {
            settings.setProperty("company." + company + ".name", "Autohaus " + company);
            settings.setProperty("company[" + company + "].dealer-id", "D" + company);
            settings.setProperty("company[" + company + "].hc", "HY");
            // Companies 1 and 2 get "true" and company 3 gets "false".
            settings.setProperty("company[" + company + "].dih.enabled", String.valueOf(company < 3));
            settings.setProperty("company[" + company + "].dih.wholesale.enabled", "true");
            settings.setProperty("company[" + company + "].dih.sender-code", "S1");
            // Only company 1 gets the key the hub was started with.
            settings.setProperty("company[" + company + "].dih.authorization-key", company == 1 ? "KEY1" : "WRONG");
        }
        startHyundaiService();
    }

    void startHyundaiService() throws Exception {
        // Reads the settings when it is built, so everything set in startService must come before
        // this.
        serverContext = new ServerContext(settings);
        service = new HyundaiService();
        serverContext.startService(service);
    }

    @AfterEach
    void stopService() {
        serverContext.close();
        hub.stop();
    }

    <T> T provider(Class<T> type) {
        // Returns what the context's generic server registered for the API interface, for example
        // provider(DIH.class).
        return serverContext.getjGenericServer().getProvider(type);
    }

    /** A hub data file for the task and request message, holding the given DIH/2017 elements. */
    void hubData(String taskId, String requestMessage, String elements) throws Exception {
        // Lays files out as hub/<taskId>/<requestMessage>.xml. For example,
        // hubData("HKMC_LTS_CODE", "L1", ...) writes hub/HKMC_LTS_CODE/L1.xml with the elements
        // wrapped in the DIH/2017 DataArea.
        Path file = dir.resolve("hub").resolve(taskId).resolve(requestMessage + ".xml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<DataArea xmlns=\"http://dih.hyundai.com/DIH/2017\">" + elements + "</DataArea>");
    }

    Path transfer(int company) {
        // For company 1 this is transfer/1/hyundai/dih, where the masterdata folder and
        // dih.properties are checked.
        return dir.resolve("transfer").resolve(String.valueOf(company)).resolve("hyundai").resolve("dih");
    }
}
