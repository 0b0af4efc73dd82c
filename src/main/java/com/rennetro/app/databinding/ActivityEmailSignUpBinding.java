/*
 * Holds fifteen views of the email sign-up layout under a LinearLayout root: five EditTexts, five
 * TextViews, three ImageButtons, a Button and an ImageView. inflate turns the layout into a view
 * tree and passes it to bind. bind resolves each view by ID in alphabetical field order and hands
 * all fifteen to the private constructor. Behaviour such as validation or click handling lives
 * outside this class, which only keeps references.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * Binds activity_email_sign_up. bind() throws when a view below is missing.
 */
public final class ActivityEmailSignUpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * btnGetCode is a TextView, not a Button. The view under this ID must be a TextView or one of
   * its subclasses for bind to succeed.
   */
  @NonNull
  public final TextView btnGetCode;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final ImageButton btnToggleConfirmPassword;

  @NonNull
  public final ImageButton btnTogglePassword;

  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final EditText etVerifyCode;

  /**
   * This is an ImageView, not a CheckBox, and this binding tracks no checked state for it.
   */
  @NonNull
  public final ImageView ivCheckbox;

  @NonNull
  public final TextView tvAgreementPrefix;

  @NonNull
  public final TextView tvPasswordHint;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * The long parameter list must line up with the argument order in bind. Several parameters share
   * a type, so swapping two EditTexts here would compile yet bind the wrong views.
   */
  private ActivityEmailSignUpBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnGetCode, @NonNull Button btnSubmit, @NonNull ImageButton
      btnToggleConfirmPassword, @NonNull ImageButton btnTogglePassword, @NonNull EditText
      etConfirmPassword, @NonNull EditText etEmail, @NonNull EditText etPassword, @NonNull EditText
      etUsername, @NonNull EditText etVerifyCode, @NonNull ImageView ivCheckbox, @NonNull TextView
      tvAgreementPrefix, @NonNull TextView tvPasswordHint, @NonNull TextView tvPrivacyPolicy,
      @NonNull TextView tvUserAgreement) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnGetCode = btnGetCode;
    this.btnSubmit = btnSubmit;
    this.btnToggleConfirmPassword = btnToggleConfirmPassword;
    this.btnTogglePassword = btnTogglePassword;
    this.etConfirmPassword = etConfirmPassword;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.etVerifyCode = etVerifyCode;
    this.ivCheckbox = ivCheckbox;
    this.tvAgreementPrefix = tvAgreementPrefix;
    this.tvPasswordHint = tvPasswordHint;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvUserAgreement = tvUserAgreement;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The LinearLayout returned is the root that bind received, typed so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityEmailSignUpBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument inflate with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailSignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent never reaches the inflater. When it is true, the addView call below attaches
    // the root and requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_email_sign_up, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailSignUpBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block lets one throw statement serve all fifteen lookups: each null check breaks
    // out while id still holds the failed ID.
    missingId: {
      // Order is alphabetical by field name, so if etEmail and tvUserAgreement are both absent,
      // the exception names etEmail and the later lookups never run.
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

      id = R.id.etConfirmPassword;
      EditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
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
      ImageView ivCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckbox == null) {
        break missingId;
      }

      id = R.id.tvAgreementPrefix;
      TextView tvAgreementPrefix = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementPrefix == null) {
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

      id = R.id.tvUserAgreement;
      TextView tvUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAgreement == null) {
        break missingId;
      }

      // The LinearLayout cast is checked only here, after the lookups, so a wrong root type
      // surfaces as ClassCastException rather than the missing-view message.
      return new ActivityEmailSignUpBinding((LinearLayout) rootView, btnBack, btnGetCode, btnSubmit,
          btnToggleConfirmPassword, btnTogglePassword, etConfirmPassword, etEmail, etPassword,
          etUsername, etVerifyCode, ivCheckbox, tvAgreementPrefix, tvPasswordHint, tvPrivacyPolicy,
          tvUserAgreement);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the resource name, such as com.rennetro.app:id/etVerifyCode
    // when that field is missing, which ties the failure to a layout entry.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
