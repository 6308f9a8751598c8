/*
 * Slides views horizontally during a controller change. On push the outgoing view leaves to the
 * right while the incoming one enters from the left, and on pop both move the other way. Each
 * view's animator is added to one AnimatorSet with no ordering between them, so they run together,
 * and a null view simply gets no animator.
 */
package com.t4a.guitartuner.transition

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup

import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler

class ReverseHorizontalChangeHandler : AnimatorChangeHandler() {

    override fun getAnimator(container: ViewGroup,
                             from: View?,
                             to: View?,
                             isPush: Boolean,
                             toAddedToContainer: Boolean): Animator {

        val animatorSet = AnimatorSet()

        if (isPush) {
            from?.let {
                animatorSet.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, 0f, from.width.toFloat()))
            }
            to?.let {
                animatorSet.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, -to.width.toFloat(), 0f))
            }
        } else {
            from?.let {
                animatorSet.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, 0f, -from.width.toFloat()))
            }
            to?.let {
                animatorSet.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, to.width.toFloat(), 0f))
            }
        }

        return animatorSet
    }

    /**
     * Undoes the slide on the outgoing view by putting its X translation back to zero.
     */
    override fun resetFromView(from: View) {
        from.translationX = 0f
    }
}
