/*
 * Paints the tuner backdrop as layers, bottom to top: a filled background, then a half-disc meter
 * centred on the bottom edge, a faint wave drawable, faint sharp and flat signs, and a narrow
 * green sector at the top. Optional top and bottom bands come next, and a fan of tick marks is
 * drawn last, around the meter. onSizeChanged makes the meter width 1.6 times the height, centres
 * it with side margins, and derives every bound, stroke width and tick length from it.
 * dispatchDraw only reads these fields, and setAdditionalInfo toggles the bands and redraws.
 */
package com.t4a.guitartuner.views.tuner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v4.graphics.ColorUtils
import android.support.v7.content.res.AppCompatResources
import android.util.AttributeSet
import android.view.View
import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.color
import timber.log.Timber
import kotlin.math.cos
import kotlin.math.sin

class ModernBackgroundView : View {
    private val dejaVuFont: Typeface

    /**
     * Loaded from resources during construction; it may be null, so every use goes through ?.
     */
    private var wave: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_wave)

    private val bgRect: Rect
    private val meterRect: RectF

    private val bgPaint: Paint
    private val meterPaint: Paint
    private val meterGreenPaint: Paint
    private val musicSymbolsPaint: Paint

    private val smallGraduationPaint: Paint
    private val largeGraduationPaint: Paint
    private val additionalInfoPaint: Paint

    /**
     * Set by setAdditionalInfo; when true, bands each 10% of the height are drawn at the top and
     * bottom.
     */
    private var additionalInfo: Boolean = false

    private var additionalInfoHeight = 0f

    /**
     * The width the meter is laid out for, height × 16 / 10 in integer pixels.
     */
    private var actualWidth: Int = 0
    private var margin: Float = 0f


    /**
     * Ticks start graduationLinesOffset + graduationOffset = 6 px beyond half of actualWidth,
     * measured from the meter centre.
     */
    private var graduationLinesOffset = 4f
    private var graduationTranslateX: Float = 0f
    private var graduationTranslateY: Float = 0f
    private var graduationRadius: Float = 0f
    private var graduationLineHeight: Float = 0f
    private val graduationOffset: Int = 2

    private var smallGraduationLength = 30
    private var largeGraduationLength = 60

    private var graduationStrokeWidth = 1f

    /**
     * The shorter constructors delegate to the three-argument one with null attributes and style
     * 0.
     */
    constructor(context: Context) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        dejaVuFont = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")

        bgRect = Rect()
        meterRect = RectF()

        bgPaint = Paint()
        meterPaint = Paint()
        meterGreenPaint = Paint()
        musicSymbolsPaint = Paint()

        smallGraduationPaint = Paint()
        largeGraduationPaint = Paint()
        additionalInfoPaint = Paint()

        Timber.d("ModernBackgroundView loaded")
        bgPaint.isAntiAlias = true
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = color(R.color.top_area_background)

        additionalInfoPaint.isAntiAlias = true
        additionalInfoPaint.style = Paint.Style.FILL
        additionalInfoPaint.color = color(R.color.additional_info_background)

        meterPaint.isAntiAlias = true
        meterPaint.style = Paint.Style.FILL
        meterPaint.color = color(R.color.meter_background)

        meterGreenPaint.isAntiAlias = true
        meterGreenPaint.style = Paint.Style.FILL
        meterGreenPaint.color = color(R.color.green_range)


        musicSymbolsPaint.typeface = dejaVuFont
        musicSymbolsPaint.textAlign = Paint.Align.CENTER
        musicSymbolsPaint.style = Paint.Style.FILL
        musicSymbolsPaint.color = ColorUtils.setAlphaComponent(color(R.color.white), 30)

        smallGraduationPaint.color = color(R.color.white)
        smallGraduationPaint.style = Paint.Style.STROKE
        smallGraduationPaint.isAntiAlias = true

        largeGraduationPaint.color = color(R.color.white)
        largeGraduationPaint.style = Paint.Style.STROKE
        largeGraduationPaint.isAntiAlias = true
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        Timber.d("ModernBackgroundView sized ${this.width} / ${this.height}")

        // Example: a 1000 × 500 view gives actualWidth 800 and margin 100. A margin below one
        // pixel, including a negative one when the view is narrower than actualWidth, becomes 0.
        actualWidth = height * 16 / 10
        margin = (width - actualWidth) / 2.0f
        if (margin < 1f) {
            margin = 0f
        }

        bgRect.set(0, 0, width, height)

        // The symbol size follows the view width w, not actualWidth.
        musicSymbolsPaint.textSize = w * 0.2f

        // With the example sizes the rect is (100, 100, 900, 900): a circle of radius 400 centred
        // on the middle of the bottom edge, so only its upper half lies inside the view.
        meterRect.set(
            margin,
            (height - actualWidth / 2).toFloat(),
            width - margin,
            (height + actualWidth / 2).toFloat()
        )

        // The wave spans 5%–95% of the meter width and 50%–85% of the height, and alpha 20 out of
        // 255 keeps it faint.
        wave?.setBounds(
            (margin + actualWidth * 0.05f).toInt(),
            (height * 0.5f).toInt(),
            (margin + actualWidth * 0.95f).toInt(),
            (height * 0.85f).toInt()
        )

        wave?.alpha = 20

        // Example: actualWidth 800 gives a stroke of 8, or 4 for short ticks; below an actualWidth
        // of 200 the 2 px floor applies.
        graduationStrokeWidth = actualWidth / 100f
        if (graduationStrokeWidth < 2f) graduationStrokeWidth = 2f

        largeGraduationPaint.strokeWidth = graduationStrokeWidth
        smallGraduationPaint.strokeWidth = graduationStrokeWidth / 2

        // Ticks are placed around the meter centre (actualWidth / 2 + margin, height).
        graduationTranslateX = actualWidth / 2f + margin
        graduationTranslateY = height.toFloat()
        graduationRadius = actualWidth / 2f + graduationLinesOffset
        graduationLineHeight = (height - actualWidth / 2f) / 3

        additionalInfoHeight = height * 0.1f

        // Example: actualWidth 800 gives long ticks of 40 and short ticks of 20.
        largeGraduationLength = actualWidth / 20
        smallGraduationLength = largeGraduationLength / 2
    }

    override fun dispatchDraw(canvas: Canvas) {
        Timber.d("ModernBackgroundView drawn ${this.width} / ${this.height}")

        canvas.drawRect(bgRect, bgPaint)

        // Android angles run clockwise from 3 o'clock, so 180° to 360° is the upper half of
        // meterRect, filled in to its centre.
        canvas.drawArc(meterRect, 180f, 180f, true, meterPaint)

        wave?.draw(canvas)
        canvas.drawText("♯", margin + actualWidth * 0.7f, height * 0.75f, musicSymbolsPaint)
        canvas.drawText("♭", margin + actualWidth * 0.3f, height * 0.75f, musicSymbolsPaint)

        // This sector spans 264° to 276°, which is 6° either side of straight up, and is drawn
        // over the meter.
        canvas.drawArc(meterRect, 264f, 12f, true, meterGreenPaint)

        if (additionalInfo) {
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                additionalInfoHeight,
                additionalInfoPaint
            )
            canvas.drawRect(
                0f,
                height - additionalInfoHeight,
                width.toFloat(),
                height.toFloat(),
                additionalInfoPaint
            )
        }

        // Draws 21 ticks from 210° to 330°, 6° apart, covering 60° either side of straight up
        // (270°).
        for (degree in 210..330 step 6) {
            // Each tick runs outward along its angle: (dx, dy) is the inner end and (dxL, dyL) the
            // outer end of a long tick. With y growing downward, sin is negative at these angles,
            // so the ticks lie above the centre.
            val dx = (graduationTranslateX + (graduationRadius + graduationOffset) * cos(
                Math.toRadians(degree.toDouble())
            )).toFloat()
            val dy = (graduationTranslateY + (graduationRadius + graduationOffset) * sin(
                Math.toRadians(degree.toDouble())
            )).toFloat()
            val dxL = (graduationTranslateX + (graduationRadius + graduationOffset + largeGraduationLength) * cos(
                Math.toRadians(degree.toDouble())
            )).toFloat()
            val dyL = (graduationTranslateY + (graduationRadius + graduationOffset + largeGraduationLength) * sin(
                Math.toRadians(degree.toDouble())
            )).toFloat()
            // Branch order fixes the style: 270 is green, and 210 and 330 take the accent colour.
            // The ten multiples of 12 (216 to 324) become short thin ticks, and the other eight
            // (222, 234, 246, 258, 282, 294, 306, 318) become long white ones.
            if (degree == 270) {
                largeGraduationPaint.color = color(R.color.green_range)
                canvas.drawLine(
                    dx, dy, dxL,
                    dyL, largeGraduationPaint
                )
            } else if (degree == 210 || degree == 330) {
                largeGraduationPaint.color = color(R.color.additional_info_background)
                canvas.drawLine(
                    dx, dy, dxL,
                    dyL, largeGraduationPaint
                )
            } else if (degree % 12f == 0f) {
                // Short ticks end smallGraduationLength beyond the inner end, instead of
                // largeGraduationLength.
                val dxS = (graduationTranslateX + (graduationRadius + graduationOffset + smallGraduationLength) * cos(
                    Math.toRadians(degree.toDouble())
                )).toFloat()
                val dyS = (graduationTranslateY + (graduationRadius + graduationOffset + smallGraduationLength) * sin(
                    Math.toRadians(degree.toDouble())
                )).toFloat()
                canvas.drawLine(
                    dx, dy, dxS,
                    dyS, smallGraduationPaint
                )
            } else {
                // largeGraduationPaint is shared with the green and accent ticks, so white is set
                // again before each long white tick.
                largeGraduationPaint.color = color(R.color.white)
                canvas.drawLine(
                    dx, dy, dxL,
                    dyL, largeGraduationPaint
                )
            }
        }

    }

    /**
     * Only stores the flag and redraws; the band height comes from the last onSizeChanged.
     */
    fun setAdditionalInfo(checked: Boolean) {
        Timber.d("Showing additional info")
        this.additionalInfo = checked
        invalidate()
    }

}
