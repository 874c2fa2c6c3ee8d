package playn.android

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import java.io.File

/**
 * Hosts the game inside an androidx Fragment, passing nearly every GameViewController call to a
 * shared delegate, so game behaviour matches whatever else uses that delegate.
 */
abstract class GameSupportFragment : Fragment(), GameViewController {

    /**
     * Created during construction, before the fragment is attached, so nothing here can reach the
     * activity yet; activity access has to wait for the later callbacks.
     */
    private val delegate: GameViewController = GameViewControllerDelegate(this)

    override fun hasPermission(permission: String): Boolean {
        return delegate.hasPermission(permission)
    }

    /**
     * requireActivity throws IllegalStateException while the fragment is detached, so preferences
     * are available only between attach and detach.
     */
    override fun getSharedPreferences(prefsName: String, mode: Int): SharedPreferences {
        return requireActivity().getSharedPreferences(prefsName, mode)
    }

    override fun onFPSLimitChange() {
        delegate.onFPSLimitChange()
    }

    /**
     * super runs first so the fragment is fully created before the delegate sets up the game.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.onCreate(savedInstanceState)
    }

    /**
     * Fragment gets no focus, key or back events of its own, so these four run only when something
     * calls them through GameViewController.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate.onWindowFocusChanged(hasFocus)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return delegate.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return delegate.onKeyUp(keyCode, event)
    }

    override fun onBackPressed() {
        delegate.onBackPressed()
    }

    /**
     * The delegate tears down before super, the reverse of creation, so the game stops while the
     * fragment is still intact.
     */
    override fun onDestroy() {
        delegate.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        delegate.onPause()
        super.onPause()
    }

    /**
     * Unlike onCreate, the delegate resumes before super.onResume.
     */
    override fun onResume() {
        delegate.onResume()
        super.onResume()
    }

    override fun usePortraitOrientation(): Boolean {
        return delegate.usePortraitOrientation()
    }

    override fun prefsName(): String {
        return delegate.prefsName()
    }

    override fun logIdent(): String {
        return delegate.logIdent()
    }

    override fun preferredBitmapConfig(): Bitmap.Config {
        return delegate.preferredBitmapConfig()
    }

    override fun scaleFactor(): Float {
        return delegate.scaleFactor()
    }

    override fun maxSimultaneousSounds(): Int {
        return delegate.maxSimultaneousSounds()
    }

    override fun gameView(): GameViewGL {
        return delegate.gameView()
    }

    override fun isHoneycombOrLater(): Boolean {
        return delegate.isHoneycombOrLater()
    }

    override fun platform(): AndroidPlatform {
        return delegate.platform()
    }

    /**
     * The delegate's game view becomes the fragment's root view; inflater and container go unused.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return delegate.gameView()
    }

    /**
     * Narrows Fragment's nullable Context to a non-null Activity and throws when detached instead
     * of returning null.
     */
    override fun getContext(): Activity {
        return requireActivity()
    }

    override fun getCacheDir(): File {
        return getContext().cacheDir
    }

    override fun runOnUiThread(runnable: Runnable) {
        delegate.runOnUiThread(runnable)
    }

    override fun setRendererListener(listener: RendererListener) {
        delegate.setRendererListener(listener)
    }
}
