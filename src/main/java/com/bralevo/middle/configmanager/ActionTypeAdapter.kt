package com.bralevo.middle.configmanager

import com.bralevo.unified.commons.menu.Action

/**
 * An unknown action is read as None.
 */
class ActionTypeAdapter : EnumTypeAdapter<Action>(Action.values(), Action.None)
