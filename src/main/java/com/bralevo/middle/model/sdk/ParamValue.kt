package com.bralevo.middle.model.sdk

/**
 * One event parameter value.
 */
class ParamValue(val value: String) : EventParam
