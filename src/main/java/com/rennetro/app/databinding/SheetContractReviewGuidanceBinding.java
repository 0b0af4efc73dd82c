/*
 * Gives callers typed, final references to sixteen required children of the
 * sheet_contract_review_guidance layout and to its FrameLayout root. Both inflate overloads end in
 * bind. bind searches for each child in a fixed order and stops at the first absent one with a
 * NullPointerException that names it. Only when all sixteen are found does it call the private
 * constructor. Every exposed child is a separate lookup, and the root itself is reachable only
 * through getRoot.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class SheetContractReviewGuidanceBinding implements ViewBinding {
  /**
   * Not a public field. getRoot returns it, already cast to FrameLayout by bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAddGuidanceFile;

  /**
   * Declared as an ImageView, not a button class, so bind accepts any ImageView subclass under
   * this id.
   */
  @NonNull
  public final ImageView btnCloseGuidance;

  @NonNull
  public final TextView btnSaveGuidance;

  @NonNull
  public final TextView btnUseGuidanceSample;

  @NonNull
  public final EditText etGuidanceContent;

  @NonNull
  public final FrameLayout guidanceInputContainer;

  @NonNull
  public final ProgressBar guidanceLoadingIndicator;

  @NonNull
  public final FrameLayout guidanceLoadingOverlay;

  @NonNull
  public final LinearLayout layoutGuidanceScrollableContent;

  /**
   * One of two NestedScrollViews in this binding; each is found by its own id.
   */
  @NonNull
  public final NestedScrollView nsvGuidanceContent;

  @NonNull
  public final NestedScrollView nsvGuidanceSampleContent;

  /**
   * Handed over as found. This class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView rvGuidances;

  @NonNull
  public final TextView tvGuidancePlaceholder;

  @NonNull
  public final TextView tvGuidanceSampleContent;

  @NonNull
  public final TextView tvImportedRuleFiles;

  /**
   * Typed only as View, so any view class under this id passes the lookup.
   */
  @NonNull
  public final View viewGuidanceKeyboardSpacer;

  /**
   * Private, so bind is the only caller, and every argument has already passed its null check.
   */
  private SheetContractReviewGuidanceBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnAddGuidanceFile, @NonNull ImageView btnCloseGuidance,
      @NonNull TextView btnSaveGuidance, @NonNull TextView btnUseGuidanceSample,
      @NonNull EditText etGuidanceContent, @NonNull FrameLayout guidanceInputContainer,
      @NonNull ProgressBar guidanceLoadingIndicator, @NonNull FrameLayout guidanceLoadingOverlay,
      @NonNull LinearLayout layoutGuidanceScrollableContent,
      @NonNull NestedScrollView nsvGuidanceContent, @NonNull NestedScrollView nsvGuidanceSampleContent,
      @NonNull RecyclerView rvGuidances, @NonNull TextView tvGuidancePlaceholder,
      @NonNull TextView tvGuidanceSampleContent, @NonNull TextView tvImportedRuleFiles,
      @NonNull View viewGuidanceKeyboardSpacer) {
    this.rootView = rootView;
    // Each field takes its argument's reference as given.
    this.btnAddGuidanceFile = btnAddGuidanceFile;
    this.btnCloseGuidance = btnCloseGuidance;
    this.btnSaveGuidance = btnSaveGuidance;
    this.btnUseGuidanceSample = btnUseGuidanceSample;
    this.etGuidanceContent = etGuidanceContent;
    this.guidanceInputContainer = guidanceInputContainer;
    this.guidanceLoadingIndicator = guidanceLoadingIndicator;
    this.guidanceLoadingOverlay = guidanceLoadingOverlay;
    this.layoutGuidanceScrollableContent = layoutGuidanceScrollableContent;
    this.nsvGuidanceContent = nsvGuidanceContent;
    this.nsvGuidanceSampleContent = nsvGuidanceSampleContent;
    this.rvGuidances = rvGuidances;
    this.tvGuidancePlaceholder = tvGuidancePlaceholder;
    this.tvGuidanceSampleContent = tvGuidanceSampleContent;
    this.tvImportedRuleFiles = tvImportedRuleFiles;
    this.viewGuidanceKeyboardSpacer = viewGuidanceKeyboardSpacer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Narrowed from View to FrameLayout, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static SheetContractReviewGuidanceBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and no container provides layout params for the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetContractReviewGuidanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the call returns the inflated FrameLayout root rather than the
    // parent. The parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.sheet_contract_review_guidance, parent, false);
    // A true flag needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetContractReviewGuidanceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Check order decides the error. If both etGuidanceContent and rvGuidances are absent, the
      // break after etGuidanceContent leaves id at that value, and rvGuidances is never searched.
      id = R.id.btnAddGuidanceFile;
      TextView btnAddGuidanceFile = ViewBindings.findChildViewById(rootView, id);
      if (btnAddGuidanceFile == null) {
        break missingId;
      }

      id = R.id.btnCloseGuidance;
      ImageView btnCloseGuidance = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseGuidance == null) {
        break missingId;
      }

      id = R.id.btnSaveGuidance;
      TextView btnSaveGuidance = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveGuidance == null) {
        break missingId;
      }

      id = R.id.btnUseGuidanceSample;
      TextView btnUseGuidanceSample = ViewBindings.findChildViewById(rootView, id);
      if (btnUseGuidanceSample == null) {
        break missingId;
      }

      id = R.id.etGuidanceContent;
      EditText etGuidanceContent = ViewBindings.findChildViewById(rootView, id);
      if (etGuidanceContent == null) {
        break missingId;
      }

      id = R.id.guidanceInputContainer;
      FrameLayout guidanceInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (guidanceInputContainer == null) {
        break missingId;
      }

      id = R.id.guidanceLoadingIndicator;
      ProgressBar guidanceLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (guidanceLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.guidanceLoadingOverlay;
      FrameLayout guidanceLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (guidanceLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.layoutGuidanceScrollableContent;
      LinearLayout layoutGuidanceScrollableContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutGuidanceScrollableContent == null) {
        break missingId;
      }

      id = R.id.nsvGuidanceContent;
      // The generic result is cast to NestedScrollView on assignment. A wrong view type under this
      // id therefore throws ClassCastException instead of taking the missing-view path.
      NestedScrollView nsvGuidanceContent = ViewBindings.findChildViewById(rootView, id);
      if (nsvGuidanceContent == null) {
        break missingId;
      }

      id = R.id.nsvGuidanceSampleContent;
      NestedScrollView nsvGuidanceSampleContent = ViewBindings.findChildViewById(rootView, id);
      if (nsvGuidanceSampleContent == null) {
        break missingId;
      }

      id = R.id.rvGuidances;
      RecyclerView rvGuidances = ViewBindings.findChildViewById(rootView, id);
      if (rvGuidances == null) {
        break missingId;
      }

      id = R.id.tvGuidancePlaceholder;
      TextView tvGuidancePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (tvGuidancePlaceholder == null) {
        break missingId;
      }

      id = R.id.tvGuidanceSampleContent;
      TextView tvGuidanceSampleContent = ViewBindings.findChildViewById(rootView, id);
      if (tvGuidanceSampleContent == null) {
        break missingId;
      }

      id = R.id.tvImportedRuleFiles;
      TextView tvImportedRuleFiles = ViewBindings.findChildViewById(rootView, id);
      if (tvImportedRuleFiles == null) {
        break missingId;
      }

      id = R.id.viewGuidanceKeyboardSpacer;
      // This is the last of the sixteen checks. Passing it means the return below runs.
      View viewGuidanceKeyboardSpacer = ViewBindings.findChildViewById(rootView, id);
      if (viewGuidanceKeyboardSpacer == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all children were found. A root of another type
      // therefore fails with ClassCastException only when nothing is missing.
      return new SheetContractReviewGuidanceBinding((FrameLayout) rootView, btnAddGuidanceFile,
          btnCloseGuidance, btnSaveGuidance, btnUseGuidanceSample, etGuidanceContent,
          guidanceInputContainer, guidanceLoadingIndicator, guidanceLoadingOverlay,
          layoutGuidanceScrollableContent, nsvGuidanceContent, nsvGuidanceSampleContent, rvGuidances,
          tvGuidancePlaceholder, tvGuidanceSampleContent, tvImportedRuleFiles,
          viewGuidanceKeyboardSpacer);
    }
    // Names the first absent view in check order, in full form such as
    // "com.rennetro.app:id/rvGuidances".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
