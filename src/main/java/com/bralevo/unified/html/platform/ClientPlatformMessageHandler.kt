/*
 * Turns raw client-platform strings into Message objects off the main thread, and builds the JSON
 * strings sent back. handleMessage does the mapping on the replaceable scheduler and delivers the
 * result on the Android main thread. The builder methods only format strings and share no state.
 * Each handler owns its own MessageMapper.
 */
package com.bralevo.unified.html.platform

import android.text.TextUtils
import com.bralevo.unified.commons.GamesLobbyInterface
import com.bralevo.unified.html.platform.mapper.MessageMapper
import com.bralevo.unified.html.platform.model.Message
import com.bralevo.unified.utils.Logger
import org.json.JSONObject
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ClientPlatformMessageHandler {
    private val messageMapper: MessageMapper = MessageMapper()
    /**
     * Read each time handleMessage builds its chain, so a replacement applies only to later calls.
     */
    var scheduler: Scheduler = Schedulers.computation()

    /**
     * Emits one item: the mapped Message, or null for empty input or when the mapper fails, so
     * subscribers must handle null.
     */
    fun handleMessage(message: String): Observable<Message?> {
        // defer postpones parsing until subscription, so it runs on scheduler rather than the
        // calling thread.
        return Observable.defer {
            if (!TextUtils.isEmpty(message)) {
                Logger.v(TAG, "CP message: $message")
                Observable.just(messageMapper.map(message))
            } else {
                Observable.just(null)
            }
        }.subscribeOn(scheduler).observeOn(
            AndroidSchedulers.mainThread())
    }

    /**
     * Values are quoted as JSON strings, so a quote in userName or tempToken stays in its value.
     */
    fun getLoginResponseMessage(userName: String, tempToken: String): String {
        return "{\"ID\":\"0011\",\"userName\":${JSONObject.quote(userName)},\"tempToken\":${JSONObject.quote(tempToken)}}"
    }

    fun getSoundChangeNotificationMessage(isSoundEnabled: Boolean): String {
        return "{\"ID\":\"0402\",\"enabled\":$isSoundEnabled,\"messageType\":\"soundChangeNotification\"}"
    }

    fun getAllLocalStorageValuesResponse(frameName: String?, data: String): String {
        // frameName becomes a key whose value is "platform"; data is inserted as raw JSON and must
        // already be a valid JSON value.
        return "{ \"ID\": \"0202\", \"messageType\" : \"-\", \"$frameName\":\"platform\", \"data\":$data }"
    }

    /**
     * lobby!! throws NullPointerException for null; otherwise the output starts, e.g.,
     * {"soundEnabled":true, "ID":"0401".
     */
    fun getSoundEnablingMessage(lobby: GamesLobbyInterface?): String {
        return String.format(
            PLATFORM_SOUND_MESSAGE_JS,
            if (lobby!!.isSoundEnabled()) "true" else "false")
    }

    companion object {
        private val TAG = ClientPlatformMessageHandler::class.java.simpleName
        private const val PLATFORM_SOUND_MESSAGE_JS =
            "{\"soundEnabled\":%s, \"ID\":\"0401\",\"messageType\":\"launchSettingsNotification\"}"
        private const val SOUND_ENABLE_PLACEHOLDER = "[sound_placeholder]"
    }
}
