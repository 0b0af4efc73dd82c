/*
 * Binds the view_loop_toast layout, a LinearLayout root with an ImageView icon and a TextView
 * message. Both inflate overloads delegate to bind, which finds the two children by ID, icon
 * first, and returns a binding only when both exist.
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

public final class ViewLoopToastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivToastIcon;

  @NonNull
  public final TextView tvToastMessage;

  private ViewLoopToastBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivToastIcon,
      @NonNull TextView tvToastMessage) {
    this.rootView = rootView;
    this.ivToastIcon = ivToastIcon;
    this.tvToastMessage = tvToastMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoopToastBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view stays detached until the caller places getRoot somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLoopToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached; if attachToParent is true, parent must be non-null for the addView
    // call.
    View root = inflater.inflate(R.layout.view_loop_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLoopToastBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.ivToastIcon;
      ImageView ivToastIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivToastIcon == null) {
        break missingId;
      }

      // Checked after the icon, so when both children are missing the message names ivToastIcon
      // only.
      id = R.id.tvToastMessage;
      TextView tvToastMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvToastMessage == null) {
        break missingId;
      }

      return new ViewLoopToastBinding((LinearLayout) rootView, ivToastIcon, tvToastMessage);
    }
    // id holds the lookup that broke out of the block, for example R.id.tvToastMessage when only
    // the text view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
