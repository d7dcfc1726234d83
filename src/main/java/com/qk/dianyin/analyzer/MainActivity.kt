/*
 * Runs system-audio analysis from one screen. A tap on the start button first gets the
 * audio-record permission, then screen-capture consent, and then starts AudioAnalysisService in
 * the foreground with that consent. Results come back only through three broadcasts (analysis,
 * metadata, error), which the activity hears between onStart and onStop and writes into its views.
 * No field records whether analysis is running; the start button's label stands for that, so every
 * path that starts or stops analysis also sets the label.
 */
package com.qk.dianyin.analyzer

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    private lateinit var status: TextView
    private lateinit var title: TextView
    private lateinit var artist: TextView
    private lateinit var key: TextView
    private lateinit var scale: TextView
    private lateinit var bpm: TextView
    private lateinit var spectrum: SpectrumView
    private lateinit var start: Button

    /**
     * On success, the consent result code and Intent are passed to the service as the
     * "result_code" and "result_data" extras.
     */
    private val captureRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // A cancelled or refused dialog goes to the else branch and leaves the label unchanged, so
        // the next tap asks again.
        if (result.resultCode == RESULT_OK && data != null) {
            val intent = Intent(this, AudioAnalysisService::class.java).apply {
                action = "com.qk.dianyin.analyzer.START"
                putExtra("result_code", result.resultCode)
                putExtra("result_data", result.data)
            }
            ContextCompat.startForegroundService(this, intent)
            status.text = "正在分析系统播放音频"
            // toggleAnalysis reads this label, so the next tap sends STOP.
            start.text = "停止分析"
        } else {
            status.text = "未授予系统音频捕获权限"
        }
    }
    private val analysisReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            key.text = "基调\n${intent.getStringExtra("key") ?: "--"}"
            scale.text = "音阶\n${intent.getStringExtra("scale") ?: "--"}"
            // A missing or zero BPM counts as unknown: 120 shows "120 BPM", while 0 shows "--
            // BPM".
            val bpmValue = intent.getIntExtra("bpm", 0)
            bpm.text = "速度\n${if (bpmValue > 0) "$bpmValue BPM" else "-- BPM"}"
            // Without a spectrum extra, the view gets 32 zeros instead of null.
            spectrum.setSpectrum(intent.getFloatArrayExtra("spectrum") ?: FloatArray(32))
        }
    }
    private val metadataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A null title and a blank title both fall back to the placeholder text.
            title.text = intent.getStringExtra("title").orEmpty().ifBlank { "未获取到歌曲信息" }
            artist.text = intent.getStringExtra("artist").orEmpty().ifBlank { "播放器未提供歌手信息" }
        }
    }
    private val analysisErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            status.text = intent.getStringExtra("error") ?: "系统音频分析失败"
            // Resets the label so the next tap starts analysis again instead of sending STOP.
            start.text = "开始分析系统播放音频"
        }
    }
    /**
     * A denial leaves the label as it is, so a later tap asks for the permission again.
     */
    private val audioPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchCaptureRequest() else status.text = "需要允许音频权限后才能分析系统播放音频"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.statusView)
        title = findViewById(R.id.songTitleView)
        artist = findViewById(R.id.artistView)
        key = findViewById(R.id.keyView)
        scale = findViewById(R.id.scaleView)
        bpm = findViewById(R.id.bpmView)
        spectrum = findViewById(R.id.spectrumView)
        start = findViewById(R.id.startButton)
        start.setOnClickListener { toggleAnalysis() }
        findViewById<TextView>(R.id.copyrightView).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")))
        }
        // Asks for notification permission only on API 33 and above, with request code 1.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /**
     * Receivers are live only while the activity is visible. Broadcasts sent while it is stopped
     * are missed, and the views keep their last values until the next update.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver(
            analysisReceiver,
            IntentFilter("com.qk.dianyin.analyzer.ANALYSIS_UPDATE"),
            RECEIVER_NOT_EXPORTED
        )
        registerReceiver(
            metadataReceiver,
            IntentFilter("com.qk.dianyin.analyzer.METADATA_UPDATE"),
            RECEIVER_NOT_EXPORTED
        )
        registerReceiver(
            analysisErrorReceiver,
            IntentFilter("com.qk.dianyin.analyzer.ANALYSIS_ERROR"),
            RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Each receiver registered in onStart is unregistered here, keeping the two methods paired.
     */
    override fun onStop() {
        unregisterReceiver(analysisReceiver)
        unregisterReceiver(metadataReceiver)
        unregisterReceiver(analysisErrorReceiver)
        super.onStop()
    }

    private fun toggleAnalysis() {
        // The button label tells whether analysis is currently running.
        if (start.text.startsWith("停止")) {
            val intent = Intent(this, AudioAnalysisService::class.java)
                .apply { action = "com.qk.dianyin.analyzer.STOP" }
            // Stopping is sent to the same service as a STOP action. The label is reset at once,
            // without waiting for the service to answer.
            startService(intent)
            status.text = "已停止分析"
            start.text = "开始分析系统播放音频"
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            audioPermissionRequest.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            launchCaptureRequest()
        }
    }

    private fun launchCaptureRequest() {
        val projectionManager = getSystemService(MediaProjectionManager::class.java)
        // The user's answer to the consent dialog arrives in the captureRequest callback.
        captureRequest.launch(projectionManager.createScreenCaptureIntent())
    }

    /**
     * Opens the system settings page for notification-listener access; the view parameter is not
     * read.
     */
    fun openNotificationAccess(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }
}
