/*
 * Maps the contract review screen's layout to typed fields, including a nested binding for the
 * result sheet, so callers reach its top bar, drawer, web view and sheet views directly. The
 * inflate overloads produce a CoordinatorLayout root and pass it to bind. bind looks each required
 * id up in a fixed order and passes the views it finds to the private constructor. The reviewSheet
 * child is not stored as a raw view; it is handed to SheetContractReviewResultBinding.bind, so its
 * children are reached through that inner binding. A missing child makes bind throw with that
 * child's resource name rather than return a partial binding.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityContractReviewBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind casts the supplied view to CoordinatorLayout
   * before storing it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton btnBackToAssistant;

  @NonNull
  public final ImageButton btnDrawer;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final TextView btnReviewCenter;

  @NonNull
  public final LinearLayout cardGuidance;

  @NonNull
  public final LinearLayout cardNewReview;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final LinearLayout drawerRecordsContainer;

  @NonNull
  public final ScrollView drawerRecordsScroll;

  @NonNull
  public final View drawerScrim;

  @NonNull
  public final LinearLayout drawerSearchContainer;

  @NonNull
  public final EditText etDrawerSearch;

  /**
   * Holds the sheet layout's own binding, built from the view found under R.id.reviewSheet, rather
   * than that view itself.
   */
  @NonNull
  public final SheetContractReviewResultBinding reviewSheet;

  @NonNull
  public final FrameLayout reviewSheetContainer;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvDrawerHistoryTitle;

  @NonNull
  public final TextView tvRecentEmpty;

  @NonNull
  public final WebView webView;

  /**
   * Private; bind is its only caller. bind supplies arguments already checked for null, and passes
   * the sheet argument as an already-built binding.
   */
  private ActivityContractReviewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton btnBackToAssistant, @NonNull ImageButton btnDrawer,
      @NonNull ImageButton btnMore, @NonNull TextView btnReviewCenter,
      @NonNull LinearLayout cardGuidance, @NonNull LinearLayout cardNewReview,
      @NonNull LinearLayout drawerPanel, @NonNull LinearLayout drawerRecordsContainer,
      @NonNull ScrollView drawerRecordsScroll, @NonNull View drawerScrim,
      @NonNull LinearLayout drawerSearchContainer, @NonNull EditText etDrawerSearch,
      @NonNull SheetContractReviewResultBinding reviewSheet,
      @NonNull FrameLayout reviewSheetContainer, @NonNull FrameLayout topBar,
      @NonNull TextView tvDrawerHistoryTitle, @NonNull TextView tvRecentEmpty,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnBackToAssistant = btnBackToAssistant;
    this.btnDrawer = btnDrawer;
    this.btnMore = btnMore;
    this.btnReviewCenter = btnReviewCenter;
    this.cardGuidance = cardGuidance;
    this.cardNewReview = cardNewReview;
    this.drawerPanel = drawerPanel;
    this.drawerRecordsContainer = drawerRecordsContainer;
    this.drawerRecordsScroll = drawerRecordsScroll;
    this.drawerScrim = drawerScrim;
    this.drawerSearchContainer = drawerSearchContainer;
    this.etDrawerSearch = etDrawerSearch;
    this.reviewSheet = reviewSheet;
    this.reviewSheetContainer = reviewSheetContainer;
    this.topBar = topBar;
    this.tvDrawerHistoryTitle = tvDrawerHistoryTitle;
    this.tvRecentEmpty = tvRecentEmpty;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContractReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach leaves the root without LayoutParams from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContractReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when a parent is given, so the parent only informs the root's
    // LayoutParams. Attaching, if requested, is done explicitly below.
    View root = inflater.inflate(R.layout.activity_contract_review, parent, false);
    // attachToParent set to true with a null parent would fail at addView, so callers that attach
    // must supply the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContractReviewBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // Each null lookup breaks out with id holding the id just tried. For example, if drawerPanel
    // is missing, the break fires right after cardNewReview passes, the message names drawerPanel,
    // and no later id is searched.
    missingId: {
      id = R.id.btnBackToAssistant;
      ImageButton btnBackToAssistant = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToAssistant == null) {
        break missingId;
      }

      id = R.id.btnDrawer;
      ImageButton btnDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawer == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnReviewCenter;
      TextView btnReviewCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnReviewCenter == null) {
        break missingId;
      }

      id = R.id.cardGuidance;
      LinearLayout cardGuidance = ViewBindings.findChildViewById(rootView, id);
      if (cardGuidance == null) {
        break missingId;
      }

      id = R.id.cardNewReview;
      LinearLayout cardNewReview = ViewBindings.findChildViewById(rootView, id);
      if (cardNewReview == null) {
        break missingId;
      }

      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.drawerRecordsContainer;
      LinearLayout drawerRecordsContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerRecordsContainer == null) {
        break missingId;
      }

      id = R.id.drawerRecordsScroll;
      ScrollView drawerRecordsScroll = ViewBindings.findChildViewById(rootView, id);
      if (drawerRecordsScroll == null) {
        break missingId;
      }

      id = R.id.drawerScrim;
      View drawerScrim = ViewBindings.findChildViewById(rootView, id);
      if (drawerScrim == null) {
        break missingId;
      }

      id = R.id.drawerSearchContainer;
      LinearLayout drawerSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerSearchContainer == null) {
        break missingId;
      }

      id = R.id.etDrawerSearch;
      EditText etDrawerSearch = ViewBindings.findChildViewById(rootView, id);
      if (etDrawerSearch == null) {
        break missingId;
      }

      id = R.id.reviewSheet;
      // Looked up as a plain View because only its presence is checked here; its typed children
      // come from the nested bind below.
      View reviewSheet = ViewBindings.findChildViewById(rootView, id);
      if (reviewSheet == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, so it is called even when a later child
      // such as webView turns out to be missing and this bind then throws.
      SheetContractReviewResultBinding binding_reviewSheet = SheetContractReviewResultBinding.bind(reviewSheet);

      id = R.id.reviewSheetContainer;
      FrameLayout reviewSheetContainer = ViewBindings.findChildViewById(rootView, id);
      if (reviewSheetContainer == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvDrawerHistoryTitle;
      TextView tvDrawerHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerHistoryTitle == null) {
        break missingId;
      }

      id = R.id.tvRecentEmpty;
      TextView tvRecentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentEmpty == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The nested binding, not the raw sheet view, goes to the constructor. The cast requires the
      // root to be a CoordinatorLayout, or a ClassCastException follows.
      return new ActivityContractReviewBinding((CoordinatorLayout) rootView, btnBackToAssistant,
          btnDrawer, btnMore, btnReviewCenter, cardGuidance, cardNewReview, drawerPanel,
          drawerRecordsContainer, drawerRecordsScroll, drawerScrim, drawerSearchContainer,
          etDrawerSearch, binding_reviewSheet, reviewSheetContainer, topBar, tvDrawerHistoryTitle,
          tvRecentEmpty, webView);
    }
    // The name is resolved only on this failure path, so successful binds do nothing beyond the id
    // lookups.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException whose message carries the missing entry's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
