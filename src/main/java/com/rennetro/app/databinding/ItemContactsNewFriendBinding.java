/*
 * Wraps an inflated contacts row whose root is a RelativeLayout and exposes its badge frame, two
 * images and two text views as final fields. Both inflate overloads end in bind. bind looks each
 * child up by id and either builds the binding or throws, naming the first id it could not find.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** item_contacts_new_friend.xml 的 ViewBinding。 */
public final class ItemContactsNewFriendBinding implements ViewBinding {
    /**
     * Kept private and typed as RelativeLayout so getRoot returns the concrete type that bind cast
     * it to.
     */
    @NonNull private final RelativeLayout rootView;

    @NonNull public final FrameLayout badgeWrap;
    @NonNull public final ImageView ivChevron;
    @NonNull public final ImageView ivIcon;
    @NonNull public final TextView tvBadge;
    @NonNull public final TextView tvTitle;

    private ItemContactsNewFriendBinding(
        @NonNull RelativeLayout rootView,
        @NonNull FrameLayout badgeWrap,
        @NonNull ImageView ivChevron,
        @NonNull ImageView ivIcon,
        @NonNull TextView tvBadge,
        @NonNull TextView tvTitle
    ) {
        this.rootView = rootView;
        this.badgeWrap = badgeWrap;
        this.ivChevron = ivChevron;
        this.ivIcon = ivIcon;
        this.tvBadge = tvBadge;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemContactsNewFriendBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater has no container to derive LayoutParams from, so the root's
        // own layout attributes are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemContactsNewFriendBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflating against parent without attaching still gives the root LayoutParams from
        // parent. attachToParent alone decides whether addView runs, so parent must be non-null
        // whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_contacts_new_friend, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemContactsNewFriendBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so after a break it still holds the failing id. The order
        // of lookups fixes which id is reported: a row missing both ivIcon and tvTitle reports
        // ivIcon.
        missingId: {
            id = R.id.badgeWrap;
            FrameLayout badgeWrap = ViewBindings.findChildViewById(rootView, id);
            if (badgeWrap == null) {
                break missingId;
            }

            id = R.id.ivChevron;
            ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
            if (ivChevron == null) {
                break missingId;
            }

            id = R.id.ivIcon;
            ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivIcon == null) {
                break missingId;
            }

            id = R.id.tvBadge;
            TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvBadge == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a RelativeLayout, even when
            // every child was found.
            return new ItemContactsNewFriendBinding((RelativeLayout) rootView, badgeWrap, ivChevron, ivIcon,
                tvBadge, tvTitle);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
