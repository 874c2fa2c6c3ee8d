package com.bralevo.middle.model.config

/**
 * The error config: texts for server error codes.
 */
class ErrorConfig
