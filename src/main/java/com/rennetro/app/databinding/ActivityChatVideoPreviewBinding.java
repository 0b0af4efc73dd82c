/*
 * Holds typed references to the views of the chat video preview layout, so callers reach each
 * child without doing their own lookups. Either inflate overload inflates the layout and hands the
 * root to bind. bind finds all sixteen required children by id and passes them, with the root, to
 * the private constructor. The resulting fields are final for the life of the binding. If any
 * child is absent, bind throws instead of returning a partly filled object, so a returned binding
 * never has a null field.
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

public final class ActivityChatVideoPreviewBinding implements ViewBinding {
  /**
   * Top-level view of the layout, kept private and exposed through getRoot; bind casts the
   * supplied root to this type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline bottomGuideline;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final TextView btnForwardInline;

  @NonNull
  public final ImageButton btnPlayPauseInline;

  @NonNull
  public final TextView btnRewind;

  @NonNull
  public final View clickLayer;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final LinearLayout playerControlsContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SeekBar seekVideo;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final VideoView videoView;

  /**
   * Private, so instances only come from bind, which has already checked every argument against
   * null.
   */
  private ActivityChatVideoPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline bottomGuideline, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnDownload, @NonNull ImageButton btnFavorite,
      @NonNull ImageButton btnForward, @NonNull TextView btnForwardInline,
      @NonNull ImageButton btnPlayPauseInline, @NonNull TextView btnRewind,
      @NonNull View clickLayer, @NonNull LinearLayout llActions,
      @NonNull LinearLayout playerControlsContainer, @NonNull ProgressBar progressBar,
      @NonNull SeekBar seekVideo, @NonNull TextView tvCurrentTime, @NonNull TextView tvDuration,
      @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.bottomGuideline = bottomGuideline;
    this.btnClose = btnClose;
    this.btnDownload = btnDownload;
    this.btnFavorite = btnFavorite;
    this.btnForward = btnForward;
    this.btnForwardInline = btnForwardInline;
    this.btnPlayPauseInline = btnPlayPauseInline;
    this.btnRewind = btnRewind;
    this.clickLayer = clickLayer;
    this.llActions = llActions;
    this.playerControlsContainer = playerControlsContainer;
    this.progressBar = progressBar;
    this.seekVideo = seekVideo;
    this.tvCurrentTime = tvCurrentTime;
    this.tvDuration = tvDuration;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the exact view that bind received; every public field refers to a view beneath it.
    return rootView;
  }

  @NonNull
  public static ActivityChatVideoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the inflater has no container from which to build
    // LayoutParams for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatVideoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and attaches by hand below. A given parent still
    // lets the inflater build LayoutParams that suit it.
    View root = inflater.inflate(R.layout.activity_chat_video_preview, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind works on the inflated root whether or not it was attached, since its lookups start from
    // that root and not from the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityChatVideoPreviewBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block while id still holds the id that failed,
    // which tells the code after the block which child was missing. A full pass returns from
    // inside the block and never reaches the throw.
    missingId: {
      // Checks run in this fixed order, so if both btnClose and videoView are absent, only
      // btnClose is reported and videoView is never searched.
      id = R.id.bottomGuideline;
      // findChildViewById searches the subtrees of rootView's children, not rootView itself, and
      // returns null when nothing matches.
      Guideline bottomGuideline = ViewBindings.findChildViewById(rootView, id);
      if (bottomGuideline == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnForward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnForwardInline;
      TextView btnForwardInline = ViewBindings.findChildViewById(rootView, id);
      if (btnForwardInline == null) {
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

      id = R.id.llActions;
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.playerControlsContainer;
      LinearLayout playerControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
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

      // The cast assumes the layout's root is a ConstraintLayout. A root of another type given to
      // bind passes every lookup and then fails here with a ClassCastException.
      return new ActivityChatVideoPreviewBinding((ConstraintLayout) rootView, bottomGuideline,
          btnClose, btnDownload, btnFavorite, btnForward, btnForwardInline, btnPlayPauseInline,
          btnRewind, clickLayer, llActions, playerControlsContainer, progressBar, seekVideo,
          tvCurrentTime, tvDuration, videoView);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message names,
    // for example, the seekVideo entry rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as a NullPointerException, so the caller gets no binding at all rather
    // than one holding a null view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
