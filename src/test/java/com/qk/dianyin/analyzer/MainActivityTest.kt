package com.qk.dianyin.analyzer

import android.Manifest.permission.*
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import kotlin.math.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen = shadowOf(activity)

    private fun text(vararg ids: Int) = ids.joinToString(" ") { activity.findViewById<TextView>(it).text }

    private fun tap(id: Int) = activity.findViewById<TextView>(id).performClick()

    // Taps start, allows RECORD_AUDIO, accepts the consent and returns how the app starts the service.
    private fun start(data: Intent): Intent {
        tap(R.id.startButton)
        assertArrayEquals(arrayOf(RECORD_AUDIO), screen.lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(screen.lastRequestedPermission.requestCode, arrayOf(RECORD_AUDIO), intArrayOf(0))
        screen.receiveResult(screen.nextStartedActivityForResult.intent, -1, data)
        return app.nextStartedService
    }

    private fun deliver(command: Intent) = shadowOf(Robolectric.buildService(AudioAnalysisService::class.java, command).create().startCommand(0, 1).get())

    @Test
    fun opensAndAsksForNotifications() {
        assertEquals("开始分析系统播放音频", text(R.id.startButton))
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), screen.lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun startStartsTheServiceAndStopStopsIt() {
        val data = Intent()
        val service = start(data)
        assertEquals("START -1 停止分析", "${service.action.drop(24)} ${service.getIntExtra("result_code", 0)} ${text(R.id.startButton)}")
        assertSame(data, service.getParcelableExtra("result_data"))
        tap(R.id.startButton)
        val stop = app.nextStartedService
        assertEquals("com.qk.dianyin.analyzer.STOP 已停止分析", "${stop.action} ${text(R.id.statusView)}")
        assertTrue(deliver(stop).isStoppedBySelf)
    }

    // 6 s of a C major chord struck every 0.5 s (120 BPM), in 0.1 s blocks.
    @Test
    fun analysisOfACMajorChordIsShown() {
        val service = Robolectric.buildService(AudioAnalysisService::class.java).get()
        for (block in 0 until 60) service.analyze(ShortArray(4410) {
            val t = block * 0.1 + it / 44100.0
            (listOf(261.63, 329.63, 392.0).sumOf { sin(2 * PI * it * t) } * 8000 * exp(-8 * (t % 0.5))).toInt().toShort()
        }, 4410)
        shadowOf(activity.mainLooper).idle()
        assertEquals("基调\nC 音阶\n大调 速度\n120 BPM", text(R.id.keyView, R.id.scaleView, R.id.bpmView))
        // E4 lies in band 11.
        assertTrue(activity.findViewById<SpectrumView>(R.id.spectrumView).bands[11] > 0.2f)
    }

    @Test
    fun startWithoutProjectionShowsTheErrorAndResetsTheButton() {
        assertTrue(deliver(start(Intent())).isStoppedBySelf)
        assertEquals("无法捕获系统播放音频 开始分析系统播放音频", text(R.id.statusView, R.id.startButton))
    }

    @Test
    fun songTitleOpensNotificationAccessAndCopyrightTheVendorSite() {
        tap(R.id.songTitleView)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", app.nextStartedActivity.action)
        tap(R.id.copyrightView)
        assertEquals("android.intent.action.VIEW http://www.vendor.example", app.nextStartedActivity.run { "$action $dataString" })
    }
}
