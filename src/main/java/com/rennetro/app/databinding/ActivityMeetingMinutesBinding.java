/*
 * Exposes the twenty-two views of the meeting minutes screen: top bar and title, search field with
 * clear button and icon, mic and upload cards with source icons, a history container, a
 * SwipeRefreshLayout, a RecyclerView, count text and an empty-state view. Every path, whether an
 * inflate overload or a direct bind on an existing view, ends in bind. bind looks each child up by
 * id in declared order and either returns a fully populated binding or throws naming the first
 * absent id. All fields are final and set once, so the binding reflects one inflated tree.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_meeting_minutes.xml. */
public final class ActivityMeetingMinutesBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as LinearLayout because bind casts the
   * inflated root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnClearSearch;

  @NonNull
  public final LinearLayout cardMic;

  @NonNull
  public final LinearLayout cardUpload;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final EditText etSearch;

  /**
   * historyContainer, searchContainer, sourceCard and both cards are LinearLayouts, so swapping
   * two of them in the constructor call would still compile; only the lookup ids keep them apart.
   */
  @NonNull
  public final LinearLayout historyContainer;

  @NonNull
  public final ImageView ivEmptyIcon;

  @NonNull
  public final ImageView ivMicSourceIcon;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final ImageView ivSourceHeader;

  @NonNull
  public final ImageView ivUploadSourceIcon;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Here scrollContent is a LinearLayout and scrollView is the NestedScrollView. R.id names are
   * shared across the app, and scrollContent is bound as a ScrollView in the friend contact detail
   * binding, so each declared type holds only for its own layout.
   */
  @NonNull
  public final LinearLayout scrollContent;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final LinearLayout sourceCard;

  /**
   * The layout must use SwipeRefreshLayout or a subclass at this id; another class throws
   * ClassCastException inside bind when the generic lookup result is assigned.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvTitle;

  /**
   * Takes twenty-three parameters, the root plus one per field, in field order; bind is the only
   * caller, so its final call must stay in step with this order.
   */
  private ActivityMeetingMinutesBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack, @NonNull TextView btnClearSearch, @NonNull LinearLayout cardMic, @NonNull LinearLayout cardUpload, @NonNull LinearLayout emptyView, @NonNull EditText etSearch, @NonNull LinearLayout historyContainer, @NonNull ImageView ivEmptyIcon, @NonNull ImageView ivMicSourceIcon, @NonNull ImageView ivSearch, @NonNull ImageView ivSourceHeader, @NonNull ImageView ivUploadSourceIcon, @NonNull RecyclerView recyclerView, @NonNull LinearLayout scrollContent, @NonNull NestedScrollView scrollView, @NonNull LinearLayout searchContainer, @NonNull LinearLayout sourceCard, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull FrameLayout topBar, @NonNull TextView tvCount, @NonNull TextView tvEmpty, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClearSearch = btnClearSearch;
    this.cardMic = cardMic;
    this.cardUpload = cardUpload;
    this.emptyView = emptyView;
    this.etSearch = etSearch;
    this.historyContainer = historyContainer;
    this.ivEmptyIcon = ivEmptyIcon;
    this.ivMicSourceIcon = ivMicSourceIcon;
    this.ivSearch = ivSearch;
    this.ivSourceHeader = ivSourceHeader;
    this.ivUploadSourceIcon = ivUploadSourceIcon;
    this.recyclerView = recyclerView;
    this.scrollContent = scrollContent;
    this.scrollView = scrollView;
    this.searchContainer = searchContainer;
    this.sourceCard = sourceCard;
    this.swipeRefresh = swipeRefresh;
    this.topBar = topBar;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view given to bind, not a fresh inflation, so repeated calls yield the same
    // object.
    return rootView;
  }

  @NonNull
  public static ActivityMeetingMinutesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeetingMinutesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed whatever the caller asked for, so the inflater returns the layout root
    // itself; attachToParent true then needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.activity_meeting_minutes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeetingMinutesBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so a break leaves it naming the view that failed. If
    // cardMic is absent after btnBack and btnClearSearch resolved, id equals R.id.cardMic.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClearSearch;
      TextView btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.cardMic;
      LinearLayout cardMic = ViewBindings.findChildViewById(rootView, id);
      if (cardMic == null) {
        break missingId;
      }

      id = R.id.cardUpload;
      LinearLayout cardUpload = ViewBindings.findChildViewById(rootView, id);
      if (cardUpload == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.historyContainer;
      LinearLayout historyContainer = ViewBindings.findChildViewById(rootView, id);
      if (historyContainer == null) {
        break missingId;
      }

      id = R.id.ivEmptyIcon;
      ImageView ivEmptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivEmptyIcon == null) {
        break missingId;
      }

      id = R.id.ivMicSourceIcon;
      ImageView ivMicSourceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMicSourceIcon == null) {
        break missingId;
      }

      id = R.id.ivSearch;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.ivSourceHeader;
      ImageView ivSourceHeader = ViewBindings.findChildViewById(rootView, id);
      if (ivSourceHeader == null) {
        break missingId;
      }

      id = R.id.ivUploadSourceIcon;
      ImageView ivUploadSourceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivUploadSourceIcon == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.scrollContent;
      LinearLayout scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.sourceCard;
      LinearLayout sourceCard = ViewBindings.findChildViewById(rootView, id);
      if (sourceCard == null) {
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

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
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

      // The root cast runs only after all twenty-two lookups succeed; a root of another type
      // throws ClassCastException here rather than the missing-view error.
      return new ActivityMeetingMinutesBinding((LinearLayout) rootView, btnBack, btnClearSearch, cardMic, cardUpload, emptyView, etSearch, historyContainer, ivEmptyIcon, ivMicSourceIcon, ivSearch, ivSourceHeader, ivUploadSourceIcon, recyclerView, scrollContent, scrollView, searchContainer, sourceCard, swipeRefresh, topBar, tvCount, tvEmpty, tvTitle);
    }
    // Reached only via break. getResourceName yields a package:type/entry name, ending in
    // id/cardMic for the example above, which is appended to the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
