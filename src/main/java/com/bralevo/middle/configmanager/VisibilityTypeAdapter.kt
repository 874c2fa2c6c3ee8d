package com.bralevo.middle.configmanager

import com.bralevo.unified.commons.model.filter.Visibility

/**
 * An unknown visibility is read as null.
 */
class VisibilityTypeAdapter : EnumTypeAdapter<Visibility>(Visibility.values(), null)
