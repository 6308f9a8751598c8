/*
 * Draws a horizontal strip of note names five cells wide, with the middle cell tinted. The strip
 * is a rotating list built from three copies of the note table. setNote rotates the list so the
 * detected note lands in the centre cell. setCents and the frequency overload of setNote set a
 * pixel offset that slides every label left or right. onSizeChanged must run before drawing,
 * because it derives the cell width, text sizes and offsets that onDraw uses.
 */
package com.t4a.guitartuner.views.tuner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.View

import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.NOTES
import com.t4a.guitartuner.utils.NOTES_EXTENDED
import com.t4a.guitartuner.utils.removeOctave

import java.util.LinkedList

import timber.log.Timber

/**
 * Displays note gauge
 */
class ChromaticView : View {
    private val fontTypefaceSans = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")

    private val textPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.chromatic_text_color)
        typeface = fontTypefaceSans
        textAlign = Paint.Align.CENTER
    }

    private val rectPaint = Paint().apply {
        // Tuner blue at alpha 40 out of 255, a faint tint for the centre cell.
        color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.tuner_blue), 40)
    }

    private val drawingRect = Rect()

    /**
     * Rotated in place by shiftsListBy; onDraw reads only the first twelve entries.
     */
    private val displayedNotes = LinkedList((NOTES_EXTENDED + NOTES_EXTENDED + NOTES_EXTENDED).asList())

    /**
     * Index of the entry last moved into place; setNote rotates the list by the difference between
     * the new index and this one.
     */
    private var centerIndex = displayedNotes.size / 2
    /**
     * Pixels subtracted from every label's x position; positive values move the labels left.
     */
    private var frequencyOffset: Double = 0.0

    private var textSize: Float = 0.toFloat()
    private var smallTextSize: Float = 0.toFloat()
    private var xOffsetTop: Int = 0
    private var xOffsetBottom: Int = 0
    private var yOffsetMain: Int = 0
    private var yOffsetTop: Int = 0
    private var yOffsetBottom: Int = 0

    private var cellWidth: Float = 0.toFloat()
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var topMargin: Int = 0


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // Integer division: a 603 px wide view gives cells of 120 px.
        cellWidth = (viewWidth / 5).toFloat()

        textSize = viewHeight * 0.4f
        textPaint.textSize = textSize

        val testSymb = "A"
        val textWidth = textPaint.measureText(testSymb)
        Timber.d("TextWidth: $textWidth")
        // Scales the text so one "A" is a sixth of the view width. On a 600 px view, an "A" that
        // measured 50 px at 0.4 of the height is scaled by 100 / 50, doubling the size.
        textSize *= (viewWidth / 6f) / textWidth
        textPaint.textSize = textSize

        smallTextSize = textSize * 0.5f


        xOffsetTop = (0.25f * cellWidth).toInt()
        xOffsetBottom = (0.75f * cellWidth).toInt()

        var bounds = Rect()
        textPaint.getTextBounds("A", 0, 1, bounds)
        // Half the glyph height of "A", added to the vertical centre as the baseline so the letter
        // sits centred.
        yOffsetMain = bounds.height() / 2

        textPaint.textSize = smallTextSize
        textPaint.getTextBounds("A♯", 0, 2, bounds)
        // Two-line labels are stacked around the centre: the top name's baseline sits yOffsetTop
        // above it and the bottom name's sits yOffsetBottom below it.
        yOffsetTop = yOffsetMain - bounds.height() / 2
        yOffsetBottom = yOffsetMain + bounds.height() / 2


        // These final values put both halves of a two-line label at the horizontal centre of the
        // cell, replacing the quarter offsets set above.
        xOffsetTop = (0.5f * cellWidth).toInt()
        xOffsetBottom = (0.5f * cellWidth).toInt()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Tints the third of five cells, which is where entry 6 of the list is drawn.
        drawingRect.set((cellWidth * 2).toInt(), 0, (cellWidth * 3).toInt(), viewHeight)
        canvas.drawRect(drawingRect, rectPaint)

        // Entry i is placed at cellWidth * (i - 4). With 120 px cells, entry 6 centres at 240 + 60
        // = 300 px, the middle of a 600 px view, and entries 4 to 8 fill the five visible cells
        // before the offset shifts them.
        for (i in 0..11) {
            if (displayedNotes[i].length > 1) {
                textPaint.textSize = smallTextSize

                // Labels longer than one character are split on "/" into a top and a bottom name
                // drawn at half size, so such a label must contain a slash.
                val (valueTop, valueBottom) = displayedNotes[i].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                canvas.drawText(valueTop, ((cellWidth * (i - 4) + xOffsetTop).toInt() - frequencyOffset).toFloat(), (viewHeight / 2 - yOffsetTop).toFloat(), textPaint)
                canvas.drawText(valueBottom, ((cellWidth * (i - 4) + xOffsetBottom).toInt() - frequencyOffset).toFloat(), (viewHeight / 2 + yOffsetBottom).toFloat(), textPaint)

            } else {
                textPaint.textSize = textSize
                canvas.drawText(displayedNotes[i], ((cellWidth * (i - 4) + cellWidth / 2).toInt() - frequencyOffset).toFloat(), (viewHeight / 2 + yOffsetMain).toFloat(), textPaint)
            }
        }
    }

    /**
     * Takes the size the parent's specs give; onSizeChanged then derives the cells from it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setNote(newNote: String? = null) {

        if (newNote != null) {
            // Adding 12 to the note's position in NOTES gives its index among the list's entries;
            // a note not found gives -1 + 12 = 11.
            val newIndex = NOTES.indexOf(removeOctave(newNote)) + 12
            Timber.d("ChromaticView.setNote ${removeOctave(newNote)} shifts by $newIndex")
            if (newIndex != centerIndex) {

                shiftsListBy(newIndex - centerIndex)
                centerIndex = newIndex
                invalidate()
            }
        }
    }

    /**
     * Cents are converted to pixels as the other setNote overload does: 100 cents, one semitone,
     * is one cell.
     */
    fun setCents(cents: Double) {

        // With 120 px cells, 25 cents gives an offset of 30 px.
        frequencyOffset = cents * cellWidth / 100
        invalidate()
    }

    fun setNote(name: String?,  currentF: Double, targetF: Double, nextF: Double, previousF: Double) {

        if(name != "" ) {
            // A single trailing digit is taken as the octave and dropped, so "A4" becomes "A"; the
            // one-argument setNote strips the name again through removeOctave.
            val noteName = if (name!![name.length - 1].isDigit()) {
                name.substring(0, name.length - 1)
            } else {
                name
            }
            setNote(noteName)


            // The offset grows linearly across the gap to the neighbouring note, and one cell
            // spans that whole gap. With targetF 440, previousF 415.3, currentF 430 and 100 px
            // cells, the offset is -(100 / 24.7 * 10), about -40.5 px, which moves the labels
            // right.
            var freqOffset = currentF - targetF
            freqOffset = if (freqOffset < 0) {
                -(cellWidth / (targetF - previousF) * (targetF - currentF))
            } else if (freqOffset > 0) (cellWidth / (nextF - targetF) * (currentF - targetF))
            else
                0.0

            frequencyOffset = freqOffset
            invalidate()
        }
    }

    private fun shiftsListBy(shiftsBy: Int) {

        // A negative shift moves entries from the end to the front one at a time. A positive shift
        // moves front entries to the end, so shifting by 2 makes the former entry 2 the new entry
        // 0.
        if (shiftsBy < 0) {
            val count = Math.abs(shiftsBy)
            for (i in 0..count - 1) {
                displayedNotes.addFirst(displayedNotes.removeLast())
            }

        } else {

            for (i in 0..shiftsBy - 1) {
                displayedNotes.addLast(displayedNotes.removeFirst())
            }
        }
    }



}
