/*
 * Wraps the tree of R.layout.item_billing_record, a LinearLayout root with five children found by
 * id. The inflate overloads build the tree and pass it to bind. bind resolves tvAmount,
 * tvCreatedAt, tvCreditsStatus, tvMethod and viewDivider in that order and returns an instance
 * only if all five exist.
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

import com.rennetro.app.R;

public final class ItemBillingRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvCreatedAt;

  @NonNull
  public final TextView tvCreditsStatus;

  @NonNull
  public final TextView tvMethod;

  /**
   * Declared as View, so any view class under this id satisfies the lookup.
   */
  @NonNull
  public final View viewDivider;

  private ItemBillingRecordBinding(@NonNull LinearLayout rootView, @NonNull TextView tvAmount,
      @NonNull TextView tvCreatedAt, @NonNull TextView tvCreditsStatus,
      @NonNull TextView tvMethod, @NonNull View viewDivider) {
    this.rootView = rootView;
    this.tvAmount = tvAmount;
    this.tvCreatedAt = tvCreatedAt;
    this.tvCreditsStatus = tvCreditsStatus;
    this.tvMethod = tvMethod;
    this.viewDivider = viewDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBillingRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBillingRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the inflater can build LayoutParams, then attaches separately, so bind
    // always gets the layout root. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_billing_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout. The cast at the constructor call runs only after all five
   * lookups succeed, so a missing id is reported before a wrong root type.
   */
  @NonNull
  public static ItemBillingRecordBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvCreatedAt;
      TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvCreatedAt == null) {
        break missingId;
      }

      id = R.id.tvCreditsStatus;
      TextView tvCreditsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCreditsStatus == null) {
        break missingId;
      }

      id = R.id.tvMethod;
      TextView tvMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvMethod == null) {
        break missingId;
      }

      id = R.id.viewDivider;
      View viewDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider == null) {
        break missingId;
      }

      return new ItemBillingRecordBinding((LinearLayout) rootView, tvAmount, tvCreatedAt,
          tvCreditsStatus, tvMethod, viewDivider);
    }
    // Converts the failing id to its resource name for the message. This line is reached only
    // through a break out of the labeled block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
