/*
 * Expands a URL template by replacing bracketed placeholders in its host, path segments and query
 * values with values from handler methods called by reflection. The constructor scans
 * UrlTagHandler once for annotated methods and keys each one by a UrlTag. processUrl then picks a
 * handler instance, resolves the domain, path and query as three reactive streams, and zips them
 * into one string. findTag and findTagByParameter map a placeholder to at most one UrlTag, and
 * valueForUrlTag calls the matching method, falling back to a default on any failure.
 */
package com.bralevo.middle.urltemplate

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.utils.Logger

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

import java.lang.reflect.Method
import java.util.HashMap
import java.util.Locale
import java.util.regex.PatternSyntaxException

class UrlTemplateImpl(private val context: Context, private val middleLayer: MiddleLayer) : UrlTemplate {
    private val DOMAIN_PLACEHOLDER = "[domain]"
    private val REGEXP_DOMAIN = "\\(([domain]+)\\)|\\[([domain]+)\\]|\\{([domain]+)\\}"

    /**
     * This map is filled only in init and read afterwards. It is keyed by UrlTag, so a method
     * listed under several annotations gets one entry per tag.
     */
    private val handlerMethods: MutableMap<UrlTag, Method> =
        HashMap<UrlTag, Method>()

    init {
        for (method in UrlTagHandler::class.java.declaredMethods) {
            if (method.getAnnotation(UrlTagAnnotation::class.java) != null) {
                val annotation: UrlTagAnnotation = method.getAnnotation(UrlTagAnnotation::class.java)
                val urlTag =
                    UrlTag(annotation.value, annotation.isAsync, annotation.isPathVariable)
                handlerMethods[urlTag] = method
            }
            // Methods carrying the UrlTags container register every tag it holds. A method can
            // carry both annotation forms and is then stored under each of its tags.
            if (method.getAnnotation(UrlTags::class.java) != null) {
                val annotations: Array<UrlTagAnnotation> =
                    method.getAnnotation(UrlTags::class.java).value
                for (tag in annotations) {
                    val urlTag =
                        UrlTag(tag.value, tag.isAsync, tag.isPathVariable)
                    handlerMethods[urlTag] = method
                }
            }
        }
    }

    override fun processUrl(urlId: String?, url: String?, queryParams: Map<String, String>): Single<String> {
        // Only null, blank or "http"-prefixed urls (case-insensitive) are templated. Any other url
        // is returned as given at the end.
        if (url == null || url.isNotBlank().not() || url.lowercase(Locale.getDefault()).startsWith("http")) {

            // Pipes between bracket placeholders become query separators, and braces are
            // normalised to brackets. For example "?a=[x]|b=[y]" becomes "?a=[x]&b=[y]". The pipe
            // swap runs before the brace swap, so it only affects placeholders already written in
            // brackets. A null url is templated as an empty one.
            val patternUrl = Uri.parse(
                url?.takeIf { it.isNotBlank() }
                    ?.replace("]|", "]&")
                    ?.replace("{", "[")
                    ?.replace("}", "]")
                    ?: url.orEmpty())
            // The mapped id comes from the repository's url config, or is the IMS json id itself
            // when no mapping exists. The comparison ignores case, and only a match selects the
            // json-aware handler.
            val tagHandler = if (getUrlMapping(UrlType.IMS_URL_JSON.id()).equals(urlId, true)) {
                ExternalJsonAwareTagHandler(context, middleLayer, queryParams)
            } else {
                UrlTagHandlerImpl(context, middleLayer, queryParams)
            }

            // A url without an authority yields an empty string, so the domain step below returns
            // it unchanged.
            val authority = patternUrl.authority ?: ""
            val domainStream = Single.just(authority)
                .flatMap {
                    when {
                        // With no domain placeholder the empty result keeps the authority
                        // unchanged.
                        !authority.contains(DOMAIN_PLACEHOLDER) -> Single.just("")
                        else -> {
                            // This lookup matches against all tags, whether path or query. The
                            // placeholder itself is the fallback, so a failed lookup leaves
                            // "[domain]" in the host. For example, authority "api.[domain]" with a
                            // handler value "host" gives "api.host".
                            valueForUrlTag(tagHandler, findTagByParameter(DOMAIN_PLACEHOLDER), DOMAIN_PLACEHOLDER)
                        }
                    }
                }
                .map {
                    when {
                        !TextUtils.isEmpty(it) -> authority.replace(DOMAIN_PLACEHOLDER, it)
                        else -> authority
                    }
                }

            // Each segment name is both the matching key and the default value, so a segment with
            // no tag, such as "v1", is kept as written.
            val path = Observable.fromIterable(patternUrl.pathSegments)
                .flatMap { paramName ->
                    val tag = findTag(patternUrl, paramName, true)
                    valueForUrlTag(tagHandler, tag, paramName).toObservable()
                }
                .toList()
                .map { segments ->
                    val builder = Uri.Builder()
                        .scheme(patternUrl.scheme)
                        .encodedAuthority(authority)
                    // appendPath encodes each resolved value. The authority set above is only
                    // provisional, because the zip below replaces it with the resolved domain.
                    for (segment in segments) {
                        builder.appendPath(segment)
                    }
                    builder
                }

            // For query parameters the tag is matched against the parameter's value, not its name.
            // In "?q=[term]" the tag must match "[term]", and that placeholder text is also the
            // fallback. Each lookup runs on the io scheduler.
            val query = Observable.fromIterable(patternUrl.queryParameterNames)
                .flatMap { paramName ->
                    val tag = findTag(patternUrl, paramName, false)
                    val defValue = patternUrl.getQueryParameter(paramName) ?: ""
                    valueForUrlTag(tagHandler, tag, defValue)
                        .subscribeOn(Schedulers.io())
                        .map { value -> "$paramName=${Uri.encode(value)}" }
                        .toObservable()
                }
                .toList()
                .map { params -> params.joinToString("&") }

            // Resolved domain, path and query are combined into the final url
            return Single.zip(domainStream, path, query,
                Function3<String, Uri.Builder, String, String> { domain, builder, queryString ->
                    builder.encodedAuthority(domain).encodedQuery(queryString).build().toString()
                })
        }
        return Single.just(url)
    }

