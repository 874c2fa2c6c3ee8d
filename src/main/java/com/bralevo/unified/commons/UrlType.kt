package com.bralevo.unified.commons

/**
 * The kinds of URL the brand config names; id() is the key of each in the URL configs.
 */
enum class UrlType(private val id: String) {
    DEPOSIT("deposit"),
    REGISTRATION("registration"),
    HTML5("html5"),
    LIVE("live"),
    SGA("sga"),
    IMS_URL_JSON("ims_url_json"),
    PROMOTIONS_IMAGES("promotions_images"),
    BET365_COUNTRIES("bet365_countries"),
    SEC_DOMAIN_COUNTRIES("sec_domain_countries"),
    GLOBAL_DOMAIN_COUNTRIES("global_domain_countries"),
    BET365_DOMAIN("bet365_domain"),
    SEC_DOMAIN("sec_domain"),
    GLOBAL_DOMAIN("global_domain");

    /**
     * This is the key in the URL configs. Changing a string changes which entry is read, while
     * renaming the constant does not.
     */
    fun id(): String = id
}
