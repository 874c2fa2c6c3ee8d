package com.bralevo.middle.model.sdk

/**
 * A parameter of an analytics event: one value, or a map of nested parameters.
 */
interface EventParam
