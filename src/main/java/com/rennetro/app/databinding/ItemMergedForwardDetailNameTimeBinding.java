/*
 * Builds a typed holder for the item_merged_forward_detail_name_time layout: its root LinearLayout
 * plus the two TextViews tvName and tvTime. Each inflate overload ends in bind, and bind reaches
 * the private constructor only after both lookups succeed, so a returned instance never holds a
 * null view.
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

public final class ItemMergedForwardDetailNameTimeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTime;

  private ItemMergedForwardDetailNameTimeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvName, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.tvName = tvName;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMergedForwardDetailNameTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMergedForwardDetailNameTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed on, so parent only supplies layout params and the attaching is
    // done below; with attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_merged_forward_detail_name_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMergedForwardDetailNameTimeBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labeled block, and id still holds the id that was not
    // found.
    missingId: {
      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ItemMergedForwardDetailNameTimeBinding((LinearLayout) rootView, tvName, tvTime);
    }
    // Example: with tvTime absent, the message ends with the full resource name, in the form
    // package name, then ":id/tvTime".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
