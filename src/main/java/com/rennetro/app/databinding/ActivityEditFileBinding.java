/*
 * Exposes the ten required children of the edit-file screen layout as typed final fields under a
 * ConstraintLayout root: a top bar, a search row, a swipe-to-refresh list and empty-state text.
 * Construction always runs through bind. The inflate overloads inflate the layout and delegate to
 * it, and bind looks each child up by id before calling the private constructor. A layout lacking
 * any of these ids makes bind throw with the missing name instead of producing a binding.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityEditFileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnAdd;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivSearchIcon;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so the only way in is bind, which guarantees every argument is non-null.
   */
  private ActivityEditFileBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnAdd,
      @NonNull ImageButton btnBack, @NonNull EditText etSearch, @NonNull ImageView ivSearchIcon,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout searchContainer,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull LinearLayout topBar,
      @NonNull TextView tvEmpty, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnBack = btnBack;
    this.etSearch = etSearch;
    this.ivSearchIcon = ivSearchIcon;
    this.recyclerView = recyclerView;
    this.searchContainer = searchContainer;
    this.swipeRefresh = swipeRefresh;
    this.topBar = topBar;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root bind was given; the ten child fields are all found beneath it.
    return rootView;
  }

  @NonNull
  public static ActivityEditFileBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no container-specific LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false; attaching is left to the explicit addView below so that
    // bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.activity_edit_file, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditFileBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // On the first null lookup, the break exits with id still set to that child's id. If etSearch
    // is absent, btnAdd and btnBack are found, the block exits at etSearch, and the error names
    // etSearch.
    missingId: {
      id = R.id.btnAdd;
      // findChildViewById searches the whole subtree under the root's children, so a child nested
      // inside another container is still found by its id.
      ImageButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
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
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast demands a ConstraintLayout root; any other root type passes the lookups and then
      // fails here with a ClassCastException.
      return new ActivityEditFileBinding((ConstraintLayout) rootView, btnAdd, btnBack, etSearch,
          ivSearchIcon, recyclerView, searchContainer, swipeRefresh, topBar, tvEmpty, tvTitle);
    }
    // Converts the failing int id into its resource entry name so the message identifies the view
    // in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
