package com.bralevo.unified.login.nativelogin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.header.HeaderFragment
import com.bralevo.unified.header.HeaderPresenter
import com.bralevo.unified.login.BaseLoginContract
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The app's own login screen: user name, password and a login button. Once logged in the screen
 * closes.
 */
class LoginFragment : HeaderFragment<HeaderPresenter<LoginFragment, BaseLoginContract.Navigator>, BaseLoginContract.Navigator>() {

    private val disposables = CompositeDisposable()

    override fun createPresenter(savedInstanceState: Bundle?) = HeaderPresenter(this, navigator)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_native_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val userName = view.findViewById<EditText>(R.id.login_user_name)
        val password = view.findViewById<EditText>(R.id.login_password)
        userName.hint = I18N.get("LOBBY_LOGIN_USERNAME_HINT")
        password.hint = I18N.get("LOBBY_LOGIN_PASSWORD_HINT")
        view.findViewById<Button>(R.id.login_button).apply {
            text = I18N.get("LOBBY_BUTTON_LOGIN")
            setOnClickListener {
                middle.userService.login(userName.text.toString(), password.text.toString(), emptyMap())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        disposables.add(middle.userService.loginEventObservable.observeOn(AndroidSchedulers.mainThread())
                .filter { it.loginState == LoginState.LoggedIn }
                .subscribe({ navigator?.closeLoginScreen(false) }, { it.printStackTrace() }))
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    class Builder : HeaderFragment.Builder<LoginFragment>() {
        override fun createFragment() = LoginFragment()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
