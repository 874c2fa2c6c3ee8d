package com.bralevo.middle.urltemplate

import io.reactivex.Single

/**
 * Expands the placeholders of a templated URL.
 */
interface UrlTemplate {
    /**
     * The result is a Single because some placeholder values arrive asynchronously.
     */
    fun processUrl(urlId: String?, url: String?, queryParams: Map<String, String>): Single<String>
}
