/*
 * Draws the tuner's foreground: the target note and its frequency at the top, optional
 * neighbouring-semitone notes and frequencies in the corners, and a needle bitmap rotated about a
 * pivot on the baseline at topHeight. onSizeChanged turns the view width into text sizes, text
 * baselines and the needle's scale and placement, and dispatchDraw only reads those values.
 * setCents turns a pitch offset into the needle angle. updateTargets rebuilds the label strings
 * from a note name and the reference tuning in Preferences. Each ends with invalidate, so the next
 * draw uses the new state.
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
import com.t4a.guitartuner.utils.Preferences
import com.t4a.guitartuner.utils.color
import com.t4a.guitartuner.utils.font
import com.t4a.guitartuner.utils.nextSemitoneFrequency
import com.t4a.guitartuner.utils.nextSemitoneNoteExtended
import com.t4a.guitartuner.utils.getNoteFrequency
import com.t4a.guitartuner.utils.previousSemitoneFrequency
import com.t4a.guitartuner.utils.previousSemitoneNoteExtended
import com.t4a.guitartuner.utils.round

import timber.log.Timber

class ModernForegroundView : View {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle){
        // Property initializers, including dejaVuFont and the needle bitmap, run before this body,
        // so the font is ready when the paints below are set up. Preferences are read only here;
        // later changes to the corner-label setting arrive through setAdditionalInfo.
        preferences = Preferences.getInstance(context)

        additionalInfo = preferences.isAdditionalInfo

        antiAliasPaint.isAntiAlias = true

        notePaint.isFakeBoldText = false
        notePaint.typeface = dejaVuFont
        notePaint.textAlign = Paint.Align.CENTER
        notePaint.color = color(R.color.white)

        targetNotePaint.isFakeBoldText = true
        targetNotePaint.typeface = dejaVuFont
        targetNotePaint.textAlign = Paint.Align.CENTER
        targetNotePaint.color = color(R.color.white)

        additionalFrequencyPaint.isFakeBoldText = false
        additionalFrequencyPaint.typeface = dejaVuFont
        additionalFrequencyPaint.textAlign = Paint.Align.CENTER
        additionalFrequencyPaint.color = color(R.color.white)

        additionalNotePaint.isFakeBoldText = false
        additionalNotePaint.typeface = dejaVuFont
        additionalNotePaint.textAlign = Paint.Align.LEFT
        additionalNotePaint.color = color(R.color.white)

        targetFrequencyPaint.isFakeBoldText = true
        targetFrequencyPaint.typeface = dejaVuFont
        targetFrequencyPaint.textAlign = Paint.Align.CENTER
        targetFrequencyPaint.color = color(R.color.white)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // All sizes are derived from the width; e.g. width 800 gives topHeight 500, note text of
        // 40 px and the smaller labels at 30 px.
        topHeight = 0.625f * width

        notePaint.textSize = 0.05f * w
        targetNotePaint.textSize = notePaint.textSize

        additionalFrequencyPaint.textSize = notePaint.textSize * 0.75f
        additionalNotePaint.textSize = notePaint.textSize * 0.75f
        targetFrequencyPaint.textSize = notePaint.textSize * 0.75f

        val needleHeight = 0.99f * width / 2f * 1.16f
        val needleWidth = (needleHeight / 352f * 56f) / 2f
        needleLeft = width / 2f - needleWidth
        needleRight = width / 2f + needleWidth
        needleTop = topHeight - needleHeight + needleHeight / 12.5f
        needleBottom = topHeight + needleHeight / 12.5f

        needleOriginX = width / 2f
        needleOriginY = topHeight
        // The bitmap is scaled so its height becomes 1.17 times half the width. The offsets below
        // put the horizontally centred point that sits needleYOffset above the bitmap's bottom
        // edge exactly on (width / 2, topHeight): needleYCenter + needleYRotateOffset = topHeight
        // - scaledHeight + yOffset + scaledHeight - yOffset = topHeight.
        needleScale = (width / 2f / needle.height) * 1.17f
        needleXOffset = (needle.width / 2f) * needleScale
        needleXCenter = width / 2f - needleXOffset
        needleYOffset = (needle.height / 12.5f) * needleScale
        needleYRotateOffset = (needle.height * needleScale - needleYOffset)
        needleYCenter = topHeight - needle.height * needleScale + needleYOffset

        // This baseline is measured from the note held at resize time; updateTargets does not
        // recompute it.
        targetNotePaint.getTextBounds(targetNote, 0, targetNote.length, textBoundRect)
        targetNoteX = width / 2f
        targetNoteY = topHeight - width / 2f + textBoundRect.height() * 1.8f

        targetFrequencyPaint.getTextBounds("8", 0, 1, textBoundRect)
        // Centres a digit vertically in a band 0.1 × topHeight tall at the top edge; with
        // topHeight 500 and a 20 px glyph, (50 - 20) / 2 + 20 = 35.
        targetFrequencyY = (0.1f * topHeight - textBoundRect.height()) / 2f + textBoundRect.height()

        additionalFrequencyPaint.getTextBounds("8", 0, 1, textBoundRect)
        additionalFrequencyY = (0.1f * topHeight - textBoundRect.height()) / 2f + textBoundRect.height()

        additionalNotePaint.getTextBounds("/", 0, 1, textBoundRect)
        // Mirror of the top band: the baseline is placed so the glyph is centred in a band of the
        // same height that ends at topHeight.
        additionalNoteY = topHeight - (0.1f * topHeight - textBoundRect.height()) / 2f
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Draw target note at top center
        canvas.drawText(targetNote, targetNoteX, targetNoteY, targetNotePaint)

        // Draw frequency at top left and top right
        if (additionalInfo) {
            // The alignment is set before each draw because the left and right labels share one
            // paint. LEFT starts the text at 1 % of the width and RIGHT ends it at 99 %.
            additionalFrequencyPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(targetLowFrequency, width * 0.01f, additionalFrequencyY, additionalFrequencyPaint)

            additionalFrequencyPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(targetHighFrequency, width * 0.99f, additionalFrequencyY, additionalFrequencyPaint)

            // Draw note at bottom left and bottom right
            additionalNotePaint.textAlign = Paint.Align.LEFT
            canvas.drawText(targetLowNote, width * 0.01f, additionalNoteY, additionalNotePaint)

            additionalNotePaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(targetHighNote, width * 0.99f, additionalNoteY, additionalNotePaint)
        }

        // Draw frequency at top center
        canvas.drawText(targetFrequency, width * 0.5f, targetFrequencyY, targetFrequencyPaint)


        // Draw needle
        needleMatrix.reset()
        // Order matters: scale first, then rotate about the pivot given in scaled bitmap
        // coordinates, then translate so that pivot lands on the baseline centre. Swapping the
        // steps would move the pivot off the needle's base.
        needleMatrix.postScale(needleScale, needleScale)
        needleMatrix.postRotate(angle.toFloat(), needleXOffset, needleYRotateOffset)
        needleMatrix.postTranslate(needleXCenter, needleYCenter)
        canvas.drawBitmap(needle, needleMatrix, antiAliasPaint)
    }

    /**
     * Set current detected frequency value
     *
     * @param newFrequency New frequency value
     */
    fun setFrequency(newFrequency: Double) {
        this.frequency = newFrequency
    }

    /**
     * Set cents value
     *
     * @param newCents New cents value
     */
    fun setCents(newCents: Double) {
        this.cents = newCents
        // The angle is 0.6 degrees per cent, so ±100 cents reaches ±60°; e.g. 30 cents gives 18°,
        // while 150 cents gives 90° and is clamped to 60. Positive angles turn the needle
        // clockwise on screen.
        this.angle = cents * 60.0 / 100.0

        if (angle > 60) {
            angle = 60.0
        }

        if (angle < -60) {
            angle = -60.0
        }

        // dispatchDraw reads only the angle, so this invalidate is what moves the needle.
        invalidate()

        Timber.d(cents.toString() + " => " + angle)
    }

    /**
     * With a null note the targets stay unchanged and the view is only redrawn. Otherwise the
     * neighbour notes come from the note name, and the three frequencies come from
     * getNoteFrequency with the current reference tuning, each passed through round(2) before it
     * becomes a label.
     */
    fun updateTargets(note: String? = null) {
        note?.let {
            targetNote = note
            targetLowNote = previousSemitoneNoteExtended(targetNote)
            targetHighNote = nextSemitoneNoteExtended(targetNote)

            val currentFrequency = getNoteFrequency(targetNote, preferences.referenceTuning)
            targetFrequency = currentFrequency.round(2).toString()
            targetLowFrequency = previousSemitoneFrequency(currentFrequency).round(2).toString()
            targetHighFrequency = nextSemitoneFrequency(currentFrequency).round(2).toString()
        }

        invalidate()
    }

    /**
     * Changes only the flag held by this view; this method does not write it back to Preferences.
     */
    fun setAdditionalInfo(checked: Boolean) {
        this.additionalInfo = checked
        invalidate()
    }

    // Attributes
    private val preferences: Preferences
    private val textBoundRect = Rect()

    private var frequency = 0.0
    private var cents = 0.0
    /**
     * Needle rotation in degrees, kept within -60..60 by setCents.
     */
    private var angle = 0.0
    private var topHeight = 0f
    private var needleLeft = 0f
    private var needleRight = 0f
    private var needleTop = 0f
    private var needleBottom = 0f
    private var needleXOffset = 0f
    private var needleXCenter = 0f
    private var needleYOffset = 0f
    private var needleYRotateOffset = 0f
    private var needleYCenter = 0f
    private var needleScale = 0f
    private var needleOriginX = 0f
    private var needleOriginY = 0f
    private var targetNoteX = 0f
    private var targetNoteY = 0f
    private var targetFrequencyY = 0f
    private var additionalFrequencyY = 0f
    private var additionalNoteY = 0f
    /**
     * These labels are shown until the first updateTargets call; they are fixed strings and are
     * not derived from the reference tuning.
     */
    private var targetNote = "A"
    private var targetLowNote = "G♯4"
    private var targetHighNote = "A♯4"
    private var targetFrequency = "440.00"
    private var targetLowFrequency = "415.30"
    private var targetHighFrequency = "466.16"
    /**
     * Decoded once when the view is created; its pixel width and height drive all the needle
     * geometry in onSizeChanged.
     */
    private var needle: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.arrow)
    private val notePaint = Paint()
    private val targetNotePaint = Paint()
    private val antiAliasPaint = Paint()
    private var needleMatrix = Matrix()
    private val additionalFrequencyPaint = Paint()
    private val additionalNotePaint = Paint()
    private val targetFrequencyPaint = Paint()
    private val dejaVuFont: Typeface = font("DejaVuSans.ttf")
    private var additionalInfo = false
}
