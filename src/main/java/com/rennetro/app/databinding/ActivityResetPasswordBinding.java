/*
 * Gives typed access to ten views of an inflated activity_reset_password tree, including four
 * EditTexts, three ImageButtons and a Button. inflate creates the tree and bind fills the fields
 * by id lookup, checking every id in alphabetical order before constructing anything. A failed
 * lookup makes bind throw a NullPointerException naming the first absent id, so a returned binding
 * always has all ten views.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Binds activity_reset_password. bind() throws when a view below is missing.
 */
public final class ActivityResetPasswordBinding implements ViewBinding {
  /**
   * The root handed to bind, narrowed to LinearLayout; getRoot returns this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnGetCode;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final ImageButton btnToggleConfirmPassword;

  @NonNull
  public final ImageButton btnTogglePassword;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final EditText etVerifyCode;

  @NonNull
  public final TextView tvPasswordHint;

  /**
   * Private; bind calls it with views already checked for null.
   */
  private ActivityResetPasswordBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnGetCode, @NonNull Button btnSubmit, @NonNull ImageButton
      btnToggleConfirmPassword, @NonNull ImageButton btnTogglePassword, @NonNull EditText etAccount,
      @NonNull EditText etConfirmPassword, @NonNull EditText etNewPassword, @NonNull EditText
      etVerifyCode, @NonNull TextView tvPasswordHint) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnGetCode = btnGetCode;
    this.btnSubmit = btnSubmit;
    this.btnToggleConfirmPassword = btnToggleConfirmPassword;
    this.btnTogglePassword = btnTogglePassword;
    this.etAccount = etAccount;
    this.etConfirmPassword = etConfirmPassword;
    this.etNewPassword = etNewPassword;
    this.etVerifyCode = etVerifyCode;
    this.tvPasswordHint = tvPasswordHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the result has no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; attaching by hand
    // afterwards places it in parent while keeping bind's input correct. A null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_reset_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityResetPasswordBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup and read only after a break, so it always identifies the
    // lookup that returned null.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnGetCode;
      TextView btnGetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      // btnToggleConfirmPassword sorts before btnTogglePassword, so it is checked first; if both
      // are missing the error names btnToggleConfirmPassword.
      id = R.id.btnToggleConfirmPassword;
      ImageButton btnToggleConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleConfirmPassword == null) {
        break missingId;
      }

      id = R.id.btnTogglePassword;
      ImageButton btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePassword == null) {
        break missingId;
      }

      id = R.id.etAccount;
      // EditText fields are cast on assignment, so a view of another class under etAccount raises
      // ClassCastException rather than the missing-view error.
      EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etConfirmPassword;
      EditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.etNewPassword;
      EditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.etVerifyCode;
      EditText etVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyCode == null) {
        break missingId;
      }

      id = R.id.tvPasswordHint;
      TextView tvPasswordHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordHint == null) {
        break missingId;
      }

      // Every argument here is non-null; the root cast fails with ClassCastException if the layout
      // root is not a LinearLayout.
      return new ActivityResetPasswordBinding((LinearLayout) rootView, btnBack, btnGetCode,
          btnSubmit, btnToggleConfirmPassword, btnTogglePassword, etAccount, etConfirmPassword,
          etNewPassword, etVerifyCode, tvPasswordHint);
    }
    // The numeric id becomes its package:id/name resource string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
