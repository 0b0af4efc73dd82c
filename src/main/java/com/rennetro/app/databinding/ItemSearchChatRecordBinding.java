/*
 * Binds the views of a search chat record item layout to typed final fields. The inflate methods
 * create the item, attaching it to a parent only through addView when asked, and pass the root to
 * bind. bind looks up avatarImage, tvPreview, tvTime and tvTitle in that order and throws a
 * NullPointerException naming the first one it cannot find.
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
 * Holds the views of item_search_chat_record; every field is non-null once bind returns.
 */
public final class ItemSearchChatRecordBinding implements ViewBinding {
  /**
   * bind casts the root view to LinearLayout, so the item's top element must be one or a
   * ClassCastException is thrown.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView tvPreview;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  private ItemSearchChatRecordBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView avatarImage, @NonNull TextView tvPreview, @NonNull TextView tvTime,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.tvPreview = tvPreview;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchChatRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields a detached item with no LayoutParams taken from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchChatRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies LayoutParams for the root; false keeps the inflater from
    // attaching it, so the layout root, not parent, comes back for bind.
    View root = inflater.inflate(R.layout.item_search_chat_record, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchChatRecordBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out here with id left at the missing view's ID.
    missingId: {
      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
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

      // Reached only when all four lookups returned non-null.
      return new ItemSearchChatRecordBinding((LinearLayout) rootView, avatarImage, tvPreview,
      tvTime, tvTitle);
    }
    // Looks up the resource name of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
