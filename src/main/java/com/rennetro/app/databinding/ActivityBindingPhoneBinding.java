/*
 * Wraps the views of the phone-binding layout in one object with a typed field per view. Both
 * inflate methods build the tree from R.layout.activity_binding_phone and pass its root to bind.
 * bind looks up every required child by id and builds the object only when all of them are found;
 * otherwise it throws a NullPointerException naming the first absent id, so callers get either a
 * complete binding or none. The root LinearLayout is held twice: privately for getRoot and
 * publicly as rootView.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityBindingPhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnComplete;

  @NonNull
  public final TextView btnGetCode;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etVerificationCode;

  /**
   * This is the same object that getRoot returns, because bind fills both fields from the one root
   * view.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that instances come only from bind, which supplies every argument after each lookup
   * has succeeded.
   */
  private ActivityBindingPhoneBinding(@NonNull LinearLayout rootView_,
      @NonNull ImageButton btnBack, @NonNull Button btnComplete, @NonNull TextView btnGetCode,
      @NonNull LinearLayout contentContainer, @NonNull EditText etPhone,
      @NonNull EditText etVerificationCode, @NonNull LinearLayout rootView,
      @NonNull FrameLayout topBar, @NonNull TextView tvTitle) {
    this.rootView_ = rootView_;
    this.btnBack = btnBack;
    this.btnComplete = btnComplete;
    this.btnGetCode = btnGetCode;
    this.contentContainer = contentContainer;
    this.etPhone = etPhone;
    this.etVerificationCode = etVerificationCode;
    this.rootView = rootView;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityBindingPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindingPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root rather than the parent, which
    // bind needs. A non-null parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_binding_phone, parent, false);
    // Attaching needs a non-null parent: with attachToParent true and parent null, the addView
    // call throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindingPhoneBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnComplete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.btnGetCode;
      TextView btnGetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.etVerificationCode;
      EditText etVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerificationCode == null) {
        break missingId;
      }

      // The root is cast here, before the last two lookups. A layout whose root is not a
      // LinearLayout therefore fails with a ClassCastException rather than a missing-view message.
      LinearLayout rootView1 = (LinearLayout) rootView;

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityBindingPhoneBinding((LinearLayout) rootView, btnBack, btnComplete,
          btnGetCode, contentContainer, etPhone, etVerificationCode, rootView1, topBar, tvTitle);
    }
    // Reached only through a break, with id holding the lookup that failed. For example, if
    // etPhone is absent, id is R.id.etPhone and the message ends with its full resource name, of
    // the form package:id/etPhone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
