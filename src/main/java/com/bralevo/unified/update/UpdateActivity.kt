package com.bralevo.unified.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bralevo.unified.R

/**
 * Asks the user to update the app from the store. A forced update ("is_force") offers no way
 * back into the app: Later is hidden and Back closes the app.
 */
class UpdateActivity : AppCompatActivity() {
    /**
     * Read from the intent at each use; without the extra the update is optional.
     */
    private val isForce: Boolean
        get() = intent.getBooleanExtra(EXTRA_IS_FORCE, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        findViewById<TextView>(R.id.update_message).setText(
                if (isForce) R.string.update_force_message else R.string.update_optional_message)
        findViewById<Button>(R.id.update_button).setOnClickListener {
            // Opens the store page of this app's own package. This activity stays open, so the
            // user comes back to it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName)))
        }
        findViewById<Button>(R.id.later_button).apply {
            // Later finishes only this screen, which is why it is hidden for a forced update.
            visibility = if (isForce) View.GONE else View.VISIBLE
            setOnClickListener { finish() }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // finishAffinity closes every activity of the task below this one too, so Back can't lead
        // into the app.
        if (isForce) finishAffinity() else super.onBackPressed()
    }

    companion object {
        const val EXTRA_IS_FORCE = "is_force"
        const val STORE_URL = "https://play.google.com/store/apps/details?id="
    }
}
