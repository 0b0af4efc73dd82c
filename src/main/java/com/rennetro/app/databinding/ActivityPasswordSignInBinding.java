/*
 * Gives typed access to the views of the activity_password_sign_in layout: input fields, mode
 * labels, buttons and a title. inflate builds the view tree from a LayoutInflater and passes the
 * root to bind. bind checks twelve children one by one and builds the binding only when none is
 * missing. Because the constructor is private and bind checks every argument first, each public
 * field of an instance is non-null. getRoot returns the LinearLayout root, which bind obtains by
 * casting the view it was given.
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

public final class ActivityPasswordSignInBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnGetCode;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final ImageButton btnTogglePassword;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etSmsCode;

  @NonNull
  public final LinearLayout modeSwitchRow;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvPasswordMode;

  @NonNull
  public final TextView tvSmsMode;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so only bind can create instances, after each view has passed its null check.
   */
  private ActivityPasswordSignInBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnGetCode, @NonNull Button btnLogin,
      @NonNull ImageButton btnTogglePassword, @NonNull EditText etAccount,
      @NonNull EditText etPassword, @NonNull EditText etSmsCode,
      @NonNull LinearLayout modeSwitchRow, @NonNull TextView tvForgotPassword,
      @NonNull TextView tvPasswordMode, @NonNull TextView tvSmsMode, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnGetCode = btnGetCode;
    this.btnLogin = btnLogin;
    this.btnTogglePassword = btnTogglePassword;
    this.etAccount = etAccount;
    this.etPassword = etPassword;
    this.etSmsCode = etSmsCode;
    this.modeSwitchRow = modeSwitchRow;
    this.tvForgotPassword = tvForgotPassword;
    this.tvPasswordMode = tvPasswordMode;
    this.tvSmsMode = tvSmsMode;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPasswordSignInBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPasswordSignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root, not the parent, which is the
    // view bind expects.
    View root = inflater.inflate(R.layout.activity_password_sign_in, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPasswordSignInBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id to report the resource name.
    int id;
    // The lookups run in alphabetical order of the ids. When several views are missing, the one
    // reported is the alphabetically first, so etPassword is reported ahead of tvTitle.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnGetCode;
      // findChildViewById's result is cast to the declared type on assignment. A view with this id
      // that is not a TextView therefore throws ClassCastException instead of breaking out.
      // Button, used for btnLogin, is itself a TextView subclass.
      TextView btnGetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnTogglePassword;
      ImageButton btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePassword == null) {
        break missingId;
      }

      id = R.id.etAccount;
      EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etSmsCode;
      EditText etSmsCode = ViewBindings.findChildViewById(rootView, id);
      if (etSmsCode == null) {
        break missingId;
      }

      id = R.id.modeSwitchRow;
      LinearLayout modeSwitchRow = ViewBindings.findChildViewById(rootView, id);
      if (modeSwitchRow == null) {
        break missingId;
      }

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tvPasswordMode;
      TextView tvPasswordMode = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordMode == null) {
        break missingId;
      }

      id = R.id.tvSmsMode;
      TextView tvSmsMode = ViewBindings.findChildViewById(rootView, id);
      if (tvSmsMode == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // All twelve lookups succeeded by this point. The root cast still throws ClassCastException
      // if the root is not a LinearLayout.
      return new ActivityPasswordSignInBinding((LinearLayout) rootView, btnBack, btnGetCode,
          btnLogin, btnTogglePassword, etAccount, etPassword, etSmsCode, modeSwitchRow,
          tvForgotPassword, tvPasswordMode, tvSmsMode, tvTitle);
    }
    // With btnBack through etPassword present but etSmsCode absent, id is R.id.etSmsCode. The
    // message then ends in "com.rennetro.app:id/etSmsCode".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
