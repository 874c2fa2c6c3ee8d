/*
 * Acts on the Boolean from StartGameCallable on the main thread: true reports the game as
 * unavailable and removes it, SGA games open an external URL in a viewer, and every other engine
 * starts MultipleGamesActivity for a result.
 */
package com.bralevo.unified.multiple

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.game.LaunchGameParams
import com.bralevo.unified.commons.model.GameEngine
import rx.functions.Action1

internal class StartGameResultAction(
    private val context: Activity,
    private val gameId: String,
    private val engineType: Int,
    private val isRealMode: Boolean,
    private val launchGameParams: LaunchGameParams
) :
    Action1<Boolean> {

    override fun call(aBoolean: Boolean) {
        if (aBoolean) {
            MultipleGamesPlatform.handleGameClassAbcense(
                context,
                gameId
            )
        } else if (engineType == GameEngine.SGA) {
            // On error, gameURL has [mode] replaced by real or demo and [redirect] by a fixed
            // address; for example "play?m=[mode]" in demo mode becomes "play?m=demo", and a null
            // gameURL yields an empty URL.
            MultipleGamesPlatform.lobby.getUrl(UrlType.SGA.id(), gameId)
                .subscribe(
                    { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                    { throwable ->
                        // Without the URL list the game's own URL opens.
                        val url = (launchGameParams.gameInfo?.gameURL ?: "")
                            .replace("[mode]", if (isRealMode) "real" else "demo")
                            .replace(
                                "[redirect]",
                                "http://app.example/redirect"
                            )
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    })
        } else {
            // Request code 10000 identifies this launch in the caller's onActivityResult, and the
            // launch params' options are passed as the start options.
            context.startActivityForResult(
                MultipleGamesActivity.createIntent(
                    context,
                    launchGameParams
                ), 10000, launchGameParams.options
            )
        }
    }
}
