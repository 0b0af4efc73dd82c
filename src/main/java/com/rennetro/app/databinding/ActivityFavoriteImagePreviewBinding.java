/*
 * Wraps activity_favorite_image_preview, a LinearLayout root that holds three TextViews, an
 * ImageView and a ProgressBar. inflate creates the tree and delegates to bind, which resolves the
 * five views by ID and only then invokes the private constructor.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_favorite_image_preview; every field is non-null once bind returns.
 */
public final class ActivityFavoriteImagePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final ImageView ivPreview;

  /**
   * loadingView is a ProgressBar whose visibility is not managed here; only the reference is
   * stored.
   */
  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final TextView tvTitle;

  private ActivityFavoriteImagePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBack, @NonNull TextView btnMenu, @NonNull ImageView ivPreview,
      @NonNull ProgressBar loadingView, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.ivPreview = ivPreview;
    this.loadingView = loadingView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoriteImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoriteImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, supplies layout parameters to the root. With attachToParent true it must
    // be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_favorite_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoriteImagePreviewBinding bind(@NonNull View rootView) {
    int id;
    // Each null check jumps past the constructor call to the throw, and id then identifies the
    // failed lookup, for example R.id.ivPreview when no view carries that ID.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.ivPreview;
      // A view with this ID that is not an ImageView causes ClassCastException at this assignment,
      // not the missing-view exception below.
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityFavoriteImagePreviewBinding((LinearLayout) rootView, btnBack, btnMenu,
      ivPreview, loadingView, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName renders the ID as package:type/entry, so in that case the message ends in
    // com.rennetro.app:id/ivPreview.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
