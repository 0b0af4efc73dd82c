/*
 * Binds the `activity_billing_center` layout, with its `RecyclerView`s, `NestedScrollView` and
 * overlay frames, to typed fields under a `FrameLayout` root. `inflate` inflates the layout and
 * calls `bind`, which requires all eleven children to exist and otherwise throws a
 * `NullPointerException` naming the first missing one. The binding holds only references; showing
 * or filling the lists and overlay is left to whoever holds it.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityBillingCenterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout contentGroup;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final FrameLayout recordsCard;

  @NonNull
  public final RecyclerView rvPackages;

  @NonNull
  public final RecyclerView rvRecords;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvBalanceAmount;

  @NonNull
  public final TextView tvEmptyRecords;

  @NonNull
  public final TextView tvRecordCount;

  /**
   * Every view is fetched and checked in `bind` before this constructor runs.
   */
  private ActivityBillingCenterBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBack, @NonNull LinearLayout contentGroup,
      @NonNull FrameLayout loadingOverlay, @NonNull FrameLayout recordsCard,
      @NonNull RecyclerView rvPackages, @NonNull RecyclerView rvRecords,
      @NonNull NestedScrollView scrollView, @NonNull FrameLayout topBar,
      @NonNull TextView tvBalanceAmount, @NonNull TextView tvEmptyRecords,
      @NonNull TextView tvRecordCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.contentGroup = contentGroup;
    this.loadingOverlay = loadingOverlay;
    this.recordsCard = recordsCard;
    this.rvPackages = rvPackages;
    this.rvRecords = rvRecords;
    this.scrollView = scrollView;
    this.topBar = topBar;
    this.tvBalanceAmount = tvBalanceAmount;
    this.tvEmptyRecords = tvEmptyRecords;
    this.tvRecordCount = tvRecordCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The same `FrameLayout` that `bind` was given, so the caller can set it as content or add it
    // elsewhere.
    return rootView;
  }

  @NonNull
  public static ActivityBillingCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the root's `layout_` attributes get no layout params
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBillingCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The last argument is always false, so `LayoutInflater` never attaches the view; only the
    // `addView` below does.
    View root = inflater.inflate(R.layout.activity_billing_center, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever `attachToParent` is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBillingCenterBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id to report the resource name.
    int id;
    missingId: {
      id = R.id.btnBack;
      // Looks among views under the root, so an id set on the root itself is not found.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // The order of these lookups sets which id is reported when several views are absent:
      // `btnBack` first, `tvRecordCount` last.
      id = R.id.contentGroup;
      LinearLayout contentGroup = ViewBindings.findChildViewById(rootView, id);
      if (contentGroup == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.recordsCard;
      FrameLayout recordsCard = ViewBindings.findChildViewById(rootView, id);
      if (recordsCard == null) {
        break missingId;
      }

      id = R.id.rvPackages;
      // A `RecyclerView` id bound to a different view class fails at this assignment's cast, not
      // at the null check.
      RecyclerView rvPackages = ViewBindings.findChildViewById(rootView, id);
      if (rvPackages == null) {
        break missingId;
      }

      id = R.id.rvRecords;
      RecyclerView rvRecords = ViewBindings.findChildViewById(rootView, id);
      if (rvRecords == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvBalanceAmount;
      TextView tvBalanceAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvBalanceAmount == null) {
        break missingId;
      }

      id = R.id.tvEmptyRecords;
      TextView tvEmptyRecords = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyRecords == null) {
        break missingId;
      }

      id = R.id.tvRecordCount;
      TextView tvRecordCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordCount == null) {
        break missingId;
      }

      // The root must be a `FrameLayout`, or the cast throws `ClassCastException`.
      return new ActivityBillingCenterBinding((FrameLayout) rootView, btnBack, contentGroup,
          loadingOverlay, recordsCard, rvPackages, rvRecords, scrollView, topBar, tvBalanceAmount,
          tvEmptyRecords, tvRecordCount);
    }
    // Reached only from a `break`, so `id` is always the id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
