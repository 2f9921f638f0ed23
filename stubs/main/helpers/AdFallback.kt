// Stand-in for the fallback ad: a plain placeholder dialog that says "Ad".
package helpers

import android.app.AlertDialog
import android.content.Context

object AdFallback {
    fun show(context: Context): AlertDialog =
        AlertDialog.Builder(context).setMessage("Ad").setPositiveButton("Close", null).show()
}
