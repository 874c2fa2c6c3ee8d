package com.bralevo.middle;

import com.bralevo.unified.commons.dialogs.CommonDialogs;

/**
 * The lobby as the middle layer's services see it.
 */
public class Lobby {
    private final CommonDialogs commonDialogs;

    public Lobby(CommonDialogs commonDialogs) {
        this.commonDialogs = commonDialogs;
    }

    public CommonDialogs getCommonDialogs() {
        return commonDialogs;
    }
}
