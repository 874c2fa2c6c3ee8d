package com.bralevo.middle.frontend.multidomain

import com.bralevo.middle.data.Repository

/**
 * Gives the service addresses of the licensee's domain: an address that starts with "/" is taken
 * on the environment's services URL; a full address stays as it is.
 */
class MultiDomain(private val repository: Repository) {
    /**
     * trimEnd keeps a single slash: a base ending in "/" plus "/urls" gives one slash between
     * them, not two.
     */
    fun processUrl(url: String): String =
            if (url.startsWith("/")) repository.licenseeEnvironmentConfig.servicesUrl.trimEnd('/') + url else url
}
