/*
 * Wraps one outgoing text-message row so callers reach its avatar, sender name, message text and
 * quote block through typed fields instead of repeated id lookups. Both inflate overloads end in
 * bind, which looks up each of the eight child views by id. It builds the instance only when all
 * eight are found, and otherwise throws an exception naming the first id that was not found.
 * getRoot returns the same ConstraintLayout that bind received, so the holder and its fields
 * always point into one view tree.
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

public final class ItemFriendChatOutgoingTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final LinearLayout messageBubble;

  @NonNull
  public final View quoteAccent;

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

  /**
   * Private, so instances come only from bind, which passes a found view for every argument.
   */
  private ItemFriendChatOutgoingTextBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemFriendChatOutgoingTextBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's own
    // layout params are not applied until the row is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for it. Attaching stays
    // false because inflating with attach set to true returns the parent rather than the row, and
    // bind would then search the wrong view.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_text, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingTextBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id holding the view that was not
    // found. For example, if quoteContainer is absent, the three views already found are dropped
    // and the message names quoteContainer.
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

      // The cast runs only after all eight children are found, so a root that is not a
      // ConstraintLayout fails here with a cast error rather than the missing-view message.
      return new ItemFriendChatOutgoingTextBinding((ConstraintLayout) rootView, ivAvatar,
          messageBubble, quoteAccent, quoteContainer, tvMessage, tvQuotePreview, tvQuoteSender,
          tvSenderName);
    }
    // Converts the numeric id into its resource name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
