/*
 * Holds ten views of an inflated activity_reminder_tasks tree, among them a RecyclerView and a
 * SwipeRefreshLayout, as typed fields. inflate builds the tree and hands the root to bind. bind
 * checks the ten ids one after another and constructs the binding only when every one is found;
 * otherwise it throws, naming the first absent id.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_reminder_tasks.xml. */
public final class ActivityReminderTasksBinding implements ViewBinding {
  /**
   * The view given to bind, cast to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ImageView ivEmptyIcon;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvEmptyDesc;

  @NonNull
  public final TextView tvEmptyTitle;

  @NonNull
  public final TextView tvTitle;

  private ActivityReminderTasksBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd, @NonNull TextView btnBack, @NonNull LinearLayout emptyView, @NonNull ImageView ivEmptyIcon, @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull FrameLayout topBar, @NonNull TextView tvEmptyDesc, @NonNull TextView tvEmptyTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnBack = btnBack;
    this.emptyView = emptyView;
    this.ivEmptyIcon = ivEmptyIcon;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.topBar = topBar;
    this.tvEmptyDesc = tvEmptyDesc;
    this.tvEmptyTitle = tvEmptyTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReminderTasksBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: inflate gets a null root, so the returned tree carries no parent-derived layout
    // params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReminderTasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards keeps inflate's return value the layout root
    // instead of parent, so bind receives the right view. attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_reminder_tasks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReminderTasksBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical id order and stop at the first miss; if both swipeRefresh and
    // tvTitle were absent, the exception names only swipeRefresh.
    missingId: {
      id = R.id.btnAdd;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.ivEmptyIcon;
      ImageView ivEmptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivEmptyIcon == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      // The generic lookup is cast to the declared type on assignment, so a view of another class
      // under this id throws ClassCastException rather than breaking out.
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvEmptyDesc;
      TextView tvEmptyDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyDesc == null) {
        break missingId;
      }

      id = R.id.tvEmptyTitle;
      TextView tvEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached with all ten locals non-null; the cast requires the root to be a
      // LinearLayout.
      return new ActivityReminderTasksBinding((LinearLayout) rootView, btnAdd, btnBack, emptyView, ivEmptyIcon, recyclerView, swipeRefresh, topBar, tvEmptyDesc, tvEmptyTitle, tvTitle);
    }
    // id still holds the last id assigned, the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
