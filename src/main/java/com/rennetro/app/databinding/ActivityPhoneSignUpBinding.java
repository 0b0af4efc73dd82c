/*
 * Gives typed access to the activity_phone_sign_up layout, which holds the phone, code, username
 * and password inputs, the agreement row and several labels. inflate builds the view tree and
 * hands the root to bind. bind searches for twenty children in a fixed order and throws on the
 * first one missing, naming it by resource name. Only when all are present does it call the
 * private constructor, so every field of an instance is non-null. getRoot returns the root cast to
 * LinearLayout.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class ActivityPhoneSignUpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout agreementRow;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnGetCode;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final ImageButton btnTogglePassword;

  @NonNull
  public final LinearLayout codeRow;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final EditText etVerifyCode;

  @NonNull
  public final ImageView ivCheckbox;

  @NonNull
  public final FrameLayout passwordContainer;

  @NonNull
  public final LinearLayout phoneRow;

  @NonNull
  public final TextView tvAgreementPrefix;

  @NonNull
  public final TextView tvCountryCode;

  @NonNull
  public final TextView tvEmailSignUp;

  @NonNull
  public final TextView tvPasswordHint;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * Takes twenty child views after the root. Many of them share a type, such as EditText or
   * TextView, so their order must match the call in bind. Swapping two of them would still compile
   * but would bind the wrong views.
   */
  private ActivityPhoneSignUpBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout agreementRow, @NonNull ImageButton btnBack,
      @NonNull TextView btnGetCode, @NonNull Button btnSubmit,
      @NonNull ImageButton btnTogglePassword, @NonNull LinearLayout codeRow,
      @NonNull EditText etPassword, @NonNull EditText etPhone, @NonNull EditText etUsername,
      @NonNull EditText etVerifyCode, @NonNull ImageView ivCheckbox,
      @NonNull FrameLayout passwordContainer, @NonNull LinearLayout phoneRow,
      @NonNull TextView tvAgreementPrefix, @NonNull TextView tvCountryCode,
      @NonNull TextView tvEmailSignUp, @NonNull TextView tvPasswordHint,
      @NonNull TextView tvPrivacyPolicy, @NonNull TextView tvTitle,
      @NonNull TextView tvUserAgreement) {
    // Stores references only; the views stay owned by the inflated tree.
    this.rootView = rootView;
    this.agreementRow = agreementRow;
    this.btnBack = btnBack;
    this.btnGetCode = btnGetCode;
    this.btnSubmit = btnSubmit;
    this.btnTogglePassword = btnTogglePassword;
    this.codeRow = codeRow;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
    this.etUsername = etUsername;
    this.etVerifyCode = etVerifyCode;
    this.ivCheckbox = ivCheckbox;
    this.passwordContainer = passwordContainer;
    this.phoneRow = phoneRow;
    this.tvAgreementPrefix = tvAgreementPrefix;
    this.tvCountryCode = tvCountryCode;
    this.tvEmailSignUp = tvEmailSignUp;
    this.tvPasswordHint = tvPasswordHint;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvTitle = tvTitle;
    this.tvUserAgreement = tvUserAgreement;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneSignUpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneSignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even with a parent, so that inflate returns the layout root rather
    // than the parent. The parent still provides layout params for that root.
    View root = inflater.inflate(R.layout.activity_phone_sign_up, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneSignUpBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id to report the resource name.
    int id;
    // The lookups go in alphabetical order of the ids, from agreementRow to tvUserAgreement. If
    // both codeRow and tvTitle are missing, codeRow is the one reported.
    missingId: {
      id = R.id.agreementRow;
      LinearLayout agreementRow = ViewBindings.findChildViewById(rootView, id);
      if (agreementRow == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnGetCode;
      // The result is cast to TextView on assignment. A view with this id of another type throws
      // ClassCastException, so a null check is not the only way bind can fail.
      TextView btnGetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btnTogglePassword;
      ImageButton btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePassword == null) {
        break missingId;
      }

      id = R.id.codeRow;
      LinearLayout codeRow = ViewBindings.findChildViewById(rootView, id);
      if (codeRow == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.etUsername;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.etVerifyCode;
      EditText etVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyCode == null) {
        break missingId;
      }

      id = R.id.ivCheckbox;
      // ivCheckbox is bound as a plain ImageView, so any ImageView subclass with this id passes.
      ImageView ivCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckbox == null) {
        break missingId;
      }

      id = R.id.passwordContainer;
      FrameLayout passwordContainer = ViewBindings.findChildViewById(rootView, id);
      if (passwordContainer == null) {
        break missingId;
      }

      id = R.id.phoneRow;
      LinearLayout phoneRow = ViewBindings.findChildViewById(rootView, id);
      if (phoneRow == null) {
        break missingId;
      }

      id = R.id.tvAgreementPrefix;
      TextView tvAgreementPrefix = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementPrefix == null) {
        break missingId;
      }

      id = R.id.tvCountryCode;
      TextView tvCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCountryCode == null) {
        break missingId;
      }

      id = R.id.tvEmailSignUp;
      TextView tvEmailSignUp = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailSignUp == null) {
        break missingId;
      }

      id = R.id.tvPasswordHint;
      TextView tvPasswordHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordHint == null) {
        break missingId;
      }

      id = R.id.tvPrivacyPolicy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUserAgreement;
      TextView tvUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAgreement == null) {
        break missingId;
      }

      // Every lookup has succeeded here. The root cast throws ClassCastException if the root view
      // is not a LinearLayout.
      return new ActivityPhoneSignUpBinding((LinearLayout) rootView, agreementRow, btnBack,
          btnGetCode, btnSubmit, btnTogglePassword, codeRow, etPassword, etPhone, etUsername,
          etVerifyCode, ivCheckbox, passwordContainer, phoneRow, tvAgreementPrefix, tvCountryCode,
          tvEmailSignUp, tvPasswordHint, tvPrivacyPolicy, tvTitle, tvUserAgreement);
    }
    // id still holds the failed lookup. With agreementRow through etPhone found but etUsername
    // absent, the message ends in "com.rennetro.app:id/etUsername", and the remaining eleven views
    // are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so callers always get either a
    // complete binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
