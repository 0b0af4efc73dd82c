/*
 * Collects the six child views of the item_friend_chat_incoming_location layout behind typed
 * fields on one binding object: one ShapeableImageView, two ImageViews, two text views and an
 * inner LinearLayout. The path runs from inflate, which builds the tree and can add it to a
 * parent, to bind. bind resolves the ids in a fixed order and stops at the first failure. The
 * fields are final and set once, so a binding stays tied to the view tree it was built from.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemFriendChatIncomingLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivMapPreview;

  @NonNull
  public final ImageView ivPinBadge;

  /**
   * An inner LinearLayout looked up by id; it is separate from rootView, which is the layout's own
   * root.
   */
  @NonNull
  public final LinearLayout locationBubble;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private ItemFriendChatIncomingLocationBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivMapPreview,
      @NonNull ImageView ivPinBadge, @NonNull LinearLayout locationBubble,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivMapPreview = ivMapPreview;
    this.ivPinBadge = ivPinBadge;
    this.locationBubble = locationBubble;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatIncomingLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatIncomingLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind runs whether or not the root was added to parent, so the returned binding is the same
    // either way.
    View root = inflater.inflate(R.layout.item_friend_chat_incoming_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatIncomingLocationBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Lookup order is ivAvatar, ivMapPreview, ivPinBadge, locationBubble, tvSubtitle, tvTitle;
    // only the first missing one is reported.
    missingId: {
      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivMapPreview;
      ImageView ivMapPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivMapPreview == null) {
        break missingId;
      }

      id = R.id.ivPinBadge;
      ImageView ivPinBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivPinBadge == null) {
        break missingId;
      }

      id = R.id.locationBubble;
      LinearLayout locationBubble = ViewBindings.findChildViewById(rootView, id);
      if (locationBubble == null) {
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

      return new ItemFriendChatIncomingLocationBinding((LinearLayout) rootView, ivAvatar,
          ivMapPreview, ivPinBadge, locationBubble, tvSubtitle, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the resolved name; when only tvTitle is absent, the message is
    // "Missing required view with ID: " followed by a package:id/tvTitle name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
