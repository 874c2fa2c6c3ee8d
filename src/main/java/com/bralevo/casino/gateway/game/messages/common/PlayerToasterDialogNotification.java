package com.bralevo.casino.gateway.game.messages.common;

import com.bralevo.casino.common.types.messages.PlayerDialogData;
import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * A toaster the server pushes to the player.
 */
public class PlayerToasterDialogNotification extends DataResponseMessage<PlayerDialogData> {
    /**
     * Shares PlayerDialogData with the dialog notification; only the ID tells a toaster from a
     * dialog.
     */
    public static final Integer ID = MessagesEnum.PlayerToasterDialogNotification.getId();

    public PlayerToasterDialogNotification() {
        super(ID);
    }

    public PlayerToasterDialogNotification(PlayerDialogData data) {
        super(ID, data);
    }
}
