package com.bralevo.middle.analytics

import com.bralevo.middle.model.sdk.EventParam

/**
 * An analytics tag for the trackers: its name and its configured parameters.
 */
class TrackerTag(val name: String, val params: Map<String, EventParam>? = null)
