package com.bralevo.middle.urltemplate

import java.util.regex.Pattern

/**
 * One placeholder of a URL template, as a UrlTagAnnotation declares it.
 */
data class UrlTag(val value: String, val isAsync: Boolean, val isPathVariable: Boolean) {
    /**
     * True when the whole parameter is this placeholder, case ignored. A malformed pattern throws
     * PatternSyntaxException.
     */
    fun matches(parameter: String?): Boolean =
            parameter != null && Pattern.compile(value, Pattern.CASE_INSENSITIVE).matcher(parameter).matches()
}
