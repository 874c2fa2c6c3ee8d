// Stand-in for PlayN's Android game view controller (PlayN's Android backend, an engine not served
// on Maven Central): what hosts a PlayN game view and hands it the host's lifecycle and settings.
package playn.android

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import java.io.File

interface GameViewController {
    fun hasPermission(permission: String): Boolean
    fun getSharedPreferences(prefsName: String, mode: Int): SharedPreferences
    fun getContext(): Activity
    fun getCacheDir(): File
    fun onFPSLimitChange()
    fun onCreate(savedInstanceState: Bundle?)
    fun onWindowFocusChanged(hasFocus: Boolean)
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    fun onBackPressed()
    fun onDestroy()
    fun onPause()
    fun onResume()
    fun usePortraitOrientation(): Boolean
    fun prefsName(): String
    fun logIdent(): String
    fun preferredBitmapConfig(): Bitmap.Config
    fun scaleFactor(): Float
    fun maxSimultaneousSounds(): Int
    fun gameView(): GameViewGL
    fun isHoneycombOrLater(): Boolean
    fun platform(): AndroidPlatform
    fun runOnUiThread(runnable: Runnable)
    fun setRendererListener(listener: RendererListener)
}
