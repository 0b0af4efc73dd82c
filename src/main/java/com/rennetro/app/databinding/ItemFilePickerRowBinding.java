/*
 * Wraps a file-picker row: a LinearLayout root with a checkmark image, a file icon, and name and
 * size texts. inflate creates the row, and bind checks for ivCheckmark, ivFileIcon, tvFileName and
 * tvFileSize in that order. It returns a binding only when all four are present.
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

/** item_file_picker_row.xml 的 ViewBinding。 */
public final class ItemFilePickerRowBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageView ivCheckmark;
    @NonNull public final ImageView ivFileIcon;
    @NonNull public final TextView tvFileName;
    @NonNull public final TextView tvFileSize;

    private ItemFilePickerRowBinding(
        @NonNull LinearLayout rootView,
        @NonNull ImageView ivCheckmark,
        @NonNull ImageView ivFileIcon,
        @NonNull TextView tvFileName,
        @NonNull TextView tvFileSize
    ) {
        this.rootView = rootView;
        this.ivCheckmark = ivCheckmark;
        this.ivFileIcon = ivFileIcon;
        this.tvFileName = tvFileName;
        this.tvFileSize = tvFileSize;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFilePickerRowBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as passing a null parent and false, leaving the row detached with no LayoutParams
        // taken from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFilePickerRowBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Attaching is never left to the inflater; the addView below handles it, so parent may be
        // null only when attachToParent is false.
        View root = inflater.inflate(R.layout.item_file_picker_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFilePickerRowBinding bind(@NonNull View rootView) {
        int id;
        // On each miss the break skips the return and leaves id at the lookup that failed. A root
        // with every view except tvFileSize therefore reports tvFileSize.
        missingId: {
            id = R.id.ivCheckmark;
            ImageView ivCheckmark = ViewBindings.findChildViewById(rootView, id);
            if (ivCheckmark == null) {
                break missingId;
            }

            id = R.id.ivFileIcon;
            ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivFileIcon == null) {
                break missingId;
            }

            id = R.id.tvFileName;
            TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
            if (tvFileName == null) {
                break missingId;
            }

            id = R.id.tvFileSize;
            TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
            if (tvFileSize == null) {
                break missingId;
            }

            return new ItemFilePickerRowBinding((LinearLayout) rootView, ivCheckmark, ivFileIcon, tvFileName, tvFileSize);
        }
        // The message is the fixed prefix plus getResourceName of that id, in package:id/entry
        // form, raised as a NullPointerException.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
