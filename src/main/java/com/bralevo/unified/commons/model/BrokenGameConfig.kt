package com.bralevo.unified.commons.model

/**
 * How broken (unfinished) games are offered.
 */
class BrokenGameConfig
