package timers

import android.os.CountDownTimer
import com.utils.MyApplication
import com.utils.activities.MainActivity2

/**
 * Gives up on a connection that has brought no tunnel up when it ends.
 */
class ConnectTimeoutTimer(private val activity: MainActivity2, millis: Long) : CountDownTimer(millis, millis) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        if (!MyApplication.isConnected) activity.handleNotConnected()
    }
}
