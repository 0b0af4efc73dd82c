/*
 * Wraps a favorites card with a FrameLayout root. It holds a bubble container, file and media
 * groups with their icons, titles and subtitles, a media body, and sender, tag, time and text-body
 * views. bind resolves all fourteen children in alphabetical order of their ids, and every one
 * must be present, so one binding carries the file, media and text views together. inflate only
 * fronts bind; a root missing any child yields a NullPointerException that names it.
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

import com.rennetro.app.R;

/** item_favorite_card.xml 的 ViewBinding。 */
public final class ItemFavoriteCardBinding implements ViewBinding {
    /**
     * Private root, returned by getRoot with its FrameLayout type.
     */
    @NonNull private final FrameLayout rootView;

    /**
     * The public fields are final and set once in the private constructor. Their non-null status
     * comes from bind's checks, not from the annotations, which enforce nothing at run time.
     */
    @NonNull public final FrameLayout bubbleContainer;
    @NonNull public final LinearLayout groupFile;
    @NonNull public final LinearLayout groupMedia;
    @NonNull public final ImageView ivFileIcon;
    @NonNull public final ImageView ivMediaIcon;
    @NonNull public final TextView tvFileSubtitle;
    @NonNull public final TextView tvFileTitle;
    @NonNull public final TextView tvMediaBody;
    @NonNull public final TextView tvMediaSubtitle;
    @NonNull public final TextView tvMediaTitle;
    @NonNull public final TextView tvSender;
    @NonNull public final TextView tvTag;
    @NonNull public final TextView tvTextBody;
    @NonNull public final TextView tvTime;

    /**
     * Parameters are positional and in the same order as bind's constructor call, so reordering
     * them here needs the same change at that call.
     */
    private ItemFavoriteCardBinding(
        @NonNull FrameLayout rootView,
        @NonNull FrameLayout bubbleContainer,
        @NonNull LinearLayout groupFile,
        @NonNull LinearLayout groupMedia,
        @NonNull ImageView ivFileIcon,
        @NonNull ImageView ivMediaIcon,
        @NonNull TextView tvFileSubtitle,
        @NonNull TextView tvFileTitle,
        @NonNull TextView tvMediaBody,
        @NonNull TextView tvMediaSubtitle,
        @NonNull TextView tvMediaTitle,
        @NonNull TextView tvSender,
        @NonNull TextView tvTag,
        @NonNull TextView tvTextBody,
        @NonNull TextView tvTime
    ) {
        this.rootView = rootView;
        this.bubbleContainer = bubbleContainer;
        this.groupFile = groupFile;
        this.groupMedia = groupMedia;
        this.ivFileIcon = ivFileIcon;
        this.ivMediaIcon = ivMediaIcon;
        this.tvFileSubtitle = tvFileSubtitle;
        this.tvFileTitle = tvFileTitle;
        this.tvMediaBody = tvMediaBody;
        this.tvMediaSubtitle = tvMediaSubtitle;
        this.tvMediaTitle = tvMediaTitle;
        this.tvSender = tvSender;
        this.tvTag = tvTag;
        this.tvTextBody = tvTextBody;
        this.tvTime = tvTime;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFavoriteCardBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach, so the card root is built without LayoutParams from any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFavoriteCardBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // parent is given to the inflater only for LayoutParams. Attachment is done by the
        // explicit addView, which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_favorite_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFavoriteCardBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup first stores its id, so the throw below names exactly the view that was
        // missing. If groupMedia is found but ivFileIcon is not, the chain of checks stops there
        // and the remaining ten ids are never searched.
        missingId: {
            id = R.id.bubbleContainer;
            FrameLayout bubbleContainer = ViewBindings.findChildViewById(rootView, id);
            if (bubbleContainer == null) {
                break missingId;
            }

            id = R.id.groupFile;
            LinearLayout groupFile = ViewBindings.findChildViewById(rootView, id);
            if (groupFile == null) {
                break missingId;
            }

            id = R.id.groupMedia;
            LinearLayout groupMedia = ViewBindings.findChildViewById(rootView, id);
            if (groupMedia == null) {
                break missingId;
            }

            id = R.id.ivFileIcon;
            ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivFileIcon == null) {
                break missingId;
            }

            id = R.id.ivMediaIcon;
            ImageView ivMediaIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivMediaIcon == null) {
                break missingId;
            }

            id = R.id.tvFileSubtitle;
            TextView tvFileSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvFileSubtitle == null) {
                break missingId;
            }

            id = R.id.tvFileTitle;
            TextView tvFileTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvFileTitle == null) {
                break missingId;
            }

            id = R.id.tvMediaBody;
            TextView tvMediaBody = ViewBindings.findChildViewById(rootView, id);
            if (tvMediaBody == null) {
                break missingId;
            }

            id = R.id.tvMediaSubtitle;
            TextView tvMediaSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvMediaSubtitle == null) {
                break missingId;
            }

            id = R.id.tvMediaTitle;
            TextView tvMediaTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvMediaTitle == null) {
                break missingId;
            }

            id = R.id.tvSender;
            TextView tvSender = ViewBindings.findChildViewById(rootView, id);
            if (tvSender == null) {
                break missingId;
            }

            id = R.id.tvTag;
            TextView tvTag = ViewBindings.findChildViewById(rootView, id);
            if (tvTag == null) {
                break missingId;
            }

            id = R.id.tvTextBody;
            TextView tvTextBody = ViewBindings.findChildViewById(rootView, id);
            if (tvTextBody == null) {
                break missingId;
            }

            id = R.id.tvTime;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            // Reached only once all fourteen children are non-null. Casting rootView to
            // FrameLayout throws ClassCastException if the root is another view type.
            return new ItemFavoriteCardBinding((FrameLayout) rootView, bubbleContainer, groupFile, groupMedia,
                ivFileIcon, ivMediaIcon, tvFileSubtitle, tvFileTitle, tvMediaBody, tvMediaSubtitle, tvMediaTitle,
                tvSender, tvTag, tvTextBody, tvTime);
        }
        // Builds the message from the resource name of the failing id, such as package:id/tvSender
        // when that lookup came back null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
