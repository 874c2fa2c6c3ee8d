package com.bralevo.middle.urltemplate

import android.content.Context
import com.bralevo.middle.MiddleLayer

/**
 * The tag handler for the external (IMS) JSON URL.
 */
class ExternalJsonAwareTagHandler(context: Context, middleLayer: MiddleLayer, queryParams: Map<String, String>)
    : UrlTagHandlerImpl(context, middleLayer, queryParams)
