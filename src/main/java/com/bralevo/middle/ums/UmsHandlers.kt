package com.bralevo.middle.ums

import com.bralevo.casino.gateway.game.messages.ExtendedGameAdvisorResponse
import com.bralevo.casino.gateway.game.messages.WaitingMessagesErrorResponse
import com.bralevo.casino.gateway.game.messages.WaitingMessagesResponse
import com.bralevo.core.client.api.IEventHandler
import com.bralevo.middle.model.gameadvisor.GameAdvisorData
import com.bralevo.ums.common.types.authentication.response.RegisterPushApplicationInfo
import com.bralevo.ums.gateway.authentication.messages.UMSGW_ForgotUsernameErrorResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_ForgotUsernameResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_RegisterPushApplicationErrorResponse
import com.bralevo.ums.gateway.authentication.messages.UMSGW_RegisterPushApplicationResponse
import com.bralevo.unified.commons.model.message.Message
import com.bralevo.unified.commons.model.message.ToasterWaitingMessage
import com.bralevo.unified.commons.model.message.WaitingMessage
import com.bralevo.unified.network.NCNetworkManager
import io.reactivex.CompletableEmitter
import io.reactivex.SingleEmitter

/*
 * Each pair of handlers waits for one reply: the first that comes removes both and ends the
 * emitter.
 */

internal class GameAdvisorHandler(private val networkManager: NCNetworkManager,
                                  private val emitter: SingleEmitter<GameAdvisorData>) : IEventHandler<ExtendedGameAdvisorResponse> {
    override fun onEvent(message: ExtendedGameAdvisorResponse) {
        // Removed first, so later replies of this type no longer reach this handler.
        networkManager.removeHandler(this, ExtendedGameAdvisorResponse::class.java)
        emitter.onSuccess(message.data)
    }
}

/**
 * Gives the messages of all the reply's lists, the toasters last.
 */
internal class WaitingMessagesHandler(private val networkManager: NCNetworkManager,
                                      private val emitter: SingleEmitter<List<Message>>) : IEventHandler<WaitingMessagesResponse> {
    override fun onEvent(message: WaitingMessagesResponse) {
        // clearMessageHandlers removes every handler of the type, so only one waiting-messages
        // request can be pending at a time; a second one would lose its handlers here.
        networkManager.clearMessageHandlers(WaitingMessagesResponse::class.java)
        networkManager.clearMessageHandlers(WaitingMessagesErrorResponse::class.java)
        val data = message.data
        // Example: two alerts and one toaster give three messages, with the toaster third.
        val messages = mutableListOf<Message>()
        // The order is logins, alerts, dialogs, then dialog messages, each list in its reply
        // order.
        for (info in data.waitingLogins + data.waitingAlerts + data.waitingDialogs + data.waitingDialogMessages) {
            messages.add(WaitingMessage(info.id, info.type, info.message))
        }
        for (toaster in data.waitingToasterMessages) {
            messages.add(ToasterWaitingMessage(toaster.toasterInfoJson))
        }
        emitter.onSuccess(messages)
    }
}

internal class WaitingMessagesErrorHandler(private val networkManager: NCNetworkManager,
                                           private val emitter: SingleEmitter<List<Message>>) : IEventHandler<WaitingMessagesErrorResponse> {
    override fun onEvent(message: WaitingMessagesErrorResponse) {
        networkManager.clearMessageHandlers(WaitingMessagesResponse::class.java)
        networkManager.clearMessageHandlers(WaitingMessagesErrorResponse::class.java)
        // The error reply travels inside the exception, so the caller can read it.
        emitter.onError(NCNetworkManager.ErrorResponseException(message))
    }
}

internal class ForgotUsernameHandler(private val networkManager: NCNetworkManager,
                                     private val emitter: CompletableEmitter) : IEventHandler<UMSGW_ForgotUsernameResponse> {
    override fun onEvent(message: UMSGW_ForgotUsernameResponse) {
        // Both types are cleared, so the other handler of the pair can't fire after the emitter
        // has ended.
        networkManager.clearMessageHandlers(UMSGW_ForgotUsernameResponse::class.java)
        networkManager.clearMessageHandlers(UMSGW_ForgotUsernameErrorResponse::class.java)
        emitter.onComplete()
    }
}

internal class ForgotUsernameErrorHandler(private val networkManager: NCNetworkManager,
                                          private val emitter: CompletableEmitter) : IEventHandler<UMSGW_ForgotUsernameErrorResponse> {
    override fun onEvent(message: UMSGW_ForgotUsernameErrorResponse) {
        networkManager.clearMessageHandlers(UMSGW_ForgotUsernameResponse::class.java)
        networkManager.clearMessageHandlers(UMSGW_ForgotUsernameErrorResponse::class.java)
        emitter.onError(NCNetworkManager.ErrorResponseException(message))
    }
}

internal class RegisterPushApplicationHandler(private val networkManager: NCNetworkManager,
                                              private val emitter: SingleEmitter<RegisterPushApplicationInfo>) : IEventHandler<UMSGW_RegisterPushApplicationResponse> {
    override fun onEvent(message: UMSGW_RegisterPushApplicationResponse) {
        // As with forgot-username, every handler of both types goes, so only one registration can
        // be pending at a time.
        networkManager.clearMessageHandlers(UMSGW_RegisterPushApplicationResponse::class.java)
        networkManager.clearMessageHandlers(UMSGW_RegisterPushApplicationErrorResponse::class.java)
        emitter.onSuccess(message.data)
    }
}

internal class RegisterPushApplicationErrorHandler(private val networkManager: NCNetworkManager,
                                                   private val emitter: SingleEmitter<RegisterPushApplicationInfo>) : IEventHandler<UMSGW_RegisterPushApplicationErrorResponse> {
    override fun onEvent(message: UMSGW_RegisterPushApplicationErrorResponse) {
        networkManager.clearMessageHandlers(UMSGW_RegisterPushApplicationResponse::class.java)
        networkManager.clearMessageHandlers(UMSGW_RegisterPushApplicationErrorResponse::class.java)
        emitter.onError(NCNetworkManager.ErrorResponseException(message))
    }
}
