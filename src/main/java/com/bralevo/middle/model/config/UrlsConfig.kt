package com.bralevo.middle.model.config

/**
 * The brand's URL ids and their URLs.
 */
class UrlsConfig : LinkedHashMap<String, String>()
