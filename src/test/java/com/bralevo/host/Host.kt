package com.bralevo.host

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.fingerprint.FingerprintManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.bralevo.unified.commons.webkit.UnifiedWebViewClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowFingerprintManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Runs the app under Robolectric for a person at a terminal: starts the stand-ins, launches the
 * manifest's launcher activity, prints the screen after each command and reads commands from
 * standard input. It is the host only: the app's own code does the rest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    /**
     * The activities on screen, bottom first; the last one is on top.
     */
    private val shown = ArrayList<ActivityController<out Activity>>()

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        StandIns.start(context)
        // The device has a fingerprint sensor with a finger enrolled; `touch` puts the finger on it.
        sensor().apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        gpsFix()
        // Its shared pictures folder lies in its external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // The manifest must declare a launcher activity, or the run stops here.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        start(launcher)
        val input = System.`in`.bufferedReader()
        while (true) {
            try {
                // A failure while settling is printed and the loop goes on, so the screen is still
                // shown and commands are still read.
                settle()
            } catch (e: Exception) {
                println("! the app failed: $e"); e.printStackTrace()
            }
            printScreen()
            // End of input ends the run.
            val line = input.readLine() ?: break
            // limit = 3 splits off the command and one word and keeps the rest whole, so "type ID
            // some text" keeps its spaces.
            val words = line.trim().split(" ", limit = 3)
            try {
                when (words[0]) {
                    "tap" -> tap(find(words.drop(1).joinToString(" "))!!)
                    "hold" -> find(words.drop(1).joinToString(" "))!!.performLongClick()
                    "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
                    // The keyboard's action key on a field (e.g. its search key).
                    "enter" -> (find(words[1]) as EditText).let { it.onEditorAction(it.imeOptions and EditorInfo.IME_MASK_ACTION) }
                    "back" -> top()?.let {
                        // Back is sent as key down, then key up, as a real key press sends it.
                        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                    }
                    "page" -> page(words[1], end = words.getOrNull(2))
                    "post" -> (shadowOf(shownPage()).getJavascriptInterface(UnifiedWebViewClient.POST_MESSAGE_INTERFACE)
                            as UnifiedWebViewClient.PostMessageInterface).postMessage(words.drop(1).joinToString(" "))
                    "file" -> file()
                    "media" -> media(words.drop(1))
                    "popup" -> popup(words[1])
                    "answer" -> answer(words[1], words.getOrNull(2))
                    "wait" -> repeat((words[1].toLong() / 20).toInt()) { tick ->
                        // Replies of the servers come back to the main thread while the time passes.
                        Thread.sleep(20)
                        // "wait 50" gives 2 ticks (40 ms); anything under 20 ms does nothing.
                        if (tick % 50 == 49) gpsFix()
                        // Advances the main looper's clock by the same 20 ms, so delayed posts
                        // fall due as time passes.
                        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
                    }
                    "network" -> network(words[1] == "on")
                    "touch" -> sensor().authenticationSucceeds()
                    "files" -> files(words.getOrElse(1) { "" })
                    "restart" -> restart()
                    // The gateway's notice about the players' game window session.
                    "notice" -> StandIns.gateway.windowSessionNotice(words.drop(1).joinToString(" "))
                    "shot" -> shot(words[1])
                    "quit" -> return
                    else -> println("? tap ID-or-text (ID#N: the N-th with the id) | hold ID-or-text | type ID text | enter ID | back | page URL [fails|stalls] | post MESSAGE | file | media video|audio | popup URL|close | answer allow|deny|cancel|ok [URI] | network on|off | touch | files [PATH] | restart | notice TEXT | wait MS | shot FILE.png | quit")
                }
            } catch (e: Exception) {
                // A failing command is printed and the loop goes on with the next line.
                println("! $line: $e")
            }
        }
    }

    /** The device stays in London: its GPS gives a fix there at the start and each second of a `wait`. */
    private fun gpsFix() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // The fix is stamped now on both the wall clock and elapsed realtime, so checks on
                // its age see it as fresh.
                latitude = 51.5; longitude = -0.13; accuracy = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })

    /** Activities paused under the one on top, and the callers waiting for an activity's result. */
    private val paused = HashSet<Activity>()
    /**
     * Keyed by the started activity. When it finishes, its result goes to the caller together with
     * the request intent.
     */
    private val resultTo = HashMap<Activity, Pair<Activity, Intent>>()
    /** The caller waiting for the result of another app (a file chooser, the camera). */
    private var outsideResultTo: Pair<Activity, Intent>? = null

    /** Starts an activity of the app over the shown one; an intent for another app (browser, share, dialer) is only printed. */
    private fun start(intent: Intent, from: Activity? = null, forResult: Boolean = false) {
        // An intent without a class goes to the app's activity whose filter takes it, if any.
        val app = RuntimeEnvironment.getApplication()
        // A class already on the intent is used as is. Otherwise the app's own matching activity
        // is set on it, and a match in another package counts as outside.
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.takeIf { it.packageName == app.packageName }?.name?.also { intent.setClassName(app, it) }
        if (name == null) {
            // Array extras are printed as lists, so their items show.
            println("-> outside the app: $intent ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it).let { v -> if (v is Array<*>) v.toList() else v } } ?: ""}")
            // Only the latest outside request is kept; "answer" replies to it.
            if (forResult && from != null) outsideResultTo = from to intent
            return
        }
        try {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
            // The activity below is paused once: paused.add is false if it is already paused, and
            // a finishing one is left to end().
            shown.lastOrNull()?.takeIf { !it.get().isFinishing && paused.add(it.get()) }?.pause()
            val controller = launch(type, intent)
            shown += controller
            if (forResult && from != null) resultTo[controller.get()] = from to intent
        } catch (e: Throwable) {
            println("! cannot start $name: $e")
        }
    }

    /** Runs what is due on the main thread and follows the activities the app starts and finishes, as Android would. */
    private fun settle() {
        // At most 20 rounds. Each round runs due main-thread work, follows starts and finishes,
        // and the loop stops at the first round that changes nothing.
        repeat(20) {
            ShadowLooper.idleMainLooper()
            var changed = false
            for (c in shown.toList()) {
                val shadow = shadowOf(c.get())
                // Peeks without taking. The next start counts as for a result only when the head
                // of the for-result queue is the same intent (filterEquals).
                val forResult = shadow.peekNextStartedActivityForResult()
                val next = shadow.nextStartedActivity ?: continue
                val isForResult = forResult != null && forResult.intent.filterEquals(next)
                // Takes the matching for-result entry off its queue, so it is not matched again in
                // a later round.
                if (isForResult) shadow.nextStartedActivityForResult
                start(next, c.get(), isForResult)
                changed = true
            }
            // What the app starts from its application context (e.g. a deep link to itself).
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                start(it)
                changed = true
            }
            // A finishing activity goes once what it started has been started.
            for (c in shown.filter { it.get().isFinishing && shadowOf(it.get()).peekNextStartedActivity() == null }) {
                // The caller gets the finished activity's result code and intent only after that
                // activity has been ended.
                shown.remove(c)
                end(c)
                resultTo.remove(c.get())?.let { (caller, request) ->
                    shadowOf(caller).receiveResult(request, shadowOf(c.get()).resultCode, shadowOf(c.get()).resultIntent)
                }
                changed = true
            }
            // The new top is resumed only if a start had paused it; remove also clears its mark.
            shown.lastOrNull()?.takeIf { paused.remove(it.get()) }?.resume()
            if (!changed) return
        }
    }

    private fun top(): Activity? = shown.lastOrNull()?.get()

    /**
     * Android ends the app's process while the app is in the background, and the user comes back
     * to it: a new process starts the application again and creates the top screen from its saved
     * state (the screens under it would come back only when reached, and are dropped here).
     */
    private fun restart() {
        // Throws when no activity is shown.
        val last = shown.last()
        val state = Bundle().also { last.saveInstanceState(it) }
        // Ends the top activity first, as activities leave the screen.
        shown.reversed().forEach { end(it) }
        shown.clear()
        resultTo.clear()
        // Only the application's onCreate runs again; static state in the JVM is not reset.
        RuntimeEnvironment.getApplication().onCreate()
        // Only the top screen comes back, on its original intent and from its saved state.
        shown += launch(last.get().javaClass, last.get().intent, state)
    }

    /** Activities that finished in onCreate: Android takes them no further than that. */
    private val createdOnly = HashSet<Activity>()

    /** Creates the activity (from its saved state, if any) and, unless it finished there, starts and resumes it. */
    private fun launch(type: Class<out Activity>, intent: Intent, state: Bundle? = null): ActivityController<out Activity> {
        // onCreate runs here. The steps below follow Android's order: start, restore state,
        // post-create, resume, then make visible.
        val controller = Robolectric.buildActivity(type, intent).create(state)
        if (controller.get().isFinishing) {
            createdOnly += controller.get()
        } else {
            controller.start()
            state?.let { controller.restoreInstanceState(it) }
            controller.postCreate(state).resume().visible()
        }
        return controller
    }

    /** Takes the activity through the rest of its life, as Android does when it goes. */
    private fun end(c: ActivityController<out Activity>) {
        // An activity that was only created is destroyed directly. Others are paused unless
        // already paused, then stopped.
        if (!createdOnly.remove(c.get())) {
            if (!paused.remove(c.get())) c.pause()
            c.stop()
        }
        c.destroy()
    }

    /**
     * Only dialogs still showing count.
     */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * The top activity's window first, then dialogs in the order shown, so later roots lie above
     * earlier ones.
     */
    private fun roots(): List<View> = listOfNotNull(top()?.window?.decorView) + dialogs().mapNotNull { it.window?.decorView }

    private val scripts = java.util.WeakHashMap<WebView, String>()

    private fun printScreen() {
        for (view in roots().flatMap { all(it) }.filterIsInstance<WebView>()) {
            val script = shadowOf(view).lastEvaluatedJavascript
            // Prints each page's latest script once. The map keeps the last printed script per web
            // view, and its weak keys let views that are gone drop out.
            if (script != null && scripts.put(view, script) != script) println("page <- $script")
        }
        println("== ${top()?.javaClass?.simpleName ?: "(no activity)"}${top()?.intent?.data?.let { " ($it)" }.orEmpty()}")
        roots().forEach { dump(it, "") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // Reset so each toast prints once, after the command that caused it.
        ShadowToast.reset()
        println("> ")
    }

    /**
     * Only ids whose package byte is 0x01–0x7f are looked up (e.g. 0x7f0a0012). Generated ids
     * (byte 0) and View.NO_ID (byte 0xff) print no name.
     */
    private fun idName(v: View): String =
        if ((v.id ushr 24) in 1..0x7f) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""

    private fun dump(v: View, indent: String) {
        // Views that are invisible or gone, and everything under them, are skipped.
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.toString().orEmpty()
        val url = (v as? WebView)?.url?.let { " url=$it" }.orEmpty()
        val id = idName(v)
        if (id.isNotEmpty() || text.isNotEmpty() || url.isNotEmpty()) println("$indent${v.javaClass.simpleName} $id ${if (text.isEmpty()) "" else "\"$text\""}$url")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    private fun all(v: View): List<View> =
        if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The first view with the id or text; ID#N is the N-th view with the id. */
    private fun find(key: String): View? {
        // The top window is searched first, so a dialog's view wins over the activity's view
        // beneath it.
        val views = roots().reversed().flatMap { all(it) }
        // "list#2" gives N = 2 and the id "list". Without '#', or with a non-number after it, the
        // whole key is matched. N counts from 1, so #0 or an N too large gives null.
        val nth = key.substringAfterLast('#', "").toIntOrNull()
        if (nth != null) return views.filter { idName(it) == key.substringBeforeLast('#') }.getOrNull(nth - 1)
        // A match by id anywhere beats a match by text.
        return views.firstOrNull { idName(it) == key } ?: views.firstOrNull { (it as? TextView)?.text?.toString() == key }
    }

    /** A tap lands on the view, or on the first clickable view that holds it, as a touch would. */
    private fun tap(view: View) {
        var target: View = view
        // Climbs to the nearest clickable ancestor. If there is none up to the root, the tapped
        // view itself gets the click.
        while (!target.isClickable && target.parent is View) target = target.parent as View
        // An item of a list (e.g. a spinner's choices) is picked through its list.
        val list = target as? AdapterView<*>
        // A tap on the AdapterView itself is a plain click, not an item pick.
        if (list != null && view !== list) {
            var item = view
            // Climbs to the list's direct child, the row view that getPositionForView expects.
            while (item.parent !== list) item = item.parent as View
            val position = list.getPositionForView(item)
            list.performItemClick(item, position, list.getItemIdAtPosition(position))
            return
        }
        (if (target.isClickable) target else view).performClick()
    }

    /** The page on top: the last web view drawn in the top window that shows one (a popup window over its page). */
    private fun shownPage(): WebView = roots().reversed().firstNotNullOf { root -> all(root).filterIsInstance<WebView>().lastOrNull() }

    /** Hands a URL to the shown page's client, as the page itself would on a link or a redirect. */
    private fun page(url: String, view: WebView = shownPage(), end: String? = null) {
        // Text starting with '{' is taken as a message, not a URL.
        if (url.startsWith("{")) {
            // A message of the page's script (e.g. a game page's client-platform message).
            (shadowOf(view).getJavascriptInterface(UnifiedWebViewClient.JS_INTERFACE) as UnifiedWebViewClient.JsInterface).postMessage(url)
            Thread.sleep(100)
            return
        }
        val client = shadowOf(view).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            // The load counts as a user's tap on a link.
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client may take the URL itself by returning true. Only when it declines does the
        // view load the URL and the client get the start and end callbacks.
        if (client == null || !client.shouldOverrideUrlLoading(view, request)) {
            view.loadUrl(url)
            client?.onPageStarted(view, url, null)
            // A page that fails, or stalls and never finishes loading.
            @Suppress("DEPRECATION")
            when (end) {
                "fails" -> client?.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url)
                "stalls" -> {}
                else -> client?.onPageFinished(view, url)
            }
        }
    }

    private fun sensor(): ShadowFingerprintManager =
            Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager)

    private var network: NetworkInfo? = null

    /** The app's files under the path (as a device's file listing shows them), with their sizes. */
    private fun files(path: String) {
        val dir = RuntimeEnvironment.getApplication().filesDir
        File(dir, path).walkTopDown().filter { it.isFile }.sorted().forEach { println("file ${it.relativeTo(dir)} ${it.length()}") }
    }

    private val proxies: ProxySelector = ProxySelector.getDefault()

    /**
     * The device's network: off takes the active network away (and new plain connections fail), on
     * gives it back; the app is told as Android tells it.
     */
    private fun network(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps the last active network to give back on "on"; turning off twice keeps the first
        // one.
        if (!on) network = manager.activeNetworkInfo ?: network
        shadowOf(manager).setActiveNetworkInfo(if (on) network else null)
        ProxySelector.setDefault(if (on) proxies else object : ProxySelector() {
            // New connections go through a proxy at a host that can never resolve (.invalid is
            // reserved), so they fail. Connections already open are not touched.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("offline.invalid", 1)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        // The app learns of the change from the connectivity broadcast.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** The page's file input: the chrome client is asked for files; what it hands back is printed. */
    private fun file() {
        val view = shownPage()
        val chrome = shadowOf(view).webChromeClient ?: return println("! the page has no chrome client")
        // If the client does not handle the chooser, the callback is never called.
        val handled = chrome.onShowFileChooser(view, ValueCallback<Array<Uri>?> { println("page <- files ${it?.toList()}") }, null)
        if (!handled) println("page <- no chooser")
    }

    /** The page's WebRTC call (getUserMedia) asks for the camera (video) and the microphone (audio). */
    private fun media(kinds: List<String>) {
        val view = shownPage()
        // Any word other than "audio" asks for the camera.
        val resources = kinds.map { if (it == "audio") PermissionRequest.RESOURCE_AUDIO_CAPTURE else PermissionRequest.RESOURCE_VIDEO_CAPTURE }.toTypedArray()
        val chrome = shadowOf(view).webChromeClient ?: return println("! the page has no chrome client")
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(view.url ?: "")
            override fun getResources() = resources
            override fun grant(granted: Array<String>) = println("page <- granted ${granted.toList()}")
            override fun deny() = println("page <- denied")
        })
    }

    /** The page's window.open(URL) (a relative URL against the page's) or, with "close", its window.close(). */
    private fun popup(url: String) {
        val view = shownPage()
        if (url == "close") return shadowOf(view).webChromeClient?.onCloseWindow(view) ?: println("! the window has no chrome client")
        val chrome = shadowOf(view).webChromeClient ?: return println("! the page has no chrome client")
        val target = view.url?.let { java.net.URI(it).resolve(url).toString() } ?: url
        // The new window, once the app hands it over, loads the URL.
        val message = Message.obtain(Handler(Looper.getMainLooper()) { msg ->
            (msg.obj as WebView.WebViewTransport).webView?.let { page(target, it) }
            // Marks the message as handled here.
            true
        }, 0, view.WebViewTransport())
        // Not a dialog, started by a user gesture. The handler above loads the URL only after the
        // app puts its new web view into the transport and sends the message.
        if (!chrome.onCreateWindow(view, false, true, message)) println("page <- no window")
    }

    /**
     * The answer of the other app the app last asked for a result: the system's permission dialog
     * (allow, deny), a chooser or the camera (cancel; ok with a picked file's URI, or none for a photo).
     */
    private fun answer(word: String, uri: String?) {
        // Throws when no outside request is pending; the command loop prints the error.
        val (caller, intent) = outsideResultTo!!
        // Cleared first, so each request is answered once.
        outsideResultTo = null
        if (intent.action == REQUEST_PERMISSIONS) {
            val permissions = intent.getStringArrayExtra(PERMISSION_NAMES)!!
            val allowed = word == "allow"
            if (allowed) shadowOf(caller.application).grantPermissions(*permissions) else shadowOf(caller.application).denyPermissions(*permissions)
            val results = IntArray(permissions.size) { if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            // The result goes back under the name Activity gives its permission requests, with the
            // last requested code, the names and a result for each name.
            shadowOf(caller).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(caller).lastRequestedPermission.requestCode,
                    Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results))
        } else {
            shadowOf(caller).receiveResult(intent, if (word == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED,
                    uri?.let { Intent().setData(Uri.parse(it)) })
        }
    }

    private fun shot(file: String) {
        val v = roots().last()
        // At least 1×1, because createBitmap rejects a zero width or height, as for a window not
        // yet laid out.
        val bitmap = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        // The system's permission dialog, as Activity.requestPermissions starts it (hidden names).
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        @JvmStatic
        fun main(args: Array<String>) {
            // Runs Host.run as a test, so Robolectric sets up the Android environment.
            val result = JUnitCore.runClasses(Host::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with 0 even when the run failed; failures are only printed. Exiting also stops
            // any threads that would keep the JVM running.
            System.exit(0)
        }
    }
}
