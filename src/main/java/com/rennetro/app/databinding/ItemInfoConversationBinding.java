/*
 * Holds typed references to one conversation-list row: the avatar image, a text fallback for the
 * initial, title, preview, time, an unread dot, a separator, and the card and row containers. The
 * inflate overloads build the row and hand it to bind. bind resolves the children in a fixed order
 * and exits to a single throw that names the first missing id. The row container is not looked up
 * like the other children; it is the root itself, so rowContainer and getRoot return the same
 * object.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemInfoConversationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Both this and avatarInitial are required, so the layout must always contain both, even if only
   * one is shown at a time.
   */
  @NonNull
  public final ShapeableImageView avatarImage;

  @NonNull
  public final TextView avatarInitial;

  @NonNull
  public final LinearLayout cardContainer;

  /**
   * Same instance as rootView, not a child of it, so changing it changes the root.
   */
  @NonNull
  public final FrameLayout rowContainer;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvPreview;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View unreadDot;

  /**
   * Callers of this constructor pass the root twice, once as rootView and once as rowContainer.
   */
  private ItemInfoConversationBinding(@NonNull FrameLayout rootView,
      @NonNull ShapeableImageView avatarImage, @NonNull TextView avatarInitial,
      @NonNull LinearLayout cardContainer, @NonNull FrameLayout rowContainer,
      @NonNull View separator, @NonNull TextView tvPreview, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull View unreadDot) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.avatarInitial = avatarInitial;
    this.cardContainer = cardContainer;
    this.rowContainer = rowContainer;
    this.separator = separator;
    this.tvPreview = tvPreview;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.unreadDot = unreadDot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInfoConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInfoConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so that bind gets the row root; with attach true, the inflater
    // would return the parent.
    View root = inflater.inflate(R.layout.item_info_conversation, parent, false);
    // With a null parent, a true flag throws on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInfoConversationBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id, so a break reports exactly the view that was not found. If
    // cardContainer is absent, the two avatar views already found are dropped and the exception
    // names cardContainer.
    missingId: {
      id = R.id.avatarImage;
      ShapeableImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.avatarInitial;
      TextView avatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (avatarInitial == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      // The root view itself is the row container.
      FrameLayout rowContainer = (FrameLayout) rootView;

      // No id is assigned for rowContainer above, so if separator is missing, the message still
      // names separator.
      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.unreadDot;
      View unreadDot = ViewBindings.findChildViewById(rootView, id);
      if (unreadDot == null) {
        break missingId;
      }

      // rowContainer repeats the cast already done above, so a root that is not a FrameLayout
      // fails before the separator lookup and never reaches this line.
      return new ItemInfoConversationBinding((FrameLayout) rootView, avatarImage, avatarInitial,
          cardContainer, rowContainer, separator, tvPreview, tvTime, tvTitle, unreadDot);
    }
    // Reached only through a break; id then holds the last id tried, which is the missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
