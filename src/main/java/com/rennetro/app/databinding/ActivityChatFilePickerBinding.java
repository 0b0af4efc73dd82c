/*
 * Gathers the file picker layout's eleven child views, including a RecyclerView, a dropdown
 * trigger and menu, and a plain View named overlayDim, into one object with a typed field for
 * each. inflate builds the tree from R.layout.activity_chat_file_picker and passes the root to
 * bind. bind checks every id in turn and either returns the filled binding or throws a
 * NullPointerException naming the first absent id. getRoot returns the FrameLayout at the top.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityChatFilePickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Here btnCancel is an ImageButton, while the capture preview layout uses the same id for a
   * TextView; each binding casts to the type its own layout declares.
   */
  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final LinearLayout dropdownMenu;

  @NonNull
  public final LinearLayout dropdownTrigger;

  @NonNull
  public final ImageView ivDropdownArrow;

  /**
   * Typed as View, so any widget class at this id passes bind; only its absence can make the
   * lookup fail.
   */
  @NonNull
  public final View overlayDim;

  /**
   * The RecyclerView instance itself; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView rvFileList;

  @NonNull
  public final LinearLayout topArea;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvDropdownLabel;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private, with bind as the only caller. Because several LinearLayout and TextView parameters
   * sit in a row, the argument order in that call must match this list.
   */
  private ActivityChatFilePickerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnCancel, @NonNull TextView btnSend,
      @NonNull LinearLayout dropdownMenu, @NonNull LinearLayout dropdownTrigger,
      @NonNull ImageView ivDropdownArrow, @NonNull View overlayDim, @NonNull RecyclerView rvFileList,
      @NonNull LinearLayout topArea, @NonNull LinearLayout topBar,
      @NonNull TextView tvDropdownLabel, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSend = btnSend;
    this.dropdownMenu = dropdownMenu;
    this.dropdownTrigger = dropdownTrigger;
    this.ivDropdownArrow = ivDropdownArrow;
    this.overlayDim = overlayDim;
    this.rvFileList = rvFileList;
    this.topArea = topArea;
    this.topBar = topBar;
    this.tvDropdownLabel = tvDropdownLabel;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatFilePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for no parent and no attaching; the root view is returned unattached and without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatFilePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so the inflater always returns the layout root. When
    // attaching is requested, addView does it just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_chat_file_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatFilePickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnCancel;
      ImageButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.dropdownMenu;
      LinearLayout dropdownMenu = ViewBindings.findChildViewById(rootView, id);
      if (dropdownMenu == null) {
        break missingId;
      }

      id = R.id.dropdownTrigger;
      LinearLayout dropdownTrigger = ViewBindings.findChildViewById(rootView, id);
      if (dropdownTrigger == null) {
        break missingId;
      }

      id = R.id.ivDropdownArrow;
      ImageView ivDropdownArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivDropdownArrow == null) {
        break missingId;
      }

      id = R.id.overlayDim;
      View overlayDim = ViewBindings.findChildViewById(rootView, id);
      if (overlayDim == null) {
        break missingId;
      }

      id = R.id.rvFileList;
      // A null here, or at any lookup, breaks to the code after the block, with id already set to
      // the failed lookup's id.
      RecyclerView rvFileList = ViewBindings.findChildViewById(rootView, id);
      if (rvFileList == null) {
        break missingId;
      }

      id = R.id.topArea;
      LinearLayout topArea = ViewBindings.findChildViewById(rootView, id);
      if (topArea == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvDropdownLabel;
      TextView tvDropdownLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDropdownLabel == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null views. The root must be a
      // FrameLayout, or this cast throws a ClassCastException.
      return new ActivityChatFilePickerBinding((FrameLayout) rootView, btnCancel, btnSend,
          dropdownMenu, dropdownTrigger, ivDropdownArrow, overlayDim, rvFileList, topArea, topBar,
          tvDropdownLabel, tvEmpty);
    }
    // Example: with tvEmpty missing from the layout, the ten earlier lookups pass, id is
    // R.id.tvEmpty, and the exception message ends in its resource name, such as
    // package:id/tvEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
