package com.bralevo.middle.ums

import com.bralevo.casino.client.game.proxy.api.IGameService
import com.bralevo.casino.gateway.game.messages.BonusDetailErrorResponse
import com.bralevo.casino.gateway.game.messages.BonusDetailResponse
import com.bralevo.middle.ums.message.GetPlayerInfoRequest
import com.bralevo.middle.ums.message.GetPlayerInfoResponse
import com.bralevo.middle.ums.message.data.GetPlayerInfoData
import com.bralevo.ums.client.authentication.proxy.api.IAuthenticationService
import com.bralevo.ums.common.types.authentication.response.GetPlayerLoginInfoInfo
import com.bralevo.ums.gateway.authentication.messages.UMSGW_GetPlayerLoginInfoResponse
import com.bralevo.ums.gateway.sso.messages.UMSGW_GetTemporaryAuthenticationTokenResponse
import com.bralevo.unified.network.NCNetworkManager
import com.bralevo.unified.utils.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/** Sends the player info request of an apiCall. */
internal object PlayerInfoCall : Consumer<NCNetworkManager> {
    /**
     * Written directly to the connector instead of through a service proxy.
     */
    override fun accept(networkManager: NCNetworkManager) = networkManager.connector.write(GetPlayerInfoRequest())
}

/** Sends the player login info request of an apiCall. */
internal object PlayerLoginInfoCall : Consumer<NCNetworkManager> {
    override fun accept(networkManager: NCNetworkManager) =
            networkManager.getServiceImplementation(IAuthenticationService::class.java).getPlayerLoginInfo()
}

/** Sends the logout request of an apiCall. */
internal class LogoutSingleCall : Consumer<NCNetworkManager> {
    override fun accept(networkManager: NCNetworkManager) =
            networkManager.getServiceImplementation(IAuthenticationService::class.java).logout()
}

internal object PlayerInfoMapper : Function<GetPlayerInfoResponse, GetPlayerInfoData> {
    override fun apply(response: GetPlayerInfoResponse): GetPlayerInfoData = response.data
}

internal object PlayerLoginInfoMapper : Function<UMSGW_GetPlayerLoginInfoResponse, GetPlayerLoginInfoInfo> {
    override fun apply(response: UMSGW_GetPlayerLoginInfoResponse): GetPlayerLoginInfoInfo = response.data
}

internal object TempTokenMapper : Function<UMSGW_GetTemporaryAuthenticationTokenResponse, String> {
    /**
     * Keeps only the token and drops the rest of the reply's data.
     */
    override fun apply(response: UMSGW_GetTemporaryAuthenticationTokenResponse): String = response.data.token
}

internal class RequestBonusDetailsSubscribe(private val ums: UmsService, private val remoteBonusId: String) : SingleOnSubscribe<BonusDetailResponse> {
    override fun subscribe(emitter: SingleEmitter<BonusDetailResponse>) {
        // Disposing the Single also disposes the apiCall subscription, through setDisposable.
        emitter.setDisposable(ums.network.networkManager.apiCall(BonusDetailResponse::class.java, BonusDetailErrorResponse::class.java) {
            // The game service proxy is looked up on the manager that apiCall passes in, on every
            // call.
            it.getServiceImplementation(IGameService::class.java).getBonusDetail(remoteBonusId)
        }.subscribe(emitter::onSuccess, emitter::onError))
    }
}

internal class SendBonusMessageSuccess(private val dialogId: String, private val userInput: String) : Action {
    /**
     * Only logs; a successful answer has no other effect here.
     */
    override fun run() = Logger.d("Bonus dialog $dialogId answered: $userInput")
}

internal class SendBonusMessageFailure(private val dialogId: String, private val userInput: String) : Consumer<Throwable> {
    /**
     * A failed answer is logged, and is neither retried nor passed on.
     */
    override fun accept(throwable: Throwable) = Logger.w("UmsService", "Bonus dialog $dialogId not answered: $userInput", throwable)
}
