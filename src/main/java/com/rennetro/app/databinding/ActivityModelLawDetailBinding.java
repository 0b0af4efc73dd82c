/*
 * Binds the six views of the activity_model_law_detail layout to typed fields: a close button,
 * progress bar, status label, top bar, title and WebView. Both inflate methods end in bind. bind
 * looks up each id under the root in field order and throws, naming the first id it cannot find.
 * Otherwise it casts the root to LinearLayout and builds a binding whose fields never change.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityModelLawDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Exposed directly as the WebView, so any settings or loading are left to whoever holds the
   * binding.
   */
  @NonNull
  public final WebView webView;

  private ActivityModelLawDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnClose, @NonNull ProgressBar progressBar,
      @NonNull TextView statusLabel, @NonNull ConstraintLayout topBar, @NonNull TextView tvTitle,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.progressBar = progressBar;
    this.statusLabel = statusLabel;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModelLawDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModelLawDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the returned view is the layout root itself. Attaching happens
    // afterwards through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_model_law_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModelLawDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // id is set before every search, so a break leaves it naming the absent view. With several
    // missing, only the first in the order btnClose, progressBar, statusLabel, topBar, tvTitle,
    // webView is reported.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.topBar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the layout's outer element to be a LinearLayout; a different root class
      // throws ClassCastException here, after every lookup has passed.
      return new ActivityModelLawDetailBinding((LinearLayout) rootView, btnClose, progressBar,
          statusLabel, topBar, tvTitle, webView);
    }
    // A missing close button gives "Missing required view with ID: com.rennetro.app:id/btnClose".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
