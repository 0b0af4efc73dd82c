/*
 * Builds a typed holder for the item_new_friend_request layout: a RelativeLayout root with a
 * ShapeableImageView, an ImageView and three TextViews. inflate produces the view tree and passes
 * its root to bind. bind checks the five children in a fixed order, stops at the first one missing
 * by throwing, and otherwise hands all five to the private constructor.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemNewFriendRequestBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as ShapeableImageView, unlike ivChevron, which is a plain ImageView.
   */
  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivChevron;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  /**
   * tvName, tvStatus and tvSubtitle share the TextView type, so their order here must match the
   * call in bind, or fields would point at the wrong views without a compile error.
   */
  private ItemNewFriendRequestBinding(@NonNull RelativeLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivChevron, @NonNull TextView tvName,
      @NonNull TextView tvStatus, @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivChevron = ivChevron;
    this.tvName = tvName;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNewFriendRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not applied as LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewFriendRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater; attaching happens only through the check below, and
    // it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_new_friend_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNewFriendRequestBinding bind(@NonNull View rootView) {
    int id;
    // The checking order is ivAvatar, ivChevron, tvName, tvStatus, tvSubtitle; for example, if
    // tvName is missing, the status and subtitle lookups never run.
    missingId: {
      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivChevron;
      ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivChevron == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; the cast happens only after all five lookups succeed.
      return new ItemNewFriendRequestBinding((RelativeLayout) rootView, ivAvatar, ivChevron, tvName,
          tvStatus, tvSubtitle);
    }
    // The thrown NullPointerException carries the missing id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
