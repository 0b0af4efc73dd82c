/*
 * Wraps the item_friend_chat_incoming_call layout in one object with a typed, non-null field for
 * each of its four child views. Either inflate overload builds the view tree and hands its root to
 * bind. bind looks up each child by id and calls the private constructor only once every lookup
 * has succeeded. If any id is absent, bind throws instead of returning a partly filled binding.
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

public final class ItemFriendChatIncomingCallBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and handed out through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout callBubble;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivCallIcon;

  @NonNull
  public final TextView tvCallStatus;

  private ItemFriendChatIncomingCallBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout callBubble, @NonNull ShapeableImageView ivAvatar,
      @NonNull ImageView ivCallIcon, @NonNull TextView tvCallStatus) {
    this.rootView = rootView;
    this.callBubble = callBubble;
    this.ivAvatar = ivAvatar;
    this.ivCallIcon = ivCallIcon;
    this.tvCallStatus = tvCallStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout attributes have no container to turn them
    // into layout parameters; to place the row in a container, use the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can create matching layout parameters, and
    // attachToParent is applied by hand below; a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_friend_chat_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatIncomingCallBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.callBubble;
      LinearLayout callBubble = ViewBindings.findChildViewById(rootView, id);
      if (callBubble == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivCallIcon;
      ImageView ivCallIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCallIcon == null) {
        break missingId;
      }

      id = R.id.tvCallStatus;
      TextView tvCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCallStatus == null) {
        break missingId;
      }

      return new ItemFriendChatIncomingCallBinding((LinearLayout) rootView, callBubble, ivAvatar,
          ivCallIcon, tvCallStatus);
    }
    // Reached only by a break, with id still holding the id just tried; getResourceName turns it
    // into a name of the form package:id/ivCallIcon for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
