/*
 * Binds the rate-us dialog layout to typed view fields. inflate inflates
 * R.layout.multi_dialog_rate_us, optionally adds it to a parent and hands the root to bind. bind
 * looks up each required id below the root and either builds the binding or throws, naming the
 * first id it could not find. getRoot returns that same root, cast to ConstraintLayout.
 */
package com.t4a.guitartuner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.t4a.guitartuner.R;

/** View binding of layout/multi_dialog_rate_us.xml, written as the view binding generator writes it. */
public final class MultiDialogRateUsBinding implements ViewBinding {
    /**
     * Exposed only through getRoot. bind casts the layout root to ConstraintLayout, so a layout
     * with another root type fails there with ClassCastException.
     */
    private final ConstraintLayout rootView;
    public final Button buttonDismiss;
    public final Button buttonSendFeedback;
    public final EditText feedbackEditText;
    /**
     * A ConstraintLayout Group sets the visibility of all the views it references at once; the
     * layout fixes which views those are, not this class.
     */
    public final Group feedbackGroup;
    public final AppCompatImageButton starButton1;
    public final AppCompatImageButton starButton2;
    public final AppCompatImageButton starButton3;
    public final AppCompatImageButton starButton4;
    public final AppCompatImageButton starButton5;
    public final TextView starButtonView;
    public final Group starRatingGroup;

    /**
     * Private, so bind is the only way to build an instance, and bind only gets here once every
     * view has been found.
     */
    private MultiDialogRateUsBinding(ConstraintLayout rootView, Button buttonDismiss, Button buttonSendFeedback, EditText feedbackEditText, Group feedbackGroup, AppCompatImageButton starButton1, AppCompatImageButton starButton2, AppCompatImageButton starButton3, AppCompatImageButton starButton4, AppCompatImageButton starButton5, TextView starButtonView, Group starRatingGroup) {
        this.rootView = rootView;
        this.buttonDismiss = buttonDismiss;
        this.buttonSendFeedback = buttonSendFeedback;
        this.feedbackEditText = feedbackEditText;
        this.feedbackGroup = feedbackGroup;
        this.starButton1 = starButton1;
        this.starButton2 = starButton2;
        this.starButton3 = starButton3;
        this.starButton4 = starButton4;
        this.starButton5 = starButton5;
        this.starButtonView = starButtonView;
        this.starRatingGroup = starRatingGroup;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static MultiDialogRateUsBinding inflate(LayoutInflater inflater) {
        // With a null parent the inflated root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    public static MultiDialogRateUsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the layout root itself rather
        // than parent, which bind needs. The parent still supplies layout params. Passing
        // attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.multi_dialog_rate_us, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MultiDialogRateUsBinding bind(View rootView) {
        int id;
        // Each lookup that finds nothing breaks out of this block with id still holding the
        // missing view's id. Code after the block therefore runs only on failure and reports the
        // first missing id in lookup order.
        missingId: {
            id = R.id.buttonDismiss;
            // findChildViewById searches the descendants of rootView. The result type comes from
            // the assigned variable, so a view of another class fails with ClassCastException
            // instead of returning null.
            Button buttonDismiss = ViewBindings.findChildViewById(rootView, id);
            if (buttonDismiss == null) {
                break missingId;
            }
            id = R.id.buttonSendFeedback;
            Button buttonSendFeedback = ViewBindings.findChildViewById(rootView, id);
            if (buttonSendFeedback == null) {
                break missingId;
            }
            id = R.id.feedbackEditText;
            EditText feedbackEditText = ViewBindings.findChildViewById(rootView, id);
            if (feedbackEditText == null) {
                break missingId;
            }
            id = R.id.feedbackGroup;
            Group feedbackGroup = ViewBindings.findChildViewById(rootView, id);
            if (feedbackGroup == null) {
                break missingId;
            }
            id = R.id.starButton1;
            AppCompatImageButton starButton1 = ViewBindings.findChildViewById(rootView, id);
            if (starButton1 == null) {
                break missingId;
            }
            id = R.id.starButton2;
            AppCompatImageButton starButton2 = ViewBindings.findChildViewById(rootView, id);
            if (starButton2 == null) {
                break missingId;
            }
            id = R.id.starButton3;
            AppCompatImageButton starButton3 = ViewBindings.findChildViewById(rootView, id);
            if (starButton3 == null) {
                break missingId;
            }
            id = R.id.starButton4;
            AppCompatImageButton starButton4 = ViewBindings.findChildViewById(rootView, id);
            if (starButton4 == null) {
                break missingId;
            }
            id = R.id.starButton5;
            AppCompatImageButton starButton5 = ViewBindings.findChildViewById(rootView, id);
            if (starButton5 == null) {
                break missingId;
            }
            id = R.id.starButtonView;
            TextView starButtonView = ViewBindings.findChildViewById(rootView, id);
            if (starButtonView == null) {
                break missingId;
            }
            id = R.id.starRatingGroup;
            Group starRatingGroup = ViewBindings.findChildViewById(rootView, id);
            if (starRatingGroup == null) {
                break missingId;
            }
            return new MultiDialogRateUsBinding((ConstraintLayout) rootView, buttonDismiss, buttonSendFeedback, feedbackEditText, feedbackGroup, starButton1, starButton2, starButton3, starButton4, starButton5, starButtonView, starRatingGroup);
        }
        // getResourceName turns the numeric id into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