    /**
     * Returns the configured value for urlType, or urlType itself when the config is absent or has
     * no such key.
     */
    private fun getUrlMapping(urlType: String) : String? {
        val urlsConfig = middleLayer.repository.urlsConfig
        return if (urlsConfig != null && urlsConfig.containsKey(urlType)){
            urlsConfig[urlType]
        } else urlType
    }

    /**
     * Resolves a tag to the value of its handler method, called with no arguments on tagHandler. A
     * null tag, or one with no registered method, yields defaultValue.
     */
    private fun valueForUrlTag(tagHandler: UrlTagHandler, urlTag: UrlTag?, defaultValue: String): Single<String> {
        if (urlTag != null) {
            val tagHandlerMethod = handlerMethods[urlTag]
            if (tagHandlerMethod != null) {
                try {
                    // Async handlers must return Single<String> and sync ones a String. A failing
                    // Single falls back to defaultValue. An invocation or cast exception is
                    // logged, and defaultValue is returned below.
                    return if (urlTag.isAsync) {
                        tagHandlerMethod.invoke(tagHandler) as Single<String>
                    } else {
                        Single.just(tagHandlerMethod.invoke(tagHandler) as String)
                    }.onErrorReturn { defaultValue }
                } catch (e: Exception) {
                    // Reflective calls wrap the handler's own exception, so the cause is logged
                    // separately from the wrapper.
                    Logger.e(e.cause.toString())
                    Logger.e(e)
                }
            }
        }
        return Single.just(defaultValue)
    }

    /**
     * Only tags whose path flag equals isPath are considered. Because a second match throws, the
     * unordered key set never decides the result. The exception, raised inside the stream's
     * flatMap, makes the Single returned by processUrl fail.
     */
    private fun findTag(uri: Uri, paramName: String?, isPath: Boolean): UrlTag? {
        var tag: UrlTag? = null
        for (urlTag in handlerMethods.keys) {
            if (isPath == urlTag.isPathVariable) {
                val paramValue = if (urlTag.isPathVariable) paramName else uri.getQueryParameter(paramName)
                if (urlTag.matches(paramValue)) {
                    if (tag == null) {
                        tag = urlTag
                    } else {
                        throw RuntimeException("More than one urlTag for placeholder")
                    }
                }
            }
        }
        return tag
    }

    /**
     * Unlike findTag, this ignores the path flag. A tag whose pattern fails to compile is logged
     * and skipped, but a duplicate match still throws.
     */
    private fun findTagByParameter(paramValue: String?): UrlTag? {
        var tag: UrlTag? = null
        for (urlTag in handlerMethods.keys) {
            try {
                if (urlTag.matches(paramValue)) {
                    if (tag == null) {
                        tag = urlTag
                    } else {
                        throw RuntimeException("More than one urlTag for placeholder")
                    }
                }
            } catch (e: PatternSyntaxException) {
                Logger.e(e)
            }
        }
        return tag
    }
}
