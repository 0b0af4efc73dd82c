/*
 * Wraps activity_favorite_audio_preview, a LinearLayout root with four TextViews and one
 * ImageButton. inflate builds the tree and calls bind, which finds the five children by ID and
 * then builds the instance through the private constructor.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_favorite_audio_preview; every field is non-null once bind returns.
 */
public final class ActivityFavoriteAudioPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnMenu;

  /**
   * btnPlayPause is the only ImageButton; the binding stores it without any listener or state.
   */
  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final TextView tvAudioName;

  @NonNull
  public final TextView tvTitle;

  private ActivityFavoriteAudioPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBack, @NonNull TextView btnMenu, @NonNull ImageButton btnPlayPause,
      @NonNull TextView tvAudioName, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.btnPlayPause = btnPlayPause;
    this.tvAudioName = tvAudioName;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoriteAudioPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoriteAudioPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach. Attachment, when requested, is done by addView and needs
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_favorite_audio_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoriteAudioPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run btnBack, btnMenu, btnPlayPause, tvAudioName, tvTitle. The first null breaks out
    // with id pointing at that view, so later views are not searched.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches below rootView only, so the root itself cannot satisfy any of
      // these IDs.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.tvAudioName;
      TextView tvAudioName = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioName == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The LinearLayout cast fails with ClassCastException if the layout's root is some other
      // ViewGroup.
      return new ActivityFavoriteAudioPreviewBinding((LinearLayout) rootView, btnBack, btnMenu,
      btnPlayPause, tvAudioName, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For instance, a layout without tvAudioName raises NullPointerException: Missing required
    // view with ID: com.rennetro.app:id/tvAudioName.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
