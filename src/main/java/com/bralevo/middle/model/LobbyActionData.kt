package com.bralevo.middle.model

import com.bralevo.unified.commons.menu.ActionData

/**
 * The target of an action that the lobby config defines.
 */
class LobbyActionData : ActionData()
