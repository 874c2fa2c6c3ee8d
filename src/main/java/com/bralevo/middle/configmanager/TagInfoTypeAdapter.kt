package com.bralevo.middle.configmanager

import com.bralevo.middle.model.sdk.TagInfo

/**
 * An unknown tag type is read as null.
 */
class TagInfoTypeAdapter : EnumTypeAdapter<TagInfo.Type>(TagInfo.Type.values(), null)
