/*
 * Wraps the item_model_chat_history layout, whose root is a MaterialCardView, with direct fields
 * for the tvTitle TextView and the plain View viewDot. Callers inflate, or hand an existing root
 * to bind, which checks both children before building the holder.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rennetro.app.R;

public final class ItemModelChatHistoryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View viewDot;

  private ItemModelChatHistoryBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvTitle,
      @NonNull View viewDot) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.viewDot = viewDot;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemModelChatHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into LayoutParams for the
    // returned view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemModelChatHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_model_chat_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemModelChatHistoryBinding bind(@NonNull View rootView) {
    int id;
    // The ids are checked in a fixed order, tvTitle then viewDot, and only the first one missing
    // is reported.
    missingId: {
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.viewDot;
      View viewDot = ViewBindings.findChildViewById(rootView, id);
      if (viewDot == null) {
        break missingId;
      }

      // The cast runs after both children are found, so a root that is not a MaterialCardView
      // fails here with ClassCastException, not with the missing-id error.
      return new ItemModelChatHistoryBinding((MaterialCardView) rootView, tvTitle, viewDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
