/*
 * Wraps an inflated activity_merged_forward_detail tree and exposes five of its views as typed
 * fields. The inflate overloads build the tree and pass its root to bind. bind looks up each
 * required id in turn and either constructs the binding or throws, naming the first id it could
 * not find.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_merged_forward_detail; every field is non-null once bind returns.
 */
public final class ActivityMergedForwardDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final RecyclerView rvRecords;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only way in, and bind calls it only after every lookup returned
   * non-null.
   */
  private ActivityMergedForwardDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBack, @NonNull TextView btnMenu, @NonNull RecyclerView rvRecords,
      @NonNull FrameLayout topBar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.rvRecords = rvRecords;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMergedForwardDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMergedForwardDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's own root, which bind needs; parent
    // only supplies layout params. With attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_merged_forward_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMergedForwardDetailBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id just tried, so a break leaves the missing one in it: finding btnBack
    // but no btnMenu exits with id equal to R.id.btnMenu.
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

      id = R.id.rvRecords;
      RecyclerView rvRecords = ViewBindings.findChildViewById(rootView, id);
      if (rvRecords == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the passed root is not a LinearLayout.
      return new ActivityMergedForwardDetailBinding((LinearLayout) rootView, btnBack, btnMenu,
      rvRecords, topBar, tvTitle);
    }
    // Reached only via break; getResourceName gives the package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
