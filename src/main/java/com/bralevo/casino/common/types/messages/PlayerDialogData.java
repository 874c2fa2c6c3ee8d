package com.bralevo.casino.common.types.messages;

/**
 * A pushed dialog or toaster, as the dialog JSON the lobby shows.
 */
public class PlayerDialogData {
    /**
     * Raw JSON text, not parsed by this class.
     */
    public String dialogInfoJson;
}
