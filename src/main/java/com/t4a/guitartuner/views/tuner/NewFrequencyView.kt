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

import kotlin.math.roundToInt

import timber.log.Timber

/**
 * Shows the detected frequency in a band along the bottom of the view, with the decimal point
 * fixed at the horizontal center. When the microphone is off, it shows a red band with a message
 * instead.
 */
class NewFrequencyView : View {
    // Number views
    private var frequency = 0.0

    private val dejaVuFont: Typeface = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")
    private val bgRect = Rect()
    private val textBoundRect = Rect()

    private val bgPaint = Paint()
    private val textPaint = Paint()

    private var textDotPos : Float = 0.0f
    private var textBaseline : Float = 0.0f
    private var textBeforePos : Float = 0.0f
    private var textAfterPos : Float = 0.0f
    private var textHzPos : Float = 0.0f
    private var textErrorDisabledXPos : Float = 0.0f
    private var textErrorDisabledYPos : Float = 0.0f

    private var textSizeBig : Float = 120f
    private var textSizeMedium : Float = 80f
    private var textSizeSmall : Float = 60f
    private var textMargin : Float = 0.0f


    // "Calculations"
    private var viewHeight = 0
    private var topMargin = 0

    private var greenRange : Boolean = false
    private var chromaticMode : Boolean = false

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    init {
        // Clears the will-not-draw flag so draw passes run and reach the dispatchDraw override
        // below.
        setWillNotDraw(false)
        Timber.d("FrequencyView loaded")

        // Background
        bgPaint.color = ColorUtils.setAlphaComponent(color(R.color.tuner_black), 140)

        textPaint.isFakeBoldText = false
        textPaint.typeface = dejaVuFont
        textPaint.textSize = textSizeBig
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = color(R.color.white)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Set the view height to 18% of the lower half of the parent view
        // to avoid interfering in the ModernBackgroundView
        viewHeight = ((height - (height * 0.5)) * 0.18).roundToInt()
        topMargin = height - viewHeight
        Timber.d("UIRefactor : NewFrequencyView width: $width, height: $viewHeight, topMargin: $topMargin")
        // The band covers the full width and only the bottom viewHeight pixels.
        bgRect.set(0, height - viewHeight, width, height)

        // With viewHeight 90 the sizes are 63, 44.1 and 31.5.
        textSizeBig = viewHeight * 0.7f

        textSizeMedium = textSizeBig * 0.7f
        textSizeSmall  = textSizeBig * 0.5f

        // Precalculate some values from textsize
        textPaint.textSize=textSizeBig
        // Get the baseline to center the text in the middle of the view. For this we use 8 as
        // digits have a common height
        textPaint.getTextBounds("8", 0, 1, textBoundRect)
        // The band height minus the digit height, halved, is the gap below the digit. For height
        // 1000, viewHeight 90 and a digit 46 high, the baseline is 978.
        textBaseline = height - (viewHeight - textBoundRect.height()) / 2f

        // The integer part is right-aligned against this point in setFrequency, and the decimals
        // start to its right.
        textDotPos = width / 2f
        // Now precalculate text margin (space between text next to comma)
        textPaint.getTextBounds(".",0,1,textBoundRect)
        // Margin is 1.5 times the width of the dot
        textMargin  = textBoundRect.width() * 1.5f
        // The dot is measured at the big size, because it is drawn at the big size.
        textAfterPos = textDotPos + textBoundRect.width() + textMargin


        textPaint.textSize=textSizeMedium
        textPaint.getTextBounds("88", 0, 2, textBoundRect)
        // The decimals are always two digits at the medium size, so "88" reserves their width
        // before "Hz".
        textHzPos = textAfterPos + textBoundRect.width() + textMargin


        // Get position for microphone error
        textPaint.textSize = textSizeSmall
        textPaint.getTextBounds(resources.getString(R.string.tuner_mic_disabled), 0, resources.getString(R.string.tuner_mic_disabled).length, textBoundRect)
        // Centers the mic-disabled message horizontally, measured at the small size it is drawn
        // with.
        textErrorDisabledXPos = width / 2f - textBoundRect.width() / 2f
        textErrorDisabledYPos = height - viewHeight / 2f + textBoundRect.height() / 2f

        // Places the whole part for the new size and redraws with positions and sizes derived from
        // the new dimensions.
        setFrequency(frequency)
    }

    override fun dispatchDraw(canvas: Canvas) {
        if(MainActivity.isMicEnabled()) {
            // Green range takes precedence over chromatic mode. This replaces the color set in
            // init on every draw.
            bgPaint.color = when {
                greenRange -> color(R.color.green_range)
                chromaticMode -> color(R.color.additional_info_background)
                else -> color(R.color.tuner_black, 140)
            }
            canvas.drawRect(bgRect, bgPaint)
            Timber.d("dispatchDraw")

            // A frequency of 0.0 draws only the empty band.
            if (frequency != 0.0) {
                var numberBeforeDecimalPointInt = frequency.toInt()
                // For 440.25 the fraction 0.25 becomes 25 hundredths, drawn as 440.25.
                val numberAfterDecimalPointInt =
                    ((frequency - numberBeforeDecimalPointInt.toDouble()).round(2) * 100).roundToInt()
                // A fraction that rounds up to 100 hundredths carries into the whole part
                if (numberAfterDecimalPointInt >= 100) numberBeforeDecimalPointInt++

                val realNumberAfterDecimalPointInt =
                    if (numberAfterDecimalPointInt >= 100 || numberAfterDecimalPointInt < 0) {
                        0
                    } else {
                        numberAfterDecimalPointInt
                    }
                textPaint.textSize=textSizeBig
                canvas.drawText(".", textDotPos, textBaseline, textPaint)
                canvas.drawText(numberBeforeDecimalPointInt.toString(), textBeforePos, textBaseline, textPaint)
                textPaint.textSize=textSizeMedium
                // Pads single digits, so 5 hundredths reads "05".
                canvas.drawText(String.format("%02d", realNumberAfterDecimalPointInt), textAfterPos, textBaseline, textPaint)
                textPaint.textSize=textSizeSmall
                canvas.drawText("Hz",textHzPos,textBaseline,textPaint)
            }
        } else {
            bgPaint.color = color(R.color.tuner_red)
            canvas.drawRect(bgRect, bgPaint)
            textPaint.textSize = textSizeSmall
            canvas.drawText(resources.getString(R.string.tuner_mic_disabled), textErrorDisabledXPos, textErrorDisabledYPos, textPaint)
        }
    }

    /**
     * The integer part's width depends on its digit count, so its x position is recomputed per
     * value. It relies on textDotPos and textMargin, so onSizeChanged calls it again.
     */
    fun setFrequency(f: Double) {
        Timber.d("setFrequency : $f")
        frequency = f
        // Recalculate text position for this frequency
        textPaint.textSize=textSizeBig
        textPaint.getTextBounds("${frequency.round(2).toInt()}",0,"${frequency.round(2).toInt()}".length, textBoundRect)
        // Leaves textMargin of space between the last integer digit and the dot.
        textBeforePos = textDotPos - textBoundRect.width() - textMargin


        invalidate()
    }

    fun setGreenRange(b: Boolean) {
        greenRange = b
        invalidate()
    }

    fun setChromaticMode(b: Boolean) {
        chromaticMode = b
        invalidate()
    }


}
