/*
 * Gives typed access to the eight required children of the chat video edit-preview layout, whose
 * root is a FrameLayout and whose video area is a TextureView. The inflate overloads create the
 * root and call bind. bind resolves each child by id in a fixed order and feeds the results to the
 * private constructor. A missing child stops bind with an exception naming it, so no binding is
 * ever returned with absent views.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityChatVideoPreviewEditBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final ImageButton btnMute;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final LinearLayout toolsRow;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextureView videoSurface;

  /**
   * Reached only from bind, after every argument has passed its null check.
   */
  private ActivityChatVideoPreviewEditBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnCancel, @NonNull ImageButton btnMute,
      @NonNull ImageButton btnPlayPause, @NonNull TextView btnSend,
      @NonNull LinearLayout controlsContainer, @NonNull LinearLayout toolsRow,
      @NonNull LinearLayout topBar, @NonNull TextureView videoSurface) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnMute = btnMute;
    this.btnPlayPause = btnPlayPause;
    this.btnSend = btnSend;
    this.controlsContainer = controlsContainer;
    this.toolsRow = toolsRow;
    this.topBar = topBar;
    this.videoSurface = videoSurface;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The same FrameLayout that bind cast and stored; the public fields all live beneath it.
    return rootView;
  }

  @NonNull
  public static ActivityChatVideoPreviewEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means no LayoutParams are derived for the root and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatVideoPreviewEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching. When a parent is given, it still shapes the root's LayoutParams,
    // and the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_chat_video_preview_edit, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it unguarded.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatVideoPreviewEditBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // On the first null lookup, the break leaves id set to that view's id. With btnMute missing,
    // btnPlayPause and every later id are never searched, and btnMute is the one reported.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnMute;
      ImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.controlsContainer;
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.toolsRow;
      LinearLayout toolsRow = ViewBindings.findChildViewById(rootView, id);
      if (toolsRow == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.videoSurface;
      TextureView videoSurface = ViewBindings.findChildViewById(rootView, id);
      if (videoSurface == null) {
        break missingId;
      }

      // Casting assumes a FrameLayout root; bind on a view of another type passes the lookups and
      // then throws a ClassCastException.
      return new ActivityChatVideoPreviewEditBinding((FrameLayout) rootView, btnCancel, btnMute,
          btnPlayPause, btnSend, controlsContainer, toolsRow, topBar, videoSurface);
    }
    // The resource name is resolved only on this failure path, and it turns the failing int id
    // into a readable entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
