package com.bralevo.gameplatform.component;

import com.bralevo.unified.commons.model.LicenseeSettings;
import com.bralevo.unified.commons.model.RegulationType;

/**
 * The regulation a native game runs under and the licensee's settings of it.
 */
public class Regulation {
    private final RegulationType type;
    private final LicenseeSettings licenseeConfig;

    /**
     * Either value is whatever the lobby returned at creation, and neither is checked for null
     * here.
     */
    public Regulation(RegulationType type, LicenseeSettings licenseeConfig) {
        this.type = type;
        this.licenseeConfig = licenseeConfig;
    }

    public RegulationType getType() {
        return type;
    }

    public LicenseeSettings getLicenseeConfig() {
        return licenseeConfig;
    }
}
