/*
 * Binds the item_friend_chat_incoming_text layout, whose root is a ConstraintLayout rather than a
 * LinearLayout, to eight typed child fields. inflate builds the tree, adds it to parent only when
 * asked, and passes the root to bind. bind resolves the eight ids in sequence. It then either
 * constructs the binding or throws a NullPointerException naming the first id it could not find.
 * getRoot returns the ConstraintLayout type, so callers get the root without a cast.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemFriendChatIncomingTextBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout to match the layout's root; bind casts to this type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final LinearLayout messageBubble;

  /**
   * Declared as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View quoteAccent;

  /**
   * quoteContainer, quoteAccent, tvQuoteSender and tvQuotePreview are all required: a layout
   * without any one of them makes bind throw, so none can be dropped from the XML.
   */
  @NonNull
  public final LinearLayout quoteContainer;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvQuotePreview;

  @NonNull
  public final TextView tvQuoteSender;

  @NonNull
  public final TextView tvSenderName;

  private ItemFriendChatIncomingTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull LinearLayout messageBubble,
      @NonNull View quoteAccent, @NonNull LinearLayout quoteContainer, @NonNull TextView tvMessage,
      @NonNull TextView tvQuotePreview, @NonNull TextView tvQuoteSender,
      @NonNull TextView tvSenderName) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.messageBubble = messageBubble;
    this.quoteAccent = quoteAccent;
    this.quoteContainer = quoteContainer;
    this.tvMessage = tvMessage;
    this.tvQuotePreview = tvQuotePreview;
    this.tvQuoteSender = tvQuoteSender;
    this.tvSenderName = tvSenderName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatIncomingTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatIncomingTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null when attachToParent is false; with a null parent the inflater has no
    // container to derive layout parameters from.
    View root = inflater.inflate(R.layout.item_friend_chat_incoming_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatIncomingTextBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Lookup order is ivAvatar, messageBubble, quoteAccent, quoteContainer, tvMessage,
    // tvQuotePreview, tvQuoteSender, tvSenderName; a binding exists only if all eight succeed.
    missingId: {
      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.messageBubble;
      LinearLayout messageBubble = ViewBindings.findChildViewById(rootView, id);
      if (messageBubble == null) {
        break missingId;
      }

      id = R.id.quoteAccent;
      View quoteAccent = ViewBindings.findChildViewById(rootView, id);
      if (quoteAccent == null) {
        break missingId;
      }

      id = R.id.quoteContainer;
      LinearLayout quoteContainer = ViewBindings.findChildViewById(rootView, id);
      if (quoteContainer == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvQuotePreview;
      TextView tvQuotePreview = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotePreview == null) {
        break missingId;
      }

      id = R.id.tvQuoteSender;
      TextView tvQuoteSender = ViewBindings.findChildViewById(rootView, id);
      if (tvQuoteSender == null) {
        break missingId;
      }

      id = R.id.tvSenderName;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout only after every child was found, so a root of
      // another type fails with ClassCastException rather than the missing-view message.
      return new ItemFriendChatIncomingTextBinding((ConstraintLayout) rootView, ivAvatar,
          messageBubble, quoteAccent, quoteContainer, tvMessage, tvQuotePreview, tvQuoteSender,
          tvSenderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
