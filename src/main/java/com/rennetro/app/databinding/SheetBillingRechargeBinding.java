/*
 * Gives callers typed, final references to the views of the sheet_billing_recharge layout, whose
 * root is a NestedScrollView. Both inflate overloads end in bind. bind looks up nineteen required
 * children one at a time in a fixed order and throws a NullPointerException naming the first
 * absent id. The twentieth exposed view, scrollViewSheet, is not looked up: it is the root itself,
 * cast partway through the checks. When every lookup succeeds, bind passes all the views to the
 * private constructor, and none of the fields change afterwards.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class SheetBillingRechargeBinding implements ViewBinding {
  /**
   * This is the same object as scrollViewSheet, because bind fills both from the one root view.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Typed only as View, so any view class under this id is accepted.
   */
  @NonNull
  public final View bonusDivider;

  @NonNull
  public final LinearLayout bonusGroup;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final TextView btnRecharge;

  @NonNull
  public final EditText etPromoCode;

  @NonNull
  public final ImageView ivBonusIcon;

  @NonNull
  public final ImageView ivPromoInputIcon;

  @NonNull
  public final ImageView ivPromoSectionIcon;

  @NonNull
  public final ImageView ivPromoStatus;

  @NonNull
  public final ProgressBar progressPromo;

  @NonNull
  public final FrameLayout promoInputContainer;

  /**
   * Never looked up by id. bind takes it from the root, so it and getRoot() always return the same
   * view.
   */
  @NonNull
  public final NestedScrollView scrollViewSheet;

  @NonNull
  public final TextView tvBaseCreditsValue;

  @NonNull
  public final TextView tvBonusCreditsValue;

  @NonNull
  public final TextView tvBonusRate;

  @NonNull
  public final TextView tvPackageAmount;

  @NonNull
  public final TextView tvPackageDesc;

  @NonNull
  public final TextView tvPackageName;

  @NonNull
  public final TextView tvPromoStatus;

  @NonNull
  public final TextView tvTotalCreditsValue;

  /**
   * Private, so instances come only from bind, after every lookup has passed.
   */
  private SheetBillingRechargeBinding(@NonNull NestedScrollView rootView, @NonNull View bonusDivider,
      @NonNull LinearLayout bonusGroup, @NonNull ImageButton btnClose,
      @NonNull TextView btnRecharge, @NonNull EditText etPromoCode, @NonNull ImageView ivBonusIcon,
      @NonNull ImageView ivPromoInputIcon, @NonNull ImageView ivPromoSectionIcon,
      @NonNull ImageView ivPromoStatus, @NonNull ProgressBar progressPromo,
      @NonNull FrameLayout promoInputContainer, @NonNull NestedScrollView scrollViewSheet,
      @NonNull TextView tvBaseCreditsValue, @NonNull TextView tvBonusCreditsValue,
      @NonNull TextView tvBonusRate, @NonNull TextView tvPackageAmount,
      @NonNull TextView tvPackageDesc, @NonNull TextView tvPackageName,
      @NonNull TextView tvPromoStatus, @NonNull TextView tvTotalCreditsValue) {
    // Each parameter is stored as a reference exactly as passed.
    this.rootView = rootView;
    this.bonusDivider = bonusDivider;
    this.bonusGroup = bonusGroup;
    this.btnClose = btnClose;
    this.btnRecharge = btnRecharge;
    this.etPromoCode = etPromoCode;
    this.ivBonusIcon = ivBonusIcon;
    this.ivPromoInputIcon = ivPromoInputIcon;
    this.ivPromoSectionIcon = ivPromoSectionIcon;
    this.ivPromoStatus = ivPromoStatus;
    this.progressPromo = progressPromo;
    this.promoInputContainer = promoInputContainer;
    this.scrollViewSheet = scrollViewSheet;
    this.tvBaseCreditsValue = tvBaseCreditsValue;
    this.tvBonusCreditsValue = tvBonusCreditsValue;
    this.tvBonusRate = tvBonusRate;
    this.tvPackageAmount = tvPackageAmount;
    this.tvPackageDesc = tvPackageDesc;
    this.tvPackageName = tvPackageName;
    this.tvPromoStatus = tvPromoStatus;
    this.tvTotalCreditsValue = tvTotalCreditsValue;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBillingRechargeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and no container supplies its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBillingRechargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflated root comes back rather than the parent. The parent is
    // passed only so that the root's layout params match it.
    View root = inflater.inflate(R.layout.sheet_billing_recharge, parent, false);
    // Attaching by hand needs a non-null parent. Passing true with a null parent throws a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBillingRechargeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order of these checks fixes which id the exception names. For example, with both
      // btnClose and tvPromoStatus absent, the break happens at btnClose and tvPromoStatus is
      // never searched.
      id = R.id.bonusDivider;
      View bonusDivider = ViewBindings.findChildViewById(rootView, id);
      if (bonusDivider == null) {
        break missingId;
      }

      id = R.id.bonusGroup;
      LinearLayout bonusGroup = ViewBindings.findChildViewById(rootView, id);
      if (bonusGroup == null) {
        break missingId;
      }

      id = R.id.btnClose;
      // The generic result is cast to ImageButton on assignment. A view of the wrong type under
      // this id therefore throws ClassCastException rather than breaking to the missing-view path.
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRecharge;
      TextView btnRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnRecharge == null) {
        break missingId;
      }

      id = R.id.etPromoCode;
      EditText etPromoCode = ViewBindings.findChildViewById(rootView, id);
      if (etPromoCode == null) {
        break missingId;
      }

      id = R.id.ivBonusIcon;
      ImageView ivBonusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivBonusIcon == null) {
        break missingId;
      }

      id = R.id.ivPromoInputIcon;
      ImageView ivPromoInputIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPromoInputIcon == null) {
        break missingId;
      }

      id = R.id.ivPromoSectionIcon;
      ImageView ivPromoSectionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPromoSectionIcon == null) {
        break missingId;
      }

      id = R.id.ivPromoStatus;
      ImageView ivPromoStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivPromoStatus == null) {
        break missingId;
      }

      id = R.id.progressPromo;
      ProgressBar progressPromo = ViewBindings.findChildViewById(rootView, id);
      if (progressPromo == null) {
        break missingId;
      }

      id = R.id.promoInputContainer;
      FrameLayout promoInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (promoInputContainer == null) {
        break missingId;
      }

      // There is no null check here: the root is cast directly. A root that is not a
      // NestedScrollView throws ClassCastException at this point, after the eleven earlier lookups
      // and before the eight that follow.
      NestedScrollView scrollViewSheet = (NestedScrollView) rootView;

      id = R.id.tvBaseCreditsValue;
      TextView tvBaseCreditsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvBaseCreditsValue == null) {
        break missingId;
      }

      id = R.id.tvBonusCreditsValue;
      TextView tvBonusCreditsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvBonusCreditsValue == null) {
        break missingId;
      }

      id = R.id.tvBonusRate;
      TextView tvBonusRate = ViewBindings.findChildViewById(rootView, id);
      if (tvBonusRate == null) {
        break missingId;
      }

      id = R.id.tvPackageAmount;
      TextView tvPackageAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvPackageAmount == null) {
        break missingId;
      }

      id = R.id.tvPackageDesc;
      TextView tvPackageDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvPackageDesc == null) {
        break missingId;
      }

      id = R.id.tvPackageName;
      TextView tvPackageName = ViewBindings.findChildViewById(rootView, id);
      if (tvPackageName == null) {
        break missingId;
      }

      id = R.id.tvPromoStatus;
      TextView tvPromoStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPromoStatus == null) {
        break missingId;
      }

      id = R.id.tvTotalCreditsValue;
      // This is the last check. Reaching the return below means all nineteen lookups found their
      // views.
      TextView tvTotalCreditsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCreditsValue == null) {
        break missingId;
      }

      // The root is cast a second time here. The same cast on the same object already succeeded at
      // scrollViewSheet, so this one cannot fail.
      return new SheetBillingRechargeBinding((NestedScrollView) rootView, bonusDivider, bonusGroup,
          btnClose, btnRecharge, etPromoCode, ivBonusIcon, ivPromoInputIcon, ivPromoSectionIcon,
          ivPromoStatus, progressPromo, promoInputContainer, scrollViewSheet, tvBaseCreditsValue,
          tvBonusCreditsValue, tvBonusRate, tvPackageAmount, tvPackageDesc, tvPackageName,
          tvPromoStatus, tvTotalCreditsValue);
    }
    // getResourceName gives the full form, for example "com.rennetro.app:id/tvPromoStatus", so the
    // message names the package and type as well as the entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
