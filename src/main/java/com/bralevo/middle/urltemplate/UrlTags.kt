package com.bralevo.middle.urltemplate

/**
 * Several placeholders served by one UrlTagHandler method.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UrlTags(val value: Array<UrlTagAnnotation>)
