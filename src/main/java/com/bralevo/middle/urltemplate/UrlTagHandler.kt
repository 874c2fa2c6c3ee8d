package com.bralevo.middle.urltemplate

import io.reactivex.Single

/**
 * The value of each URL placeholder. A placeholder is written [name] (or {name}) as a query value,
 * or as a whole path segment for the tags that allow it; each method's annotation names its
 * placeholder.
 */
interface UrlTagHandler {
    /**
     * Each pattern must match the whole placeholder with case ignored, so [UserName] also matches.
     * The brackets are escaped because they are regex syntax.
     */
    @UrlTagAnnotation("\\[username\\]")
    fun handleUserName(): String

    /**
     * isAsync methods return a Single, so the URL can be expanded only once this token arrives.
     */
    @UrlTagAnnotation("\\[poptoken\\]", isAsync = true)
    fun handlePopToken(): Single<String>

    @UrlTagAnnotation("\\[realmode\\]")
    fun handleRealMode(): String

    @UrlTagAnnotation("\\[sgamode\\]")
    fun handleSGATypeRealMode(): String

    /**
     * With two tags, this one value fills [language] both as a query value and as a whole path
     * segment. Tags without isPathVariable are replaced only in query values.
     */
    @UrlTags([UrlTagAnnotation("\\[language\\]"), UrlTagAnnotation("\\[language\\]", isPathVariable = true)])
    fun handleLanguage(): String

    @UrlTagAnnotation("\\[clienttype\\]")
    fun handleClientType(): String

    @UrlTagAnnotation("\\[currency\\]")
    fun handleCurrency(): String

    @UrlTags([UrlTagAnnotation("\\[gamecode\\]"), UrlTagAnnotation("\\[gamecode\\]", isPathVariable = true)])
    fun handleGameCode(): String

    @UrlTagAnnotation("\\[tableid\\]")
    fun handleTableId(): String

    @UrlTagAnnotation("\\[networkid\\]")
    fun handleNetworkId(): String

    @UrlTagAnnotation("\\[physicaltableid\\]")
    fun handlePhysicalTableId(): String

    @UrlTagAnnotation("\\[password\\]")
    fun handlePassword(): String

    @UrlTagAnnotation("\\[sgacallbackurl\\]")
    fun getSGACallBackUrl(): String

    @UrlTagAnnotation("\\[temptoken\\]", isAsync = true)
    fun handleTempToken(): Single<String>

    @UrlTagAnnotation("\\[cashierpasstoken\\]", isAsync = true)
    fun handleCashierPassToken(): Single<String>

    @UrlTagAnnotation("\\[livetoken\\]", isAsync = true)
    fun handleLiveToken(): Single<String>

    @UrlTagAnnotation("\\[live2token\\]", isAsync = true)
    fun handleLive2Token(): Single<String>

    @UrlTagAnnotation("\\[htmltoken\\]", isAsync = true)
    fun handleHtmlTempToken(): Single<String>

    @UrlTagAnnotation("\\[closeurl\\]")
    fun closeUrl(): String

    @UrlTagAnnotation("\\[useridhash\\]")
    fun handleUserIdHash(): String

    @UrlTagAnnotation("\\[registrationsuccessurl\\]")
    fun registrationSuccessUrl(): String

    @UrlTagAnnotation("\\[backurl\\]")
    fun backUrl(): String

    @UrlTagAnnotation("\\[htcmd\\]")
    fun handleHtcmd(): String

    @UrlTags([UrlTagAnnotation("\\[platform\\]"), UrlTagAnnotation("\\[platform\\]", isPathVariable = true)])
    fun handlePlatform(): String

    @UrlTagAnnotation("\\[hub\\]")
    fun handleHub(): String

    @UrlTagAnnotation("\\[domain\\]", isAsync = true)
    fun handleDomain(): Single<String>

    @UrlTagAnnotation("\\[usersessionid\\]")
    fun handleUserSessionId(): String

    @UrlTagAnnotation("\\[remoteip\\]")
    fun handleRemoteIp(): String

    @UrlTags([UrlTagAnnotation("\\[countrycode\\]"), UrlTagAnnotation("\\[countrycode\\]", isPathVariable = true)])
    fun handleCountryCode(): String

    @UrlTagAnnotation("\\[devicemodel\\]")
    fun handleDeviceModel(): String

    @UrlTagAnnotation("\\[isauthenticated\\]")
    fun handleIsAuthenticated(): String

    @UrlTagAnnotation("\\[appversion\\]")
    fun handleAppVersion(): String

    @UrlTagAnnotation("\\[runtype\\]")
    fun handleRunType(): String

    @UrlTags([UrlTagAnnotation("\\[devicemodellang\\]"), UrlTagAnnotation("\\[devicemodellang\\]", isPathVariable = true)])
    fun handleDeviceModelLang(): String

    @UrlTagAnnotation("\\[ukey\\]")
    fun handleUkey(): String

    @UrlTagAnnotation("\\[externaltoken\\]")
    fun handleExternalToken(): String

    @UrlTagAnnotation("\\[appsflyerid\\]")
    fun getAppsFlyerDeviceId(): String

    @UrlTagAnnotation("\\[appsflyerdata\\]")
    fun getAppsFlyerConversionData(): String

    /**
     * The underscore is plain in a regex, so only the brackets need escaping.
     */
    @UrlTagAnnotation("\\[af_sub1\\]")
    fun appsflyerAfSub1(): String
}
