/*
 * Binds the incoming call screen's FrameLayout root and thirteen children: a minimize button, the
 * peer's avatar, name and call status, two LinearLayout containers named for the incoming and
 * active-call states, and decline, accept, mic, hang-up and speaker buttons with mic and speaker
 * labels. Both inflate overloads lead to bind, which resolves the children in field order and
 * throws on the first missing one. The caller then drives the screen through the public fields and
 * getRoot.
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
 * Fields are not in alphabetical order. bind checks them in exactly this declared order, so the
 * error names the first missing view in this sequence.
 */
public final class ActivityIncomingCallBinding implements ViewBinding {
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

  /**
   * layoutIncoming and layoutActiveCall are both resolved and held together; this class never
   * changes their visibility, so showing one or the other is left to the caller.
   */
  @NonNull
  public final LinearLayout layoutIncoming;

  @NonNull
  public final ImageButton btnDecline;

  @NonNull
  public final ImageButton btnAccept;

  @NonNull
  public final LinearLayout layoutActiveCall;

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
   * There are six ImageButton and four TextView parameters, all matched by position, so a
   * reordered call would compile yet wire buttons to the wrong fields.
   */
  private ActivityIncomingCallBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnMinimize, @NonNull ImageView ivAvatar, @NonNull TextView tvPeerName,
      @NonNull TextView tvCallStatus, @NonNull LinearLayout layoutIncoming,
      @NonNull ImageButton btnDecline, @NonNull ImageButton btnAccept,
      @NonNull LinearLayout layoutActiveCall, @NonNull ImageButton btnMic,
      @NonNull TextView tvMicLabel, @NonNull ImageButton btnHangup, @NonNull ImageButton btnSpeaker,
      @NonNull TextView tvSpeakerLabel) {
    this.rootView = rootView;
    this.btnMinimize = btnMinimize;
    this.ivAvatar = ivAvatar;
    this.tvPeerName = tvPeerName;
    this.tvCallStatus = tvCallStatus;
    this.layoutIncoming = layoutIncoming;
    this.btnDecline = btnDecline;
    this.btnAccept = btnAccept;
    this.layoutActiveCall = layoutActiveCall;
    this.btnMic = btnMic;
    this.tvMicLabel = tvMicLabel;
    this.btnHangup = btnHangup;
    this.btnSpeaker = btnSpeaker;
    this.tvSpeakerLabel = tvSpeakerLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Typed as FrameLayout to match the cast in bind, so callers get the concrete root type
    // without casting.
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent, when given, only supplies layout params, and the
    // attach step below requires it to be non-null.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    int id;
    // Each assignment to id precedes its lookup, so on break id holds the failed one. If btnAccept
    // were absent, the six earlier lookups pass and id is R.id.btnAccept.
    missingId: {
      id = R.id.btnMinimize;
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

      id = R.id.layoutIncoming;
      LinearLayout layoutIncoming = ViewBindings.findChildViewById(rootView, id);
      if (layoutIncoming == null) {
        break missingId;
      }

      id = R.id.btnDecline;
      ImageButton btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.btnAccept;
      ImageButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.layoutActiveCall;
      LinearLayout layoutActiveCall = ViewBindings.findChildViewById(rootView, id);
      if (layoutActiveCall == null) {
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

      // Unlike the LinearLayout-rooted layouts, this cast requires a FrameLayout root; any other
      // root type throws ClassCastException after all lookups pass.
      return new ActivityIncomingCallBinding((FrameLayout) rootView, btnMinimize, ivAvatar,
          tvPeerName, tvCallStatus, layoutIncoming, btnDecline, btnAccept, layoutActiveCall, btnMic,
          tvMicLabel, btnHangup, btnSpeaker, tvSpeakerLabel);
    }
    // Reached only via break. The resolved resource name goes into the NullPointerException
    // message, so the log shows which id the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
