/*
 * Draws the tuner's foreground over a view: the target note name, its frequency, optionally the
 * neighbouring semitone notes and frequencies, and a needle bitmap rotated by the pitch deviation.
 * onSizeChanged turns the view size into text sizes, baselines and needle scale and pivot values,
 * and dispatchDraw reuses them on every frame, so drawing relies on a size having been set first.
 * setCents maps cents to a clamped needle angle. updateTargets rebuilds the note and frequency
 * strings from the utils helpers and the preference reference tuning, and both calls then request
 * a redraw.
 */
package com.t4a.guitartuner.views.tuner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.color
import com.t4a.guitartuner.utils.font
import com.t4a.guitartuner.utils.nextSemitoneFrequency
import com.t4a.guitartuner.utils.nextSemitoneNoteExtended
import com.t4a.guitartuner.utils.getNoteFrequency
import com.t4a.guitartuner.utils.previousSemitoneFrequency
import com.t4a.guitartuner.utils.previousSemitoneNoteExtended
import com.t4a.guitartuner.utils.round
import com.t4a.guitartuner.utils.Preferences

import timber.log.Timber

class NewModernForegroundView : View {

    private lateinit var preferences: Preferences
    private val textBoundRect = Rect()
    private var topHeight = 0f
    private var angle = 0.0
    private var cents = 0.0
    private var topMargin = 0f
    /**
     * These defaults are what gets drawn until updateTargets is called with a non-null note.
     */
    private var targetNote = "A"
    private var targetLowNote = "G♯4"
    private var targetHighNote = "A♯4"
    private var targetFrequency = "440.00"
    private var targetLowFrequency = "415.30"
    private var targetHighFrequency = "466.16"
    private lateinit var needle: Bitmap

    private var needleBottom = 0f
    private var needleTop = 0f
    private var needleRight = 0f
    private var needleLeft = 0f
    private var needleOriginX = 0f
    private var needleOriginY = 0f
    private var needleScale = 0f
    private var needleYOffset = 0f
    private var needleYRotateOffset = 0f
    private var needleYCenter = 0f
    private var needleXOffset = 0f
    private var needleXCenter = 0f
    private val notePaint = Paint()
    private val targetNotePaint = Paint()
    private val antiAliasPaint = Paint()
    private var needleMatrix = Matrix()

    private var targetNoteX = 0f
    private var targetNoteY = 0f
    private var targetFrequencyY = 0f
    private val additionalFrequencyPaint = Paint()
    private val additionalNotePaint = Paint()
    private val targetFrequencyPaint = Paint()
    private var additionalFrequencyY = 0f
    private var additionalNoteY = 0f
    private var frequency = 0.0
    private lateinit var dejaVuFont: Typeface

    private var additionalInfo = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Both shorter constructors delegate here, so every instance reads preferences, decodes the
     * needle bitmap and loads the font exactly once; the initial additionalInfo comes from
     * preferences, and setAdditionalInfo can change it later.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        preferences = Preferences.getInstance(context)

        needle = BitmapFactory.decodeResource(resources, R.drawable.arrow)
        dejaVuFont = font(this, "DejaVuSans.ttf")
        additionalInfo = preferences.isAdditionalInfo

        antiAliasPaint.isAntiAlias = true

        notePaint.isFakeBoldText = false
        notePaint.typeface = dejaVuFont
        notePaint.textAlign = Paint.Align.CENTER
        notePaint.color = color(this, R.color.white)

        targetNotePaint.isFakeBoldText = true
        targetNotePaint.typeface = dejaVuFont
        targetNotePaint.textAlign = Paint.Align.CENTER
        targetNotePaint.color = color(this, R.color.white)

        additionalFrequencyPaint.isFakeBoldText = false
        additionalFrequencyPaint.typeface = dejaVuFont
        additionalFrequencyPaint.textAlign = Paint.Align.CENTER
        additionalFrequencyPaint.color = color(this, R.color.white)

        additionalNotePaint.isFakeBoldText = false
        additionalNotePaint.typeface = dejaVuFont
        additionalNotePaint.textAlign = Paint.Align.LEFT
        additionalNotePaint.color = color(this, R.color.white)

        targetFrequencyPaint.isFakeBoldText = true
        targetFrequencyPaint.typeface = dejaVuFont
        targetFrequencyPaint.textAlign = Paint.Align.CENTER
        targetFrequencyPaint.color = color(this, R.color.white)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The needle pivot sits at half the view height; topMargin comes out equal to topHeight
        // and is only logged here.
        topHeight = height.toFloat() * 0.5f
        topMargin = height - topHeight

        Timber.d( "UIRefactor : NewModernForegroundView width: ${width}, height: ${topHeight}, topMargin: ${topMargin}")

        // set text drawText size
        notePaint.textSize = w * 0.05f
        // All text scales with width: for w = 1000 the note is 50 px and the other three paints
        // are 37.5 px.
        targetNotePaint.textSize = notePaint.textSize
        additionalFrequencyPaint.textSize = notePaint.textSize * 0.75f
        additionalNotePaint.textSize = notePaint.textSize * 0.75f
        targetFrequencyPaint.textSize = notePaint.textSize * 0.75f

        // set needle (pos & scale)
        val fullNeedleSpan = w / 2f * 1.16f * 0.99f
        val needleHalfSpan = w / 2f

        // Scales the bitmap so its height becomes 1.17 times half the width; for w = 1000 and a
        // 200 px tall bitmap the scale is 500 / 200 * 1.17 = 2.925, giving a 585 px needle.
        val bitmapNeedleScale = needleHalfSpan / needle.height * 1.17f

        needleLeft = w / 2f - fullNeedleSpan / 352 * 56 / 2f
        needleRight = w / 2f + fullNeedleSpan / 352 * 56 / 2f

