/*
 * Gives typed access to the views of the activity_my_qr layout, so callers need no lookups of
 * their own. Both inflate overloads build the view tree and pass its root to bind. bind finds each
 * required child by id and calls the private constructor only after all of them are present. A
 * missing child throws instead of producing a partial object, so every public field is non-null
 * once an instance exists, and rootView_ and rootView hold the same root view.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ActivityMyQrBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same cast root here as it does for the public rootView
   * field, so the two always refer to one object.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout contentArea;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivQrCode;

  @NonNull
  public final ProgressBar progressQr;

  @NonNull
  public final FrameLayout qrInnerCard;

  @NonNull
  public final FrameLayout qrOuterCard;

  /**
   * Filled from the root itself rather than from a child lookup, so it is the same view that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvAvatarInitial;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserName;

  /**
   * Private, so instances come only from bind, after every argument has passed its null check.
   */
  private ActivityMyQrBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout contentArea, @NonNull ShapeableImageView ivAvatar,
      @NonNull ImageView ivQrCode, @NonNull ProgressBar progressQr,
      @NonNull FrameLayout qrInnerCard, @NonNull FrameLayout qrOuterCard,
      @NonNull LinearLayout rootView2, @NonNull FrameLayout topBar,
      @NonNull TextView tvAvatarInitial, @NonNull TextView tvHint, @NonNull TextView tvTitle,
      @NonNull TextView tvUserName) {
    this.rootView_ = rootView;
    this.btnBack = btnBack;
    this.contentArea = contentArea;
    this.ivAvatar = ivAvatar;
    this.ivQrCode = ivQrCode;
    this.progressQr = progressQr;
    this.qrInnerCard = qrInnerCard;
    this.qrOuterCard = qrOuterCard;
    this.rootView = rootView2;
    this.topBar = topBar;
    this.tvAvatarInitial = tvAvatarInitial;
    this.tvHint = tvHint;
    this.tvTitle = tvTitle;
    this.tvUserName = tvUserName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityMyQrBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the layout is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when a parent is given. The parent still supplies layout
    // params, and inflate returns the layout's own root rather than the parent, which bind needs.
    // Attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_my_qr, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, because this call on null throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are looked up below rootView in a fixed order, and the first absent one stops the
   * rest. The message holds the full resource name, such as "com.rennetro.app:id/ivQrCode".
   */
  @NonNull
  public static ActivityMyQrBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id to report the resource name.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.contentArea;
      LinearLayout contentArea = ViewBindings.findChildViewById(rootView, id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivQrCode;
      ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.progressQr;
      ProgressBar progressQr = ViewBindings.findChildViewById(rootView, id);
      if (progressQr == null) {
        break missingId;
      }

      id = R.id.qrInnerCard;
      FrameLayout qrInnerCard = ViewBindings.findChildViewById(rootView, id);
      if (qrInnerCard == null) {
        break missingId;
      }

      id = R.id.qrOuterCard;
      FrameLayout qrOuterCard = ViewBindings.findChildViewById(rootView, id);
      if (qrOuterCard == null) {
        break missingId;
      }

      // This is not a lookup, so it cannot trigger the break. A root that is not a LinearLayout
      // throws ClassCastException here, even when every child exists.
      LinearLayout rootView2 = (LinearLayout) rootView;

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvAvatarInitial;
      TextView tvAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarInitial == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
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

      // Reached only when all twelve child lookups returned non-null.
      return new ActivityMyQrBinding((LinearLayout) rootView, btnBack, contentArea, ivAvatar,
          ivQrCode, progressQr, qrInnerCard, qrOuterCard, rootView2, topBar, tvAvatarInitial,
          tvHint, tvTitle, tvUserName);
    }
    // id still holds the id that failed. With btnBack and contentArea found but ivAvatar absent,
    // the break leaves id as R.id.ivAvatar. The label and this local share the name missingId
    // without clashing, since Java keeps labels and variables apart.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, keeps callers of inflate and bind from ever
    // receiving a binding with empty fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
