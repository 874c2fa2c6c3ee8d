package com.bralevo.casino.gateway.game.messages.common;

import com.bralevo.casino.common.types.messages.PlayerDialogData;
import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * A dialog the server pushes to the player.
 */
public class PlayerDialogNotification extends DataResponseMessage<PlayerDialogData> {
    /**
     * Shares PlayerDialogData with the toaster notification; only the ID tells the two apart.
     */
    public static final Integer ID = MessagesEnum.PlayerDialogNotification.getId();

    public PlayerDialogNotification() {
        super(ID);
    }

    public PlayerDialogNotification(PlayerDialogData data) {
        super(ID, data);
    }
}
