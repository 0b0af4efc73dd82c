/*
 * Exposes ten views of an inflated activity_scan_result tree, nine TextViews and an ImageView, as
 * typed fields. Each inflate overload builds the tree and passes its root to bind. bind resolves
 * the ten ids one by one in alphabetical order and constructs the binding only when all are
 * present; otherwise it throws with the name of the first absent id.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_scan_result; every field is non-null once bind returns.
 */
public final class ActivityScanResultBinding implements ViewBinding {
  /**
   * The view bind was given, cast to LinearLayout; getRoot returns this object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAction;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvCompany;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserName;

  /**
   * Reachable only from bind, which has null-checked every argument first.
   */
  private ActivityScanResultBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAction,
      @NonNull TextView btnBack, @NonNull ImageView ivAvatar, @NonNull TextView tvAddress,
      @NonNull TextView tvCompany, @NonNull TextView tvEmail, @NonNull TextView tvPhone,
      @NonNull TextView tvStatus, @NonNull TextView tvTitle, @NonNull TextView tvUserName) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnBack = btnBack;
    this.ivAvatar = ivAvatar;
    this.tvAddress = tvAddress;
    this.tvCompany = tvCompany;
    this.tvEmail = tvEmail;
    this.tvPhone = tvPhone;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
    this.tvUserName = tvUserName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the new tree free-standing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps inflate's return value equal to the layout root, which bind needs,
    // instead of parent; the later addView then attaches it. attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_scan_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanResultBinding bind(@NonNull View rootView) {
    int id;
    // Checks stop at the first null: if tvEmail and tvPhone are both missing, tvAddress and
    // tvCompany pass, the block breaks at tvEmail, and the message names only tvEmail.
    missingId: {
      id = R.id.btnAction;
      TextView btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      // Cast to ImageView on assignment, so a view of another class under ivAvatar throws
      // ClassCastException instead of reaching the missing-view path.
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tvCompany;
      TextView tvCompany = ViewBindings.findChildViewById(rootView, id);
      if (tvCompany == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      // Requires the layout root to be a LinearLayout, else the cast throws ClassCastException.
      return new ActivityScanResultBinding((LinearLayout) rootView, btnAction, btnBack, ivAvatar,
      tvAddress, tvCompany, tvEmail, tvPhone, tvStatus, tvTitle, tvUserName);
    }
    // id holds the id whose lookup returned null; getResourceName gives its package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
