package com.bralevo.middle.model.sdk

/**
 * Nested event parameters by name.
 */
class ParamMap(val params: MutableMap<String, Any>) : EventParam
