/*
 * Throws GamStopSelfExcludedException when a PAS response reports self-exclusion.
 * ensureNotSelfExcluded checks the response first, and findGamStopMessage then picks the text the
 * exception carries.
 */
package com.bralevo.middle.userservice.external

import com.bralevo.middle.userservice.pas.messages.Actions
import com.bralevo.middle.userservice.pas.messages.PassResponseMessage

object GamStopUtil {
    private const val RESPONSE_CODE_GAMSTOP_SELF_EXCLUDED = 48

    @JvmStatic
    @Throws(GamStopSelfExcludedException::class, Throwable::class)
    fun ensureNotSelfExcluded(responseMessage: PassResponseMessage, gamstopTemplates: List<String?>?) {
        // Each null, an empty template list or an error code other than 48 returns quietly, so
        // only a complete self-exclusion response can throw.
        if (gamstopTemplates == null || gamstopTemplates.isEmpty() || responseMessage.errorCode != RESPONSE_CODE_GAMSTOP_SELF_EXCLUDED || responseMessage.actions == null || responseMessage.actions.messages == null) {
            return
        }
        val message = findGamStopMessage(responseMessage.actions.messages, gamstopTemplates)
                ?: return
        throw GamStopSelfExcludedException(message)
    }

    private fun findGamStopMessage(messages: Array<Actions.PlayerActionShowMessage>?, gamstopTemplates: List<String?>?): String? {
        if (messages == null || messages.isEmpty() || gamstopTemplates == null) {
            return null
        }
        // The first message whose templateId is in the list wins. With no match, the first
        // message's text is used, and a null text means nothing is thrown.
        for (message in messages) {
            if (message.templateId != null && gamstopTemplates.contains(message.templateId)) {
                return message.message
            }
        }
        //if no gamstop message templates found, use first one
        return messages[0].message
    }
}
