/*
 * Shows one string's note as a square, circular-backed toggle that tracks a validation percentage
 * from 0 to 100. startAnimation drives the percentage up, stopAnimation drains it back toward 0
 * after a delay, and resetAnimation zeroes it and checks the button. All three share one
 * ValueAnimator and the animationStarted flag. Every animator tick goes through
 * setValidationPercentage, which marks the button completed and unchecks it on reaching 100.
 */
package com.t4a.guitartuner.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ToggleButton

import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.color
import com.t4a.guitartuner.utils.toPx

class TunerKeyButton : ToggleButton {
    private val strokeWidth = 5.toPx()
    private val validationRect = RectF()
    private var buttonAnimator = ValueAnimator()
    /**
     * Set from startAnimation until the fill reaches 100, a reset, or the delayed stop block runs;
     * repeated start calls do nothing while it is set.
     */
    private var animationStarted = false

    private var validationPercentage: Int = 0
    private var isCompleted = false
    private val filledPaint = Paint()

    var stringNumber: Int = 0
    set(value) {
        field = value
        // Mirrors the string number into the view tag, so code holding only the View can read
        // which string it stands for.
        tag = field
    }

    var note: String = ""
    set(value) {
        field = value

        this.text = value
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {

        // Remove transformation that makes all characters upper case
        transformationMethod = null

        // Remove sound effects
        setSoundEffectsEnabled(false)

        textOn = null // removes textOn
        // With both labels null, toggling the checked state keeps the note text instead of
        // swapping in on or off labels.
        textOff = null


        isChecked = false
        gravity = Gravity.CENTER

        setTypeface(Typeface.createFromAsset(context.assets, "DejaVuSans.ttf"), Typeface.BOLD);
        setTextColor(color(R.color.tuner_btn_text))


        setBackgroundResource(R.drawable.circled_button_drawable)

        setPadding(1, 1, 1, 1)

        filledPaint.isAntiAlias = true
        filledPaint.style = Paint.Style.STROKE
        filledPaint.strokeWidth = strokeWidth
        filledPaint.color = color(R.color.green_range)
        validationRect.set(0.0f, 0.0f, 0.0f, 0.0f)

    }

    /**
     * Runs on every animator tick. Exactly 100 ends the run: it sets the completed flag, clears
     * animationStarted and unchecks the button, so a later stopAnimation call does nothing.
     */
    internal fun setValidationPercentage(newPercent: Int) {
        this.validationPercentage = newPercent

        if (validationPercentage == 100) {
            isCompleted = true
            animationStarted = false
            isChecked = false

        }

        invalidate()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val chosenWidth = measuredWidth

        // Forces a square from the measured width; the height the parent offered is ignored.
        setMeasuredDimension(chosenWidth, chosenWidth)
        // Insets the rectangle by half the stroke width on each side, so a stroke centred on its
        // edge stays inside the view.
        validationRect.set(strokeWidth / 2, strokeWidth / 2, chosenWidth.toFloat() - strokeWidth / 2, chosenWidth - strokeWidth / 2)

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }

    fun cancelAnimation() {
    }

    fun startAnimation() {

        if (!animationStarted) {
            animationStarted = true

            // A running animator is replaced rather than reused, so the new fill starts on a fresh
            // animator.
            if (buttonAnimator.isRunning) {
                buttonAnimator.cancel()
                buttonAnimator = ValueAnimator()
            }

            // The fill takes 20 ms per remaining percent. From 40 percent, the rise to 100 takes
            // (100 - 40) * 20 = 1200 ms; from 0 it takes 2000 ms.
            val animDuration : Long = ((100-validationPercentage)*20).toLong()

            buttonAnimator.setObjectValues(validationPercentage, 100)
            buttonAnimator.addUpdateListener { _ -> setValidationPercentage(buttonAnimator.animatedValue as Int) }
            buttonAnimator.duration = animDuration
            // A finished drain leaves its start delay on the animator
            buttonAnimator.startDelay = 0
            buttonAnimator.start()
        }

    }

    fun resetAnimation() {

        // isStarted also covers a drain still in its start delay
        if (buttonAnimator.isStarted) {
            buttonAnimator.cancel()
            buttonAnimator = ValueAnimator()
        }

        // Clears all progress and shows the button as checked with nothing filled.
        validationPercentage = 0
        isCompleted = false
        animationStarted = false
        isChecked = true
        invalidate()
    }

    fun stopAnimation() {

        // Only a started fill is drained. The 200 ms post plus the 500 ms start delay make the
        // drain begin about 700 ms after this call. A start made within the first 200 ms is
        // ignored because the flag is still set, and the posted block then cancels it.
        if (animationStarted) {
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one, such as the main thread.
            Handler().postDelayed({
                animationStarted = false

                if (buttonAnimator.isRunning) {
                    buttonAnimator.cancel()
                    buttonAnimator = ValueAnimator()

                }

                // The drain takes 50 ms per percent, so 60 percent takes 3000 ms to reach 0.
                val animDuration : Long = (validationPercentage*50).toLong()

                buttonAnimator.setObjectValues(validationPercentage, 0)
                buttonAnimator.addUpdateListener { _ -> setValidationPercentage(buttonAnimator.animatedValue as Int) }
                buttonAnimator.duration = animDuration
                buttonAnimator.startDelay = 500
                buttonAnimator.start()

            }, 200)
        }
    }

}
