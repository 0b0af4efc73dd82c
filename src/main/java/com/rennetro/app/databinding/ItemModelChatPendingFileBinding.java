/*
 * Wraps the item_model_chat_pending_file layout: a root LinearLayout with an ImageButton, an
 * ImageView and two TextViews. Either inflate overload turns the layout into a view and calls
 * bind, which finds the four children by id and only then constructs the holder; if one is
 * missing, bind throws instead.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ItemModelChatPendingFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnRemove is an ImageButton while ivFileIcon is a plain ImageView, so the two image views have
   * different types.
   */
  @NonNull
  public final ImageButton btnRemove;

  @NonNull
  public final ImageView ivFileIcon;

  @NonNull
  public final TextView tvFileMeta;

  @NonNull
  public final TextView tvFileName;

  /**
   * tvFileMeta and tvFileName are both TextViews; swapping them here or in the call from bind
   * would compile and bind each field to the other view.
   */
  private ItemModelChatPendingFileBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnRemove, @NonNull ImageView ivFileIcon, @NonNull TextView tvFileMeta,
      @NonNull TextView tvFileName) {
    this.rootView = rootView;
    this.btnRemove = btnRemove;
    this.ivFileIcon = ivFileIcon;
    this.tvFileMeta = tvFileMeta;
    this.tvFileName = tvFileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemModelChatPendingFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemModelChatPendingFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets its type produce LayoutParams for the root, while false here keeps the
    // add under the caller's control.
    View root = inflater.inflate(R.layout.item_model_chat_pending_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemModelChatPendingFileBinding bind(@NonNull View rootView) {
    int id;
    // If btnRemove is missing, the later lookups are skipped and id still holds its id.
    missingId: {
      id = R.id.btnRemove;
      ImageButton btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.ivFileIcon;
      ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFileIcon == null) {
        break missingId;
      }

      id = R.id.tvFileMeta;
      TextView tvFileMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvFileMeta == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      // Only reached with all four children non-null; the root must be a LinearLayout or the cast
      // throws.
      return new ItemModelChatPendingFileBinding((LinearLayout) rootView, btnRemove, ivFileIcon,
          tvFileMeta, tvFileName);
    }
    // getResourceName converts the int id to its readable package:id/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
