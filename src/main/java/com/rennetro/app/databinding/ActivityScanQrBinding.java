/*
 * Binds an inflated activity_scan_qr tree, whose root is a FrameLayout, and exposes seven of its
 * views, among them a CameraX PreviewView, as typed fields. inflate builds the tree and bind
 * resolves the seven ids in alphabetical order. bind creates the binding only if every id
 * resolves, and otherwise throws with the name of the first one missing.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_scan_qr; every field is non-null once bind returns.
 */
public final class ActivityScanQrBinding implements ViewBinding {
  /**
   * Declared FrameLayout, so bind's cast requires the layout root to be one; getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnFlash;

  @NonNull
  public final TextView btnGrantPermission;

  @NonNull
  public final ImageView ivScanFrame;

  @NonNull
  public final LinearLayout permissionState;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final TextView tvCameraStatus;

  /**
   * Private; the only caller is bind, once every view is known to be non-null.
   */
  private ActivityScanQrBinding(@NonNull FrameLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnFlash, @NonNull TextView btnGrantPermission,
      @NonNull ImageView ivScanFrame, @NonNull LinearLayout permissionState,
      @NonNull PreviewView previewView, @NonNull TextView tvCameraStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFlash = btnFlash;
    this.btnGrantPermission = btnGrantPermission;
    this.ivScanFrame = ivScanFrame;
    this.permissionState = permissionState;
    this.previewView = previewView;
    this.tvCameraStatus = tvCameraStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanQrBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root rather than parent, which is what
    // bind must search; parent still supplies layout params. attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_scan_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanQrBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out with id still set to it; e.g. if only previewView is absent, the
    // first five lookups pass and the message names previewView.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      TextView btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnGrantPermission;
      TextView btnGrantPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantPermission == null) {
        break missingId;
      }

      id = R.id.ivScanFrame;
      ImageView ivScanFrame = ViewBindings.findChildViewById(rootView, id);
      if (ivScanFrame == null) {
        break missingId;
      }

      id = R.id.permissionState;
      LinearLayout permissionState = ViewBindings.findChildViewById(rootView, id);
      if (permissionState == null) {
        break missingId;
      }

      id = R.id.previewView;
      // The lookup result is cast to PreviewView on assignment, so another view class under this
      // id throws ClassCastException.
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.tvCameraStatus;
      TextView tvCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraStatus == null) {
        break missingId;
      }

      return new ActivityScanQrBinding((FrameLayout) rootView, btnBack, btnFlash,
      btnGrantPermission, ivScanFrame, permissionState, previewView, tvCameraStatus);
    }
    // Only reached via break; resolves the failing id to its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
