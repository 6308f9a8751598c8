/*
 * Holds typed references to the views of the tuning selector layout, so callers avoid repeated id
 * lookups. The inflate methods build the view tree and pass its root to bind. bind looks up each
 * required child by id and returns a binding, or throws naming the first id it could not find. The
 * root view itself serves as the tuningSelector constraint layout, so getRoot and tuningSelector
 * return the same object.
 */
package com.t4a.guitartuner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.t4a.guitartuner.R;

public final class TuningSelectorLayoutBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final Guideline guideline;

    public final ConstraintLayout tuningSelector;

    public final FlexboxLayout tuningSelectorFamilyButtons;

    public final LinearLayout tuningSelectorList;

    public final ScrollView tuningSelectorScrollView;

    private TuningSelectorLayoutBinding(ConstraintLayout rootView, Guideline guideline,
            ConstraintLayout tuningSelector, FlexboxLayout tuningSelectorFamilyButtons,
            LinearLayout tuningSelectorList, ScrollView tuningSelectorScrollView) {
        this.rootView = rootView;
        this.guideline = guideline;
        this.tuningSelector = tuningSelector;
        this.tuningSelectorFamilyButtons = tuningSelectorFamilyButtons;
        this.tuningSelectorList = tuningSelectorList;
        this.tuningSelectorScrollView = tuningSelectorScrollView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Uses a null parent, so no parent layout params apply and nothing is attached.
     */
    public static TuningSelectorLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static TuningSelectorLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching and adds the view by hand only when asked, so it is added at
        // most once. With attachToParent true, parent must be non-null or addView fails.
        View root = inflater.inflate(R.layout.tuning_selector_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TuningSelectorLayoutBinding bind(View rootView) {
        int id;
        // The labeled block sends every failed lookup to one error path. id keeps the last id
        // tried, so if the guideline is found but the family buttons are not, the message names
        // tuningSelectorFamilyButtons.
        missingId: {
            id = R.id.guideline;
            Guideline guideline = ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            // No lookup is done here because the root itself is this view. A root of another type
            // throws ClassCastException.
            ConstraintLayout tuningSelector = (ConstraintLayout) rootView;

            id = R.id.tuningSelectorFamilyButtons;
            FlexboxLayout tuningSelectorFamilyButtons = ViewBindings.findChildViewById(rootView, id);
            if (tuningSelectorFamilyButtons == null) {
                break missingId;
            }

            id = R.id.tuningSelectorList;
            LinearLayout tuningSelectorList = ViewBindings.findChildViewById(rootView, id);
            if (tuningSelectorList == null) {
                break missingId;
            }

            id = R.id.tuningSelectorScrollView;
            ScrollView tuningSelectorScrollView = ViewBindings.findChildViewById(rootView, id);
            if (tuningSelectorScrollView == null) {
                break missingId;
            }

            return new TuningSelectorLayoutBinding((ConstraintLayout) rootView, guideline,
                    tuningSelector, tuningSelectorFamilyButtons, tuningSelectorList,
                    tuningSelectorScrollView);
        }
        // getResourceName turns the int id into its readable package:type/name form for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
