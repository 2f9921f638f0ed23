// Stand-in for the mod loader: no mod ships with the app, so it loads none.
package botX.mod.p

import android.app.Activity

object ModLoader {
    fun load(activity: Activity) {}
}
