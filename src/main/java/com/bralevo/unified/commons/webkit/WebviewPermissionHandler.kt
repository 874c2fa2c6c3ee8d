package com.bralevo.unified.commons.webkit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for the camera (and microphone) a page needs: for the file chooser's camera and for the
 * page's WebRTC permission requests, which are granted or denied when the user answers.
 */
class WebviewPermissionHandler {

    /** Hands out a context for permission checks. */
    interface ContextProvider {
        fun getContext(): Context
    }

    private var pendingRequest: PermissionRequest? = null
    private var cameraPermissionRequested = false
    private var cameraPermissionCancelled = false

    fun handleWebviewPermissionRequest(request: PermissionRequest, fragment: Fragment) {
        val permissions = ArrayList<String>()
        // Resources other than video and audio capture add no permission. When nothing is missing,
        // the whole request is granted, those resources included.
        for (resource in request.resources) {
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> permissions.add(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> permissions.add(Manifest.permission.RECORD_AUDIO)
            }
        }
        val context = fragment.context
        val missing = permissions.filter {
            // Without a context, every permission counts as missing.
            context == null || ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            request.grant(request.resources)
        } else {
            // Only one request waits at a time: an earlier one is denied before this one takes its
            // place.
            pendingRequest?.deny()
            pendingRequest = request
            @Suppress("DEPRECATION")
            fragment.requestPermissions(missing.toTypedArray(), REQUEST_CODE_WEBRTC)
        }
    }

    /**
     * Takes the answer to a request this handler made; false for any other request code.
     */
    fun handlePermissionRequestResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // An empty result, as when the request is interrupted, counts as refused.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        return when (requestCode) {
            REQUEST_CODE_WEBRTC -> {
                // The page's request is granted or denied whole; consent to only some permissions
                // denies it.
                pendingRequest?.let { if (granted) it.grant(it.resources) else it.deny() }
                pendingRequest = null
                true
            }
            REQUEST_CODE_CAMERA -> {
                cameraPermissionCancelled = !granted
                true
            }
            else -> false
        }
    }

    fun hasCameraPermissions(context: Context?): Boolean = context != null &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** True once the user was asked and the system no longer shows the request. */
    fun isNeverAskAgainCameraPermission(activity: Activity?): Boolean = activity != null && cameraPermissionRequested &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)

    fun isCameraPermissionCancelled(): Boolean = cameraPermissionCancelled

    fun requestCameraPermissions(fragment: Fragment) {
        // Set before asking, so isNeverAskAgainCameraPermission can tell "never asked" from a
        // lasting refusal; in both cases no rationale is shown.
        cameraPermissionRequested = true
        @Suppress("DEPRECATION")
        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA)
    }

    companion object {
        /**
         * handlePermissionRequestResult tells requests apart by these codes and returns false for
         * any other code.
         */
        const val REQUEST_CODE_CAMERA = 501
        const val REQUEST_CODE_WEBRTC = 502
    }
}
