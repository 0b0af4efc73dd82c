/*
 * Wraps a filter chip whose entire layout is one TextView, so the binding has no child fields and
 * callers reach the text through getRoot. bind only null-checks and casts the given view.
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

/** item_favorite_filter_chip.xml 的 ViewBinding。 */
public final class ItemFavoriteFilterChipBinding implements ViewBinding {
    @NonNull private final TextView rootView;

    private ItemFavoriteFilterChipBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFavoriteFilterChipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFavoriteFilterChipBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        View root = inflater.inflate(R.layout.item_favorite_filter_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFavoriteFilterChipBinding bind(@NonNull View rootView) {
        // Casting null would succeed silently, so this explicit check is what makes a null root
        // fail at bind time with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the view is not a TextView.
        return new ItemFavoriteFilterChipBinding((TextView) rootView);
    }
}
