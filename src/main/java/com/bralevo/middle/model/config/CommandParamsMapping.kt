package com.bralevo.middle.model.config

/**
 * Maps htcmd command parameters.
 */
class CommandParamsMapping
