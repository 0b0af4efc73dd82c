/*
 * Binds the views of the favorite-video preview layout to typed fields, so calling code reaches
 * the video player, its seek bar, time labels and control buttons without repeated id lookups.
 * Either inflate method builds the view tree from the layout resource and hands its root to bind,
 * which looks up each required child by id and fails on the first one absent. bind can also be
 * called directly on a tree inflated elsewhere. The resulting object only holds references: it
 * adds no listeners and keeps no state beyond the views it found.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityFavoriteVideoPreviewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object that was passed to bind, cast
   * to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline bottomGuideline;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnForwardInline;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnPlayPauseInline;

  @NonNull
  public final TextView btnRewind;

  @NonNull
  public final View clickLayer;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final LinearLayout playerControlsContainer;

  @NonNull
  public final SeekBar seekVideo;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final VideoView videoView;

  private ActivityFavoriteVideoPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline bottomGuideline, @NonNull ImageButton btnBack,
      @NonNull TextView btnForwardInline, @NonNull ImageButton btnMenu,
      @NonNull ImageButton btnPlayPauseInline, @NonNull TextView btnRewind, @NonNull View clickLayer,
      @NonNull ProgressBar loadingView, @NonNull LinearLayout playerControlsContainer,
      @NonNull SeekBar seekVideo, @NonNull TextView tvCurrentTime, @NonNull TextView tvDuration,
      @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.bottomGuideline = bottomGuideline;
    this.btnBack = btnBack;
    this.btnForwardInline = btnForwardInline;
    this.btnMenu = btnMenu;
    this.btnPlayPauseInline = btnPlayPauseInline;
    this.btnRewind = btnRewind;
    this.clickLayer = clickLayer;
    this.loadingView = loadingView;
    this.playerControlsContainer = playerControlsContainer;
    this.seekVideo = seekVideo;
    this.tvCurrentTime = tvCurrentTime;
    this.tvDuration = tvDuration;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoriteVideoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not
    // attached, so the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoriteVideoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that fit it, while
    // attaching is left to the next step, so the root is never added twice. When attachToParent is
    // true the parent must be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_favorite_video_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if a view is missing, the exception leaves the root already
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityFavoriteVideoPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.bottomGuideline;
      // findChildViewById searches the descendants of rootView. The declared field type is applied
      // at this assignment, so a view of another class under this id raises ClassCastException
      // instead of reaching the break.
      Guideline bottomGuideline = ViewBindings.findChildViewById(rootView, id);
      if (bottomGuideline == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnForwardInline;
      TextView btnForwardInline = ViewBindings.findChildViewById(rootView, id);
      if (btnForwardInline == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnPlayPauseInline;
      ImageButton btnPlayPauseInline = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPauseInline == null) {
        break missingId;
      }

      id = R.id.btnRewind;
      TextView btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.clickLayer;
      View clickLayer = ViewBindings.findChildViewById(rootView, id);
      if (clickLayer == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.playerControlsContainer;
      LinearLayout playerControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsContainer == null) {
        break missingId;
      }

      id = R.id.seekVideo;
      SeekBar seekVideo = ViewBindings.findChildViewById(rootView, id);
      if (seekVideo == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeds, so a root that is not a ConstraintLayout
      // fails here with ClassCastException, not with the missing-view message.
      return new ActivityFavoriteVideoPreviewBinding((ConstraintLayout) rootView, bottomGuideline,
          btnBack, btnForwardInline, btnMenu, btnPlayPauseInline, btnRewind, clickLayer,
          loadingView, playerControlsContainer, seekVideo, tvCurrentTime, tvDuration, videoView);
    }
    // getResourceName gives the full resource name. For example, a layout without the seek bar
    // reports "com.rennetro.app:id/seekVideo".
    String missingId = rootView.getResources().getResourceName(id);
    // Because the lookups run in a fixed order, only the first absent view in that order is named
    // when several are missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
