/*
 * Binds the view tree of R.layout.activity_wechat_payment_qr to typed fields, so callers can reach
 * its fourteen named child views and its root without repeated lookups. Both inflate overloads
 * create the tree and hand it to bind. bind looks up each child by id in a fixed order, fails on
 * the first one that is absent, and only then calls the private constructor. The constructor is
 * private and called only from bind, so every final field is non-null once an instance exists.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import com.rennetro.app.R;

public final class ActivityWechatPaymentQrBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind sets it to the same LinearLayout object as the public rootView
   * field, so the two always refer to one view.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnOpenWechat;

  @NonNull
  public final Button btnSaveQr;

  @NonNull
  public final FrameLayout contentScroll;

  @NonNull
  public final ImageView ivQrCode;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout qrInnerCard;

  @NonNull
  public final FrameLayout qrOuterCard;

  /**
   * This is not a looked-up child. bind fills it with the root view itself cast to LinearLayout,
   * so it is identical to getRoot() and no id search is made for it.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvCredits;

  @NonNull
  public final TextView tvOrderNo;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only stores references. Callers reach it solely through bind, which has already checked each
   * looked-up view for null.
   */
  private ActivityWechatPaymentQrBinding(@NonNull LinearLayout rootView_, @NonNull ImageButton btnBack,
      @NonNull Button btnOpenWechat, @NonNull Button btnSaveQr, @NonNull FrameLayout contentScroll,
      @NonNull ImageView ivQrCode, @NonNull ProgressBar progressBar,
      @NonNull FrameLayout qrInnerCard, @NonNull FrameLayout qrOuterCard,
      @NonNull LinearLayout rootView, @NonNull FrameLayout topBar, @NonNull TextView tvAmount,
      @NonNull TextView tvCredits, @NonNull TextView tvOrderNo, @NonNull TextView tvStatus,
      @NonNull TextView tvTitle) {
    this.rootView_ = rootView_;
    this.btnBack = btnBack;
    this.btnOpenWechat = btnOpenWechat;
    this.btnSaveQr = btnSaveQr;
    this.contentScroll = contentScroll;
    this.ivQrCode = ivQrCode;
    this.progressBar = progressBar;
    this.qrInnerCard = qrInnerCard;
    this.qrOuterCard = qrOuterCard;
    this.rootView = rootView;
    this.topBar = topBar;
    this.tvAmount = tvAmount;
    this.tvCredits = tvCredits;
    this.tvOrderNo = tvOrderNo;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams from a container and is left
   * unattached.
   */
  @NonNull
  public static ActivityWechatPaymentQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWechatPaymentQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build LayoutParams from parent
    // while still returning the layout's own root, which bind needs. Attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_wechat_payment_qr, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    // The view is attached before bind runs, so a lookup failure throws while the view stays in
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a tree from any source, not only from inflate. Its root must be a LinearLayout, and
   * all fourteen ids must resolve beneath it. Lookups run in declaration order, so if btnBack and
   * tvTitle were both absent, the error would name btnBack.
   */
  @NonNull
  public static ActivityWechatPaymentQrBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnOpenWechat;
      Button btnOpenWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWechat == null) {
        break missingId;
      }

      id = R.id.btnSaveQr;
      Button btnSaveQr = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveQr == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      FrameLayout contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.ivQrCode;
      ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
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

      // The root itself, not a lookup. This cast comes after the first eight lookups, so a tree
      // missing one of those reports the missing id before a wrong root type can throw
      // ClassCastException.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvCredits;
      TextView tvCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvCredits == null) {
        break missingId;
      }

      id = R.id.tvOrderNo;
      TextView tvOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNo == null) {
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

      return new ActivityWechatPaymentQrBinding((LinearLayout) rootView, btnBack, btnOpenWechat,
          btnSaveQr, contentScroll, ivQrCode, progressBar, qrInnerCard, qrOuterCard, rootView_,
          topBar, tvAmount, tvCredits, tvOrderNo, tvStatus, tvTitle);
    }
    // Reached only by a break, with id still holding the id whose lookup returned null.
    // getResourceName turns that id into its package:type/entry form for the message, which is
    // thrown as an unchecked NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
