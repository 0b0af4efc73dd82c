/*
 * Gives typed access to the activity_trainer_file_upload layout: its LinearLayout root and twelve
 * descendant views, among them a search field, a list inside a swipe-to-refresh container, and a
 * progress bar with its text. The inflate overloads build the tree and pass its root to bind. bind
 * resolves the twelve ids in declaration order and builds the holder only if every one is present;
 * otherwise it throws, naming the first absent id. All fields are final, so they stay fixed for
 * the life of the holder.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_trainer_file_upload.xml. */
public final class ActivityTrainerFileUploadBinding implements ViewBinding {
  /**
   * Not public; callers reach it through getRoot, the view they place on screen.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivSearchIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout searchContainer;

  /**
   * Typed as SwipeRefreshLayout, so the layout element with this id must be that class or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvProgress;

  private ActivityTrainerFileUploadBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd, @NonNull TextView btnBack, @NonNull EditText etSearch, @NonNull ImageView ivSearchIcon, @NonNull ProgressBar progressBar, @NonNull LinearLayout progressContainer, @NonNull RecyclerView recyclerView, @NonNull LinearLayout searchContainer, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull FrameLayout topBar, @NonNull TextView tvEmpty, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnBack = btnBack;
    this.etSearch = etSearch;
    this.ivSearchIcon = ivSearchIcon;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.recyclerView = recyclerView;
    this.searchContainer = searchContainer;
    this.swipeRefresh = swipeRefresh;
    this.topBar = topBar;
    this.tvEmpty = tvEmpty;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrainerFileUploadBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attaching, so no container supplies the
    // root's layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainerFileUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that inflate returns the root itself. With attachToRoot
    // true it would return the parent instead, and bind's cast would then apply to the wrong view.
    View root = inflater.inflate(R.layout.activity_trainer_file_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainerFileUploadBinding bind(@NonNull View rootView) {
    int id;
    // The lookups form one labeled block, and any null breaks out with id left at the id just
    // tried. Example: if every view before ivSearchIcon is found and ivSearchIcon is missing, id
    // equals R.id.ivSearchIcon, the remaining eight lookups are skipped, and the exception names
    // that id.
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

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ivSearchIcon;
      ImageView ivSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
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

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded. The root cast requires the layout's top
      // element to be a LinearLayout.
      return new ActivityTrainerFileUploadBinding((LinearLayout) rootView, btnAdd, btnBack, etSearch, ivSearchIcon, progressBar, progressContainer, recyclerView, searchContainer, swipeRefresh, topBar, tvEmpty, tvProgress);
    }
    // Resources.getResourceName gives the id's full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
