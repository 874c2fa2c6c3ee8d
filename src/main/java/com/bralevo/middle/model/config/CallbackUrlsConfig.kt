package com.bralevo.middle.model.config

/**
 * Callback URLs that pages may be redirected to.
 */
class CallbackUrlsConfig
