/*
 * Collects the views of the chat capture layout, including a CameraX PreviewView and a
 * RecordingProgressView, into one object with a typed field per view. inflate builds the tree from
 * R.layout.activity_chat_capture and hands its root to bind. bind looks up each child by id in a
 * fixed order and either returns a binding with every field set or throws a NullPointerException
 * naming the first id it could not find. getRoot returns the ConstraintLayout at the top of the
 * tree.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;
import com.rennetro.app.ui.info.RecordingProgressView;

public final class ActivityChatCaptureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnCapture;

  @NonNull
  public final ImageButton btnFlashlight;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final FrameLayout cameraStage;

  @NonNull
  public final FrameLayout controlBar;

  /**
   * Typed as the CameraX PreviewView, so the layout must place that class or a subclass at this id
   * for bind's assignment to succeed.
   */
  @NonNull
  public final PreviewView previewView;

  /**
   * Declared as the project's RecordingProgressView; a view of another class at this id makes bind
   * throw a ClassCastException instead of returning.
   */
  @NonNull
  public final RecordingProgressView recordingProgress;

  @NonNull
  public final TextView tvModeLabel;

  @NonNull
  public final TextView tvStatus;

  /**
   * Only bind calls this, so every field of a returned instance refers to a view found under the
   * same root.
   */
  private ActivityChatCaptureBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCapture, @NonNull ImageButton btnFlashlight,
      @NonNull ImageButton btnSwitchCamera, @NonNull FrameLayout cameraStage,
      @NonNull FrameLayout controlBar, @NonNull PreviewView previewView,
      @NonNull RecordingProgressView recordingProgress, @NonNull TextView tvModeLabel,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnCapture = btnCapture;
    this.btnFlashlight = btnFlashlight;
    this.btnSwitchCamera = btnSwitchCamera;
    this.cameraStage = cameraStage;
    this.controlBar = controlBar;
    this.previewView = previewView;
    this.recordingProgress = recordingProgress;
    this.tvModeLabel = tvModeLabel;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, so it returns the layout root rather than the parent.
    // When attaching is requested, it is done by hand right after.
    View root = inflater.inflate(R.layout.activity_chat_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatCaptureBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnCapture;
      // findChildViewById returns null when nothing under the root has this id, which sends
      // control past the return to the error code below.
      ImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnFlashlight;
      ImageButton btnFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashlight == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.cameraStage;
      FrameLayout cameraStage = ViewBindings.findChildViewById(rootView, id);
      if (cameraStage == null) {
        break missingId;
      }

      id = R.id.controlBar;
      FrameLayout controlBar = ViewBindings.findChildViewById(rootView, id);
      if (controlBar == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.recordingProgress;
      RecordingProgressView recordingProgress = ViewBindings.findChildViewById(rootView, id);
      if (recordingProgress == null) {
        break missingId;
      }

      id = R.id.tvModeLabel;
      TextView tvModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvModeLabel == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast needs the layout's top view to be a ConstraintLayout; any other root type throws
      // a ClassCastException here, after all nine lookups have passed.
      return new ActivityChatCaptureBinding((ConstraintLayout) rootView, btnCapture, btnFlashlight,
          btnSwitchCamera, cameraStage, controlBar, previewView, recordingProgress, tvModeLabel,
          tvStatus);
    }
    // Only the first missing id is reported. For instance, if both controlBar and tvStatus are
    // absent, the break after controlBar stops the search and the message names controlBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
