/*
 * Draws the detected pitch as a large readout on a tinted band: the whole part ends just left of a
 * central dot, two-digit hundredths follow it, and a smaller "Hz" comes last. When
 * MainActivity.isMicEnabled is false it draws a red band with a centred message instead.
 * onSizeChanged turns the view size into text sizes and x/y positions held in fields. setFrequency
 * stores the value, re-measures the whole part to place it, and invalidates, while dispatchDraw
 * only reads these fields. A single Paint serves every text, so each measure or draw sets its text
 * size first.
 */
package com.t4a.guitartuner.views.tuner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.View
import com.t4a.guitartuner.MainActivity
import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.color
import com.t4a.guitartuner.utils.round
import timber.log.Timber
import kotlin.math.roundToInt

class FrequencyView : View {
    private val dejaVuFont: Typeface

    /**
     * The last value passed to setFrequency; while it is 0.0 only the band is drawn, with no
     * digits.
     */
    private var frequency = 0.0
    private var chromaticMode = false
    /**
     * When true, the band takes the green-range colour, which outranks chromaticMode in
     * dispatchDraw.
     */
    private var greenRange = false

    private val bgRect: Rect
    private val textBoundRect: Rect

    private val bgPaint: Paint
    private val textPaint: Paint

    /**
     * These are starting sizes only; onSizeChanged replaces all three with 60%, 42% and 30% of the
     * view height.
     */
    private var textSizeBig = 120f
    private var textSizeSmall = 60f
    private var textSizeMedium = 80f

    /**
     * Pixel positions, all set in onSizeChanged except textBeforePos, which depends on how many
     * digits the value has and is set in setFrequency.
     */
    private var textDotPos: Float = 0f
    private var textAfterPos: Float = 0f
    private var textBeforePos: Float = 0f
    private var textHzPos: Float = 0f
    private var textBaseline: Float = 0f
    private var textMargin: Float = 0f
    private var textErrorDisabledXPos: Float = 0f
    private var textErrorDisabledYPos: Float = 0f

