/*
 * Robolectric tests that drive MainActivity and check the texts it shows. The first walks the
 * permission and projection grants, then starting and stopping, and the error shown when the
 * service cannot capture. The second feeds synthetic audio straight to analyze and checks the key,
 * scale, tempo and spectrum that reach the screen. The third posts notifications to the listener
 * and checks which song info appears and where taps lead.
 */
package com.qk.dianyin.analyzer

import android.Manifest.permission.*
import android.app.Notification
import android.content.Intent
import android.media.session.MediaSession
import android.service.notification.StatusBarNotification
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import kotlin.math.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Read through the controller on every use, so after recreate() it returns the new activity.
    private val activity get() = controller.get()
    private val app = shadowOf(activity.application)
    private val screen = shadowOf(activity)

    private fun text(vararg ids: Int) = ids.joinToString(" ") { activity.findViewById<TextView>(it).text }

    private fun tap(id: Int) = activity.findViewById<TextView>(id).performClick()

    // Starts a new service instance with the intent and returns its shadow, so the test can check
    // whether it stopped itself.
    private fun deliver(command: Intent) = shadowOf(Robolectric.buildService(AudioAnalysisService::class.java, command).create().startCommand(0, 1).get())

    @Test
    fun startsAndStopsTheAnalysis() {
        tap(R.id.startButton)
        val ask = screen.lastRequestedPermission
        assertEquals(RECORD_AUDIO, ask.requestedPermissions[0])
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0))
        // -1 is Activity.RESULT_OK, returned for the projection consent request.
        screen.receiveResult(screen.nextStartedActivityForResult.intent, -1, Intent())
        controller.recreate()
        val start = app.nextStartedService
        // drop(24) removes the 24-character package prefix from the action.
        assertEquals("START -1 true 停止分析", "${start.action.drop(24)} ${start.getIntExtra("result_code", 0)} ${start.hasExtra("result_data")} ${text(R.id.startButton)}")
        tap(R.id.startButton)
        val stop = app.nextStartedService
        assertEquals("STOP 已停止分析", "${stop.action.drop(24)} ${text(R.id.statusView)}")
        assertTrue(deliver(stop).isStoppedBySelf)
        // It held no projection.
        assertTrue(deliver(start).isStoppedBySelf)
        assertEquals("无法捕获系统播放音频", text(R.id.statusView))
    }

    // 6 s of a C major chord struck every 0.5 s (120 BPM).
    @Test
    fun analysisIsShown() {
        val service = Robolectric.buildService(AudioAnalysisService::class.java).get()
        // 60 blocks of 4410 samples give 600 frames, exactly the onset window; the chord is struck
        // at each multiple of 0.5 s, so onsets repeat every 50 frames.
        for (block in 0 until 60) service.analyze(ShortArray(4410) {
            val t = block * 0.1 + it / 44100.0
            (listOf(261.63, 329.63, 392.0).sumOf { sin(2 * PI * it * t) } * 8000 * exp(-8 * (t % 0.5))).toInt().toShort()
        })
        shadowOf(activity.mainLooper).idle()
        assertEquals("基调\nC 音阶\n大调 速度\n120 BPM", text(R.id.keyView, R.id.scaleView, R.id.bpmView))
        // Band 11 covers MIDI notes 64–66, which includes the chord's 329.63 Hz E4.
        assertTrue(app.broadcastIntents.last().getFloatArrayExtra("spectrum")!![11] > 0.2f)
    }

    // Only a media player's notification is passed on.
    @Test
    fun songInfoAndLinks() {
        val listener = Robolectric.buildService(MediaNotificationListener::class.java).get()
        // The second notification has no session; the title shown is still the first one's, so it
        // was not forwarded.
        for ((session, title) in listOf(MediaSession(activity, "player").sessionToken to "歌名", null to "通知")) {
            val notification = Notification.Builder(activity, "").setContentTitle(title).setContentText("歌手")
                .setStyle(Notification.MediaStyle().setMediaSession(session)).build()
            listener.onNotificationPosted(StatusBarNotification("", "", 0, "", 0, 0, 0, notification, android.os.UserHandle.of(0), 0))
        }
        shadowOf(activity.mainLooper).idle()
        assertEquals("歌名 歌手", text(R.id.songTitleView, R.id.artistView))
        tap(R.id.songTitleView)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", app.nextStartedActivity.action)
        tap(R.id.copyrightView)
        assertEquals("http://www.vendor.example", app.nextStartedActivity.dataString)
    }
}
