package com.qk.dianyin.analyzer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import kotlin.concurrent.thread
import kotlin.math.*

private const val RATE = 44100
private const val N = 4096
private val NAMES = "C C# D D# E F F# G G# A A# B".split(" ")
// Krumhansl-Kessler key profiles, tonic first.
private val MAJOR = listOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
private val MINOR = listOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

class AudioAnalysisService : Service() {
    private var projection: MediaProjection? = null
    private var worker: Thread? = null
    @Volatile private var running = false
    private val chroma = DoubleArray(12)
    private val onsets = ArrayList<Double>()
    private var lastEnergy = 0.0

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.qk.dianyin.analyzer.STOP") {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel("analysis", "系统音频分析", NotificationManager.IMPORTANCE_LOW))
            val notification = Notification.Builder(this, "analysis").setSmallIcon(R.drawable.ic_dianyin)
                .setContentTitle("正在分析系统播放音频").build()
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            val data = intent!!.getParcelableExtra<Intent>("result_data")!!
            val media = getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(intent.getIntExtra("result_code", 0), data)!!
            projection = media
            val format = AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
            val record = AudioRecord.Builder().setAudioFormat(format)
                .setAudioPlaybackCaptureConfig(
                    AudioPlaybackCaptureConfiguration.Builder(media).addMatchingUsage(AudioAttributes.USAGE_MEDIA).build()
                ).build()
            record.startRecording()
            running = true
            worker = thread { capture(record) }
        } catch (e: Exception) {
            fail()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        worker?.join()
        projection?.stop()
    }

    private fun fail() {
        sendBroadcast(
            Intent("com.qk.dianyin.analyzer.ANALYSIS_ERROR").setPackage(packageName)
                .putExtra("error", "无法捕获系统播放音频")
        )
        stopSelf()
    }

    private fun capture(record: AudioRecord) {
        val block = ShortArray(RATE / 10)
        while (running) {
            val n = record.read(block, 0, block.size)
            if (n < 0) {
                if (running) fail()
                break
            }
            if (n > 0) analyze(block, n)
        }
        record.stop()
        record.release()
    }

    private fun analyze(block: ShortArray, n: Int) {
        // Onsets: the rise of energy from one 10 ms frame to the next, kept for 6 s.
        var total = 0.0
        for (frame in 0 until n / 441) {
            val energy = (frame * 441 until frame * 441 + 441).sumOf { block[it].toDouble() * block[it] }
            onsets += max(0.0, energy - lastEnergy)
            lastEnergy = energy
            total += energy
        }
        while (onsets.size > 600) onsets.removeAt(0)
        val re = DoubleArray(N) { if (it < n) block[it] / 32768.0 * (1 - cos(2 * PI * it / N)) / 2 else 0.0 }
        val im = DoubleArray(N)
        fft(re, im)
        val magnitude = DoubleArray(N / 2) { hypot(re[it], im[it]) / (N / 4) }
        // Pitch-class energies from 100 Hz to 5 kHz, fading over a few seconds; blocks below
        // -60 dBFS add none.
        for (pc in 0..11) chroma[pc] *= 0.98
        if (sqrt(total / n) > 32) for (k in N * 100 / RATE..N * 5000 / RATE) {
            chroma[(69 + (12 * log2(k.toDouble() * RATE / N / 440)).roundToInt()) % 12] += magnitude[k].pow(2)
        }
        val (key, major) = (0..11).flatMap { listOf(it to true, it to false) }.maxBy { (tonic, major) ->
            correlation(chroma.toList(), List(12) { (if (major) MAJOR else MINOR)[(it - tonic + 12) % 12] })
        }
        // Tempo: the lag from 60 to 180 BPM at which the onsets correlate most; 0 while none does.
        val tempo = (34..100).associateWith { lag -> (lag until onsets.size).sumOf { onsets[it] * onsets[it - lag] } }
            .maxBy { it.value }
        // 32 log-spaced bands from 50 Hz to 16 kHz, each peak from -60 dB (0) to full scale (1).
        val spectrum = FloatArray(32) { band ->
            val low = (50 * 320.0.pow(band / 32.0) * N / RATE).toInt()
            val high = max(low + 1, (50 * 320.0.pow((band + 1) / 32.0) * N / RATE).toInt())
            ((20 * log10((low until high).maxOf { magnitude[it] } + 1e-9) + 60) / 60).coerceIn(0.0, 1.0).toFloat()
        }
        val update = Intent("com.qk.dianyin.analyzer.ANALYSIS_UPDATE").setPackage(packageName)
            .putExtra("bpm", if (tempo.value > 0) (6000.0 / tempo.key).roundToInt() else 0).putExtra("spectrum", spectrum)
        if (chroma.sum() > 0) update.putExtra("key", NAMES[key]).putExtra("scale", if (major) "大调" else "小调")
        sendBroadcast(update)
    }

    private fun correlation(a: List<Double>, b: List<Double>): Double {
        val x = a.map { it - a.average() }
        val y = b.map { it - b.average() }
        return x.zip(y).sumOf { (p, q) -> p * q } / sqrt(x.sumOf { it * it } * y.sumOf { it * it })
    }

    // Recursive radix-2 FFT, in place.
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val half = re.size / 2
        if (half == 0) return
        val evenRe = DoubleArray(half) { re[2 * it] }
        val evenIm = DoubleArray(half) { im[2 * it] }
        val oddRe = DoubleArray(half) { re[2 * it + 1] }
        val oddIm = DoubleArray(half) { im[2 * it + 1] }
        fft(evenRe, evenIm)
        fft(oddRe, oddIm)
        for (k in 0 until half) {
            val c = cos(PI * k / half)
            val s = -sin(PI * k / half)
            val tr = c * oddRe[k] - s * oddIm[k]
            val ti = c * oddIm[k] + s * oddRe[k]
            re[k] = evenRe[k] + tr
            im[k] = evenIm[k] + ti
            re[k + half] = evenRe[k] - tr
            im[k + half] = evenIm[k] - ti
        }
    }
}
