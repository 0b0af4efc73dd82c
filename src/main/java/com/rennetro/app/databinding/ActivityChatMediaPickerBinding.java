/*
 * Binds activity_chat_media_picker, which holds eleven child views under a FrameLayout root: four
 * LinearLayouts, five TextViews, a RecyclerView and a ProgressBar. inflate creates the tree and
 * calls bind, which looks up the children by ID and passes them in declaration order to the
 * private constructor. The class holds only references and sets no visibility, so switching among
 * the loading, empty and permission views is left to its caller.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityChatMediaPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final LinearLayout albumTrigger;

  @NonNull
  public final TextView tvAlbumTitle;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView btnSend;

  /**
   * loadingState, emptyState and permissionState are required like the rest. A hidden or GONE
   * state view is still found, because lookup by ID ignores visibility.
   */
  @NonNull
  public final ProgressBar loadingState;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final LinearLayout permissionState;

  @NonNull
  public final TextView btnGrantPermission;

  /**
   * Takes twelve parameters, the root plus the eleven children, in the exact order bind supplies
   * them.
   */
  private ActivityChatMediaPickerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout topBar, @NonNull TextView btnCancel, @NonNull LinearLayout albumTrigger,
      @NonNull TextView tvAlbumTitle, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout bottomBar, @NonNull TextView btnSend, @NonNull ProgressBar loadingState,
      @NonNull TextView emptyState, @NonNull LinearLayout permissionState,
      @NonNull TextView btnGrantPermission) {
    this.rootView = rootView;
    this.topBar = topBar;
    this.btnCancel = btnCancel;
    this.albumTrigger = albumTrigger;
    this.tvAlbumTitle = tvAlbumTitle;
    this.recyclerView = recyclerView;
    this.bottomBar = bottomBar;
    this.btnSend = btnSend;
    this.loadingState = loadingState;
    this.emptyState = emptyState;
    this.permissionState = permissionState;
    this.btnGrantPermission = btnGrantPermission;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatMediaPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root with no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatMediaPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. attachToParent is honoured by addView below, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_chat_media_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatMediaPickerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from topBar to btnGrantPermission, and each writes its ID to id first so the
    // throw after the block can report which view was missing. Only the first missing view is ever
    // reported.
    missingId: {
      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.albumTrigger;
      LinearLayout albumTrigger = ViewBindings.findChildViewById(rootView, id);
      if (albumTrigger == null) {
        break missingId;
      }

      id = R.id.tvAlbumTitle;
      TextView tvAlbumTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumTitle == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // Nothing here configures the RecyclerView; this binding only stores the reference found
      // under R.id.recyclerView.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.loadingState;
      ProgressBar loadingState = ViewBindings.findChildViewById(rootView, id);
      if (loadingState == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.permissionState;
      LinearLayout permissionState = ViewBindings.findChildViewById(rootView, id);
      if (permissionState == null) {
        break missingId;
      }

      id = R.id.btnGrantPermission;
      TextView btnGrantPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantPermission == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed. The FrameLayout cast throws
      // ClassCastException if the layout root has another type.
      return new ActivityChatMediaPickerBinding((FrameLayout) rootView, topBar, btnCancel,
          albumTrigger, tvAlbumTitle, recyclerView, bottomBar, btnSend, loadingState, emptyState,
          permissionState, btnGrantPermission);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing btnGrantPermission, the message reads Missing required view with ID:
    // com.rennetro.app:id/btnGrantPermission.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
