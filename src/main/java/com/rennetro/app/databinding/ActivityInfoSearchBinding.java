/*
 * Binds the info search screen: a back button, a search container, an edit field, a search icon, a
 * RecyclerView and empty-state text. Each inflate overload leads to bind, which verifies the six
 * children before the private constructor stores them, so every public field is non-null
 * afterwards.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_info_search; every field is non-null once bind returns.
 */
public final class ActivityInfoSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private and called only at the end of bind, once every argument has been found.
   */
  private ActivityInfoSearchBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull EditText etSearch, @NonNull ImageView ivSearch, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout searchContainer, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.etSearch = etSearch;
    this.ivSearch = ivSearch;
    this.recyclerView = recyclerView;
    this.searchContainer = searchContainer;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false), which returns a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in this call so the returned view is the layout root. attachToParent
    // then adds it manually, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_info_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoSearchBinding bind(@NonNull View rootView) {
    int id;
    // Storing each id before its lookup means a break leaves the block with id naming the missing
    // view.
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

      id = R.id.ivSearch;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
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

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs only after all six lookups succeed.
      return new ActivityInfoSearchBinding((LinearLayout) rootView, btnBack, etSearch, ivSearch,
      recyclerView, searchContainer, tvEmpty);
    }
    // For example, a layout without ivSearch stops after btnBack and etSearch resolve, and the
    // message ends with the package:type/entry name for ivSearch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
