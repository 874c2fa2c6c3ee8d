package com.bralevo.unified.utils

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bralevo.middle.model.config.lobby.style.Style

/**
 * Applies the brand config's styles to views: a style that is not visible hides its view; its
 * colours and text size are set where it gives them.
 */
object StyleHelper {

    @JvmStatic
    fun applyViewStyle(view: View, style: Style?) {
        // A null style leaves the view unchanged.
        if (style == null) return
        // Visibility is only ever taken away; a visible style doesn't show a hidden view.
        if (!style.isVisible) view.visibility = View.GONE
        setViewBackground(view, style.backgroundColor)
    }

    @JvmStatic
    fun applyLabelStyle(view: TextView, style: Style?) {
        applyViewStyle(view, style)
        parseColor(style?.textColor)?.let { view.setTextColor(it) }
        // The TextView textSize setter takes scaled pixels.
        style?.textSize?.let { view.textSize = it }
    }

    @JvmStatic
    @JvmOverloads
    fun applyButtonStyle(view: View, style: Style?, keepSize: Boolean = false) =
            if (view is TextView) applyLabelStyle(view, style) else applyViewStyle(view, style)

    /**
     * A style with a URL shows that image.
     */
    @JvmStatic
    fun applyImageStyle(view: ImageView, style: Style?) {
        applyViewStyle(view, style)
        // Loading starts only when the style has a URL; otherwise the image stays as it is.
        style?.url?.let { GlideImageProvider.ImageLoaderBuilder.forView(view).path(android.net.Uri.parse(resolveImageUrlNoDpi(it))).build() }
    }

    @JvmStatic
    fun applyTextFieldStyle(view: EditText, style: Style?) = applyLabelStyle(view, style)

    @JvmStatic
    fun applyBackground(view: View, style: Style) = applyViewStyle(view, style)

    /** Sets the colour as the view's background; a missing or malformed colour leaves it. */
    @JvmStatic
    fun setViewBackground(view: View, color: String?) {
        parseColor(color)?.let { view.setBackgroundColor(it) }
    }

    /** The icon's background takes the style's colour, else the given one. */
    @JvmStatic
    fun applyGameIconBackgroundColor(view: ImageView, style: Style?, color: String?) =
            setViewBackground(view, style?.backgroundColor ?: color)

    /** The image's URL as it is, for images that come in one size for all screen densities. */
    @JvmStatic
    fun resolveImageUrlNoDpi(url: String?): String = url ?: ""

    private fun parseColor(color: String?): Int? =
            if (color.isNullOrEmpty()) null else try { Color.parseColor(color) } catch (e: IllegalArgumentException) { null }
}
