package helpers

import android.content.DialogInterface
import android.content.SharedPreferences

class ShowAgainClickListener(private val prefs: SharedPreferences) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        prefs.edit().putBoolean("showupdate", false).apply()
        dialog.dismiss()
    }
}
