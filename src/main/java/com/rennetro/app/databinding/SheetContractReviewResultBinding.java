/*
 * Binds the sheet_contract_review_result layout to typed fields: a LinearLayout root holding two
 * TextView buttons, an AppCompatImageView, a title TextView and a WebView. Both inflate overloads
 * end in bind, which looks up each child by ID under the given root. bind builds the object
 * through the private constructor only when all five children are found. Callers read the public
 * final fields directly, and getRoot returns the view to place on screen.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class SheetContractReviewResultBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnResultEdit;

  @NonNull
  public final AppCompatImageView btnResultFullscreen;

  @NonNull
  public final TextView btnResultRerun;

  @NonNull
  public final TextView tvResultDocumentTitle;

  @NonNull
  public final WebView wvReviewSheet;

  /**
   * Only bind calls this, after every child has been found, so none of the fields ends up null.
   */
  private SheetContractReviewResultBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnResultEdit, @NonNull AppCompatImageView btnResultFullscreen,
      @NonNull TextView btnResultRerun, @NonNull TextView tvResultDocumentTitle,
      @NonNull WebView wvReviewSheet) {
    this.rootView = rootView;
    this.btnResultEdit = btnResultEdit;
    this.btnResultFullscreen = btnResultFullscreen;
    this.btnResultRerun = btnResultRerun;
    this.tvResultDocumentTitle = tvResultDocumentTitle;
    this.wvReviewSheet = wvReviewSheet;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetContractReviewResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the layout root's own layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetContractReviewResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the parent only supplies layout parameters, and attaching is done explicitly
    // below; with attachToParent true the parent must not be null, since addView is called on it.
    View root = inflater.inflate(R.layout.sheet_contract_review_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetContractReviewResultBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnResultEdit;
      TextView btnResultEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnResultEdit == null) {
        break missingId;
      }

      id = R.id.btnResultFullscreen;
      AppCompatImageView btnResultFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnResultFullscreen == null) {
        break missingId;
      }

      id = R.id.btnResultRerun;
      TextView btnResultRerun = ViewBindings.findChildViewById(rootView, id);
      if (btnResultRerun == null) {
        break missingId;
      }

      id = R.id.tvResultDocumentTitle;
      TextView tvResultDocumentTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultDocumentTitle == null) {
        break missingId;
      }

      id = R.id.wvReviewSheet;
      WebView wvReviewSheet = ViewBindings.findChildViewById(rootView, id);
      if (wvReviewSheet == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all lookups succeed, so a root of
      // another type throws ClassCastException.
      return new SheetContractReviewResultBinding((LinearLayout) rootView, btnResultEdit,
          btnResultFullscreen, btnResultRerun, tvResultDocumentTitle, wvReviewSheet);
    }
    // Produces a name such as "com.rennetro.app:id/btnResultEdit" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
