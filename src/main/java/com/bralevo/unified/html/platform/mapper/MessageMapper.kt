/*
 * Turns a JSON message string into the Message subclass registered for its "ID" field. org.json
 * reads only the ID, then Gson deserializes the whole string into the matching class. The registry
 * is filled once in init and only read afterwards. Every failure is logged and returned as null,
 * which ClientPlatformMessageHandler passes on to its subscribers.
 */
package com.bralevo.unified.html.platform.mapper

import com.google.gson.Gson
import com.bralevo.unified.html.platform.model.AutoplayMessage
import com.bralevo.unified.html.platform.model.BusyStateMessage
import com.bralevo.unified.html.platform.model.GameLoadingProgressNotification
import com.bralevo.unified.html.platform.model.GameLogOut
import com.bralevo.unified.html.platform.model.GetAllLocalStorageValuesRequest
import com.bralevo.unified.html.platform.model.LaunchGame
import com.bralevo.unified.html.platform.model.Message
import com.bralevo.unified.html.platform.model.OnGamePromptReload
import com.bralevo.unified.html.platform.model.OnGameReady
import com.bralevo.unified.html.platform.model.OnGameReadyTakeMessage
import com.bralevo.unified.html.platform.model.PlayForRealRequest
import com.bralevo.unified.html.platform.model.SetLocalStorageValue
import com.bralevo.unified.html.platform.model.ShowPage
import com.bralevo.unified.html.platform.model.WindowIdMessage
import com.bralevo.unified.utils.Logger
import org.json.JSONObject

class MessageMapper {
    companion object {
        private const val ID = "ID"
    }

    /**
     * Maps each MessageConstants ID to its model class. All thirteen constants are registered in
     * init, so a new message type needs both a constant and an entry there.
     */
    private val messageTypes: MutableMap<String, Class<*>> = HashMap()
    private val gson: Gson = Gson()
    fun map(messageJson: String?): Message? {
        try {
            // Malformed JSON or a missing "ID" throws here and ends in the catch below.
            val jsonId =
                JSONObject(messageJson).getString(ID)
            // Gson fills fields by their JSON names, including private ones such as
            // ShowPage.pageType. An unregistered ID has no class, and that case also ends in an
            // exception rather than a message.
            return gson.fromJson(messageJson, messageTypes[jsonId]) as Message
        } catch (e: Exception) {
            Logger.e(e)
        }
        return null
    }

    init {
        messageTypes[MessageConstants.GAME_LOADING_PERCENT] =
            GameLoadingProgressNotification::class.java
        messageTypes[MessageConstants.ON_GAME_READY] = OnGameReady::class.java
        messageTypes[MessageConstants.AUTOPLAY] = AutoplayMessage::class.java
        messageTypes[MessageConstants.BUSY_STATE] = BusyStateMessage::class.java
        messageTypes[MessageConstants.WINDOW_ID] = WindowIdMessage::class.java
        messageTypes[MessageConstants.SHOW_PAGE] = ShowPage::class.java
        messageTypes[MessageConstants.ON_GAME_READY_TAKE_MESSAGE] =
            OnGameReadyTakeMessage::class.java
        messageTypes[MessageConstants.GET_ALL_LOCAL_STORAGE_VALUES_REQUEST] =
            GetAllLocalStorageValuesRequest::class.java
        messageTypes[MessageConstants.PLAY_FOR_REAL] =
            PlayForRealRequest::class.java
        messageTypes[MessageConstants.GAME_LOG_OUT] = GameLogOut::class.java
        messageTypes[MessageConstants.LAUNCH_GAME] = LaunchGame::class.java
        messageTypes[MessageConstants.SET_LOCAL_STORAGE_VALUE] =
            SetLocalStorageValue::class.java
        messageTypes[MessageConstants.ON_GAME_PROMPT_RELOAD] =
            OnGamePromptReload::class.java
    }
}
