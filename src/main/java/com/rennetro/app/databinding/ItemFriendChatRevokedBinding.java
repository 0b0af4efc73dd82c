/*
 * Wraps the placeholder row shown for a withdrawn chat message. The row holds two text views, a
 * hint and an edit label, under a LinearLayout root. inflate builds the layout and passes it to
 * bind. bind checks tvEdit first and then tvHint, throwing on the first one that is missing.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ItemFriendChatRevokedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvEdit;

  @NonNull
  public final TextView tvHint;

  /**
   * Private, so every instance has passed the two null checks in bind.
   */
  private ItemFriendChatRevokedBinding(@NonNull LinearLayout rootView, @NonNull TextView tvEdit,
      @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.tvEdit = tvEdit;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatRevokedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatRevokedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below so that bind sees the
    // row root.
    View root = inflater.inflate(R.layout.item_friend_chat_revoked, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatRevokedBinding bind(@NonNull View rootView) {
    int id;
    // If tvEdit is absent, tvHint is never looked up and the message names tvEdit.
    missingId: {
      id = R.id.tvEdit;
      TextView tvEdit = ViewBindings.findChildViewById(rootView, id);
      if (tvEdit == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // Casting to LinearLayout assumes the layout's root type; another root type causes a cast
      // error at this point.
      return new ItemFriendChatRevokedBinding((LinearLayout) rootView, tvEdit, tvHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
