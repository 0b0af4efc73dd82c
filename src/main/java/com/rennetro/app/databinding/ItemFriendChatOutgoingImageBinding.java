/*
 * Holds the views of an outgoing image message row. These are an image bubble and a loading
 * overlay, both FrameLayouts, plus an avatar and a preview, both ShapeableImageViews. inflate
 * builds R.layout.item_friend_chat_outgoing_image and passes the root to bind. bind requires all
 * four IDs to resolve before it builds the holder, and throws a NullPointerException for the first
 * one that is missing.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemFriendChatOutgoingImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout imageBubble;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ShapeableImageView ivPreview;

  @NonNull
  public final FrameLayout loadingOverlay;

  private ItemFriendChatOutgoingImageBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout imageBubble, @NonNull ShapeableImageView ivAvatar,
      @NonNull ShapeableImageView ivPreview, @NonNull FrameLayout loadingOverlay) {
    this.rootView = rootView;
    this.imageBubble = imageBubble;
    this.ivAvatar = ivAvatar;
    this.ivPreview = ivPreview;
    this.loadingOverlay = loadingOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatOutgoingImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept off here so that the parent only contributes layout parameters; whether
    // the row is added is decided below.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_image, parent, false);
    // A null parent with attachToParent set to true fails here with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingImageBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and the first null exits the block. If imageBubble is present but
    // ivPreview is missing, id holds R.id.ivPreview, and loadingOverlay is never searched.
    missingId: {
      id = R.id.imageBubble;
      FrameLayout imageBubble = ViewBindings.findChildViewById(rootView, id);
      if (imageBubble == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivPreview;
      ShapeableImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException even though
      // every child view was found.
      return new ItemFriendChatOutgoingImageBinding((LinearLayout) rootView, imageBubble, ivAvatar,
          ivPreview, loadingOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
