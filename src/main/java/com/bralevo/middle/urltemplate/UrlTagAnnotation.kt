package com.bralevo.middle.urltemplate

/**
 * Marks a UrlTagHandler method as the source of one URL placeholder. value is a regular
 * expression the whole placeholder must match (case ignored); isAsync handlers return a
 * Single<String>, the others a String; isPathVariable tags stand for a path segment, the others
 * for a query value.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UrlTagAnnotation(val value: String, val isAsync: Boolean = false, val isPathVariable: Boolean = false)
