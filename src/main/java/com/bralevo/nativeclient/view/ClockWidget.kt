/*
 * A LinearLayout that implements IClockWidget and shows a wall clock, a user session timer, a game
 * session timer and a regulation logo and label. show() schedules a one-second tick on a shared
 * single-thread executor, and each tick posts updateTime() to the main thread; hide() and
 * detaching cancel the tick. Most setters do nothing until isClockWidgetEnable is true, so that
 * flag has to be set before show() or the visibility calls. The game session start time is stored
 * in SharedPreferences, so it outlives a single widget instance. Styling is applied separately
 * through applyStyle().
 */
package com.bralevo.nativeclient.view

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevo.gameplatform.overlay.view.game.IClockWidget
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.multiple.MultipleGamesActivity
import com.bralevo.unified.utils.Logger
import com.bralevo.unified.utils.StyleHelper
import com.bralevo.unified.utils.Utils
import com.bralevo.unified.view.SessionTimeTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ClockWidget : LinearLayout, IClockWidget {

    companion object {
        private val TAG: String = ClockWidget::class.java.simpleName
        /**
         * Used in place of the configured format whenever the isFullDataFormat resource flag is
         * true.
         */
        val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"

        /**
         * One scheduler thread is shared by every ClockWidget instance; each tick posts
         * updateTime() to the main thread.
         */
        private val executor = ScheduledThreadPoolExecutor(1)

        const val PREFS_NAME = "GameSessionPrefs"
        const val GAME_SESSION_KEY = "GameSessionKey"
    }

    /**
     * Defaults to false, which turns show(), updateTime() and most setters into no-ops;
     * setRegulationEnabled() and updateGameSessionTimer() ignore it.
     */
    override var isClockWidgetEnable = false

    /**
     * Handle of the running tick, kept so repeated show() calls do not stack several schedules.
     */
    private var updateTask: ScheduledFuture<*>? = null
    // Ticks the clock once per scheduled run; cleared on detach
    private var command: Runnable? = Runnable { post { updateTime() } }
    /**
     * Subtracted from the current time, so an offset of 3_600_000 shows the clock one hour behind.
     */
    private var timeOffset: Long = 0
    /**
     * Last mode passed to updateGameSessionTimer(); the game session timer starts only when this
     * changes from false to true.
     */
    var isRealMode = false
    private var dateFormat: SimpleDateFormat? = null

    override lateinit var topUserName: TextView
    private lateinit var timer: SessionTimeTextView
    private lateinit var clock: TextView
    private lateinit var timerIcon: ImageView
    private lateinit var clockIcon: ImageView
    private lateinit var gameSessionTimer: SessionTimeTextView
    private lateinit var gameSessionIcon: ImageView
    private lateinit var regulationIcon: ImageView
    private lateinit var regulationLabel: TextView

    /**
     * View.getContext() is already set here because property initializers run after the super
     * constructor call.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getView(): View {
        return this
    }

    /**
     * Generates the one-, two- and three-argument constructors, so the view can be inflated from
     * XML.
     */
    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.widget_clock, this)
        val regulationConfig =
            (context.applicationContext as LobbyApplication).middleLayer.repository.regulationConfig;
        val licenseeSettings =
            (context.applicationContext as LobbyApplication).middleLayer.repository.configs.licenseeSettings;
        // The licensee's format wins when it is not null; otherwise the regulation type's format
        // is used, and the resource flag below can override both.
        val format = licenseeSettings.dateFormat ?: regulationConfig.type.timeFormat;
        dateFormat =
            SimpleDateFormat(if (resources.getBoolean(com.bralevo.middle.R.bool.isFullDataFormat)) DEFAULT_FORMAT else format);

        timeOffset = 0
        topUserName = findViewById(R.id.userNameGameMenu)
        clock = findViewById(R.id.text_clock)
        clockIcon = findViewById(R.id.clockImageLeft)
        timer = findViewById(R.id.timer_textview)
        timerIcon = findViewById(R.id.session_timer_icon)
        gameSessionTimer = findViewById(R.id.game_session_textview)
        gameSessionIcon = findViewById(R.id.game_session_icon)
        regulationIcon = findViewById(R.id.regulation_icon)
        regulationLabel = findViewById(R.id.regulation_label)

        // Game session views stay hidden until updateGameSessionTimer() enters real mode.
        gameSessionTimer.visibility = GONE;
        gameSessionIcon.visibility = GONE;
    }

    /**
     * The tick is cancelled before the command is dropped, so a later startUpdate() logs and
     * returns instead of scheduling a new tick for a detached view.
     */
    override fun onDetachedFromWindow() {
        stopUpdate()
        command = null
        super.onDetachedFromWindow()
    }

    override fun show() {
        startUpdate()
    }

    override fun hide() {
        stopUpdate()
    }

    /**
     * Runs on the main thread through post(); dateFormat is always set by init(), which is why the
     * !! is used.
     */
    internal fun updateTime() {
        if (isClockWidgetEnable){
            var now = Date()
            if (timeOffset != 0L) {
                now = Date(now.time - timeOffset)
            }
            clock.text = dateFormat!!.format(now)
        }
    }

    private fun startUpdate() {
        if (isClockWidgetEnable) {
            if (command == null) {
                Logger.w(TAG, "startUpdate() called after detach, ignoring")
                return
            }
            // A cancelled task stays referenced after stopUpdate(), so isCancelled is what allows
            // a later show() to reschedule it.
            if (updateTask == null || updateTask!!.isCancelled || updateTask!!.isDone) {
                // An initial delay of zero makes the first tick fire right away instead of one
                // second later.
                updateTask = executor.scheduleAtFixedRate(command, 0, 1, TimeUnit.SECONDS)
            }
        }
    }

    private fun stopUpdate() {
        if (isClockWidgetEnable) {
            // cancel(true) may interrupt a tick in progress; posted updates that are already
            // queued can still run once.
            updateTask?.cancel(true)
        }
    }

    /**
     * The new formatter is used from the next tick onwards; there is no immediate redraw.
     */
    override fun setDateFormat(format: String) {
        dateFormat = SimpleDateFormat(format)
    }

    /**
     * Reveals the label and the separate clockImage view, which is not the clockIcon toggled by
     * showClock().
     */
    override fun setPrefix(prefix: String) {
        if (isClockWidgetEnable) {
            val label = findViewById<TextView>(R.id.timeLabel)
            label.text = prefix
            label.visibility = View.VISIBLE
            val icon = findViewById<View>(R.id.clockImage)
            icon.visibility = View.VISIBLE
        }
    }

    /**
     * Redraws right away so the shifted time appears without waiting for the next tick.
     */
    override fun setTimeOffset(timeOffset: Long) {
        this.timeOffset = timeOffset
        updateTime()
    }

    /**
     * A null style hides the whole widget. The clock, session-timer and game-session segments are
     * required, and a missing one throws at its !!, while the two regulation segments are
     * optional.
     */
    fun applyStyle(style: Style?) {
        if (style == null) {
            visibility = GONE
            return
        }
        val clockPanelStyle = style.getContentStyle("panel_segment:segment_clock")
        val sessionTimerPanelStyle = style.getContentStyle("panel_segment:segment_session_timer")
        val gameSessionPanelStyle = style.getContentStyle("panel_segment:segment_game_session_timer")
        val regulationLogoPanelStyle = style.getContentStyle("panel_segment:segment_regulation")
        val regulationLabelPanelStyle = style.getContentStyle("panel_segment:segment_regulation_label")

        StyleHelper.applyImageStyle(
            clockIcon,
            clockPanelStyle!!.getContentStyle("imageview:icon")
        )
        StyleHelper.applyLabelStyle(
            clock,
            clockPanelStyle.getContentStyle("label:value")
        )

        StyleHelper.applyImageStyle(
            timerIcon,
            sessionTimerPanelStyle!!.getContentStyle("imageview:icon")
        )
        StyleHelper.applyLabelStyle(
            timer,
            sessionTimerPanelStyle.getContentStyle("label:value")
        )

        StyleHelper.applyImageStyle(
            gameSessionIcon,
            gameSessionPanelStyle!!.getContentStyle("imageview:icon")
        )
        StyleHelper.applyLabelStyle(
            gameSessionTimer,
            gameSessionPanelStyle.getContentStyle("label:value")
        )

        if (regulationLogoPanelStyle != null) {
            StyleHelper.applyImageStyle(
                regulationIcon,
                regulationLogoPanelStyle.getContentStyle("imageview:icon")
            )
            // Clicks are ignored while the game context is busy when hosted in
            // MultipleGamesActivity; only the OpenUrl action opens anything, and a null url
            // becomes an empty string.
            regulationIcon.setOnClickListener {
                if (context is MultipleGamesActivity) {
                    val gamesActivity = context as MultipleGamesActivity
                    val gameContext =
                        gamesActivity.getGameContextProvider().gameContext
                    if (gameContext.isBusy) return@setOnClickListener
                }
                val action = regulationLogoPanelStyle.action
                if (Action.OpenUrl == action) {
                    val middleLayer =
                        (context.applicationContext as LobbyApplication).middleLayer
                    Utils.openUrlWithMode(
                        context,
                        middleLayer.getUrls,
                        regulationLogoPanelStyle.url ?: ""
                    )
                }
            }
        }
        if (regulationLabelPanelStyle != null) {
            StyleHelper.applyLabelStyle(
                regulationLabel,
                regulationLabelPanelStyle.getContentStyle("label:value")
            )
        }
        // The widget-level style is applied last, after every segment has been styled.
        StyleHelper.applyViewStyle(this, style)
    }

    /**
     * The text and its icon always change visibility together.
     */
    override fun showTimer(enable: Boolean) {
        if (isClockWidgetEnable){
            timer.visibility = if (enable) VISIBLE else GONE
            timerIcon.visibility = if (enable) VISIBLE else GONE
        }
    }

    override fun showClock(enable: Boolean) {
        if (isClockWidgetEnable){
            clock.visibility = if (enable) VISIBLE else GONE
            clockIcon.visibility = if (enable) VISIBLE else GONE
        }
    }

    override fun setSessionTimerState(isLoggedIn: Boolean, sessionStartTime: Long) {
        if (isClockWidgetEnable){
            timer.setSessionTimerState(isLoggedIn, sessionStartTime)
        }
    }

    /**
     * Not gated by isClockWidgetEnable, so this works even when the clock is disabled.
     */
    override fun setRegulationEnabled(isLogoEnabled: Boolean, isLabelEnabled: Boolean) {
        regulationIcon.visibility = if (isLogoEnabled) VISIBLE else GONE
        regulationLabel.visibility = if (isLabelEnabled) VISIBLE else GONE
    }

    override fun setTimerFormat(userSessionTimerFormat: String, gameSessionTimerFormat: String) {
        if (isClockWidgetEnable){
            timer.setFormat(userSessionTimerFormat)
            gameSessionTimer.setFormat(gameSessionTimerFormat)
        }
    }

    /**
     * Example: starting from false, a call with (true, true) stores the current time, shows the
     * timer and starts it. A second call with (true, true) does nothing because isRealMode is
     * already true, while (true, false) on that first transition reuses the stored start time. Any
     * false call hides and stops the timer.
     */
    override fun updateGameSessionTimer(isRealMode: Boolean, newSession: Boolean) {
        if(isRealMode) {
            if(isRealMode != this.isRealMode) {
                this.isRealMode = isRealMode
                if (newSession) {
                    // commit() writes synchronously, so the getLong below reads the value just
                    // stored.
                    prefs.edit().putLong(GAME_SESSION_KEY, System.currentTimeMillis())
                        .commit()
                }
                gameSessionTimer.visibility = VISIBLE
                gameSessionIcon.visibility = VISIBLE
                // If no start time has ever been stored, the timer counts from now.
                val startTime = prefs.getLong(GAME_SESSION_KEY, System.currentTimeMillis())
                gameSessionTimer.setSessionTimerState(true, startTime)
                gameSessionTimer.startUpdate()
            }

        }else {
            this.isRealMode = isRealMode
            gameSessionTimer.visibility = GONE;
            gameSessionIcon.visibility = GONE;

            gameSessionTimer.stopUpdate()
            gameSessionTimer.setSessionTimerState(false, System.currentTimeMillis())
        }
    }
}
