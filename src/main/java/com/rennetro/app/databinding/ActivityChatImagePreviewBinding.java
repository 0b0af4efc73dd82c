/*
 * Collects the root FrameLayout of activity_chat_image_preview and eight child views, an
 * ImageView, a ProgressBar, a LinearLayout and five ImageButtons, into final fields. A caller gets
 * an instance from inflate, which creates the tree from the layout, or from bind when the tree
 * already exists. Both paths end in bind, which checks every child before the private constructor
 * runs, so the views are reachable afterwards without further lookups.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityChatImagePreviewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose FrameLayout return type spares callers a cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivFullImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final ImageButton btnEdit;

  /**
   * Callers cannot construct this directly; bind passes only views it has found, in the same order
   * as these parameters.
   */
  private ActivityChatImagePreviewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivFullImage, @NonNull ProgressBar progressBar,
      @NonNull ImageButton btnClose, @NonNull LinearLayout llActions,
      @NonNull ImageButton btnForward, @NonNull ImageButton btnDownload,
      @NonNull ImageButton btnFavorite, @NonNull ImageButton btnEdit) {
    this.rootView = rootView;
    this.ivFullImage = ivFullImage;
    this.progressBar = progressBar;
    this.btnClose = btnClose;
    this.llActions = llActions;
    this.btnForward = btnForward;
    this.btnDownload = btnDownload;
    this.btnFavorite = btnFavorite;
    this.btnEdit = btnEdit;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent, so the root is created without parent layout
    // parameters and stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatImagePreviewBinding bind(@NonNull View rootView) {
    int id;
    // The views are searched in field order, from ivFullImage to btnEdit, and the first absent one
    // stops the search. If both progressBar and btnEdit are missing, only progressBar is reported.
    missingId: {
      id = R.id.ivFullImage;
      ImageView ivFullImage = ViewBindings.findChildViewById(rootView, id);
      if (ivFullImage == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.llActions;
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.btnForward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      ImageButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      // rootView must itself be a FrameLayout. ViewBindings.findChildViewById looks only at its
      // descendants, so the root is never one of the bound children.
      return new ActivityChatImagePreviewBinding((FrameLayout) rootView, ivFullImage, progressBar,
          btnClose, llActions, btnForward, btnDownload, btnFavorite, btnEdit);
    }
    // id still holds the ID whose lookup failed, and getResourceName turns it into a readable name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
