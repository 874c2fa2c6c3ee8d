package com.bralevo.middle.analytics

import com.bralevo.middle.model.sdk.EventParam

/**
 * An analytics event for the trackers: its name and its configured parameters.
 */
class TrackerEvent(val name: String, val params: Map<String, EventParam>? = null)
