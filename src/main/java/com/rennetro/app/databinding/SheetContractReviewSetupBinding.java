/*
 * Binds the sheet_contract_review_setup layout, whose LinearLayout root carries cancel and start
 * buttons, an instruction EditText, a NestedScrollView, several general-guidance views, a segment
 * container, four segment TextViews, and a title and subtitle. The inflate overloads feed bind,
 * which resolves sixteen children by ID in a fixed order. bind passes those children, together
 * with the root, to the private constructor. The first ID not found stops the lookups and becomes
 * a NullPointerException message, so a binding object exists only when every field refers to a
 * real view.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class SheetContractReviewSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnContractReviewCancel;

  @NonNull
  public final TextView btnContractReviewStart;

  /**
   * Not looked up by ID: bind assigns the root view itself, so this field and getRoot return one
   * object.
   */
  @NonNull
  public final LinearLayout contractReviewSheetRoot;

  @NonNull
  public final EditText etContractReviewInstruction;

  @NonNull
  public final ImageView ivContractReviewGeneralGuidance;

  @NonNull
  public final LinearLayout layoutContractReviewSegments;

  @NonNull
  public final NestedScrollView nsvContractReviewSetup;

  @NonNull
  public final LinearLayout rowContractReviewGeneralGuidance;

  @NonNull
  public final TextView tvContractReviewGeneralGuidance;

  @NonNull
  public final TextView tvContractReviewGeneralGuidanceContent;

  @NonNull
  public final TextView tvContractReviewGeneralGuidanceTitle;

  @NonNull
  public final TextView tvContractReviewSegmentDefault;

  @NonNull
  public final TextView tvContractReviewSegmentNeutral;

  @NonNull
  public final TextView tvContractReviewSegmentPartyA;

  @NonNull
  public final TextView tvContractReviewSegmentPartyB;

  @NonNull
  public final TextView tvContractReviewSheetSubtitle;

  @NonNull
  public final TextView tvContractReviewSheetTitle;

  /**
   * Takes every view already resolved; only bind calls it, so the parameter order must match the
   * argument list there.
   */
  private SheetContractReviewSetupBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnContractReviewCancel, @NonNull TextView btnContractReviewStart,
      @NonNull LinearLayout contractReviewSheetRoot, @NonNull EditText etContractReviewInstruction,
      @NonNull ImageView ivContractReviewGeneralGuidance,
      @NonNull LinearLayout layoutContractReviewSegments,
      @NonNull NestedScrollView nsvContractReviewSetup,
      @NonNull LinearLayout rowContractReviewGeneralGuidance,
      @NonNull TextView tvContractReviewGeneralGuidance,
      @NonNull TextView tvContractReviewGeneralGuidanceContent,
      @NonNull TextView tvContractReviewGeneralGuidanceTitle,
      @NonNull TextView tvContractReviewSegmentDefault,
      @NonNull TextView tvContractReviewSegmentNeutral,
      @NonNull TextView tvContractReviewSegmentPartyA,
      @NonNull TextView tvContractReviewSegmentPartyB,
      @NonNull TextView tvContractReviewSheetSubtitle, @NonNull TextView tvContractReviewSheetTitle) {
    // Each field is assigned once here and, being final, cannot be replaced later; callers may
    // change the views' contents but not which views the binding refers to.
    this.rootView = rootView;
    this.btnContractReviewCancel = btnContractReviewCancel;
    this.btnContractReviewStart = btnContractReviewStart;
    this.contractReviewSheetRoot = contractReviewSheetRoot;
    this.etContractReviewInstruction = etContractReviewInstruction;
    this.ivContractReviewGeneralGuidance = ivContractReviewGeneralGuidance;
    this.layoutContractReviewSegments = layoutContractReviewSegments;
    this.nsvContractReviewSetup = nsvContractReviewSetup;
    this.rowContractReviewGeneralGuidance = rowContractReviewGeneralGuidance;
    this.tvContractReviewGeneralGuidance = tvContractReviewGeneralGuidance;
    this.tvContractReviewGeneralGuidanceContent = tvContractReviewGeneralGuidanceContent;
    this.tvContractReviewGeneralGuidanceTitle = tvContractReviewGeneralGuidanceTitle;
    this.tvContractReviewSegmentDefault = tvContractReviewSegmentDefault;
    this.tvContractReviewSegmentNeutral = tvContractReviewSegmentNeutral;
    this.tvContractReviewSegmentPartyA = tvContractReviewSegmentPartyA;
    this.tvContractReviewSegmentPartyB = tvContractReviewSegmentPartyB;
    this.tvContractReviewSheetSubtitle = tvContractReviewSheetSubtitle;
    this.tvContractReviewSheetTitle = tvContractReviewSheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetContractReviewSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view unattached, so the caller adds getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetContractReviewSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the parent only supplies layout parameters and
    // bind receives the layout's own root rather than the parent; attaching goes through addView,
    // which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_contract_review_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a child is missing the exception comes after the root has
    // already been added to the parent.
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry these IDs, such as one inflated elsewhere from this
   * layout; the root must also be a LinearLayout.
   */
  @NonNull
  public static SheetContractReviewSetupBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The two buttons are checked before anything else, so they are the first IDs a broken
      // layout reports.
      id = R.id.btnContractReviewCancel;
      TextView btnContractReviewCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnContractReviewCancel == null) {
        break missingId;
      }

      id = R.id.btnContractReviewStart;
      TextView btnContractReviewStart = ViewBindings.findChildViewById(rootView, id);
      if (btnContractReviewStart == null) {
        break missingId;
      }

      // Taken from rootView without a lookup, so it can never be the missing view; the cast runs
      // here, so a root of another type throws ClassCastException before
      // etContractReviewInstruction and the rest are checked.
      LinearLayout contractReviewSheetRoot = (LinearLayout) rootView;

      // Lookups continue in field order; if both this view and a later one are absent, only this
      // ID appears in the message.
      id = R.id.etContractReviewInstruction;
      EditText etContractReviewInstruction = ViewBindings.findChildViewById(rootView, id);
      if (etContractReviewInstruction == null) {
        break missingId;
      }

      id = R.id.ivContractReviewGeneralGuidance;
      ImageView ivContractReviewGeneralGuidance = ViewBindings.findChildViewById(rootView, id);
      if (ivContractReviewGeneralGuidance == null) {
        break missingId;
      }

      id = R.id.layoutContractReviewSegments;
      LinearLayout layoutContractReviewSegments = ViewBindings.findChildViewById(rootView, id);
      if (layoutContractReviewSegments == null) {
        break missingId;
      }

      id = R.id.nsvContractReviewSetup;
      // ViewBindings.findChildViewById searches below the root at any depth but not the root
      // itself, so these views may be nested inside other containers.
      NestedScrollView nsvContractReviewSetup = ViewBindings.findChildViewById(rootView, id);
      if (nsvContractReviewSetup == null) {
        break missingId;
      }

      id = R.id.rowContractReviewGeneralGuidance;
      LinearLayout rowContractReviewGeneralGuidance = ViewBindings.findChildViewById(rootView, id);
      if (rowContractReviewGeneralGuidance == null) {
        break missingId;
      }

      id = R.id.tvContractReviewGeneralGuidance;
      TextView tvContractReviewGeneralGuidance = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewGeneralGuidance == null) {
        break missingId;
      }

      id = R.id.tvContractReviewGeneralGuidanceContent;
      TextView tvContractReviewGeneralGuidanceContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewGeneralGuidanceContent == null) {
        break missingId;
      }

      id = R.id.tvContractReviewGeneralGuidanceTitle;
      TextView tvContractReviewGeneralGuidanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewGeneralGuidanceTitle == null) {
        break missingId;
      }

      // Example: if the layout lacks only tvContractReviewSegmentDefault and
      // tvContractReviewSegmentPartyB, this lookup breaks first, the message names
      // tvContractReviewSegmentDefault, and PartyB is never checked.
      id = R.id.tvContractReviewSegmentDefault;
      TextView tvContractReviewSegmentDefault = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewSegmentDefault == null) {
        break missingId;
      }

      id = R.id.tvContractReviewSegmentNeutral;
      TextView tvContractReviewSegmentNeutral = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewSegmentNeutral == null) {
        break missingId;
      }

      id = R.id.tvContractReviewSegmentPartyA;
      TextView tvContractReviewSegmentPartyA = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewSegmentPartyA == null) {
        break missingId;
      }

      id = R.id.tvContractReviewSegmentPartyB;
      TextView tvContractReviewSegmentPartyB = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewSegmentPartyB == null) {
        break missingId;
      }

      id = R.id.tvContractReviewSheetSubtitle;
      TextView tvContractReviewSheetSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewSheetSubtitle == null) {
        break missingId;
      }

      id = R.id.tvContractReviewSheetTitle;
      TextView tvContractReviewSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvContractReviewSheetTitle == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned non-null views.
      return new SheetContractReviewSetupBinding((LinearLayout) rootView, btnContractReviewCancel,
          btnContractReviewStart, contractReviewSheetRoot, etContractReviewInstruction,
          ivContractReviewGeneralGuidance, layoutContractReviewSegments, nsvContractReviewSetup,
          rowContractReviewGeneralGuidance, tvContractReviewGeneralGuidance,
          tvContractReviewGeneralGuidanceContent, tvContractReviewGeneralGuidanceTitle,
          tvContractReviewSegmentDefault, tvContractReviewSegmentNeutral,
          tvContractReviewSegmentPartyA, tvContractReviewSegmentPartyB,
          tvContractReviewSheetSubtitle, tvContractReviewSheetTitle);
    }
    // Reached only through a break, so id still holds the first ID that was not found. The message
    // then reads like "Missing required view with ID:
    // com.rennetro.app:id/tvContractReviewSheetTitle".
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown instead of returning null, so callers of bind and inflate get either
    // a complete binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
