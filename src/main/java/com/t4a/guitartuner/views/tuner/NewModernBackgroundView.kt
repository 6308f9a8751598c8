/*
 * Paints the upper half of the tuner as a static backdrop: a filled background, a semicircular
 * meter whose centre sits on that half's bottom edge, a faded wave drawable, faint sharp and flat
 * symbols, a green wedge straight up, and a fan of tick marks around the arc. onSizeChanged
 * derives every rectangle, radius, stroke width and tick length from the view size, and
 * dispatchDraw only reads those fields, so nothing is placed correctly before the first size pass.
 * The only runtime state is the additionalInfo flag; setAdditionalInfo stores it and invalidates
 * to show or hide two coloured bands.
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

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import timber.log.Timber

class NewModernBackgroundView : View {

    private val dejaVuFont: Typeface =
        Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")

    private var wave: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_wave)

    private val bgRect = Rect()
    private val meterRect = RectF()

    private val bgPaint = Paint()
    private val meterPaint = Paint()
    private val meterGreenPaint = Paint()
    private val musicSymbolsPaint = Paint()
    private val smallGraduationPaint = Paint()
    private val largeGraduationPaint = Paint()

    private val additionalInfoPaint = Paint()
    private var additionalInfoHeight = 0f

    private var graduationTranslateX = 0f
    private var graduationTranslateY = 0f

    private var graduationRadius = 0f
    private var graduationLinesOffset = 4f
    private var graduationLineHeight = 0f
    private val graduationOffset = 2
    private var smallGraduationLength = 30
    private var largeGraduationLength = 60
    private var graduationStrokeWidth = 1f

    private var additionalInfo = false
    private var viewHeight = 0


    /**
     * Each constructor passes its arguments on to the three-argument one, which alone calls super.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    init {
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

        meterGreenPaint.isAntiAlias=true
        meterGreenPaint.style = Paint.Style.FILL
        meterGreenPaint.color = color(R.color.green_range)


        // Music symbols (flat, sharp)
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

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The view uses only the upper 50% part of the view
        viewHeight = (h * 0.5).roundToInt()
        Timber.d("UIRefactor : NewModernBackgroundView width: $width, height: $viewHeight")

        // Background rect
        bgRect.set(0, 0, width, viewHeight)

        // The symbol text size follows the full width; for example, 1000 px wide gives 200 px
        // glyphs.
        musicSymbolsPaint.textSize = w.toFloat() * 0.2f
        // Meter rect, from left side of the view to the right, and then project it to the center of the width
        meterRect.set(
            0f,
            (viewHeight - width / 2).toFloat(),
            width.toFloat(),
            (viewHeight + width / 2).toFloat()
        )
        // Wave from 5% to 95% of the width and from 50% to 85% of the height
        wave?.setBounds((width * 0.05f).toInt(), (viewHeight * 0.5f).toInt(), (width * 0.95f).toInt(), ((viewHeight * 0.85f)).toInt())
        // 255 * 0.08 truncates to an alpha of 20, so the wave shows only faintly behind the meter.
        wave?.alpha = (255*0.08).toInt()

        // Draw line
        // Size of the line, ensure that it is a two pixel at least
        graduationStrokeWidth = width / 100f

        // Narrow views fall below this floor; for example, 150 / 100 = 1.5 is raised to 2, and
        // small ticks then get 1.
        if (graduationStrokeWidth < 2f) {
            graduationStrokeWidth = 2f
        }

        largeGraduationPaint.strokeWidth = graduationStrokeWidth
        smallGraduationPaint.strokeWidth = graduationStrokeWidth / 2f

        // Place graduation lines in the center of the width
        graduationTranslateX = (width.toFloat() / 2f)
        // The arc centre sits on the bottom edge of the drawn half, so the meter arc and the ticks
        // share the same centre point.
        graduationTranslateY = viewHeight.toFloat()
        // The ticks start just outside the meter edge: half the width plus graduationLinesOffset,
        // with graduationOffset added when drawing. For 1000 px wide that is 500 + 4 + 2 = 506 px
        // from the centre.
        graduationRadius = width.toFloat() / 2f + graduationLinesOffset
        graduationLineHeight = (viewHeight - width / 2f) / 3f
        additionalInfoHeight = viewHeight * 0.1f


        // Length of the graduation lines = 1/20 of the width, size of small lines is half of that
        largeGraduationLength = width / 20
        // Integer division: width 1000 gives large ticks of 50 and small ticks of 25, while width
        // 30 gives 1 and 0.
        smallGraduationLength = largeGraduationLength / 2
    }

    override fun dispatchDraw(canvas: Canvas) {
        Timber.d("ModernBackgroundView drawn $width / $viewHeight")

        // Draw order sets the layering: the background goes first, then the meter, the wave and
        // the symbols, and the green wedge, bands and ticks go on top.
        canvas.drawRect(bgRect, bgPaint)

        // Draw the white/grey associated meter (180º, 180º, paint)
        canvas.drawArc(meterRect, 180f, 180f, true, meterPaint)

        // Draw the wave
        wave?.draw(canvas)

        // Draw musical notes
        canvas.drawText("\u266F", (width * 0.7f), (viewHeight * 0.75f), musicSymbolsPaint)
        canvas.drawText("\u266D", (width * 0.3f), (viewHeight * 0.75f), musicSymbolsPaint)

        // Draw green ranges
        canvas.drawArc(meterRect, 264f,12f, true, meterGreenPaint)

        // Draw additional information
        if (additionalInfo) {
            // The top band and the matching bottom band each take 10% of the drawn half's height,
            // for example 80 px when viewHeight is 800.
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                additionalInfoHeight,
                additionalInfoPaint
            )
            canvas.drawRect(
                0f,
                viewHeight - additionalInfoHeight,
                width.toFloat(),
                viewHeight.toFloat(),
                additionalInfoPaint
            )
        }

        // Graduation lines
        for (i in 210..330 step 6) {
            // Each tick runs along a ray from the arc centre at angle i, from the inner radius out
            // to the large-tick length. The loop covers 210 to 330 in steps of 6, which is 21
            // ticks spanning 60 degrees on each side of vertical.
            val initialX =
                (graduationTranslateX + (graduationRadius + graduationOffset) * cos(Math.toRadians(
                    i.toDouble()
                ))).toFloat()
            val initialY =
                (graduationTranslateY + (graduationRadius + graduationOffset) * sin(Math.toRadians(
                    i.toDouble()
                ))).toFloat()
            val finalX =
                (graduationTranslateX + (graduationRadius + graduationOffset + largeGraduationLength) * cos(
                    Math.toRadians(i.toDouble())
                )).toFloat()
            val finalY =
                (graduationTranslateY + (graduationRadius + graduationOffset + largeGraduationLength) * sin(
                    Math.toRadians(i.toDouble())
                )).toFloat()

            // The branch order matters because 210, 270 and 330 must be caught before the modulo
            // test. Of the remaining angles, the ten multiples of 12 (216 to 324) get short thin
            // ticks, and the other eight get long white ones.
            when {
                i == 270 -> {
                    // The paint colour persists between iterations and between frames, so every
                    // branch that draws with largeGraduationPaint sets its colour first.
                    largeGraduationPaint.color = color(R.color.green_range)
                    canvas.drawLine(
                        initialX, initialY,
                        finalX, finalY, largeGraduationPaint
                    )
                }
                i == 210 || i == 330 -> {
                    largeGraduationPaint.color = color(R.color.additional_info_background)
                    canvas.drawLine(
                        initialX, initialY,
                        finalX, finalY, largeGraduationPaint
                    )
                }
                i % 12f == 0f -> {
                    canvas.drawLine(
                        initialX, initialY,
                        (graduationTranslateX + (graduationRadius + graduationOffset + smallGraduationLength) * cos(
                            Math.toRadians(i.toDouble())
                        )).toFloat(),
                        (graduationTranslateY + (graduationRadius + graduationOffset + smallGraduationLength) * sin(
                            Math.toRadians(i.toDouble())
                        )).toFloat(), smallGraduationPaint
                    )
                }
                else -> {
                    // This resets the colour after the coloured centre and end ticks; without it,
                    // later ticks would keep the last colour set.
                    largeGraduationPaint.color = color(R.color.white)
                    canvas.drawLine(
                        initialX, initialY,
                        finalX, finalY, largeGraduationPaint
                    )
                }
            }
        }

    }



    /**
     * The flag is read only in dispatchDraw, so the call invalidates to make the bands appear or
     * disappear on the next frame.
     */
    fun setAdditionalInfo(checked: Boolean) {
        Timber.d("Showing additional info")
        additionalInfo = checked
        invalidate()
    }

}
