package com.bralevo.system.common.types.messages;

/**
 * The numbers of the gateway's message types, shared by the client and the gateway.
 */
public enum MessagesEnum {
    /**
     * The constants are not in numeric order, so use getId, not ordinal, for the wire number; each
     * id must be unique.
     */
    UMSGW_UMSForgotUsernameRequest(40101),
    /**
     * This is the request WindowSessionManager submits with the player's answer.
     */
    UMSGW_SubmitAdvancedDialogRequest(40111),
    UMSGW_UnsubscribeRequest(40121),
    UMSGW_UnsubscribeResponse(40122),
    UMSGW_UnsubscribeErrorResponse(40123),
    UMSGW_CreateUnsubscribeTokenResponse(40125),
    UMSGW_CreateUnsubscribeTokenErrorResponse(40126),
    UMSGW_LoginRequest(40001),
    UMSGW_LoginResponse(40002),
    UMSGW_LoginErrorResponse(40003),
    UMSGW_LoginWithTempTokenRequest(40004),
    UMSGW_LoginByExternalTokenRequest(40005),
    UMSGW_AcceptTermsAndConditionsRequest(40006),
    UMSGW_LogoutRequest(40011),
    UMSGW_LogoutResponse(40012),
    UMSGW_LogoutErrorResponse(40013),
    UMSGW_UMSLogoutNotification(40014),
    UMSGW_StartWindowSessionResponse(40052),
    NoMoreConnectionsNotification(40061),
    UMSGW_GetPlayerLoginInfoRequest(40021),
    UMSGW_GetPlayerLoginInfoResponse(40022),
    UMSGW_GetPlayerLoginInfoErrorResponse(40023),
    UMSGW_GetPlayerInfoRequest(40024),
    UMSGW_GetPlayerInfoResponse(40025),
    UMSGW_GetPlayerInfoErrorResponse(40026),
    UMSGW_RegisterPushApplicationRequest(40031),
    UMSGW_RegisterPushApplicationResponse(40032),
    UMSGW_RegisterPushApplicationErrorResponse(40033),
    UMSGW_GetDynamicBalancesRequest(40041),
    UMSGW_GetDynamicBalancesResponse(40042),
    UMSGW_ForgotUsernameResponse(40102),
    UMSGW_ForgotUsernameErrorResponse(40103),
    UMSGW_GetTemporaryAuthenticationTokenRequest(40201),
    UMSGW_GetTemporaryAuthenticationTokenResponse(40202),
    UMSGW_GetTemporaryAuthenticationTokenErrorResponse(40203),
    LoginWithTokenRequest(20010),
    LoginResponse(20011),
    LogoutRequest(20012),
    LogoutNotification(20013),
    StatCollectRequest(20014),
    ServerTimeRequest(23510),
    ServerTimeResponse(23511),
    SecurityServerTimeResponse(23514),
    PlayerDialogNotification(47867),
    PlayerToasterDialogNotification(47868),
    AcceptDialogRequest(47870),
    WaitingMessagesRequest(48300),
    WaitingMessagesResponse(48301),
    WaitingMessagesErrorResponse(48302),
    ExtendedGameAdvisorRequest(48311),
    ExtendedGameAdvisorResponse(48312),
    BonusDetailRequest(48321),
    BonusDetailResponse(48322),
    BonusDetailErrorResponse(48323);

    /**
     * Boxed, so compare ids with equals: values such as 40001 are outside the small Integer cache,
     * and == on separately boxed copies can be false.
     */
    private final Integer id;

    MessagesEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
