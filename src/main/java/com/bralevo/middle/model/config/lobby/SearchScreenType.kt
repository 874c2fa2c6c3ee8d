package com.bralevo.middle.model.config.lobby

/**
 * The layouts of the search screen: "type1" (the default) and "type2" (a taller search bar).
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class SearchScreenType
