/*
 * Wraps the tree of R.layout.item_billing_package, a MaterialCardView root holding nine children
 * found by id. Both inflate overloads create the tree and pass it to bind. bind takes the root as
 * card, resolves each child in a fixed order and stops at the first absent one, so an instance
 * exists only when every view is present. The root reference is stored twice: as the private
 * rootView and as the public card.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rennetro.app.R;

public final class ItemBillingPackageBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Identical to getRoot(). It is the root view cast to MaterialCardView, not a child found by id.
   */
  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final LinearLayout layoutAmount;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvCredits;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvHot;

  @NonNull
  public final TextView tvRate;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvYuan;

  /**
   * Typed as plain View, so the layout may use any view class for this id without breaking the
   * lookup.
   */
  @NonNull
  public final View viewDivider;

  private ItemBillingPackageBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView card, @NonNull LinearLayout layoutAmount,
      @NonNull TextView tvAmount, @NonNull TextView tvCredits, @NonNull TextView tvDesc,
      @NonNull TextView tvHot, @NonNull TextView tvRate, @NonNull TextView tvTitle,
      @NonNull TextView tvYuan, @NonNull View viewDivider) {
    this.rootView = rootView;
    this.card = card;
    this.layoutAmount = layoutAmount;
    this.tvAmount = tvAmount;
    this.tvCredits = tvCredits;
    this.tvDesc = tvDesc;
    this.tvHot = tvHot;
    this.tvRate = tvRate;
    this.tvTitle = tvTitle;
    this.tvYuan = tvYuan;
    this.viewDivider = viewDivider;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBillingPackageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, which leaves the card detached and without LayoutParams from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBillingPackageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the card as the returned view for bind, while parent still supplies
    // LayoutParams. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_billing_package, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBillingPackageBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a MaterialCardView throws ClassCastException
      // before any missing-id check runs.
      MaterialCardView card = (MaterialCardView) rootView;

      id = R.id.layoutAmount;
      LinearLayout layoutAmount = ViewBindings.findChildViewById(rootView, id);
      if (layoutAmount == null) {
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

      id = R.id.tvDesc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tvHot;
      TextView tvHot = ViewBindings.findChildViewById(rootView, id);
      if (tvHot == null) {
        break missingId;
      }

      id = R.id.tvRate;
      TextView tvRate = ViewBindings.findChildViewById(rootView, id);
      if (tvRate == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvYuan;
      TextView tvYuan = ViewBindings.findChildViewById(rootView, id);
      if (tvYuan == null) {
        break missingId;
      }

      id = R.id.viewDivider;
      View viewDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider == null) {
        break missingId;
      }

      return new ItemBillingPackageBinding((MaterialCardView) rootView, card, layoutAmount,
          tvAmount, tvCredits, tvDesc, tvHot, tvRate, tvTitle, tvYuan, viewDivider);
    }
    // id holds the last lookup attempted, which is the first one that returned null. For example,
    // with tvAmount and tvYuan both absent, the message names tvAmount because it is searched
    // earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
