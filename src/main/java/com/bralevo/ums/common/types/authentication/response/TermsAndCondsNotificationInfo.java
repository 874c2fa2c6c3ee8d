/*
 * Validation data that adds two strings, a terms URL and a version reference, which can be
 * supplied through the two-argument constructor or set later; toString prints both ahead of the
 * parent's text.
 */
package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.system.common.types.api.security.authentication.ValidationDataInfo;

public class TermsAndCondsNotificationInfo extends ValidationDataInfo {

    private String tcVersionUrl;
    
    private String termVersionReference;

    public String getTcVersionUrl() {
        return tcVersionUrl;
    }

    /**
     * Stores both arguments as given, with no checks, so null or empty values are kept unchanged.
     */
    public TermsAndCondsNotificationInfo(String tcVersionUrl, String termVersionReference) {
        super();
        this.tcVersionUrl = tcVersionUrl;
        this.termVersionReference = termVersionReference;
    }

    /**
     * Leaves both added fields null; the parent's no-argument constructor still runs implicitly.
     */
    public TermsAndCondsNotificationInfo() {
    }

    public void setTcVersionUrl(String tcVersionUrl) {
        this.tcVersionUrl = tcVersionUrl;
    }

    public String getTermVersionReference() {
        return termVersionReference;
    }
    
    public void setTermVersionReference(String termVersionReference) {
        this.termVersionReference = termVersionReference;
    }

    @Override
    public String toString() {
        return "TermsAndCondsNotificationInfo [tcVersionUrl=" + tcVersionUrl + ", termVersionReference=" + termVersionReference + ", [" + super.toString() + "]" + "]";
    }
}
