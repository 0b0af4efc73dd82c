/*
 * Holds the views of an outgoing call row in a friend chat. inflate builds
 * R.layout.item_friend_chat_outgoing_call and hands the root to bind. bind resolves the call
 * bubble, avatar, call icon and status text by ID. If any view is missing, bind stops with a
 * NullPointerException that names its resource, so a caller gets either a complete holder or an
 * exception.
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

public final class ItemFriendChatOutgoingCallBinding implements ViewBinding {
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

  /**
   * Reachable only from bind, after every view below has been found.
   */
  private ItemFriendChatOutgoingCallBinding(@NonNull LinearLayout rootView,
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
  public static ItemFriendChatOutgoingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred so that the parent only supplies layout parameters here; it is added
    // by the next step only on request.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_call, parent, false);
    // A null parent combined with attachToParent set to true fails here with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingCallBinding bind(@NonNull View rootView) {
    int id;
    // If callBubble is found but ivAvatar is not, id holds R.id.ivAvatar when the break runs, and
    // ivCallIcon and tvCallStatus are never looked up.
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

      // The root must be a LinearLayout; any other type throws a ClassCastException here.
      return new ItemFriendChatOutgoingCallBinding((LinearLayout) rootView, callBubble, ivAvatar,
          ivCallIcon, tvCallStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
