/*
 * Wraps one entry of a file-picker dropdown: a LinearLayout root with a check image, an icon image
 * and a label. Both inflate overloads funnel into bind. bind looks up the three children by id in
 * the order ivCheck, ivIcon, tvLabel and throws, naming the first one that is absent.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** item_file_picker_dropdown.xml 的 ViewBinding。 */
public final class ItemFilePickerDropdownBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageView ivCheck;
    @NonNull public final ImageView ivIcon;
    @NonNull public final TextView tvLabel;

    private ItemFilePickerDropdownBinding(
        @NonNull LinearLayout rootView,
        @NonNull ImageView ivCheck,
        @NonNull ImageView ivIcon,
        @NonNull TextView tvLabel
    ) {
        this.rootView = rootView;
        this.ivCheck = ivCheck;
        this.ivIcon = ivIcon;
        this.tvLabel = tvLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFilePickerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFilePickerDropdownBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The root is inflated unattached even when attachToParent is true, then added by addView.
        // A null parent with attachToParent true fails at that addView.
        View root = inflater.inflate(R.layout.item_file_picker_dropdown, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFilePickerDropdownBinding bind(@NonNull View rootView) {
        int id;
        // The block exits early through break on the first null lookup, and id keeps that lookup's
        // id. A root with ivCheck but no ivIcon reports ivIcon, and tvLabel is never searched.
        missingId: {
            id = R.id.ivCheck;
            ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
            if (ivCheck == null) {
                break missingId;
            }

            id = R.id.ivIcon;
            ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivIcon == null) {
                break missingId;
            }

            id = R.id.tvLabel;
            TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvLabel == null) {
                break missingId;
            }

            // All three children exist here; the root must also be a LinearLayout or the cast
            // throws ClassCastException.
            return new ItemFilePickerDropdownBinding((LinearLayout) rootView, ivCheck, ivIcon, tvLabel);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
