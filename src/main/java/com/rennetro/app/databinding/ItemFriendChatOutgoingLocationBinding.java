/*
 * Holds the views of an outgoing location message row: the avatar, map preview, pin badge,
 * location bubble, title and subtitle. inflate builds R.layout.item_friend_chat_outgoing_location
 * and passes the root to bind. bind looks up those six IDs in order. The holder is created only
 * when all six are present; otherwise bind throws a NullPointerException naming the first missing
 * ID. getRoot returns the row's LinearLayout for the caller to place.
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

public final class ItemFriendChatOutgoingLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivMapPreview;

  @NonNull
  public final ImageView ivPinBadge;

  @NonNull
  public final LinearLayout locationBubble;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the single entry point, and every value stored here has already passed its
   * null check.
   */
  private ItemFriendChatOutgoingLocationBinding(@NonNull LinearLayout rootView,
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
  public static ItemFriendChatOutgoingLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive layout parameters during inflation; the inflated row is
    // not yet attached to it.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_location, parent, false);
    // Requesting attachment with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingLocationBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it on the failing ID. If ivMapPreview is
    // found but ivPinBadge is not, the error names ivPinBadge, and the last three views are
    // skipped.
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

      // The root view itself must be a LinearLayout; any other type throws a ClassCastException at
      // this cast.
      return new ItemFriendChatOutgoingLocationBinding((LinearLayout) rootView, ivAvatar,
          ivMapPreview, ivPinBadge, locationBubble, tvSubtitle, tvTitle);
    }
    // For example, a missing title view is reported as "com.rennetro.app:id/tvTitle".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported, even if more are absent, because the lookups stop
    // at the first failure.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
