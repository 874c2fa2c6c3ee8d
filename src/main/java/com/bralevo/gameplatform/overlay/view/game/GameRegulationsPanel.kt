package com.bralevo.gameplatform.overlay.view.game

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * The Spain time-and-loss panel: the session time, the bets, the wins and their difference, the
 * amounts in cents shown with the currency sign.
 */
class GameRegulationsPanel(context: Context) : IGameRegulationsPanel {
    private val time = TextView(context)
    private val bets = TextView(context)
    private val wins = TextView(context)
    private val difference = TextView(context)
    /**
     * Empty until setCurrency is called. A new sign shows only on the next update of each amount.
     */
    private var currency = ""

    override val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // The order here fixes the order on screen: time, bets, wins, difference.
        listOf(time, bets, wins, difference).forEach { addView(it) }
    }

    override fun setVisibility(visibility: Int) {
        view.visibility = visibility
    }

    override fun setCurrency(currency: String) {
        this.currency = currency
    }

    override fun updateLimitDifference(difference: Long) {
        this.difference.text = money(difference)
    }

    override fun updateTimeLimit(time: Long) {
        val seconds = time / 1000
        // Hours don't wrap at a day. For example, 3723500 ms gives 3723 s, shown as "01:02:03",
        // and 90000000 ms is shown as "25:00:00".
        this.time.text = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    override fun updateBets(bets: Long) {
        this.bets.text = money(bets)
    }

    override fun updateWins(wins: Long) {
        this.wins.text = money(wins)
    }

    /**
     * Locale.US keeps the decimal point a '.'. With currency "€", 12345 gives "€123.45" and -250
     * gives "€-2.50".
     */
    private fun money(cents: Long) = String.format(Locale.US, "%s%.2f", currency, cents / 100.0)
}
