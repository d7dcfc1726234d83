/*
 * Draws each band level as a bar rising from the bottom to level × height, in 32 equal columns
 * with a 1 px gap between them.
 */
package com.qk.dianyin.analyzer

import android.content.Context
import android.graphics.*
import android.util.AttributeSet
import android.view.View

class SpectrumView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint()
    private var bands = FloatArray(32)

    fun setSpectrum(levels: FloatArray) {
        bands = levels
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val barWidth = width / 32f
        bands.forEachIndexed { i, level -> canvas.drawRect(i * barWidth, height * (1 - level), (i + 1) * barWidth - 1, height.toFloat(), paint) }
    }
}
