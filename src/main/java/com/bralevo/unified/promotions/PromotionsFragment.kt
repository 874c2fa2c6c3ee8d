package com.bralevo.unified.promotions

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bralevo.middle.downloadmanager.DownloadItem
import com.bralevo.middle.downloadmanager.DownloadManager
import com.bralevo.middle.lobby.model.promotions.PagePromotionInfo
import com.bralevo.middle.lobby.model.promotions.PromotionItem
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.UrlType
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.dialogs.alert.Alert
import com.bralevo.unified.utils.Logger
import com.bralevo.unified.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The promotions screen: a row a promotion of the promotions page. A promotion that offers an app
 * opens the app when it is installed, else downloads its APK and, once downloaded, asks to install
 * it; other promotions go to the hosting activity. More info shows the promotion's more-info text.
 */
class PromotionsFragment : Fragment(), PromotionsCallback {

    interface Navigator {
        fun handlePromotionClick(promotionItem: PromotionItem)
        fun openExternalApp(packageName: String)
    }

    /**
     * Kept so onDestroyView can stop the load before it touches a destroyed view.
     */
    private var subscription: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_promotions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<LinearLayout>(R.id.promotions_list)
        val middleLayer = (requireContext().applicationContext as LobbyApplication).middleLayer
        // The promotions' images are found through the URL list, so it is loaded first.
        subscription = middleLayer.getUrls.getUrl(UrlType.PROMOTIONS_IMAGES).ignoreElement().onErrorComplete()
                .andThen(middleLayer.promotions.getPagePromotions())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ promotions ->
                    list.removeAllViews()
                    // Each row reports back to this fragment through PromotionsCallback.
                    promotions.forEach { info ->
                        list.addView(PromotionView.newInstance(requireContext(), list).also {
                            it.setCallback(this)
                            it.update(info)
                        })
                    }
                }, { Logger.e(it) })
    }

    override fun onDestroyView() {
        // Disposed with the view, not the fragment, so a late emission never adds rows to a
        // detached list.
        subscription?.dispose()
        super.onDestroyView()
    }

    override fun onBannerClicked(pagePromotionInfo: PagePromotionInfo) {
        val item = pagePromotionInfo.promotionItem
        // Clicks are ignored when the hosting activity does not implement Navigator.
        val navigator = activity as? Navigator ?: return
        // Only OpenApp promotions are handled here; every other action goes to the activity.
        if (item.action !== Action.OpenApp) {
            navigator.handlePromotionClick(item)
            return
        }
        // An OpenApp promotion must carry action data with a package name, or this throws.
        val packageName = item.actionData!!.appPackageName!!
        if (AndroidUtils.isInstalled(requireContext(), packageName)) {
            navigator.openExternalApp(packageName)
            return
        }
        val download = Utils.getDownloadItemForPromotions(requireContext(), item)
        // A finished download is installed at once. Otherwise the download is started, and its
        // completion comes back through onBannerClicked.
        if (download.state == DownloadItem.State.Downloaded) install(download) else DownloadManager.get().download(download)
    }

    override fun onMoreInfoClicked(view: View, pagePromotionInfo: PagePromotionInfo) {
        val item = pagePromotionInfo.promotionItem
        Alert.builder()
                .title(I18N.get(item.name))
                .message(I18N.get(item.moreInfoText ?: item.description))
                .positiveButton(I18N.get("LOBBY_POPUP_OK"))
                .show(childFragmentManager, MORE_INFO_TAG)
    }

    private fun install(download: DownloadItem) {
        val context = requireContext()
        // The authority, the package name plus ".files", must match a FileProvider declared in the
        // manifest, and the file must lie under one of its paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", download.file)
        // The installer can read the content URI only through this grant.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    companion object {
        /**
         * Tag of the more-info alert in the child fragment manager.
         */
        private const val MORE_INFO_TAG = "promotionMoreInfo"
        private const val APK_TYPE = "application/vnd.android.package-archive"
    }
}
