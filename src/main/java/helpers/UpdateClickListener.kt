package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/**
 * Opens the store page of the update: the package that V_pn_ names for a "p_" version, this app
 * otherwise. Where V_pn_check is "1" and that package is installed, it opens that app instead.
 */
class UpdateClickListener(
    private val activity: Activity,
    private val version: String,
    private val updatePackage: String,
    private val checkInstalled: String?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val other = version.startsWith("p_")
        val target = if (other) updatePackage else activity.packageName
        val installed = if (other && checkInstalled == "1") activity.packageManager.getLaunchIntentForPackage(target) else null
        try {
            activity.startActivity(installed ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$target")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$target"))
            )
        }
    }
}
