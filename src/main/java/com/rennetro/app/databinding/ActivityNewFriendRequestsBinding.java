/*
 * Binds the activity_new_friend_requests layout, whose root is a ConstraintLayout, to five typed
 * child views. inflate builds the tree and hands its root to bind. bind looks up btnBack,
 * progressBar, rvRequests, topBar and tvEmpty in that order and throws on the first one that is
 * absent. The private constructor runs only after all five are found, so no field of an instance
 * is null.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityNewFriendRequestsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvRequests;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvEmpty;

  private ActivityNewFriendRequestsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvRequests, @NonNull FrameLayout topBar, @NonNull TextView tvEmpty) {
    // Only bind calls this constructor, and it passes the inflated root cast to ConstraintLayout.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.progressBar = progressBar;
    this.rvRequests = rvRequests;
    this.topBar = topBar;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewFriendRequestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewFriendRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching happens below so that inflate returns
    // the layout root itself, not the parent.
    View root = inflater.inflate(R.layout.activity_new_friend_requests, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewFriendRequestsBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id to report the resource name.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvRequests;
      RecyclerView rvRequests = ViewBindings.findChildViewById(rootView, id);
      if (rvRequests == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a ConstraintLayout,
      // even when every child was found.
      return new ActivityNewFriendRequestsBinding((ConstraintLayout) rootView, btnBack, progressBar,
          rvRequests, topBar, tvEmpty);
    }
    // If rvRequests is absent, for example, id is R.id.rvRequests here and the message ends in
    // "com.rennetro.app:id/rvRequests". topBar and tvEmpty are never looked up in that case.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
