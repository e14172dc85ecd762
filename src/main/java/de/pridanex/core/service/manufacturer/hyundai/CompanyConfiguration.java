/*
 * Holds the Hyundai interface settings of one company: the company record, dealer and manufacturer
 * codes, the DIH sender code, authorization key and suffix, and on/off flags for DIH and its
 * sub-interfaces, HCX and WA. HyundaiService.getCompanyConfiguration fills an instance from
 * per-company configuration values through the setters. The DIH services then read those values
 * back through the getters. The class does no checks of its own: only the firma reference is set
 * at construction, and every other field keeps its Java default (null or false) until a setter
 * runs.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import de.pridanex.api.dms.bean.Firma;

public class CompanyConfiguration {

    // ------------------------------------------------------
    //
    // --- members ----------------------------------------
    //
    // ------------------------------------------------------

    private Firma firma;
    
    private String dealerId;
    private String herstellerCode;
    
    private String dihSenderCode;
    private String dihAuthorizationKey;
    private String dihMobisSuffix;
    
    /**
     * HyundaiService sets this from the dih.enabled key and forces the three DIH sub-flags below
     * to false when it is off, so a sub-flag read through HyundaiService is true only when this
     * one is too.
     */
    private boolean dihEnabled;
    private boolean dihPartsOrderInterfaceEnabled;
    private boolean dihWholesaleInterfaceEnabled;
    private boolean dihIRISEnabled;
    private boolean waEnabled;
    private boolean hcxEnabled;

    // ------------------------------------------------------
    //
    // --- construction -----------------------------------
    //
    // ------------------------------------------------------

    public CompanyConfiguration(Firma firma) {
        super();
        this.firma = firma;
    }

    // ------------------------------------------------------
    //
    // --- public methods ---------------------------------
    //
    // ------------------------------------------------------

    public int getCompanyCode() { return firma.getFirmenNr(); }
    public String getDealerId() { return dealerId; }
    public String getDihAuthorizationKey() { return dihAuthorizationKey; }
    public String getDihMobisSuffix() { return dihMobisSuffix; }
    public String getDihSenderCode() { return dihSenderCode; }
    public Firma getFirma() { return firma; }
    public String getHerstellerCode() { return herstellerCode; }
    public boolean isDihEnabled() { return dihEnabled; }
    public boolean isDihIRISEnabled() { return dihIRISEnabled; }
    public boolean isDihPartsOrderInterfaceEnabled() { return dihPartsOrderInterfaceEnabled; }
    public boolean isDihWholesaleInterfaceEnabled() { return dihWholesaleInterfaceEnabled; }
    public boolean isHcxEnabled() { return hcxEnabled; }
    public boolean isWaEnabled() { return waEnabled; }
    
    public void setDealerId(String dealerId) { this.dealerId = dealerId; }
    public void setDihAuthorizationKey(String dihAuthorizationKey) { this.dihAuthorizationKey = dihAuthorizationKey; } 
    public void setDihEnabled(boolean dihEnabled) { this.dihEnabled = dihEnabled; }
    public void setDihIRISEnabled(boolean dihIRISEnabled) { this.dihIRISEnabled = dihIRISEnabled; }
    public void setDihMobisSuffix(String dihMobisSuffix) { this.dihMobisSuffix = dihMobisSuffix; } 
    public void setDihPartsOrderInterfaceEnabled(boolean dihPartsOrderInterfaceEnabled) { this.dihPartsOrderInterfaceEnabled = dihPartsOrderInterfaceEnabled;  }
    public void setDihSenderCode(String dihSenderCode) {  this.dihSenderCode = dihSenderCode; } 
    public void setDihWholesaleInterfaceEnabled(boolean dihWholesaleInterfaceEnabled) { this.dihWholesaleInterfaceEnabled = dihWholesaleInterfaceEnabled; } 
    public void setFirma(Firma firma) { this.firma = firma; }
    public void setHcxEnabled(boolean hcxEnabled) { this.hcxEnabled = hcxEnabled; }
    public void setHerstellerCode(String herstellerCode) { this.herstellerCode = herstellerCode; }
    public void setWaEnabled(boolean waEnabled) { this.waEnabled = waEnabled; }
}
