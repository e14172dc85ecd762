/*
 * Tests the DIH provider's property handling: a first read gives empty properties, a change
 * survives a restart, and an unchanged set does not write the file. It also checks that null
 * requests are refused with the NullPointerException messages of the request checks.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class DIHPropertiesTest extends HyundaiServiceTestBase {

    @Test
    void propertiesArePersistedOnChangeAndReadBackAfterRestart() throws Exception {
        DIHProperties empty = provider(DIH.class).getProperties(new CompanyCodeRequest(1));
        // A company without a file still gets properties carrying its company code, with null
        // dates.
        assertEquals(1, empty.getCompanyCode());
        assertNull(empty.getLtsCodeLastSync());

        DIHProperties changed = new DIHProperties();
        changed.setCompanyCode(1);
        changed.setLtsCodeLastSync(LocalDate.of(2026, 12, 1));
        changed.setWholesalesInvoiceLastSync(LocalDate.of(2026, 11, 30));
        provider(DIH.class).setProperties(changed);

        // The values are expected to be read back after the restart, so they must have been stored
        // in the company's file.
        serverContext.close();
        startHyundaiService();
        assertEquals(changed, provider(DIH.class).getProperties(new CompanyCodeRequest(1)));

        Path file = transfer(1).resolve("dih.properties");
        // After the file is deleted, setting properties equal to the stored ones must not create
        // it again, so an unchanged set is expected to skip the write.
        Files.delete(file);
        DIHProperties same = new DIHProperties();
        same.setCompanyCode(1);
        same.setLtsCodeLastSync(LocalDate.of(2026, 12, 1));
        same.setWholesalesInvoiceLastSync(LocalDate.of(2026, 11, 30));
        provider(DIH.class).setProperties(same);
        assertFalse(Files.exists(file));
    }

    @Test
    void nullRequestsAreRefused() {
        DIH dih = provider(DIH.class);
        assertEquals("Request darf nicht null sein", assertThrows(NullPointerException.class, () -> dih.getProperties(null)).getMessage());
        assertEquals("CompanyCode darf nicht null sein",
                assertThrows(NullPointerException.class, () -> dih.getProperties(new CompanyCodeRequest(null))).getMessage());
        // setProperties without a company code is expected to fail with the same message as a
        // request that has none.
        assertEquals("CompanyCode darf nicht null sein", assertThrows(NullPointerException.class, () -> dih.setProperties(new DIHProperties())).getMessage());
    }
}
