/*
 * Wraps a file row in an edit list with a FrameLayout root. It holds two MaterialCardView
 * surfaces, rename and delete frames with matching icons, a right action container, a file icon
 * with its background frame, a chevron, and title, subtitle and extension texts. inflate produces
 * the root, and bind resolves all thirteen children by id in alphabetical order of their ids
 * before building the binding in one constructor call. A missing child aborts with a
 * NullPointerException that names it, so bind never returns a partly filled binding.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rennetro.app.R;

/** item_edit_file.xml 的 ViewBinding。 */
public final class ItemEditFileBinding implements ViewBinding {
    /**
     * Kept private and typed as FrameLayout so getRoot returns it with that static type. The
     * public child fields are final and set only in the constructor.
     */
    @NonNull private final FrameLayout rootView;

    /**
     * actionSurface and cardSurface share a type but have separate ids, so bind looks up and
     * checks each on its own.
     */
    @NonNull public final MaterialCardView actionSurface;
    @NonNull public final FrameLayout btnDelete;
    @NonNull public final FrameLayout btnRename;
    @NonNull public final MaterialCardView cardSurface;
    @NonNull public final FrameLayout fileIconBg;
    @NonNull public final ImageView ivChevron;
    @NonNull public final ImageView ivDeleteAction;
    @NonNull public final ImageView ivFileIcon;
    @NonNull public final ImageView ivRenameAction;
    @NonNull public final LinearLayout rightActionContainer;
    @NonNull public final TextView tvExt;
    @NonNull public final TextView tvSubtitle;
    @NonNull public final TextView tvTitle;

    /**
     * Private, so instances come only from bind, which has already checked that every argument was
     * found and is non-null.
     */
    private ItemEditFileBinding(
        @NonNull FrameLayout rootView,
        @NonNull MaterialCardView actionSurface,
        @NonNull FrameLayout btnDelete,
        @NonNull FrameLayout btnRename,
        @NonNull MaterialCardView cardSurface,
        @NonNull FrameLayout fileIconBg,
        @NonNull ImageView ivChevron,
        @NonNull ImageView ivDeleteAction,
        @NonNull ImageView ivFileIcon,
        @NonNull ImageView ivRenameAction,
        @NonNull LinearLayout rightActionContainer,
        @NonNull TextView tvExt,
        @NonNull TextView tvSubtitle,
        @NonNull TextView tvTitle
    ) {
        this.rootView = rootView;
        this.actionSurface = actionSurface;
        this.btnDelete = btnDelete;
        this.btnRename = btnRename;
        this.cardSurface = cardSurface;
        this.fileIconBg = fileIconBg;
        this.ivChevron = ivChevron;
        this.ivDeleteAction = ivDeleteAction;
        this.ivFileIcon = ivFileIcon;
        this.ivRenameAction = ivRenameAction;
        this.rightActionContainer = rightActionContainer;
        this.tvExt = tvExt;
        this.tvSubtitle = tvSubtitle;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemEditFileBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for a detached root: a null parent and false. This makes the three-argument
        // inflate the only path that inflates.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemEditFileBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflation always passes false, so the inflater never attaches. When attachToParent is
        // true the explicit addView attaches instead, and a null parent in that case fails with a
        // NullPointerException from that call.
        View root = inflater.inflate(R.layout.item_edit_file, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemEditFileBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block sends every failure to the throw: any null lookup breaks out past the
        // return. Because id is updated before each lookup, a root that has actionSurface through
        // ivFileIcon but lacks ivRenameAction reports ivRenameAction, and the later ids are never
        // searched.
        missingId: {
            id = R.id.actionSurface;
            MaterialCardView actionSurface = ViewBindings.findChildViewById(rootView, id);
            if (actionSurface == null) {
                break missingId;
            }

            id = R.id.btnDelete;
            FrameLayout btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.btnRename;
            FrameLayout btnRename = ViewBindings.findChildViewById(rootView, id);
            if (btnRename == null) {
                break missingId;
            }

            id = R.id.cardSurface;
            MaterialCardView cardSurface = ViewBindings.findChildViewById(rootView, id);
            if (cardSurface == null) {
                break missingId;
            }

            id = R.id.fileIconBg;
            FrameLayout fileIconBg = ViewBindings.findChildViewById(rootView, id);
            if (fileIconBg == null) {
                break missingId;
            }

            id = R.id.ivChevron;
            ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
            if (ivChevron == null) {
                break missingId;
            }

            id = R.id.ivDeleteAction;
            ImageView ivDeleteAction = ViewBindings.findChildViewById(rootView, id);
            if (ivDeleteAction == null) {
                break missingId;
            }

            id = R.id.ivFileIcon;
            ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivFileIcon == null) {
                break missingId;
            }

            id = R.id.ivRenameAction;
            ImageView ivRenameAction = ViewBindings.findChildViewById(rootView, id);
            if (ivRenameAction == null) {
                break missingId;
            }

            id = R.id.rightActionContainer;
            LinearLayout rightActionContainer = ViewBindings.findChildViewById(rootView, id);
            if (rightActionContainer == null) {
                break missingId;
            }

            id = R.id.tvExt;
            TextView tvExt = ViewBindings.findChildViewById(rootView, id);
            if (tvExt == null) {
                break missingId;
            }

            id = R.id.tvSubtitle;
            TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Reached only after all thirteen lookups returned non-null. The FrameLayout cast
            // still throws ClassCastException for a root of another type.
            return new ItemEditFileBinding((FrameLayout) rootView, actionSurface, btnDelete, btnRename, cardSurface,
                fileIconBg, ivChevron, ivDeleteAction, ivFileIcon, ivRenameAction, rightActionContainer, tvExt, tvSubtitle,
                tvTitle);
        }
        // getResourceName turns the numeric id into a package:id/entry string for the message. The
        // exception type is NullPointerException although the cause is a missing view, not a null
        // argument.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
