/*
 * Wraps the item_merged_forward_detail_header layout, whose root is itself a TextView. rootView
 * and tvCount therefore refer to the same object.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rennetro.app.R;

public final class ItemMergedForwardDetailHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvCount;

  private ItemMergedForwardDetailHeaderBinding(@NonNull TextView rootView, @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.tvCount = tvCount;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMergedForwardDetailHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMergedForwardDetailHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_merged_forward_detail_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMergedForwardDetailHeaderBinding bind(@NonNull View rootView) {
    // Throws straight away on a null root, since this binding has no child lookups that would fail
    // first.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Casting the root itself is what makes tvCount and getRoot return one view, and a root that
    // is not a TextView throws ClassCastException here.
    TextView tvCount = (TextView) rootView;

    return new ItemMergedForwardDetailHeaderBinding((TextView) rootView, tvCount);
  }
}
