/*
 * Maps the activity_trainer_knowledge_base layout onto typed fields: a LinearLayout root plus
 * eleven descendants, including four tab TextViews, a search field and a list wrapped in a refresh
 * container. inflate creates the tree and forwards its root to bind. bind looks up each id in
 * order and returns a holder only once all eleven are found; a missing one stops the search and
 * raises NullPointerException naming it. None of the views is optional, so every field can be read
 * without null checks.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_trainer_knowledge_base.xml. */
public final class ActivityTrainerKnowledgeBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * The four tabs are plain TextViews, each bound separately, and bind needs all four ids present.
   */
  @NonNull
  public final TextView tabAll;

  @NonNull
  public final TextView tabFile;

  @NonNull
  public final TextView tabText;

  @NonNull
  public final TextView tabUrl;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvEmpty;

  private ActivityTrainerKnowledgeBaseBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack, @NonNull EditText etSearch, @NonNull RecyclerView recyclerView, @NonNull LinearLayout searchContainer, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tabAll, @NonNull TextView tabFile, @NonNull TextView tabText, @NonNull TextView tabUrl, @NonNull FrameLayout topBar, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.etSearch = etSearch;
    this.recyclerView = recyclerView;
    this.searchContainer = searchContainer;
    this.swipeRefresh = swipeRefresh;
    this.tabAll = tabAll;
    this.tabFile = tabFile;
    this.tabText = tabText;
    this.tabUrl = tabUrl;
    this.topBar = topBar;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrainerKnowledgeBaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for an inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainerKnowledgeBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout root, which bind casts.
    // The parent, when given, only supplies layout parameters until the root is added below.
    View root = inflater.inflate(R.layout.activity_trainer_knowledge_base, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainerKnowledgeBaseBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first miss, and id keeps that miss so the code
    // after the block can name it. Example: with tabFile absent, six lookups succeed and the
    // seventh fails, so tabText, tabUrl, topBar and tvEmpty are never looked up.
    missingId: {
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

      id = R.id.tabAll;
      TextView tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
        break missingId;
      }

      id = R.id.tabFile;
      TextView tabFile = ViewBindings.findChildViewById(rootView, id);
      if (tabFile == null) {
        break missingId;
      }

      id = R.id.tabText;
      TextView tabText = ViewBindings.findChildViewById(rootView, id);
      if (tabText == null) {
        break missingId;
      }

      id = R.id.tabUrl;
      TextView tabUrl = ViewBindings.findChildViewById(rootView, id);
      if (tabUrl == null) {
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

      return new ActivityTrainerKnowledgeBaseBinding((LinearLayout) rootView, btnBack, etSearch, recyclerView, searchContainer, swipeRefresh, tabAll, tabFile, tabText, tabUrl, topBar, tvEmpty);
    }
    // Translating the id to its resource name makes the error point at the layout entry instead of
    // an opaque integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
