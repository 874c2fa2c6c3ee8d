/*
 * Shows a dialog of buttons that each fake a server message, open a screen or dialog, or post a
 * game event, so client flows can be triggered by hand. The companion's show and hide both use the
 * class's simple name as the fragment tag, which is how hide finds the window that show added.
 * onViewCreated fetches the application's middle layer once, and most handlers reuse it: some
 * dispatch a Gson-built message to the connector's event manager, and others call lobby dialogs or
 * start activities. Most handlers then dismiss with state loss allowed, so a click after
 * onSaveInstanceState does not throw.
 */
package com.bralevo.unified.debug

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.bralevo.casino.gateway.game.messages.WaitingMessagesResponse
import com.bralevo.casino.gateway.game.messages.common.PlayerDialogNotification
import com.bralevo.casino.gateway.game.messages.common.PlayerToasterDialogNotification
import com.bralevo.gameplatform.component.ComponentProvider
import com.bralevo.gameplatform.event.freespinbonus.FreeSpinsBonusActiveEvent
import com.bralevo.gameplatform.event.freespinbonus.FreeSpinsBonusUpdateEvent
import com.bralevo.gameplatform.event.goldenchipbonus.GoldenChipsUpdatedGameEvent
import com.bralevo.gateway.api.messages.NoMoreConnectionsNotification
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.MainActivity
import com.bralevo.unified.R
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.dialogs.BlockedGameDialog
import com.bralevo.unified.dialogs.brokengame.BrokenGameDialog
import com.bralevo.unified.login.nativelogin.LoginFragment
import com.bralevo.unified.multiple.MultipleGamesActivity
import com.bralevo.unified.update.UpdateActivity
import com.bralevo.unified.utils.Logger
import org.json.JSONObject
import java.util.Arrays

/**
 * Every button is wired in onViewCreated, which runs only after onCreateView has returned the
 * inflated layout.
 */
