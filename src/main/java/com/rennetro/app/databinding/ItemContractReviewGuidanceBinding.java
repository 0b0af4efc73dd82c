/*
 * Wraps a contract-review guidance row with a LinearLayout root, holding a preview text, a time
 * text and a plain View named viewGuidanceSelected. inflate builds the row and hands it to bind.
 * bind resolves the three children by id in a fixed order and throws, naming the first one that is
 * absent.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** item_contract_review_guidance.xml 的 ViewBinding。 */
public final class ItemContractReviewGuidanceBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final TextView tvGuidancePreview;
    @NonNull public final TextView tvGuidanceTime;
    /**
     * Typed as plain View, so a widget of any class under that id binds. Callers get only View
     * methods on it unless they cast.
     */
    @NonNull public final View viewGuidanceSelected;

    private ItemContractReviewGuidanceBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView tvGuidancePreview,
        @NonNull TextView tvGuidanceTime,
        @NonNull View viewGuidanceSelected
    ) {
        this.rootView = rootView;
        this.tvGuidancePreview = tvGuidancePreview;
        this.tvGuidanceTime = tvGuidanceTime;
        this.viewGuidanceSelected = viewGuidanceSelected;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemContractReviewGuidanceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemContractReviewGuidanceBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The attach flag is never passed to the inflater; addView does the attaching here
        // instead, which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_contract_review_guidance, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemContractReviewGuidanceBinding bind(@NonNull View rootView) {
        int id;
        // Each miss breaks to the throw with id still set to the view just searched. If
        // tvGuidanceTime is absent, the message ends with its resource name in package:id/entry
        // form.
        missingId: {
            id = R.id.tvGuidancePreview;
            TextView tvGuidancePreview = ViewBindings.findChildViewById(rootView, id);
            if (tvGuidancePreview == null) {
                break missingId;
            }

            id = R.id.tvGuidanceTime;
            TextView tvGuidanceTime = ViewBindings.findChildViewById(rootView, id);
            if (tvGuidanceTime == null) {
                break missingId;
            }

            id = R.id.viewGuidanceSelected;
            View viewGuidanceSelected = ViewBindings.findChildViewById(rootView, id);
            if (viewGuidanceSelected == null) {
                break missingId;
            }

            // Reached only when all three lookups succeed; the LinearLayout cast throws
            // ClassCastException for any other root type.
            return new ItemContractReviewGuidanceBinding((LinearLayout) rootView, tvGuidancePreview, tvGuidanceTime,
                viewGuidanceSelected);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
