package com.bralevo.unified.network;

import com.bralevo.casino.gateway.authentication.messages.AcceptDialogRequest;
import com.bralevo.casino.gateway.authentication.messages.LoginWithTokenRequest;
import com.bralevo.casino.gateway.authentication.messages.LogoutRequest;
import com.bralevo.casino.gateway.authentication.messages.StatCollectRequest;
import com.bralevo.casino.gateway.game.messages.BonusDetailErrorResponse;
import com.bralevo.casino.gateway.game.messages.BonusDetailRequest;
import com.bralevo.casino.gateway.game.messages.BonusDetailResponse;
import com.bralevo.casino.gateway.game.messages.ExtendedGameAdvisorRequest;
import com.bralevo.casino.gateway.game.messages.ExtendedGameAdvisorResponse;
import com.bralevo.casino.gateway.game.messages.WaitingMessagesErrorResponse;
import com.bralevo.casino.gateway.game.messages.WaitingMessagesRequest;
import com.bralevo.casino.gateway.game.messages.WaitingMessagesResponse;
import com.bralevo.casino.gateway.game.messages.common.PlayerDialogNotification;
import com.bralevo.casino.gateway.game.messages.common.PlayerToasterDialogNotification;
import com.bralevo.casino.gateway.game.messages.common.ServerTimeRequest;
import com.bralevo.core.messages.api.Message;
import com.bralevo.gateway.api.messages.NoMoreConnectionsNotification;
import com.bralevo.middle.ums.message.GetPlayerInfoErrorResponse;
import com.bralevo.middle.ums.message.GetPlayerInfoRequest;
import com.bralevo.middle.ums.message.GetPlayerInfoResponse;
import com.bralevo.middle.ums.message.LiveServerTimeRequestMessage;
import com.bralevo.middle.ums.message.LiveServerTimeResponseMessage;
import com.bralevo.system.common.types.api.security.authentication.ValidationDataInfo;
import com.bralevo.system.gateway.security.authentication.messages.LoginResponse;
import com.bralevo.system.gateway.security.authentication.messages.LogoutNotification;
import com.bralevo.ums.common.types.authentication.FinishLoginInfo;
import com.bralevo.ums.common.types.authentication.response.SessionValidationByActivationCodeInfo;
import com.bralevo.ums.common.types.authentication.response.SessionValidationByBirthdateInfo;
import com.bralevo.ums.common.types.authentication.response.SessionValidationByPinChangeInfo;
import com.bralevo.ums.common.types.authentication.response.TermsAndCondsNotificationInfo;
import com.bralevo.ums.gateway.authentication.messages.*;
import com.bralevo.ums.gateway.registration.messages.*;
import com.bralevo.ums.gateway.sso.messages.*;
import com.bralevo.ums.gateway.wallet.messages.*;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gateway's message types by ID, and the JSON form they travel in. A login reply's
 * validation info names its class in "_type" (the gateway writes it).
 */
public final class MessageTypes {
    /**
     * Each class needs an accessible no-argument constructor that sets ID, because the static
     * block reads IDs from instances and a failure aborts class initialisation. Inbound messages
     * of a class not listed here are logged as unknown. The two ServerTimeResponse classes are
     * written with their full names because their simple names clash.
     */
    private static final List<Class<? extends Message>> TYPES = Arrays.asList(
            UMSGW_LoginRequest.class, UMSGW_LoginWithTempTokenRequest.class, UMSGW_LoginByExternalTokenRequest.class,
            UMSGW_AcceptTermsAndConditionsRequest.class, UMSGW_LoginResponse.class, UMSGW_LoginErrorResponse.class,
            UMSGW_LogoutRequest.class, UMSGW_LogoutResponse.class, UMSGW_LogoutErrorResponse.class,
            UMSGW_UMSLogoutNotification.class, UMSGW_StartWindowSessionResponse.class, NoMoreConnectionsNotification.class,
            UMSGW_GetPlayerLoginInfoRequest.class,
            UMSGW_GetPlayerLoginInfoResponse.class, UMSGW_GetPlayerLoginInfoErrorResponse.class,
            UMSGW_ForgotUsernameRequest.class, UMSGW_ForgotUsernameResponse.class, UMSGW_ForgotUsernameErrorResponse.class,
            UMSGW_RegisterPushApplicationRequest.class, UMSGW_RegisterPushApplicationResponse.class,
            UMSGW_RegisterPushApplicationErrorResponse.class, UMSGW_SubmitAdvancedDialogRequest.class,
            UMSGW_UnsubscribeRequest.class, UMSGW_UnsubscribeResponse.class, UMSGW_UnsubscribeErrorResponse.class,
            UMSGW_CreateUnsubscribeTokenResponse.class, UMSGW_CreateUnsubscribeTokenErrorResponse.class,
            UMSGW_GetDynamicBalancesRequest.class, UMSGW_GetDynamicBalancesResponse.class,
            UMSGW_GetTemporaryAuthenticationTokenRequest.class, UMSGW_GetTemporaryAuthenticationTokenResponse.class,
            UMSGW_GetTemporaryAuthenticationTokenErrorResponse.class,
            GetPlayerInfoRequest.class, GetPlayerInfoResponse.class, GetPlayerInfoErrorResponse.class,
            LiveServerTimeRequestMessage.class, LiveServerTimeResponseMessage.class,
            com.bralevo.system.gateway.security.authentication.messages.ServerTimeResponse.class,
            ServerTimeRequest.class, com.bralevo.casino.gateway.game.messages.common.ServerTimeResponse.class,
            LoginWithTokenRequest.class, LoginResponse.class, LogoutRequest.class, LogoutNotification.class,
            StatCollectRequest.class, AcceptDialogRequest.class, PlayerDialogNotification.class,
            PlayerToasterDialogNotification.class, WaitingMessagesRequest.class, WaitingMessagesResponse.class,
            WaitingMessagesErrorResponse.class, ExtendedGameAdvisorRequest.class, ExtendedGameAdvisorResponse.class,
            BonusDetailRequest.class, BonusDetailResponse.class, BonusDetailErrorResponse.class);

