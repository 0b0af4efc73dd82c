/*
 * Binds the activity_favorite_text_preview layout: back and menu buttons plus five text views for
 * title, sender, tag, time and body. Both inflate overloads funnel into bind, which resolves the
 * seven children in a fixed order and only then builds the object, so a returned binding never
 * holds a null view.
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

/**
 * Holds the views of activity_favorite_text_preview; every field is non-null once bind returns.
 */
public final class ActivityFavoriteTextPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvSender;

  @NonNull
  public final TextView tvTag;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only from bind, after every argument has been checked against null.
   */
  private ActivityFavoriteTextPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBack, @NonNull TextView btnMenu, @NonNull TextView tvBody,
      @NonNull TextView tvSender, @NonNull TextView tvTag, @NonNull TextView tvTime,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.tvBody = tvBody;
    this.tvSender = tvSender;
    this.tvTag = tvTag;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was handed to bind, typed as LinearLayout, so it can be attached
    // or set as content without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityFavoriteTextPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoriteTextPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is kept out of this call; with false the inflater returns the layout's own
    // root rather than the parent, which is the view bind expects.
    View root = inflater.inflate(R.layout.activity_favorite_text_preview, parent, false);
    if (attachToParent) {
      // Adds the root only after inflation has finished; attachToParent true requires a non-null
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoriteTextPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before looking it up, so breaking out carries the id of the view
    // that was missing.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.tvBody;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tvSender;
      TextView tvSender = ViewBindings.findChildViewById(rootView, id);
      if (tvSender == null) {
        break missingId;
      }

      id = R.id.tvTag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Lookups run in field order, so when several views are absent only the first one is
      // reported; for example, btnMenu is named before tvTitle.
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityFavoriteTextPreviewBinding((LinearLayout) rootView, btnBack, btnMenu,
      tvBody, tvSender, tvTag, tvTime, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the missing view's resource name, and no partially filled
    // binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
