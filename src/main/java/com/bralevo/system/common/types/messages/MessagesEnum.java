package com.bralevo.system.common.types.messages;

/**
 * The numbers of the gateway's message types, shared by the client and the gateway.
 */
public enum MessagesEnum {
    UMSGW_UMSForgotUsernameRequest(40101),
    UMSGW_SubmitAdvancedDialogRequest(40111),
    UMSGW_UnsubscribeRequest(40121),
    UMSGW_UnsubscribeResponse(40122),
    UMSGW_UnsubscribeErrorResponse(40123),
    UMSGW_CreateUnsubscribeTokenResponse(40125),
    UMSGW_CreateUnsubscribeTokenErrorResponse(40126);

    private final Integer id;

    MessagesEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
