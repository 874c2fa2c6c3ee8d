package com.bralevo.unified.header

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.bralevo.middle.MiddleLayer
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.header.subheader.ChatStateView
import com.bralevo.unified.header.subheader.SubHeaderView
import com.bralevo.unified.header.subheader.UserStateView
import com.bralevo.unified.main.OnSearchListener
import com.bralevo.unified.utils.StyleHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * A lobby screen with the header on top: the header row (back or menu, title, search, login,
 * deposit) and the row under it built from the brand's sub-header style. It makes the screen's
 * presenter, takes the hosting activity as its navigator and keeps both rows on the user's state.
 */
abstract class HeaderFragment<P, N> : Fragment() {

    /**
     * Looked up again on each access. Needs the fragment to be attached, because requireContext
     * throws otherwise.
     */
    val middle: MiddleLayer
        get() = (requireContext().applicationContext as LobbyApplication).middleLayer

    /**
     * Made once in onCreate and then kept for the life of this instance, so a re-created view gets
     * the same presenter.
     */
    var presenter: P? = null
        private set
    var navigator: N? = null
        private set

    lateinit var headerView: HeaderView
        private set
    var subHeaderView: SubHeaderView? = null
        private set

    /** The screen's name, for the host and analytics. */
    open val screenName: String?
        get() = null

    /** The common style of the screen's header. */
    open val configType: String?
        get() = null

    /** The menu action the screen stands for. */
    open val action: Action?
        get() = null

    /**
     * Once true, it stays true. onCreate only ORs in the argument, and only setNoHeader can clear
     * it.
     */
    private var noHeader = false
    private val disposables = CompositeDisposable()

