/*
 * Exposes eight views of an inflated activity_search_phone tree, rooted in a FrameLayout, as typed
 * fields, including an EditText, a ProgressBar and two LinearLayouts. inflate creates the tree and
 * passes its root to bind, which resolves the eight ids in alphabetical order. bind builds the
 * binding only if no id is missing, and otherwise throws with the name of the first missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_search_phone; every field is non-null once bind returns.
 */
public final class ActivitySearchPhoneBinding implements ViewBinding {
  /**
   * Declared FrameLayout, so bind's cast requires that layout root type; getRoot returns this
   * object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout contentHost;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout resultRow;

  @NonNull
  public final TextView tvResultSubtitle;

  @NonNull
  public final TextView tvResultTitle;

  /**
   * Private; bind calls it once all eight lookups returned non-null.
   */
  private ActivitySearchPhoneBinding(@NonNull FrameLayout rootView, @NonNull TextView btnBack,
      @NonNull LinearLayout contentHost, @NonNull EditText etSearch, @NonNull ImageView ivAvatar,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout resultRow,
      @NonNull TextView tvResultSubtitle, @NonNull TextView tvResultTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.contentHost = contentHost;
    this.etSearch = etSearch;
    this.ivAvatar = ivAvatar;
    this.progressBar = progressBar;
    this.resultRow = resultRow;
    this.tvResultSubtitle = tvResultSubtitle;
    this.tvResultTitle = tvResultTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with a null parent and no attach, so the new tree is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout root rather than parent,
    // which bind must search; parent still shapes layout params. attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_search_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchPhoneBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id still holding it: if progressBar and resultRow are both
    // absent, the first four pass and the message names progressBar.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.contentHost;
      LinearLayout contentHost = ViewBindings.findChildViewById(rootView, id);
      if (contentHost == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // Cast to ProgressBar on assignment; a view of another class under this id throws
      // ClassCastException instead.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.resultRow;
      LinearLayout resultRow = ViewBindings.findChildViewById(rootView, id);
      if (resultRow == null) {
        break missingId;
      }

      id = R.id.tvResultSubtitle;
      TextView tvResultSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultSubtitle == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      return new ActivitySearchPhoneBinding((FrameLayout) rootView, btnBack, contentHost, etSearch,
      ivAvatar, progressBar, resultRow, tvResultSubtitle, tvResultTitle);
    }
    // Only reached via break; getResourceName gives the package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