class DebugWindow : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would give the view a parent twice.
        return inflater.inflate(R.layout.debug_window, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes the host's application is a LobbyApplication, and its middleLayer
        // supplies the network, lobby and repository objects that most handlers below use.
        val application = activity?.application as LobbyApplication
        val middle = application.middleLayer

        // Calls made without ?. throw if the id is missing from the inflated layout, while buttons
        // looked up with ?. are simply skipped when absent.
        view.findViewById<Button>(R.id.no_more_connection).setOnClickListener {
            // A fresh notification is handed to the connector's event manager, so any listener
            // registered there receives it.
            middle.network.networkManager.connector.eventManager.dispatchEvent(NoMoreConnectionsNotification())
            dismissAllowingStateLoss()
        }

        // This button is made visible only here, so the layout can keep it hidden until this code
        // runs.
        view.findViewById<Button>(R.id.send_logs)?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                AndroidUtils.sendLogs(requireContext())
                dismissAllowingStateLoss()
            }
        }

        // The exception is thrown from the click callback on the main thread and is not caught
        // here, so it surfaces as an uncaught crash.
        view.findViewById<Button>(R.id.test_crash)?.setOnClickListener { throw RuntimeException("Test crash") }

        view.findViewById<Button>(R.id.waiting_message).setOnClickListener {
            // The inner JSON is escaped twice because it is a string value inside the outer JSON,
            // which itself sits inside a Kotlin string literal.
            val message = Gson().fromJson("{\"data\":{\"waitingAlerts\":[],\"waitingDialogMessages\":[],\"waitingDialogs\":[],\"waitingLogins\":[],\"waitingToasterMessages\":[{\"toasterInfoJson\":\"{\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.PlayerDialogNotification\\\",\\\"dialogData\\\":{\\\"timeToDisplay\\\":{\\\"value\\\":30,\\\"timeUnit\\\":\\\"SECONDS\\\"},\\\"dialogAsButtonInput\\\":\\\"toaster_clicked\\\",\\\"displayBehavior\\\":\\\"immediate\\\",\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.ToasterDialogData\\\",\\\"closeButtonInput\\\":\\\"toaster_closed\\\"},\\\"message\\\":\\\"BonusTest3\\\",\\\"dialogId\\\":\\\"uN1I0GYQLL+OSB8I19qOBw\\\"}\"}]},\"ID\":48301,\"umid\":53}",
                    WaitingMessagesResponse::class.java)
            // This message is dispatched on the main thread, while the toaster and engagement
            // handlers below dispatch theirs on a new thread.
            middle.network.networkManager.connector.eventManager.dispatchEvent(message)
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.bonus_message).setOnClickListener {
            // The window is not dismissed here, so the bonus dialog opens on top of it.
            middle.lobby.commonDialogs.showMessageDialog(activity as FragmentActivity, "debugBonusMessage", -1, "Congratulations, you have been assigned a bonus on Sportbook. Go and check it!", null)
        }

        view.findViewById<Button>(R.id.htcmd).setOnClickListener {
            // Passes the custom-scheme URL, an https address and an empty Bundle; this window also
            // stays open.
            middle.lobby.openUrl(view.context,
                "htcmd://test",
                "https://mobile-uat.example/UAT/upload/htcmd.html",
                Bundle())
        }

        view.findViewById<Button>(R.id.blocked_games_dialog).setOnClickListener {
            // If the activity or its support manager is null, let is skipped and no dialog is
            // shown.
            activity?.supportFragmentManager?.let { BlockedGameDialog.showDialog(it) }
        }

        view.findViewById<Button>(R.id.toaster_message).setOnClickListener {
            val message = Gson().fromJson("{\"data\":{\"dialogInfoJson\":\"{\\\"feature\\\":\\\"engagement\\\",\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.PlayerDialogNotification\\\",\\\"dialogData\\\":{\\\"timeToDisplay\\\":{\\\"value\\\":10,\\\"timeUnit\\\":\\\"SECONDS\\\"},\\\"dialogAsButtonInput\\\":\\\"launch_game\\\",\\\"displayBehavior\\\":\\\"afterGameRoundAndAutoplay\\\",\\\"imageUrl\\\":\\\"http://media.example/upload/gold-fish-icon.png\\\",\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.ToasterDialogData\\\",\\\"closeButtonInput\\\":\\\"Close\\\",\\\"dialogAsButtonAction\\\":{\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.DialogButtonActionOpenGame\\\",\\\"gameCode\\\":\\\"aogs\\\"}},\\\"messageId\\\":\\\"Native Toaster GPAS Cross-launch (Native Game)\\\",\\\"message\\\":\\\"Toaster message with launch Anaconda Wild game\\\",\\\"dialogId\\\":\\\"DHb+8KHcI5ePTd+BJLVd6A\\\"}\"},\"ID\":47868,\"umid\":172}", PlayerToasterDialogNotification::class.java)
            // The dispatch runs on a new plain thread, so listeners are invoked off the main
            // thread, and the window is dismissed right away without waiting for that thread.
            Thread{ middle.network.networkManager.connector.eventManager.dispatchEvent(message)
            }.start()
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.engagement_dialog).setOnClickListener {
            val message = Gson().fromJson("{\"data\":{\"dialigInfoJson\":\"{\\\"feature\\\":\\\"engagement\\\",\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.PlayerDialogNotification\\\",\\\"dialogData\\\":{\\\"buttons\\\":[{\\\"buttonInput\\\":\\\"86899169-bb06-4a0d-9be3-c0a77020d24a\\\",\\\"buttonText\\\":\\\"launch game\\\",\\\"buttonType\\\":\\\"actionable\\\",\\\"action\\\":{\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.DialogButtonActionOpenGame\\\",\\\"gameCode\\\":\\\"whk\\\"}},{\\\"buttonInput\\\":\\\"26ea0980-d216-429d-a197-d91ef77d7025\\\",\\\"buttonText\\\":\\\"info\\\",\\\"buttonType\\\":\\\"actionable\\\",\\\"action\\\":{\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.DialogButtonActionOpenUrl\\\",\\\"url\\\":\\\"https://youtu.be/4VBc_3QHorE\\\"}},{\\\"buttonInput\\\":\\\"9030c9de-acb6-46ab-9174-305251b81a6d\\\",\\\"buttonText\\\":\\\"close\\\",\\\"buttonType\\\":\\\"close\\\"}, {\\\"buttonInput\\\":\\\"9030c9de-acb6-46ab-9174-305251b81a6d\\\",\\\"buttonText\\\":\\\"No Thanks\\\",\\\"buttonType\\\":\\\"cancel\\\"}],\\\"imageUrl\\\":\\\"http://media.example/nativeclient/Age-of-the-Gods_1280x531.jpg\\\",\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.CustomImageAndButtonsDialogData\\\"},\\\"messageId\\\":\\\"engagement_dialogs_test_message\\\",\\\"message\\\":\\\"Test text message\\\",\\\"dialogId\\\":\\\"6jJKjK5WwbBdRNGYsE1x3A\\\"}\",\"dialogInfoJson\":\"{\\\"feature\\\":\\\"engagement\\\",\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.PlayerDialogNotification\\\",\\\"dialogData\\\":{\\\"buttons\\\":[{\\\"buttonInput\\\":\\\"86899169-bb06-4a0d-9be3-c0a77020d24a\\\",\\\"buttonText\\\":\\\"launch game\\\",\\\"buttonType\\\":\\\"actionable\\\",\\\"action\\\":{\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.DialogButtonActionOpenGame\\\",\\\"gameCode\\\":\\\"zeus\\\"}},{\\\"buttonInput\\\":\\\"26ea0980-d216-429d-a197-d91ef77d7025\\\",\\\"buttonText\\\":\\\"info\\\",\\\"buttonType\\\":\\\"actionable\\\",\\\"action\\\":{\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.DialogButtonActionOpenUrl\\\",\\\"url\\\":\\\"https://youtu.be/4VBc_3QHorE\\\"}},{\\\"buttonInput\\\":\\\"9030c9de-acb6-46ab-9174-305251b81a6d\\\",\\\"buttonText\\\":\\\"close\\\",\\\"buttonType\\\":\\\"close\\\"}],\\\"imageUrl\\\":\\\"http://news.example/live/wp-content/uploads/2016/06/Age-of-the-Gods_1280x531.jpg\\\",\\\"_type\\\":\\\"com.pt.casino.platform.playermessage.CustomImageAndButtonsDialogData\\\"},\\\"messageId\\\":\\\"engagement_dialogs_test_message\\\",\\\"message\\\":\\\"Test text message\\\",\\\"dialogId\\\":\\\"6jJKjK5WwbBdRNGYsE1x3A\\\"}\"},\"ID\":47867,\"umid\":84}", PlayerDialogNotification::class.java)
            Thread{ middle.network.networkManager.connector.eventManager.dispatchEvent(message)
            }.start()
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.force_update).setOnClickListener {
            // The is_force extra is the only difference between this button and the
            // optional-update button below.
            startActivity(Intent(context, UpdateActivity::class.java).apply {
                putExtra("is_force", true)
            })
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.optional_update).setOnClickListener {
            startActivity(Intent(context, UpdateActivity::class.java).apply {
                putExtra("is_force", false)
            })
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.broken_games_dialog).setOnClickListener {
            // BrokenGameDialog.show takes the framework FragmentManager, so the activity's
            // fragmentManager is passed here rather than the support manager used by the other
            // dialogs.
            BrokenGameDialog.show(activity?.fragmentManager!!, Arrays.asList("aogs", "ccccny", "hlf2", "nian"), false)
            dismissAllowingStateLoss()
        }

        //A RateMeApp dialog
        view.findViewById<Button>(R.id.rate_us).setOnClickListener {
            val fm = activity?.supportFragmentManager
            // The null check skips the dialog if the fragment has lost its activity; unlike most
            // handlers, this one leaves the window open.
            if(fm != null) {
                middle.lobby.commonDialogs.showRateMyAppDialog(fm)
            }
        }

        // Any exception thrown while reading the feature config or wiring the login button is
        // caught and its message logged, so the rest of the setup still runs.
        try {
            // The login button is shown only when web login is enabled and the host is a
            // MainActivity, because its handler casts the activity to MainActivity.
            if (middle.repository.featureConfig.isWebLoginEnabled && activity is MainActivity) {
                view.findViewById<Button>(R.id.show_native_login)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        (activity as MainActivity).showLogin(
                            LoginFragment
                                .builder()
                                .noSearch()
                                .build())
                        dismissAllowingStateLoss()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(e.localizedMessage)
        }

        // Unlike the other optional buttons, this one's visibility is never changed here, so it
        // appears only if the layout already makes it visible.
        view.findViewById<Button>(R.id.slovakian)?.apply {
            setOnClickListener({
                // requireActivity throws if the fragment is detached at click time; the three
                // booleans are passed as they stand.
                middle.lobby.commonDialogs.showSlovakianRegulationPopup(requireActivity().supportFragmentManager, false, true, true)
                dismissAllowingStateLoss()
            })
        }

        // The three game buttons are revealed only inside MultipleGamesActivity, since each
        // handler looks up the running game fragment through that activity's fragments.
        if (activity is MultipleGamesActivity) {
            view.findViewById<Button>(R.id.free_spins)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The game fragment is nested: it is found by tag in the child manager of the
                    // fragment tagged firstGameFragment, and is then used through its
                    // ComponentProvider buses.
                    val fragment = activity?.supportFragmentManager?.findFragmentByTag("firstGameFragment")?.childFragmentManager?.findFragmentByTag("Core2GameFragment") as ComponentProvider
                    // The active flag goes on eventBus first, and the update carrying 10 goes on
                    // debugEventBus after it, with showDebugNotification set.
                    fragment.eventBus.post(FreeSpinsBonusActiveEvent(true))
                    fragment.debugEventBus.post(FreeSpinsBonusUpdateEvent(10).apply {
                        showDebugNotification = true
                    })
                    dismissAllowingStateLoss()
                }
            }

            view.findViewById<Button>(R.id.golden_chips)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val fragment = activity?.supportFragmentManager?.findFragmentByTag("firstGameFragment")?.childFragmentManager?.findFragmentByTag("Core2GameFragment") as ComponentProvider
                    // availableChips is keyed by strings such as "0.25" and "2", with counts 10
                    // and 2, and the event is posted only on debugEventBus.
                    fragment.debugEventBus.post(GoldenChipsUpdatedGameEvent(JSONObject("{\"classifier\": \"GoldenChipNotification\", \"availableChips\": {\"0.25\": 10, \"2\": 2}}")).apply {
                        showDebugNotification = true
                    })
                    dismissAllowingStateLoss()
                }
            }

            view.findViewById<Button>(R.id.game_advisor)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The same nested lookup supplies the game code from the fragment's config,
                    // and the advisor is then opened with that code and false.
                    val fragment = activity?.supportFragmentManager?.findFragmentByTag("firstGameFragment")?.childFragmentManager?.findFragmentByTag("Core2GameFragment") as ComponentProvider
                    (activity as MultipleGamesActivity).openGameAdvisor(fragment.gameConfig.settings.gameCode, false)
                    dismissAllowingStateLoss()
                }
            }
        }

    }

    companion object {
        /**
         * show and hide share this tag, so hide looks up exactly the tag that show registered.
         */
        val TAG: String = DebugWindow::class.java.simpleName

        /**
         * The fragment is looked up by this class's tag in the fragment manager it was shown on. It
         * is dismissed only if the cast succeeds; otherwise nothing happens.
         */
        fun hide(fm: FragmentManager) {
            val fragment = fm.findFragmentByTag(TAG) as? DebugWindow
            fragment?.dismissAllowingStateLoss()
        }

        fun show(fragmentManager: FragmentManager) {
            // Each call adds a new instance under the same tag, so two calls stack two windows,
            // and a later hide dismisses only the one fragment it finds by that tag.
            DebugWindow().show(fragmentManager, TAG)
        }
    }
}
