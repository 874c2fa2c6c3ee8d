package com.velvetec

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.velvetec.client.Error
import com.velvetec.servers.TrueIpServer
import com.velvetec.trueip.TrueIpCellularRequest
import com.velvetec.trueip.TrueIpRequest
import com.velvetec.trueip.TimedCellularRequest
import com.velvetec.VelveTecTests.app
import com.velvetec.VelveTecTests.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRoutedNetwork::class])
class TrueIpTest {
    private val got = mutableListOf<Message>()
    /**
     * The message is copied because the looper recycles the original once this callback returns.
     */
    private val handler = Handler(Looper.getMainLooper()) { got += Message.obtain(it); true }
    /**
     * A getter, so each read shows the callbacks registered or unregistered since the last one.
     */
    private val callbacks get() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks
    /**
     * Fails unless exactly one network callback is registered, the one the cellular request waits
     * on.
     */
    private val cellularCallback get() = callbacks.single()

    @Test
    fun addressIsFetchedPlainAndOverTheCellularNetwork() {
        VelveTecTests.setUp()
        TrueIpServer().use { server ->
            TrueIpRequest().apply { setUrlString(server.url) }.start(handler, 5000)
            // waitUntil runs the main looper, which delivers the handler's message.
            waitUntil { got.size == 1 }
            assertEquals(listOf(110, 0, "127.0.0.1"), listOf(got[0].what, got[0].arg1, got[0].obj))

            TrueIpCellularRequest.create().apply { setUrlString(server.url) }.start(handler, 5000)
            // The request only proceeds once a network is offered through its callback;
            // ShadowRoutedNetwork sends that network's connections to the local server.
            cellularCallback.onAvailable(ShadowNetwork.newInstance(7))
            waitUntil { got.size == 2 }
            assertEquals(listOf(118, 0, "127.0.0.1"), listOf(got[1].what, got[1].arg1, got[1].obj))
        }
    }

    @Test
    fun theCellularNetworkIsReleasedOnceTheAddressIsFetched() {
        VelveTecTests.setUp()
        TrueIpServer().use { server ->
            for (request in listOf(TrueIpCellularRequest.create(), TimedCellularRequest())) {
                request.apply { setUrlString(server.url) }.start(handler, 5000)
                cellularCallback.onAvailable(ShadowNetwork.newInstance(7))
                waitUntil { got.isNotEmpty() }
                assertEquals(118, got.removeAt(0).what)
                // An empty list shows the request unregistered its network callback after
                // answering.
                assertTrue(callbacks.isEmpty())
            }
        }
    }

    @Test
    fun failuresAreRetriedAndThenReported() {
        VelveTecTests.setUp()
        // A port the system just handed out and closed again, so connections to it should be
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        TrueIpRequest().apply { setUrlString("http://127.0.0.1:$closedPort/trueip"); setRetryCount(3) }.start(handler, 2000)
        waitUntil { got.size == 1 }
        assertEquals(listOf(110, Error.SERVER_COMMUNICATION.code, null), listOf(got[0].what, got[0].arg1, got[0].obj))

        TrueIpCellularRequest.create().apply { setUrlString("http://127.0.0.1:$closedPort/trueip") }.start(handler, 2000)
        // No network is ever offered, so the request fails without connecting.
        cellularCallback.onUnavailable()
        // One idle pass is enough because no other thread is involved.
        VelveTecTests.idle()
        assertEquals(listOf(118, 203), listOf(got[1].what, got[1].arg1))
    }
}
