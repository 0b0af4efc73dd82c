/*
 * Wraps a contacts section header whose whole layout is a single TextView, so the root and
 * tvSectionTitle are the same view. bind only checks that rootView is non-null and casts it, so no
 * child lookup can fail.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rennetro.app.R;

/** item_contacts_section_header.xml 的 ViewBinding。 */
public final class ItemContactsSectionHeaderBinding implements ViewBinding {
    @NonNull private final TextView rootView;

    @NonNull public final TextView tvSectionTitle;

    private ItemContactsSectionHeaderBinding(
        @NonNull TextView rootView,
        @NonNull TextView tvSectionTitle
    ) {
        this.rootView = rootView;
        this.tvSectionTitle = tvSectionTitle;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemContactsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemContactsSectionHeaderBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        View root = inflater.inflate(R.layout.item_contacts_section_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemContactsSectionHeaderBinding bind(@NonNull View rootView) {
        // Casting null succeeds in Java, so without this check a null root would slip through the
        // cast. The check makes it fail at once with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The same object fills both constructor arguments, so tvSectionTitle and getRoot reach
        // one view. A root that is not a TextView throws ClassCastException here.
        return new ItemContactsSectionHeaderBinding((TextView) rootView, (TextView) rootView);
    }
}
