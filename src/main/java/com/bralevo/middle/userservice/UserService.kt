package com.bralevo.middle.userservice

import android.app.Activity
import android.content.Intent
import com.bralevo.middle.model.config.LicenseeSdkConfig
import com.bralevo.middle.ums.message.data.GetPlayerInfoData
import com.bralevo.middle.userservice.facebook.Facebook
import com.bralevo.middle.userservice.nickname.NicknameManager
import com.bralevo.middle.userservice.pas.messages.VelvetecResponseMessage
import com.bralevo.unified.commons.model.BalanceState
import com.bralevo.unified.commons.model.UserState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * Login, logout, the session's tokens, the user's state and balance.
 */
interface UserService {
    val currentState: LoginState?
    var lastUserLogin: String?
    var latestLoginEvent: LoginEvent
    var balanceManager: BalanceManager
    var lastUserSessionStartTime: Long
    var nonIdToken: Single<String>
    val unreadMessagesCountSubject: BehaviorSubject<Int>
    val nicknameManager: NicknameManager
    val casinoAuthPassToken: Single<String>
    val liveTempToken: Single<String>
    val live2TempToken: Single<String>
    val htmlTempToken: Single<String>
    val cashierPassToken: Single<String>
    val webChatTempToken: Single<String>
    val casinoPopPassToken: Single<String>
    val userStateObservable: Observable<UserState>
    val userState: UserState
    val loginEventObservable: Observable<LoginEvent>
    val playerInfoObservable: Observable<GetPlayerInfoData>
    val gameBalanceStateObservable: Observable<BalanceState>
    val flowId: String

    /**
     * Every argument is optional, so a plain location report and an error report share this one
     * call.
     */
    fun sendValidateLocation(longitude: Double? = null, latitude: Double? = null, errorCode: Int? = null,
                             transactionId: String? = null, geoPacket: String? = null): VelvetecResponseMessage
    /**
     * The login methods return nothing. Follow loginEventObservable or latestLoginEvent for the
     * outcome.
     */
    fun login(userName: String, password: String, customTokens: Map<String?, String?>)
    fun loginByTempToken(userName: String, token: String, customTokens: Map<String?, String?>)
    fun loginByExternalToken(userName: String, token: String, customTokens: Map<String?, String?>)
    fun loginWithCookies(userName: String, customTokens: Map<String?, String?>)
    fun loginViaFacebook(activity: Activity)
    fun facebookRegistration(activity: Activity): Single<Facebook.FacebookLoginResult>
    /**
     * It takes no version, because the version to accept comes from the last login reply's terms
     * notice.
     */
    fun acceptTermsAndConditions()
    fun reLogin(): Completable
    fun restoreUsername(dateOfBirth: String, email: String): Completable
    fun forgotPassword(userName: String, dateOfBirth: String, email: String)
    fun changePassword(oldPassword: String, newPassword: String)
    fun forceLogout()
    fun logout()
    fun getRealGameBalance()
    /**
     * Same contract as BalanceManager.formatMoney: cents in, currency text for the device locale
     * out.
     */
    fun formatMoney(cents: Long): String
    fun initSdks(sdkConfig: LicenseeSdkConfig)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun requestKRiseBalanceUpdate()
}
