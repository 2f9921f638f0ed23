package timers

import android.os.CountDownTimer
import com.utils.MyApplication
import com.utils.activities.MainActivity2

/**
 * When it ends, takes up a VPN that was already running and shows it as playing.
 */
class StartupTimer(private val activity: MainActivity2, millis: Long) : CountDownTimer(millis, millis) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        MyApplication.isConnected = MainActivity2.hasVpnTransport(activity, activity)
        if (MyApplication.isConnected) activity.animationView.playAnimation()
    }
}
