/*
 * Holds the views of the item_model_chat_message_outgoing layout: a ConstraintLayout root with an
 * avatar FrameLayout, a ShapeableImageView, and two TextViews. inflate produces the root view and
 * passes it to bind; bind finds the four children by id in turn and, only if all are present,
 * builds the holder. Each field is final and set once, so a holder keeps pointing at the same
 * views for its life.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

/**
 * AI 模型聊天 Outgoing 气泡（用户消息）。
 */
public final class ItemModelChatMessageOutgoingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatarContainer;

  /**
   * Declared as ShapeableImageView, the Material image view, so its shape and stroke settings are
   * reachable without a cast.
   */
  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final TextView tvAvatarInitial;

  @NonNull
  public final TextView tvMessage;

  /**
   * tvAvatarInitial and tvMessage are adjacent TextView parameters; their order here must match
   * the call in bind.
   */
  private ItemModelChatMessageOutgoingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatarContainer, @NonNull ShapeableImageView ivAvatar,
      @NonNull TextView tvAvatarInitial, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.ivAvatar = ivAvatar;
    this.tvAvatarInitial = tvAvatarInitial;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemModelChatMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemModelChatMessageOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent but never attaches here; attaching is left to the flag check that
    // follows.
    View root = inflater.inflate(R.layout.item_model_chat_message_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemModelChatMessageOutgoingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order is avatarContainer, ivAvatar, tvAvatarInitial, tvMessage; the first one
      // absent is the one reported.
      id = R.id.avatarContainer;
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvAvatarInitial;
      TextView tvAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarInitial == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // Cast to ConstraintLayout happens after the four children are found, so a root of another
      // type fails with ClassCastException.
      return new ItemModelChatMessageOutgoingBinding((ConstraintLayout) rootView, avatarContainer,
          ivAvatar, tvAvatarInitial, tvMessage);
    }
    // Example: if tvMessage is the only missing child, id holds its id and the exception message
    // ends with ":id/tvMessage".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
