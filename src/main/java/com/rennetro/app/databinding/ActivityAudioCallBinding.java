/*
 * Binds the `activity_audio_call` layout to ten typed child views under a `FrameLayout` root.
 * `inflate` inflates the layout and passes its root to `bind`, which fetches each child by R id
 * through `ViewBindings.findChildViewById` and constructs the binding only when all are found.
 * `getRoot` returns that root for the caller to set as content.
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

public final class ActivityAudioCallBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnMinimize;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvPeerName;

  @NonNull
  public final TextView tvCallStatus;

  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final ImageButton btnMic;

  @NonNull
  public final TextView tvMicLabel;

  @NonNull
  public final ImageButton btnHangup;

  @NonNull
  public final ImageButton btnSpeaker;

  @NonNull
  public final TextView tvSpeakerLabel;

  /**
   * Private, so a binding only comes from `bind`, which has already checked each view.
   */
  private ActivityAudioCallBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnMinimize,
      @NonNull ImageView ivAvatar, @NonNull TextView tvPeerName, @NonNull TextView tvCallStatus,
      @NonNull LinearLayout layoutButtons, @NonNull ImageButton btnMic,
      @NonNull TextView tvMicLabel, @NonNull ImageButton btnHangup, @NonNull ImageButton btnSpeaker,
      @NonNull TextView tvSpeakerLabel) {
    this.rootView = rootView;
    this.btnMinimize = btnMinimize;
    this.ivAvatar = ivAvatar;
    this.tvPeerName = tvPeerName;
    this.tvCallStatus = tvCallStatus;
    this.layoutButtons = layoutButtons;
    this.btnMic = btnMic;
    this.tvMicLabel = tvMicLabel;
    this.btnHangup = btnHangup;
    this.btnSpeaker = btnSpeaker;
    this.tvSpeakerLabel = tvSpeakerLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAudioCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's `layout_` attributes have no layout params to build, so this
    // form suits a root that becomes the activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAudioCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent only shapes the layout params; attaching happens below,
    // and only then.
    View root = inflater.inflate(R.layout.activity_audio_call, parent, false);
    if (attachToParent) {
      // Reached only when `attachToParent` is true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAudioCallBinding bind(@NonNull View rootView) {
    int id;
    // Each miss breaks out of the labelled block with `id` still holding the id that failed;
    // falling out of the block is only possible through such a break.
    missingId: {
      id = R.id.btnMinimize;
      // The search covers views under the root, not the root itself.
      ImageButton btnMinimize = ViewBindings.findChildViewById(rootView, id);
      if (btnMinimize == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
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

      id = R.id.tvMicLabel;
      TextView tvMicLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMicLabel == null) {
        break missingId;
      }

      id = R.id.btnHangup;
      ImageButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      ImageButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.tvSpeakerLabel;
      TextView tvSpeakerLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeakerLabel == null) {
        break missingId;
      }

      // A root that is not a `FrameLayout` makes this cast throw `ClassCastException` even when
      // every child was found.
      return new ActivityAudioCallBinding((FrameLayout) rootView, btnMinimize, ivAvatar, tvPeerName,
          tvCallStatus, layoutButtons, btnMic, tvMicLabel, btnHangup, btnSpeaker, tvSpeakerLabel);
    }
    // `getResourceName` turns the failed id into its full resource name for the message, e.g. one
    // ending in `id/btnMic`.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
