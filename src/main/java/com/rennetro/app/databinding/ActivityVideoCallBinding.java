/*
 * Binds the views of the video call screen layout, whose root is a FrameLayout, to fifteen typed
 * final fields. Either inflate method builds the layout without letting the inflater attach it,
 * optionally adds it to the parent itself, then passes the root to bind. bind looks up each child
 * ID in a fixed order, breaks out at the first one not found and throws a NullPointerException
 * that names it; only when all fifteen are present does it call the private constructor. The
 * resulting instance does nothing but hand out these view references and its root.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Fields, constructor parameters, assignments and bind's lookups all follow the same order, so a
 * view added to the layout needs a matching entry in each of the four places to be bound.
 */
public final class ActivityVideoCallBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the root view to FrameLayout, so
   * the layout's top element must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Both video slots are typed as FrameLayout containers, so child views can be added to or
   * removed from them at run time.
   */
  @NonNull
  public final FrameLayout layoutBigVideo;

  @NonNull
  public final FrameLayout layoutPipVideo;

  @NonNull
  public final TextView tvCameraStatus;

  @NonNull
  public final LinearLayout layoutWaiting;

  @NonNull
  public final ImageView ivTopPeerAvatar;

  @NonNull
  public final TextView tvPeerName;

  @NonNull
  public final TextView tvCallStatus;

  @NonNull
  public final TextView tvCallTimer;

  @NonNull
  public final ImageButton btnMinimize;

  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final ImageButton btnMic;

  @NonNull
  public final ImageButton btnCamera;

  @NonNull
  public final ImageButton btnSpeaker;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final ImageButton btnHangup;

  /**
   * Called only from bind once all fifteen lookups returned non-null; each argument is stored in
   * the field of the same name.
   */
  private ActivityVideoCallBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout layoutBigVideo, @NonNull FrameLayout layoutPipVideo,
      @NonNull TextView tvCameraStatus, @NonNull LinearLayout layoutWaiting,
      @NonNull ImageView ivTopPeerAvatar, @NonNull TextView tvPeerName,
      @NonNull TextView tvCallStatus, @NonNull TextView tvCallTimer,
      @NonNull ImageButton btnMinimize, @NonNull LinearLayout layoutButtons,
      @NonNull ImageButton btnMic, @NonNull ImageButton btnCamera, @NonNull ImageButton btnSpeaker,
      @NonNull ImageButton btnSwitchCamera, @NonNull ImageButton btnHangup) {
    this.rootView = rootView;
    this.layoutBigVideo = layoutBigVideo;
    this.layoutPipVideo = layoutPipVideo;
    this.tvCameraStatus = tvCameraStatus;
    this.layoutWaiting = layoutWaiting;
    this.ivTopPeerAvatar = ivTopPeerAvatar;
    this.tvPeerName = tvPeerName;
    this.tvCallStatus = tvCallStatus;
    this.tvCallTimer = tvCallTimer;
    this.btnMinimize = btnMinimize;
    this.layoutButtons = layoutButtons;
    this.btnMic = btnMic;
    this.btnCamera = btnCamera;
    this.btnSpeaker = btnSpeaker;
    this.btnSwitchCamera = btnSwitchCamera;
    this.btnHangup = btnHangup;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is returned detached and without
    // parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so it returns the layout root rather than
    // parent, and the cast in bind sees the FrameLayout root.
    View root = inflater.inflate(R.layout.activity_video_call, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCallBinding bind(@NonNull View rootView) {
    // Shared by every lookup, so the code after the labeled block can report whichever ID failed.
    int id;
    missingId: {
      id = R.id.layoutBigVideo;
      // Order only affects which view is reported: with several IDs absent, for example
      // layoutPipVideo and btnHangup, the exception names layoutPipVideo because it is looked up
      // first.
      FrameLayout layoutBigVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutBigVideo == null) {
        break missingId;
      }

      id = R.id.layoutPipVideo;
      FrameLayout layoutPipVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutPipVideo == null) {
        break missingId;
      }

      id = R.id.tvCameraStatus;
      TextView tvCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraStatus == null) {
        break missingId;
      }

      id = R.id.layoutWaiting;
      LinearLayout layoutWaiting = ViewBindings.findChildViewById(rootView, id);
      if (layoutWaiting == null) {
        break missingId;
      }

      id = R.id.ivTopPeerAvatar;
      ImageView ivTopPeerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivTopPeerAvatar == null) {
        break missingId;
      }

      id = R.id.tvPeerName;
      TextView tvPeerName = ViewBindings.findChildViewById(rootView, id);
      if (tvPeerName == null) {
        break missingId;
      }

      id = R.id.tvCallStatus;
      TextView tvCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCallStatus == null) {
        break missingId;
      }

      id = R.id.tvCallTimer;
      TextView tvCallTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTimer == null) {
        break missingId;
      }

      id = R.id.btnMinimize;
      ImageButton btnMinimize = ViewBindings.findChildViewById(rootView, id);
      if (btnMinimize == null) {
        break missingId;
      }

      id = R.id.layoutButtons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.btnMic;
      ImageButton btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btnCamera;
      ImageButton btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      ImageButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.btnHangup;
      ImageButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      // Only reached when none of the fifteen lookups broke out of the block.
      return new ActivityVideoCallBinding((FrameLayout) rootView, layoutBigVideo, layoutPipVideo,
          tvCameraStatus, layoutWaiting, ivTopPeerAvatar, tvPeerName, tvCallStatus, tvCallTimer,
          btnMinimize, layoutButtons, btnMic, btnCamera, btnSpeaker, btnSwitchCamera, btnHangup);
    }
    // Converts the failed numeric ID into its full resource name, so the message identifies the
    // view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
