/*
 * Wraps an inflated activity_search_chat_record tree and exposes five of its views as typed
 * fields. inflate builds the tree and bind looks up the five ids alphabetically. bind either
 * throws with the name of the first missing id or returns a binding with every field set.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_search_chat_record; every field is non-null once bind returns.
 */
public final class ActivitySearchChatRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rvResults;

  /**
   * Here topBar is a LinearLayout, so bind's assignment throws ClassCastException if the layout
   * puts a different view class under that id.
   */
  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private; bind is its only caller and passes only views it has checked for null.
   */
  private ActivitySearchChatRecordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull EditText etSearch, @NonNull RecyclerView rvResults,
      @NonNull LinearLayout topBar, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.etSearch = etSearch;
    this.rvResults = rvResults;
    this.topBar = topBar;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchChatRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchChatRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root, not parent, which bind requires;
    // attachToParent true then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_search_chat_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchChatRecordBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so on break it names the one that failed; e.g. a tree without
    // etSearch passes btnCancel, then exits with id set to R.id.etSearch.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rvResults;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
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

      // The cast needs a LinearLayout root.
      return new ActivitySearchChatRecordBinding((LinearLayout) rootView, btnCancel, etSearch,
      rvResults, topBar, tvEmpty);
    }
    // Only reached after a break; turns the failing id into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
