package com.qk.dianyin.analyzer

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.AudioPolicyShadow::class])
class MainActivityTest {
    // Robolectric has no audio service to register the playback-capture policy with.
    @Implements(AudioManager::class)
    class AudioPolicyShadow : ShadowAudioManager() {
        companion object {
            @JvmStatic
            @Implementation
            fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
                policy.setRegistration("test")
                return 0
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = activity.findViewById<TextView>(id).performClick()

    // Taps start with RECORD_AUDIO granted, accepts the consent with this data and returns the
    // service Intent that MainActivity started.
    private fun start(data: Intent): Intent {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        tap(R.id.startButton)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK, data)
        return shadowOf(app).nextStartedService
    }

    // A consent result whose projection may capture audio, as the system's would be.
    private fun consent(): Intent {
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            if (m.returnType == Boolean::class.javaPrimitiveType) true else null
        } as IInterface
        val binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String) = projection
        }
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
    }

    // Plays 6 s of these tones, struck every 0.5 s (120 BPM), to the service and shows the result.
    private fun analyse(vararg hertz: Double): ServiceController<AudioAnalysisService> {
        val samples = ShortArray(44100 * 6) { i ->
            val t = i / 44100.0
            (hertz.sumOf { sin(2 * PI * it * t) } * 8000 * exp(-8 * (t % 0.5))).toInt().toShort()
        }
        val served = CountDownLatch(1)
        var position = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val n = minOf(size, samples.size - position)
                    if (n == 0) served.countDown().also { Thread.sleep(20) }
                    samples.copyInto(data, offset, position, position + n)
                    position += n
                    return n
                }
            }
        }
        val service = Robolectric.buildService(AudioAnalysisService::class.java, start(consent())).create().startCommand(0, 1)
        assertTrue(served.await(60, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    @Test
    fun opensWithItsViewsAndAsksForNotifications() {
        val ids = listOf(R.id.statusView, R.id.songTitleView, R.id.artistView, R.id.keyView, R.id.scaleView, R.id.bpmView)
        ids.forEach { activity.findViewById<TextView>(it).text }
        assertEquals("开始分析系统播放音频", text(R.id.startButton))
        assertTrue(activity.findViewById<SpectrumView>(R.id.spectrumView) != null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
    }

    @Test
    fun startAsksForAudioThenConsentThenStartsTheService() {
        tap(R.id.startButton)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        val projectionManager = app.getSystemService(MediaProjectionManager::class.java)
        assertEquals(projectionManager.createScreenCaptureIntent().component, consent.component)
        val data = Intent()
        shadowOf(activity).receiveResult(consent, RESULT_OK, data)
        val service = shadowOf(app).nextStartedService
        assertEquals(AudioAnalysisService::class.java.name, service.component!!.className)
        assertEquals("com.qk.dianyin.analyzer.START", service.action)
        assertEquals(RESULT_OK, service.getIntExtra("result_code", 0))
        assertEquals(data, service.getParcelableExtra<Intent>("result_data"))
        assertEquals("停止分析", text(R.id.startButton))
    }

    @Test
    fun refusalsAreShown() {
        tap(R.id.startButton)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals("需要允许音频权限后才能分析系统播放音频", text(R.id.statusView))
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        tap(R.id.startButton)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertEquals("未授予系统音频捕获权限", text(R.id.statusView))
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun serviceFindsKeyScaleTempoAndSpectrumOfACMajorChord() {
        analyse(261.63, 329.63, 392.0).destroy()
        assertEquals("基调\nC", text(R.id.keyView))
        assertEquals("音阶\n大调", text(R.id.scaleView))
        assertEquals("速度\n120 BPM", text(R.id.bpmView))
        // The chord lies in bands 9 to 11 (252 to 330 Hz).
        val bands = activity.findViewById<SpectrumView>(R.id.spectrumView).bands
        assertTrue(bands.slice(9..11).all { it > 0.2f } && bands[20] == 0f)
    }

    @Test
    fun anAMinorChordIsInAMinor() {
        analyse(220.0, 261.63, 329.63).destroy()
        assertEquals("基调\nA", text(R.id.keyView))
        assertEquals("音阶\n小调", text(R.id.scaleView))
    }

    @Test
    fun silenceHasNoKeyAndNoTempo() {
        analyse().destroy()
        assertEquals("基调\n--", text(R.id.keyView))
        assertEquals("速度\n-- BPM", text(R.id.bpmView))
    }

    @Test
    fun stopSendsStopAndTheServiceStopsItself() {
        val service = analyse()
        tap(R.id.startButton)
        val stop = shadowOf(app).nextStartedService
        assertEquals("com.qk.dianyin.analyzer.STOP", stop.action)
        assertEquals("已停止分析", text(R.id.statusView))
        assertTrue(shadowOf(service.withIntent(stop).startCommand(0, 2).get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun startWithoutProjectionReportsTheErrorAndResetsTheButton() {
        val service = Robolectric.buildService(AudioAnalysisService::class.java, start(Intent())).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("无法捕获系统播放音频", text(R.id.statusView))
        assertEquals("开始分析系统播放音频", text(R.id.startButton))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun songTitleOpensNotificationAccess() {
        tap(R.id.songTitleView)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun copyrightOpensTheVendorSite() {
        tap(R.id.copyrightView)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://www.vendor.example"), intent.data)
    }
}
