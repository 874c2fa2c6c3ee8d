package com.bralevo.middle.features.freshchat

/**
 * FreshChat settings of the licensee.
 */
class FreshChatFeatureConfig