        needleBottom = topHeight + fullNeedleSpan / 12.5f
        needleTop = topHeight - fullNeedleSpan + fullNeedleSpan / 12.5f
        needleOriginX = w / 2f
        needleOriginY = topHeight

        // scale to match horizontal fullNeedleSpan pixels
        needleScale = bitmapNeedleScale
        // The pivot lies at the horizontal centre of the scaled bitmap and at 1/12.5 of its height
        // above the bottom. The translate below adds needleXCenter + needleXOffset = w / 2 and
        // needleYCenter + needleYRotateOffset = topHeight, so the pivot lands at (w / 2,
        // topHeight), the same point as needleOriginX/Y. With the 585 px example, the offset is
        // 46.8 and the rotate offset is 538.2.
        needleXOffset = needle.width / 2f * needleScale
        needleXCenter = w / 2f - needleXOffset
        needleYOffset = needle.height / 12.5f * needleScale
        needleYRotateOffset = needle.height * needleScale - needleYOffset
        needleYCenter = topHeight - (needle.height * needleScale) + needleYOffset

        // compute target note drawText offset from top
        targetNotePaint.getTextBounds(targetNote, 0, targetNote.length, textBoundRect)
        targetNoteX = w / 2f
        // The baseline sits just below the top of a circle of radius w / 2 around the pivot,
        // pushed down by 1.8 times the glyph height.
        targetNoteY = topHeight - w / 2f + textBoundRect.height() * 1.8f

        // compute actual frequencies drawText offsets from top
        targetFrequencyPaint.getTextBounds("8", 0, 1, textBoundRect)
        // Centres a digit's height inside a band that is 10% of topHeight deep at the top. For
        // topHeight 500 and a 27 px digit: (50 - 27) / 2 + 27 = 38.5.
        targetFrequencyY =
            (topHeight * 0.1f - textBoundRect.height()) / 2 + textBoundRect.height()

        // compute lower & higher neighbour targets offsets
        additionalFrequencyPaint.getTextBounds("8", 0, 1, textBoundRect)
        additionalFrequencyY =
            (topHeight * 0.1f - textBoundRect.height()) / 2 + textBoundRect.height()
        additionalNotePaint.getTextBounds("/", 0, 1, textBoundRect)
        // Mirrors the band at the bottom of the upper half, so the neighbour note names sit just
        // above the pivot line.
        additionalNoteY = topHeight - (topHeight * 0.1f - textBoundRect.height()) / 2
    }

    /**
     * Text is drawn first and the needle last, so the needle covers any text it overlaps.
     */
    override fun dispatchDraw(canvas: Canvas) {
        canvas.drawText(targetNote, targetNoteX, targetNoteY, targetNotePaint)

        if (additionalInfo) {
            // A single paint serves both sides, so its alignment is switched before each call:
            // left-aligned at 1% of the width and right-aligned at 99%.
            additionalFrequencyPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(
                targetLowFrequency,
                width * 0.01f,
                additionalFrequencyY,
                additionalFrequencyPaint
            )
            additionalFrequencyPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(
                targetHighFrequency,
                width * 0.99f,
                additionalFrequencyY,
                additionalFrequencyPaint
            )
            additionalNotePaint.textAlign = Paint.Align.LEFT
            canvas.drawText(targetLowNote, width * 0.01f, additionalNoteY, additionalNotePaint)
            additionalNotePaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(targetHighNote, width * 0.99f, additionalNoteY, additionalNotePaint)
        }
        canvas.drawText(
            targetFrequency,
            width * 0.5f,
            targetFrequencyY,
            targetFrequencyPaint
        )

        // Reset so that transforms don't pile up across frames. The order is: scale to size,
        // rotate about the pivot in scaled coordinates, then move the pivot onto (w / 2,
        // topHeight).
        needleMatrix.reset()
        needleMatrix.postScale(needleScale, needleScale)
        needleMatrix.postRotate(angle.toFloat(), needleXOffset, needleYRotateOffset)
        needleMatrix.postTranslate(needleXCenter, needleYCenter)
        canvas.drawBitmap(needle, needleMatrix, antiAliasPaint)
    }

    // param frequency Hz
    fun setFrequency(freq: Double) {
        this.frequency = freq
    }

    // param cent value
    fun setCents(c: Double) {
        this.cents = c
        // 100 cents map to 60 degrees: 25 cents gives 15°, and 150 cents gives 90°, which is
        // clamped to 60°, so the needle stays within ±60°.
        this.angle = this.cents * 60.0 / 100.0 // value in degrees

        if (this.angle > 60.0)
            this.angle = 60.0
        if (this.angle < -60.0)
            this.angle = -60.0
        invalidate()
        Timber.d("${this.cents} => ${this.angle}")
    }

    fun updateTargets(note: String? = null) {
        // A null note keeps all the current targets but still triggers a redraw.
        note?.let { n ->
            targetNote = n
            targetLowNote = previousSemitoneNoteExtended(targetNote)
            targetHighNote = nextSemitoneNoteExtended(targetNote)
            // The reference tuning is read on every call. The neighbour frequencies are derived
            // from the unrounded value and each is rounded to two decimals separately.
            val targetFreq: Double = getNoteFrequency(targetNote, preferences.referenceTuning)
            targetFrequency = round(targetFreq, 2).toString()
            targetLowFrequency = round(previousSemitoneFrequency(targetFreq), 2).toString()
            targetHighFrequency = round(nextSemitoneFrequency(targetFreq), 2).toString()
        }
        invalidate()
    }

    /**
     * Shows or hides the neighbour notes and frequencies on the next draw.
     */
    fun setAdditionalInfo(additionalInfo: Boolean) {
        this.additionalInfo = additionalInfo
        invalidate()
    }
}
