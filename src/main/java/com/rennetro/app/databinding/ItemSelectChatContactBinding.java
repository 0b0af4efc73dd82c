/*
 * Binds the views of a chat contact selection item layout to typed final fields. The inflate
 * methods build the item and hand its root to bind, which looks up ivAvatar, ivCheckbox and tvName
 * in that order. It constructs the binding only when all three are found; otherwise it throws a
 * NullPointerException naming the first missing ID.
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

import com.rennetro.app.R;

/**
 * Holds the views of item_select_chat_contact; every field is non-null once bind returns.
 */
public final class ItemSelectChatContactBinding implements ViewBinding {
  /**
   * bind casts the root view to LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  /**
   * Typed as ImageView rather than a checkable widget, so any checked state has to be shown by
   * changing its image.
   */
  @NonNull
  public final ImageView ivCheckbox;

  @NonNull
  public final TextView tvName;

  private ItemSelectChatContactBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivCheckbox, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivCheckbox = ivCheckbox;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectChatContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached item without parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectChatContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so the returned view is always the layout root; parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.item_select_chat_contact, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectChatContactBinding bind(@NonNull View rootView) {
    int id;
    // On the first null lookup control leaves this block with id still set to the ID that failed.
    missingId: {
      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivCheckbox;
      ImageView ivCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckbox == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ItemSelectChatContactBinding((LinearLayout) rootView, ivAvatar, ivCheckbox,
      tvName);
    }
    // The message reports the resource name of the missing view rather than its numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
