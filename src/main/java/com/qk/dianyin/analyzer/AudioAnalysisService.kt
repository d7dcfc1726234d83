/*
 * Captures other apps' media playback as 44.1 kHz mono 16-bit PCM from a foreground service and
 * broadcasts a running analysis of it to this package. onStartCommand turns the projection grant
 * in the start intent into an AudioRecord, and a worker thread passes each 0.1 s block to analyze
 * until onDestroy clears running. analyze keeps onset history, the previous frame's energy and
 * pitch-class totals across blocks, so results build up over time.
 */
package com.qk.dianyin.analyzer

import android.app.*
import android.content.Intent
import android.media.*
import android.media.projection.*
import kotlin.concurrent.thread
import kotlin.math.*

// Krumhansl-Kessler key profiles, centred and of unit length to rank by correlation.
private val PROFILES = listOf(
    listOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88),
    listOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)
).map { profile -> profile.map { it - profile.average() }.let { centred -> centred.map { it / sqrt(centred.sumOf { it * it }) } } }

class AudioAnalysisService : Service() {
    private var projection: MediaProjection? = null
    @Volatile private var running = false
    /**
     * Energy per pitch class (0 = C to 11 = B), summed over every block since the service was
     * created and never reset, so the key reflects all audio heard so far.
     */
    private val chroma = DoubleArray(12)
    private val onsets = ArrayList<Double>()
    private var lastEnergy = 0.0

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is not STOP, so it reaches intent!! below, and the exception is caught
        // like any other start failure.
        if (intent?.action == "com.qk.dianyin.analyzer.STOP") stopSelf() else try {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel("analysis", "分析", NotificationManager.IMPORTANCE_LOW))
            startForeground(1, Notification.Builder(this, "analysis").setSmallIcon(R.drawable.ic_dianyin).build())
            val media = getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(intent!!.getIntExtra("result_code", 0), intent.getParcelableExtra("result_data")!!)!!
            projection = media
            val format = AudioFormat.Builder().setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
            val capture = AudioPlaybackCaptureConfiguration.Builder(media).addMatchingUsage(AudioAttributes.USAGE_MEDIA).build()
            val record = AudioRecord.Builder().setAudioFormat(format).setAudioPlaybackCaptureConfig(capture).build()
            record.startRecording()
            running = true
            thread {
                val block = ShortArray(4410)
                while (running) {
                    val n = record.read(block, 0, block.size)
                    // A negative read is an error code and ends the loop; copyOf(n) keeps a short
                    // read from carrying old samples from the previous block.
                    if (n < 0) break
                    if (n > 0) analyze(block.copyOf(n))
                }
                record.release()
            }
        } catch (e: Exception) {
            sendBroadcast(Intent("com.qk.dianyin.analyzer.ANALYSIS_ERROR").setPackage(packageName).putExtra("error", "无法捕获系统播放音频"))
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        projection?.stop()
    }

    internal fun analyze(block: ShortArray) {
        // Onsets: rises in energy between 10 ms frames, over 6 s.
        for (frame in block.asList().chunked(441)) {
            val energy = frame.sumOf { it * it.toDouble() }
            onsets += max(0.0, energy - lastEnergy)
            lastEnergy = energy
        }
        while (onsets.size > 600) onsets.removeAt(0)
        // Tempo: the lag from 60 to 180 BPM at which the onsets correlate most.
        val tempo = (34..100).associateWith { lag -> (lag until onsets.size).sumOf { onsets[it] * onsets[it - lag] } }
            .maxBy { it.value }
        // Semitones G1 to F#9; C3 to B6 add to the pitch classes once one is heard.
        val notes = (31..126).map { level(block, 440 * 2.0.pow((it - 69) / 12.0)) }
        // Chroma grows only when some semitone exceeds 0.001 of full scale; MIDI note m sits at
        // index m − 31 in notes.
        if (notes.max() > 1e-3) for (note in 48..95) chroma[note % 12] += notes[note - 31].pow(2)
        // Candidates 0–11 are major keys and 12–23 minor keys on tonic candidate % 12; the +24
        // keeps the index non-negative, e.g. candidate 14 (D minor) weighs pitch class 2 by
        // profile entry 0.
        val key = (0..23).maxBy { candidate -> (0..11).sumOf { chroma[it] * PROFILES[candidate / 12][(it - candidate + 24) % 12] } }
        // 32 bands of three semitones, each from -60 dB (0) to full scale (1).
        val spectrum = FloatArray(32) { (1 + log10(notes.subList(3 * it, 3 * it + 3).max()) / 3).coerceIn(0.0, 1.0).toFloat() }
        // A lag of L frames gives 6000 / L BPM, e.g. 50 → 120 and 34 → 176; with no energy rise
        // every sum is 0 and bpm is 0. Band values: amplitude 0.1 → about 0.67.
        val update = Intent("com.qk.dianyin.analyzer.ANALYSIS_UPDATE").setPackage(packageName).putExtra("spectrum", spectrum)
            .putExtra("bpm", if (tempo.value > 0) (6000.0 / tempo.key).roundToInt() else 0)
        if (chroma.max() > 0) {
            update.putExtra("key", "C C# D D# E F F# G G# A A# B".split(" ")[key % 12]).putExtra("scale", if (key < 12) "大调" else "小调")
        }
        sendBroadcast(update)
    }

    // Amplitude of one frequency, 1 at full scale (Goertzel).
    private fun level(block: ShortArray, hertz: Double): Double {
        val c = 2 * cos(2 * PI * hertz / 44100)
        var s1 = 0.0
        var s2 = 0.0
        for (sample in block) s1 = (sample + c * s1 - s2).also { s2 = s1 }
        // For a sine of amplitude A at this exact frequency the magnitude is about A·N/2, so this
        // returns A as a fraction of 32768, e.g. 8000 → about 0.24.
        return sqrt(s1 * s1 + s2 * s2 - c * s1 * s2) * 2 / block.size / 32768
    }
}
