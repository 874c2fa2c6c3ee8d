package com.bralevo.middle.model.config.lobby

import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.commons.model.OrderedJSONObject

/**
 * The lobby layout's styles by name.
 */
class LobbyStyles : OrderedJSONObject<Style>()
