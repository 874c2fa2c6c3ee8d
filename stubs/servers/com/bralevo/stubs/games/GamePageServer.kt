// Stand-in for the HTML5/live game server: serves, over local HTTP, the page of a game for its id
// ("game") and mode ("real": 0 fun, 1 real, 2 logged-in fun). The page talks to the app as a game
// page does: client-platform messages through the app's JS interface and htcmd:// commands.
package com.bralevo.stubs.games

import com.bralevo.unified.html.platform.mapper.MessageConstants
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class GamePageServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL of the game pages, e.g. for the html5 and live URL templates. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val game = query["game"]
            val body = if (game.isNullOrEmpty()) null else page(exchange.requestURI.path, game, query["real"] ?: "0")
            val bytes = (body ?: "no game").toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): GamePageServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun page(path: String, game: String, real: String): String {
        val mode = when (real) { "1" -> "real"; "2" -> "fun (logged in)"; else -> "fun" }
        return """<!DOCTYPE html>
<html><head><title>$game</title><script>
function send(m) { if (window.AndroidInterface) AndroidInterface.postMessage(JSON.stringify(m)); }
function cmd(c) { if (window.AndroidInterface) AndroidInterface.postMessage('htcmd://' + c); else location.href = 'htcmd://' + c; }
window.addEventListener('message', function (e) {
  document.getElementById('replies').textContent += JSON.stringify(e.data) + '\n';
});
window.onload = function () {
  send({ID: '${MessageConstants.GAME_LOADING_PERCENT}', progress: '50'});
  send({ID: '${MessageConstants.WINDOW_ID}', windowId: '$game-' + Date.now()});
  send({ID: '${MessageConstants.ON_GAME_READY_TAKE_MESSAGE}'});
  send({ID: '${MessageConstants.GAME_LOADING_PERCENT}', progress: '100'});
  send({ID: '${MessageConstants.ON_GAME_READY}'});
};
</script></head><body>
<h1 id="game">$game</h1><p id="mode">$mode</p>
<button onclick="cmd('playForReal')">Play for real</button>
<button onclick="cmd('goToLobby')">Lobby</button>
<button onclick="cmd('goToCashier')">Cashier</button>
<button onclick="send({ID: '${MessageConstants.AUTOPLAY}', started: true})">Autoplay</button>
<button onclick="send({ID: '${MessageConstants.BUSY_STATE}', busy: true})">Busy</button>
<a href="$path?game=other&real=$real">Other game</a>
<pre id="replies"></pre>
</body></html>"""
    }
}