    abstract fun createPresenter(savedInstanceState: Bundle?): P

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast to N is unchecked. A host that is not an N fails only where the navigator is
        // used as an N.
        @Suppress("UNCHECKED_CAST")
        navigator = context as N
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        noHeader = noHeader || arguments?.getBoolean(ARG_NO_HEADER) == true
        // Guards against making a second presenter when onCreate runs again on the same instance.
        if (presenter == null) {
            presenter = createPresenter(savedInstanceState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A layout without header_view still gets a HeaderView that is never added to the screen,
        // so later calls on headerView work but show nothing.
        headerView = view.findViewById(R.id.header_view) ?: HeaderView(requireContext())
        // No arguments, or no stored value, means DEFAULT_MODES.
        headerView.setModes(arguments?.getInt(ARG_HEADER_MODES, DEFAULT_MODES) ?: DEFAULT_MODES)
        headerView.setOnBackClickListener { onBackButtonClicked() }
        // Clicks go to the navigator if it is a HeaderNavigator, else to the activity. If neither
        // is one, the click does nothing.
        headerView.setOnMenuClickListener { headerNavigator()?.showMenu() }
        headerView.setOnSearchClickListener { headerNavigator()?.showSearch(null) }
        headerView.setOnLoginClickListener { headerNavigator()?.showLogin() }
        headerView.setOnDepositClickListener { headerNavigator()?.showDeposit() }
        // The style applies only when the screen names a configType and the repository has a style
        // for it.
        configType?.let { middle.repository.commonStyles.getConfigStyle(it) }?.let {
            StyleHelper.applyViewStyle(headerView, it)
        }
        subHeaderView = view.findViewById(R.id.sub_header_view)
        if (arguments?.getBoolean(ARG_NO_SUB_HEADER) == true) {
            subHeaderView?.visibility = View.GONE
        } else {
            subHeaderView?.let { buildSubHeader(it) }
        }
        // Applied again now that the view exists, because a setNoHeader call before onViewCreated
        // had no layout to hide.
        setNoHeader(noHeader)
        applyScreenBackground(view)
    }

    private fun buildSubHeader(subHeader: SubHeaderView) {
        val styles = middle.repository.commonStyles
        // The first type in SUB_HEADER_TYPES that has a "sub_header:" style wins, in list order.
        // If none has one, the login row is built.
        val type = SUB_HEADER_TYPES.firstOrNull { styles.getConfigStyle(SubHeaderView.STYLE_PREFIX + it) != null }
                ?: SubHeaderView.TYPE_LOGIN
        val holder = subHeader.build(type, object : OnSearchListener {
            override fun onSearch(searchText: String) {
                headerNavigator()?.showSearch(searchText)
            }
        }, View.OnClickListener { headerNavigator()?.showSearch(null) })
        styles.getConfigStyle(SubHeaderView.STYLE_PREFIX + type)?.let { subHeader.applyStyle(it) }
        if (holder is UserStateView) {
            holder.setLoginButtonListener(View.OnClickListener { headerNavigator()?.showLogin() })
            holder.setJoinNowButtonListener(View.OnClickListener { headerNavigator()?.showRegistration(null) })
            holder.setDepositButtonListener(View.OnClickListener { headerNavigator()?.showDeposit() })
            // The row's deposit button is hidden as well when the header modes leave deposit out,
            // for example after noDepositButton().
            if (!headerView.hasMode(HeaderView.MODE_DEPOSIT)) holder.hideDepositButton()
        }
        if (holder is ChatStateView) {
            // Chat goes to the activity, not the navigator. A host that is not a ChatNavigator
            // ignores the tap.
            holder.setChatButtonListener(View.OnClickListener { (activity as? ChatNavigator)?.openChat() })
        }
    }

    override fun onStart() {
        super.onStart()
        basePresenter()?.onStart()
        // Only with a view, because headerView is lateinit and is set in onViewCreated.
        if (view != null) {
            val userService = middle.userService
            // Shows the current state first. The subscription below only covers later changes.
            updateUserState()
            // These subscriptions live from onStart to onStop. An error is printed and ends that
            // subscription.
            disposables.add(userService.userStateObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ updateUserState() }, { it.printStackTrace() }))
            disposables.add(userService.unreadMessagesCountSubject.observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ count -> (subHeaderView?.viewHolder as? ChatStateView)?.updateUnreadMessagesCount(count) },
                            { it.printStackTrace() }))
        }
    }

    override fun onResume() {
        super.onResume()
        basePresenter()?.onResume()
    }

    override fun onPause() {
        super.onPause()
        basePresenter()?.onPause()
    }

    override fun onStop() {
        super.onStop()
        // clear(), not dispose(), so the same CompositeDisposable still accepts subscriptions on
        // the next onStart.
        disposables.clear()
        basePresenter()?.onStop()
    }

    private fun updateUserState() {
        headerView.setLoggedIn(middle.userService.userState.isLoggedIn)
        subHeaderView?.setUserState(middle)
    }

    /** The header's back button. */
    open fun onBackButtonClicked() {
        // backButtonClicked returns Unit, so closeScreen runs only when there is no
        // HeaderPresenter.
        basePresenter()?.backButtonClicked() ?: closeScreen()
    }

    /** Whether a dialog may wait while this screen is shown. */
    open fun fragmentCanSuspendDialog(): Boolean = false

    open fun applyScreenBackground(rootView: View) {}

    fun setNoHeader(noHeader: Boolean) {
        this.noHeader = noHeader
        // Hides the whole header_layout. Before the view exists, only the flag is kept, for
        // onViewCreated to apply.
        view?.findViewById<View>(R.id.header_layout)?.visibility = if (noHeader) View.GONE else View.VISIBLE
    }

    /** Takes this screen off the back stack, or closes its activity when it is the only one. */
    fun closeScreen() {
        val fragmentManager = parentFragmentManager
        // With an empty back stack, the whole activity finishes.
        if (fragmentManager.backStackEntryCount > 0) fragmentManager.popBackStack() else activity?.finish()
    }

    fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    fun <T : View> requireViewById(id: Int): T =
            findViewById(id) ?: throw IllegalArgumentException("No view with id $id")

    private fun basePresenter(): HeaderPresenter<*, *>? = presenter as? HeaderPresenter<*, *>

    private fun headerNavigator(): HeaderNavigator? = (navigator ?: activity) as? HeaderNavigator

    /**
     * Builds a header screen with its header options in the fragment's arguments.
     */
    abstract class Builder<T : HeaderFragment<*, *>> {
        private var modes = DEFAULT_MODES
        private var noHeader = false
        private var noSubHeader = false

        /**
         * Menu and back are exclusive, so setting one clears the other. For example, DEFAULT_MODES
         * is 60, and withBack() gives (60 | 2) & ~4 = 58.
         */
        fun withMenu(): Builder<T> = apply { modes = (modes or HeaderView.MODE_MENU) and HeaderView.MODE_BACK.inv() }

        fun withBack(): Builder<T> = apply { modes = (modes or HeaderView.MODE_BACK) and HeaderView.MODE_MENU.inv() }

        fun noSearch(): Builder<T> = apply { modes = modes and HeaderView.MODE_SEARCH.inv() }

        fun noLoginButton(): Builder<T> = apply { modes = modes and HeaderView.MODE_LOGIN.inv() }

        fun noDepositButton(): Builder<T> = apply { modes = modes and HeaderView.MODE_DEPOSIT.inv() }

        fun noDepositButton(noDeposit: Boolean): Builder<T> = apply { if (noDeposit) noDepositButton() }

        fun noHeader(): Builder<T> = apply { noHeader = true }

        fun noSubHeader(): Builder<T> = apply { noSubHeader = true }

        /**
         * Overrides add their own keys. Without super, the header keys are missing and the
         * fragment falls back to its defaults.
         */
        open fun setupArgs(args: Bundle) {
            args.putInt(ARG_HEADER_MODES, modes)
            args.putBoolean(ARG_NO_HEADER, noHeader)
            args.putBoolean(ARG_NO_SUB_HEADER, noSubHeader)
        }

        abstract fun createFragment(): T

        /**
         * The arguments are set before the fragment is returned, so they are already there in
         * onCreate.
         */
        open fun build(): T {
            val fragment = createFragment()
            val args = Bundle()
            setupArgs(args)
            fragment.arguments = args
            return fragment
        }
    }

    companion object {
        const val ARG_HEADER_MODES = "headerModes"
        const val ARG_NO_HEADER = "noHeader"
        const val ARG_NO_SUB_HEADER = "noSubHeader"
        /**
         * Equals 4 | 16 | 8 | 32 = 60. MODE_TITLE is not included, so the title stays hidden
         * unless a screen adds it.
         */
        const val DEFAULT_MODES = HeaderView.MODE_MENU or HeaderView.MODE_SEARCH or HeaderView.MODE_LOGIN or
                HeaderView.MODE_DEPOSIT
        /**
         * The order here is the priority for the style lookup in buildSubHeader.
         */
        private val SUB_HEADER_TYPES =
                listOf(SubHeaderView.TYPE_LOGIN, SubHeaderView.TYPE_SEARCH, SubHeaderView.TYPE_SEARCH_USER)
    }
}
