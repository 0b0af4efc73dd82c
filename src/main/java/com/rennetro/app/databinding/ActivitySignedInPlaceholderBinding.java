/*
 * Wraps the activity_signed_in_placeholder layout, whose root is a LinearLayout, without looking
 * up any child views. inflate builds the tree and hands its root to bind, which only checks the
 * root and casts it.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rennetro.app.R;

/**
 * Binds activity_signed_in_placeholder. The layout holds no view that code reads.
 */
public final class ActivitySignedInPlaceholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivitySignedInPlaceholderBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignedInPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignedInPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the root afterwards keeps the return value the layout root instead
    // of the parent.
    View root = inflater.inflate(R.layout.activity_signed_in_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignedInPlaceholderBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, this null check is bind's only guard before the cast
    // to LinearLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ActivitySignedInPlaceholderBinding((LinearLayout) rootView);
  }
}