    /**
     * The three constructors run the same setup; the bgPaint colour set here is replaced on every
     * draw.
     */
    constructor(context: Context) : super(context) {
        dejaVuFont = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")

        bgRect = Rect()
        textBoundRect = Rect()

        bgPaint = Paint()
        textPaint = Paint()

        setWillNotDraw(false)
        Timber.d("FrequencyView loaded")

        bgPaint.color = ColorUtils.setAlphaComponent(color(R.color.tuner_black), 140)

        textPaint.isFakeBoldText = false
        textPaint.typeface = dejaVuFont
        textPaint.textSize = textSizeBig
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = color(R.color.white)
    }

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {

        dejaVuFont = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")

        bgRect = Rect()
        textBoundRect = Rect()

        bgPaint = Paint()
        textPaint = Paint()

        setWillNotDraw(false)
        Timber.d("FrequencyView loaded")

        bgPaint.color = ColorUtils.setAlphaComponent(color(R.color.tuner_black), 140)

        textPaint.isFakeBoldText = false
        textPaint.typeface = dejaVuFont
        textPaint.textSize = textSizeBig
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = color(R.color.white)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {

        dejaVuFont = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")

        bgRect = Rect()
        textBoundRect = Rect()

        bgPaint = Paint()
        textPaint = Paint()

        setWillNotDraw(false)
        Timber.d("FrequencyView loaded")

        bgPaint.color = ColorUtils.setAlphaComponent(color(R.color.tuner_black), 140)

        textPaint.isFakeBoldText = false
        textPaint.typeface = dejaVuFont
        textPaint.textSize = textSizeBig
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = color(R.color.white)
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        Timber.d("FrequencyView sized " + this.width + " / " + this.height)

        bgRect.set(0, 0, width, height)

        // Example: a height of 200 gives text sizes 120, 84 and 60.
        textSizeBig = height * 0.6f
        textSizeMedium = textSizeBig * 0.7f
        textSizeSmall = textSizeBig * 0.5f

        textPaint.textSize = textSizeBig
        textPaint.getTextBounds("8", 0, 1, textBoundRect)

        // Centres an "8" vertically: with height 200 and a glyph 86 high, the baseline is 200 - 57
        // = 143.
        textBaseline = height - (height - textBoundRect.height()) / 2.toFloat()

        // The dot's left edge sits at the horizontal centre, and every other part is placed
        // relative to it.
        textDotPos = width / 2.toFloat()
        textPaint.getTextBounds(".", 0, 1, textBoundRect)

        // The gap between parts is 1.5 dot widths, so the hundredths start one dot width plus this
        // gap right of textDotPos.
        textMargin = textBoundRect.width() * 1.5f
        textAfterPos = textDotPos + textBoundRect.width() + textMargin

        textPaint.textSize = textSizeMedium
        textPaint.getTextBounds("88", 0, 2, textBoundRect)
        // Measuring "88" keeps "Hz" at a fixed place whatever two digits are shown.
        textHzPos = textAfterPos + textBoundRect.width() + textMargin

        // The mic-disabled message is measured at the small size and centred; its y is a baseline
        // half a text height below the middle.
        textPaint.textSize = textSizeSmall
        textPaint.getTextBounds(
            resources.getString(R.string.tuner_mic_disabled),
            0,
            resources.getString(R.string.tuner_mic_disabled).length,
            textBoundRect
        )
        textErrorDisabledXPos = width / 2.toFloat() - textBoundRect.width() / 2.toFloat()
        textErrorDisabledYPos = height / 2.toFloat() + textBoundRect.height() / 2.toFloat()

        // Places the whole part for the new size; setFrequency also redraws.
        setFrequency(frequency)
    }

    override fun dispatchDraw(canvas: Canvas) {

        // The flag is read on each draw, and it selects between the readout and the red message
        // band.
        if (MainActivity.isMicEnabled) {
            // The band colour is chosen on each draw: greenRange first, then chromaticMode, else
            // the dark tint.
            bgPaint.color = if (greenRange) {
                color(R.color.green_range)
            } else if (chromaticMode) {
                color(R.color.additional_info_background)
            } else {
                color(R.color.tuner_black, 140)
            }
            canvas.drawRect(bgRect, bgPaint)

            Timber.d("dispatchDraw")

            if (frequency != 0.0) {
                var beforeFreqPoint = frequency.toInt()

                // Example: 82.41 gives beforeFreqPoint 82 and afterFreqPoint 41, and "%02d" below
                // turns 7 into "07".
                var afterFreqPoint = ((frequency - frequency.toInt()).round(2) * 100).roundToInt()
                // A fraction like 0.999 rounds to 100 hundredths and carries into the whole part
                if (afterFreqPoint >= 100) {
                    afterFreqPoint = 0
                    beforeFreqPoint++
                }
                // A negative frequency leaves a negative fraction, which is clamped so the
                // hundredths show 00.
                if (afterFreqPoint < 0) {
                    afterFreqPoint = 0
                }

                textPaint.textSize = textSizeBig
                canvas.drawText(".", textDotPos, textBaseline, textPaint)

                // textBeforePos is recomputed in setFrequency and on each resize, from the
                // textDotPos and textMargin of the last resize.
                canvas.drawText(beforeFreqPoint.toString(), textBeforePos, textBaseline, textPaint)

                textPaint.textSize = textSizeMedium
                canvas.drawText(
                    "%02d".format(afterFreqPoint), textAfterPos, textBaseline,
                    textPaint
                )

                textPaint.textSize = textSizeSmall
                canvas.drawText("Hz", textHzPos, textBaseline, textPaint)
            }
        } else {
            bgPaint.color = color(R.color.tuner_red)
            canvas.drawRect(bgRect, bgPaint)

            textPaint.textSize = textSizeSmall
            canvas.drawText(
                resources.getString(R.string.tuner_mic_disabled),
                textErrorDisabledXPos,
                textErrorDisabledYPos,
                textPaint
            )
        }
    }


    /**
     * The whole part is right-aligned to textDotPos and textMargin, so it is placed correctly only
     * after onSizeChanged has set them, which is why onSizeChanged calls this again.
     */
    fun setFrequency(f: Double) {
        Timber.d("setFrequency : $f")
        this.frequency = f
        textPaint.textSize = textSizeBig
        // The digits are measured from the value after round(2) and truncation; for example, 82.41
        // measures "82".
        textPaint.getTextBounds(frequency.round(2).toInt().toString(), 0, frequency.round(2).toInt().toString().length, textBoundRect)
        // Because text is left-aligned, starting here puts the right edge of the whole part
        // textMargin left of the dot.
        textBeforePos = textDotPos - textBoundRect.width() - textMargin

        invalidate()
    }

    /**
     * This setter and setChromaticMode only store the flag and invalidate; the colour is applied
     * in dispatchDraw.
     */
    fun setGreenRange(b: Boolean) {
        this.greenRange = b
        invalidate()
    }

    fun setChromaticMode(b: Boolean) {
        chromaticMode = b
        invalidate()
    }


}
