/*
 * Binds the dialog_hint layout, whose root is a LinearLayout, to a title, a message and a button.
 * inflate inflates without attaching, optionally adds the root to the parent and passes it to
 * bind. bind looks up each required id and throws with its name if one is absent.
 */
package com.t4a.guitartuner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.t4a.guitartuner.R;

/** View binding of layout/dialog_hint.xml (the pro offer; its button is buyProButton), written as the view binding generator writes it. */
public final class ProDialogBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView title;
    public final TextView message;
    public final Button buyProButton;

    private ProDialogBinding(LinearLayout rootView, TextView title, TextView message, Button buyProButton) {
        this.rootView = rootView;
        this.title = title;
        this.message = message;
        this.buyProButton = buyProButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ProDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ProDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the returned View is the layout root. Passing
        // attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.dialog_hint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ProDialogBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }
            id = R.id.message;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }
            // Looked up by R.id.button yet stored as buyProButton. Lookups go by the id, so the
            // field name plays no part in finding it.
            id = R.id.button;
            Button buyProButton = ViewBindings.findChildViewById(rootView, id);
            if (buyProButton == null) {
                break missingId;
            }
            // Reached only when all three views were found. The root cast fails if the layout root
            // is not a LinearLayout.
            return new ProDialogBinding((LinearLayout) rootView, title, message, buyProButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