    /**
     * Matched on simple name against "_type", so no two of these may share a simple name. A name
     * not listed yields a plain ValidationDataInfo.
     */
    private static final List<Class<? extends ValidationDataInfo>> VALIDATION_TYPES = Arrays.asList(
            FinishLoginInfo.class, SessionValidationByActivationCodeInfo.class, SessionValidationByBirthdateInfo.class,
            SessionValidationByPinChangeInfo.class, TermsAndCondsNotificationInfo.class);

    private static final String TYPE_KEY = "_type";

    /**
     * Written only during class initialisation, so lookups from any thread see it complete.
     */
    private static final Map<Integer, Class<? extends Message>> BY_ID = new HashMap<>();

    /**
     * The adapter applies to fields declared as ValidationDataInfo; a field declared as one of the
     * subclasses is parsed directly.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ValidationDataInfo.class, (JsonDeserializer<ValidationDataInfo>) (json, type, context) -> {
                // A missing "_type" gives null, which matches no class, so the fallback below is
                // returned.
                JsonElement name = json.getAsJsonObject().get(TYPE_KEY);
                for (Class<? extends ValidationDataInfo> cls : VALIDATION_TYPES) {
                    if (name != null && cls.getSimpleName().equals(name.getAsString())) {
                        // Deserialized as the concrete class, so this adapter is not entered
                        // again.
                        return context.deserialize(json, cls);
                    }
                }
                // An unknown or missing type gives an empty base object rather than failing the
                // whole message.
                return new ValidationDataInfo();
            })
            .create();

    static {
        for (Class<? extends Message> cls : TYPES) {
            // If two classes carry the same ID, the later one in TYPES replaces the earlier, and
            // only it is ever parsed.
            BY_ID.put(idOf(cls), cls);
        }
    }

    private MessageTypes() {
    }

    /**
     * The ID a message class carries, read from a fresh instance.
     */
    public static Integer idOf(Class<? extends Message> cls) {
        try {
            // Runs the no-argument constructor; any reflection failure becomes an
            // IllegalArgumentException naming the class.
            return cls.getDeclaredConstructor().newInstance().ID;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    public static Class<? extends Message> forId(Integer id) {
        return BY_ID.get(id);
    }

    public static String toJson(Message message) {
        return GSON.toJson(message);
    }

    /**
     * The message of the class its ID names; null for an unknown ID.
     */
    public static Message fromJson(String json) {
        // Throws on text that is not JSON or not a JSON object; only an object without a known ID
        // gives null.
        JsonObject tree = JsonParser.parseString(json).getAsJsonObject();
        // For {"ID":n,...} the class is the BY_ID entry for n. getAsInt throws on an ID that is
        // not a number.
        Class<? extends Message> cls = tree.has("ID") ? forId(tree.get("ID").getAsInt()) : null;
        // Binds the already parsed tree, so the text is not parsed twice.
        return cls == null ? null : GSON.fromJson(tree, cls);
    }
}
