/*
 * Turns the activity_chat_file_preview layout into one object that holds its root and five child
 * views. inflate builds the view tree and hands it to bind, which looks up each child by ID. The
 * private constructor then stores the results in final fields, so callers read the fields and
 * getRoot instead of searching the tree again.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Binds the activity_chat_file_preview layout, whose root must be a LinearLayout.
 */
public final class ActivityChatFilePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final FrameLayout fileContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvTitle;

  private ActivityChatFilePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnMenu,
      @NonNull FrameLayout fileContainer, @NonNull ProgressBar progressBar,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.fileContainer = fileContainer;
    this.progressBar = progressBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatFilePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatFilePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by the explicit addView below rather than by the inflater, while
    // passing parent here still lets its layout parameters shape the root. parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_chat_file_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatFilePreviewBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its ID in id, so breaking out of this labeled block leaves id
    // naming the view that was not found. On success the method returns from inside the block and
    // never reaches the throw.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.fileContainer;
      FrameLayout fileContainer = ViewBindings.findChildViewById(rootView, id);
      if (fileContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast holds only when the layout root is a LinearLayout; any other root ends in
      // ClassCastException here.
      return new ActivityChatFilePreviewBinding((LinearLayout) rootView, btnBack, btnMenu,
          fileContainer, progressBar, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Resources.getResourceName uses the package:type/entry form, so a missing tvTitle produces
    // Missing required view with ID: com.rennetro.app:id/tvTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
