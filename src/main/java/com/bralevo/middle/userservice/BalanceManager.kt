package com.bralevo.middle.userservice

import android.content.Context
import com.bralevo.core.client.api.IEventHandler
import com.bralevo.middle.analytics.Analytics
import com.bralevo.middle.data.Repository
import com.bralevo.ums.gateway.wallet.messages.UMSGW_GetDynamicBalancesResponse
import com.bralevo.unified.commons.model.BalanceState
import com.bralevo.unified.network.NCNetworkManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * The player's balances as the gateway reports them (in cents, by balance type): the total and the
 * split shown in the header, and the game balance. Each reply emits on balanceStateObservable
 * (the formatted total) and on gameBalanceStateObservable.
 */
class BalanceManager(private val context: Context, private val repository: Repository, @Suppress("unused") analytics: Analytics) {
    private val balanceStateSubject: PublishSubject<String> = PublishSubject.create()
    private val gameBalanceStateSubject: PublishSubject<BalanceState> = PublishSubject.create()
    @Volatile private var balances: Map<String, Long> = emptyMap()
    @Volatile private var currencyCode: String? = null

    private val balancesHandler = IEventHandler<UMSGW_GetDynamicBalancesResponse> { response ->
        val info = response.data
        balances = info.balances.orEmpty()
        currencyCode = info.currencyCode
        repository.userInfo.balanceInfo.currencyId = info.currencyCode ?: ""
        // The game balance is only the default balance type. A reply without that type emits 0,
        // not an error.
        gameBalanceStateSubject.onNext(BalanceState(balances[repository.licenseeSettings.defaultBalanceType] ?: 0, currencyCode ?: ""))
        // This is emitted after balances and currencyCode are replaced, so it reflects this reply.
        // A reply with no currency emits "".
        balanceStateSubject.onNext(getTotalBalance())
    }

    val balanceStateObservable: Observable<String> get() = balanceStateSubject

    val gameBalanceStateObservable: Observable<BalanceState> get() = gameBalanceStateSubject

    fun subscribe(networkManager: NCNetworkManager) {
        // Removing first keeps the handler registered once, so calling subscribe again does not
        // double each emission.
        networkManager.removeHandler(balancesHandler, UMSGW_GetDynamicBalancesResponse::class.java)
        networkManager.registerEventHandler(balancesHandler, UMSGW_GetDynamicBalancesResponse::class.java)
    }

    fun onLogout() {
        // Nothing is emitted here; the cleared state shows only on the next read.
        balances = emptyMap()
        currencyCode = null
    }

    /** The sum of all balances, formatted; "" before the first balance reply. */
    fun getTotalBalance(): String = if (currencyCode == null) "" else formatMoney(balances.values.sum())

    /** Each balance the brand config names, by its label, formatted. */
    fun getSplitBalances(): Map<String, String> {
        if (currencyCode == null || !repository.isConfigInitialized) return emptyMap()
        val labels = repository.licenseeSettings.getBalances()
        // An empty label map shows every balance. A type whose label is empty is shown under the
        // type name.
        return balances.filterKeys { labels.isEmpty() || it in labels }
                .map { (type, cents) -> (labels[type]?.takeIf { it.isNotEmpty() } ?: type) to formatMoney(cents) }
                .toMap(LinkedHashMap())
    }

    /** Cents in the player's currency (else the brand's default one), in the device's locale. */
    fun formatMoney(cents: Long): String {
        // The device's first locale sets the separators and where the symbol goes; the currency
        // sets the symbol.
        val format = NumberFormat.getCurrencyInstance(context.resources.configuration.locales[0] ?: Locale.getDefault())
        val code = currencyCode ?: repository.licenseeSettings.defaultCurrencyCode
        // Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217.
        format.currency = Currency.getInstance(code)
        // Cents become units here, so 12345 is formatted as 123.45.
        return format.format(cents / 100.0)
    }
}
