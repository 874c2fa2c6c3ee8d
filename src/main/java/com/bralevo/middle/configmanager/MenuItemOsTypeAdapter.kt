package com.bralevo.middle.configmanager

import com.bralevo.middle.model.menu.MenuItemOs

/**
 * An unknown system is read as null.
 */
class MenuItemOsTypeAdapter : EnumTypeAdapter<MenuItemOs>(MenuItemOs.values(), null)
