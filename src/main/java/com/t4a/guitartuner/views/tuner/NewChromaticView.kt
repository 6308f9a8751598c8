/*
 * Shows a horizontal strip of note names across five cells with the middle cell highlighted, and
 * scrolls the strip so the detected note sits in the centre. The names are kept in a LinkedList
 * that holds three copies of NOTES_EXTENDED. setNote rotates that list to bring a new note into
 * place, while setCents or the five-argument setNote sets a pixel offset that slides the labels
 * between cells. onSizeChanged derives the cell width, text sizes and baseline offsets, and onDraw
 * reads them together with the current list order and offset.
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

import kotlin.math.roundToInt

import timber.log.Timber

/**
 * A view containing the chromatic scale.
 */
class NewChromaticView : View {

    constructor(context: Context) : super(context) {
        // The three constructors repeat the same setup, so any change to the paints or the note
        // list must be made in each of them.
        fontTypefaceSans = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")
        textPaint = Paint()
        textPaint.color = ContextCompat.getColor(context, R.color.chromatic_text_color)
        textPaint.typeface = fontTypefaceSans
        textPaint.textAlign = Paint.Align.CENTER
        rectPaint = Paint()
        rectPaint.color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.tuner_blue) , 40)
        drawingRect = Rect()
        // Three back-to-back copies let the rotation bring any note to the centre while neighbours
        // remain on both sides; centerIndex starts at the middle of the list.
        displayedNotes = LinkedList(NOTES_EXTENDED.plus(NOTES_EXTENDED).plus(NOTES_EXTENDED).asList())
        centerIndex = displayedNotes.size / 2
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        fontTypefaceSans = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")
        textPaint = Paint()
        textPaint.color = ContextCompat.getColor(context, R.color.chromatic_text_color)
        textPaint.typeface = fontTypefaceSans
        textPaint.textAlign = Paint.Align.CENTER
        rectPaint = Paint()
        rectPaint.color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.tuner_blue), 40)
        drawingRect = Rect()
        displayedNotes = LinkedList(NOTES_EXTENDED.plus(NOTES_EXTENDED).plus(NOTES_EXTENDED).asList())
        centerIndex = displayedNotes.size / 2
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        fontTypefaceSans = Typeface.createFromAsset(context.assets, "DejaVuSans.ttf")
        textPaint = Paint()
        textPaint.color = ContextCompat.getColor(context, R.color.chromatic_text_color)
        textPaint.typeface = fontTypefaceSans
        textPaint.textAlign = Paint.Align.CENTER
        rectPaint = Paint()
        rectPaint.color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.tuner_blue), 40)
        drawingRect = Rect()
        displayedNotes = LinkedList(NOTES_EXTENDED.plus(NOTES_EXTENDED).plus(NOTES_EXTENDED).asList())
        centerIndex = displayedNotes.size / 2
    }

    // Attributes
    private var viewWidth = 0
    private var viewHeight = 0
    private var topMargin = 0
    private var cellWidth = 0f
    private var textSize = 0f
    private var smallTextSize = 0f
    private var xOffsetTop = 0
    private var xOffsetBottom = 0
    private var yOffsetMain = 0
    private var yOffsetTop = 0
    private var yOffsetBottom = 0
    private var frequencyOffset = 0.0
    private val fontTypefaceSans: Typeface
    private val textPaint: Paint
    private val rectPaint: Paint
    private val drawingRect: Rect
    private val displayedNotes: LinkedList<String>
    private var centerIndex: Int

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        // The drawing band is half the height, rounded, and topMargin is the remainder; e.g. h =
        // 301 gives viewHeight 151 and topMargin 150.
        viewHeight = (h.toDouble() * .5).roundToInt()
        topMargin = h - viewHeight
        Timber.d("UIRefactor : NewChromaticView width: $width, height: $viewHeight, topMargin: $topMargin")
        // Integer division splits the width into five cells; w = 1000 gives 200, and w = 1003 also
        // gives 200, leaving 3 px unused.
        cellWidth = (viewWidth / 5).toFloat()
        textSize = viewHeight * 0.4f
        smallTextSize = textSize * 0.5f
        textPaint.textSize = textSize
        xOffsetTop = (cellWidth * 0.25f).toInt()
        xOffsetBottom = (cellWidth * 0.75f).toInt()
        val textBounds = Rect()
        textPaint.getTextBounds("A", 0, 1, textBounds)
        // Half the height of a full-size glyph, added to the centre line so that a single name is
        // vertically centred.
        yOffsetMain = textBounds.height() / 2
        textPaint.textSize = smallTextSize
        textPaint.getTextBounds("A♯", 0, 2, textBounds)
        // For two-name entries the small text is measured: the top label's baseline sits half a
        // small glyph above the centred baseline, and the bottom label's sits half a small glyph
        // below it.
        yOffsetTop = yOffsetMain - textBounds.height() / 2
        yOffsetBottom = yOffsetMain + textBounds.height() / 2
        // These later assignments replace the 0.25 and 0.75 values above, so both small labels are
        // centred horizontally in their cell.
        xOffsetTop = (cellWidth * 0.5f).toInt()
        xOffsetBottom = (cellWidth * 0.5f).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Center rect
        drawingRect[(cellWidth * 2).toInt(), topMargin, (cellWidth * 3).toInt()] = topMargin + viewHeight
        // The highlighted rectangle spans the third of the five cells, with x from 2 × cellWidth
        // to 3 × cellWidth, over the lower band that starts at topMargin.
        canvas.drawRect(drawingRect, rectPaint)

        // Note texts
        for (i in 0..11) {
            // Entry i is drawn in cell i - 4, so entry 6 lands in the highlighted cell, entries 4
            // to 8 fill the visible cells, and the rest stay off-screen until the offset slides
            // them in. Subtracting frequencyOffset moves every label left when the offset is
            // positive.
            if (displayedNotes[i].length > 1) {
                textPaint.textSize = smallTextSize
                // An entry longer than one character is split at "/" into two small labels; the
                // first is drawn above the centre line and the second below it.
                val notes = displayedNotes[i].split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                canvas.drawText(
                    notes[0], ((i - 4) * cellWidth + xOffsetTop).toInt() - frequencyOffset.toFloat(),
                    viewHeight / 2 - yOffsetTop.toFloat(), textPaint)
                canvas.drawText(
                    notes[1], ((i - 4) * cellWidth + xOffsetBottom).toInt() - frequencyOffset.toFloat(),
                    viewHeight / 2 + yOffsetBottom.toFloat(), textPaint)
            } else {
                textPaint.textSize = textSize
                canvas.drawText(
                    displayedNotes[i], ((i - 4) * cellWidth + cellWidth / 2).toInt() - frequencyOffset.toFloat(),
                    viewHeight / 2 + yOffsetMain.toFloat(), textPaint)
            }
        }
    }

    fun setNote(newNote: String?= null) {
        newNote?.let {
            // A name that is not in NOTES gives indexOf -1, so the index becomes 11. If
            // centerIndex is 14 and the index is 16, the list rotates two places forward, the
            // labels move two cells left, and the new note reaches the centre.
            val index = NOTES.indexOf(removeOctave(newNote)) + 12
            Timber.d("ChromaticView.setNote ${removeOctave(newNote)} shifts by ${index}")
            if (index != centerIndex) {
                shiftsListBy(index - centerIndex)
                centerIndex = index
                invalidate()
            }
        }
    }

    fun setCents(cents: Double) {
        // 100 cents, one semitone, is one cell, as in setNote.
        frequencyOffset = cents * cellWidth / 100
        invalidate()
    }

    fun setNote(name: String?, currentF: Double, targetF: Double, nextF: Double, previousF: Double) {
        var name = name
        if (name != "") {
            // A single trailing digit is taken as the octave and removed before the one-argument
            // setNote is called.
            if (Character.isDigit(name!![name.length - 1])) {
                name = name.substring(0, name.length - 1)
            }
            setNote(name)
            // The offset is linear within each semitone gap, using the lower gap below the target
            // and the upper gap above it. E.g. target 440, previous 415.30 and current 427.65 give
            // -(cellWidth / 24.7 × 12.35) = -cellWidth / 2, which moves the labels half a cell
            // right. An empty name changes nothing.
            frequencyOffset = if (currentF - targetF < 0) {
                -(cellWidth / (targetF - previousF) * (targetF - currentF))
            } else if (currentF - targetF > 0) {
                cellWidth / (nextF - targetF) * (currentF - targetF)
            } else {
                0.0
            }
            invalidate()
        }
    }

    // Shift the elements on the displayed notes list accordingly to the detected note
    private fun shiftsListBy(shiftsBy: Int) {
        // Negative shifts move entries from the back to the front one at a time, and positive
        // shifts move them from the front to the back, so the list size never changes.
        if (shiftsBy < 0) {
            for (i in 0 until Math.abs(shiftsBy)) {
                displayedNotes.addFirst(displayedNotes.removeLast())
            }
        } else {
            for (i in 0 until shiftsBy) {
                displayedNotes.addLast(displayedNotes.removeFirst())
            }
        }
    }

}
