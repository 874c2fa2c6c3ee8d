// Stand-in for PlayN's Android game view controller delegate (PlayN's Android backend, an engine
// not served on Maven Central): makes the platform and the game view, and hands the game the host's
// lifecycle, focus and keys through PlayN core's signals. Settings are its defaults; the host's
// context, preferences and cache come from the controller.
package playn.android

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import playn.core.Key
import playn.core.Keyboard
import playn.core.Platform
import java.io.File

class GameViewControllerDelegate(private val controller: GameViewController) : GameViewController {

    private val platform = AndroidPlatform()
    private lateinit var gameView: GameViewGL
    private var rendererListener: RendererListener? = null

    override fun hasPermission(permission: String): Boolean =
        controller.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    override fun getSharedPreferences(prefsName: String, mode: Int): SharedPreferences =
        controller.getSharedPreferences(prefsName, mode)

    override fun getContext(): Activity = controller.getContext()

    override fun getCacheDir(): File = controller.getCacheDir()

    /** The stand-in view draws no frames, so there is no frame rate to limit. */
    override fun onFPSLimitChange() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        gameView = GameViewGL(controller.getContext())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        platform.dispatchEvent(platform.input().focus, hasFocus)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = dispatchKey(keyCode, event.eventTime, true)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = dispatchKey(keyCode, event.eventTime, false)

    /** Back is handed to the game as a press of its BACK key. */
    override fun onBackPressed() {
        val time = System.currentTimeMillis().toDouble()
        platform.dispatchEvent(platform.input().keyboardEvents, Keyboard.KeyEvent(0, time, Key.BACK, true))
        platform.dispatchEvent(platform.input().keyboardEvents, Keyboard.KeyEvent(0, time, Key.BACK, false))
    }

    override fun onDestroy() = platform.dispatchEvent(platform.lifecycle, Platform.Lifecycle.EXIT)

    override fun onPause() = platform.dispatchEvent(platform.lifecycle, Platform.Lifecycle.PAUSE)

    override fun onResume() = platform.dispatchEvent(platform.lifecycle, Platform.Lifecycle.RESUME)

    override fun usePortraitOrientation(): Boolean = false

    override fun prefsName(): String = "playn"

    override fun logIdent(): String = "playn"

    override fun preferredBitmapConfig(): Bitmap.Config = Bitmap.Config.ARGB_8888

    override fun scaleFactor(): Float = controller.getContext().resources.displayMetrics.density

    override fun maxSimultaneousSounds(): Int = 8

    override fun gameView(): GameViewGL = gameView

    override fun isHoneycombOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB

    override fun platform(): AndroidPlatform = platform

    override fun runOnUiThread(runnable: Runnable) = controller.getContext().runOnUiThread(runnable)

    override fun setRendererListener(listener: RendererListener) {
        rendererListener = listener
    }

    /** Android key codes map to PlayN keys of the same name (KEYCODE_BACK to BACK); others are not handled. */
    private fun dispatchKey(keyCode: Int, time: Long, down: Boolean): Boolean {
        val key = Key.values().firstOrNull { "KEYCODE_" + it.name == KeyEvent.keyCodeToString(keyCode) } ?: return false
        platform.dispatchEvent(platform.input().keyboardEvents, Keyboard.KeyEvent(0, time.toDouble(), key, down))
        return true
    }
}
