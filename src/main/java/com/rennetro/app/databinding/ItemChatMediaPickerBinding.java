/*
 * Wraps the tree of R.layout.item_chat_media_picker, a FrameLayout root with five children found
 * by id. inflate creates the tree, and bind resolves selectionBadge, selectionOverlay, thumbnail,
 * tvVideoDuration and videoBadge in that order. bind throws on the first absent view, so a
 * returned instance holds all five. The child fields are final and public, and the root is
 * reachable only through getRoot.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ItemChatMediaPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView selectionBadge;

  /**
   * Typed as View, so the layout can use any view class for this id.
   */
  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView tvVideoDuration;

  @NonNull
  public final LinearLayout videoBadge;

  private ItemChatMediaPickerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView selectionBadge, @NonNull View selectionOverlay,
      @NonNull ImageView thumbnail, @NonNull TextView tvVideoDuration,
      @NonNull LinearLayout videoBadge) {
    this.rootView = rootView;
    this.selectionBadge = selectionBadge;
    this.selectionOverlay = selectionOverlay;
    this.thumbnail = thumbnail;
    this.tvVideoDuration = tvVideoDuration;
    this.videoBadge = videoBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMediaPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and gets no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMediaPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the layout root as the value passed to bind. A true attachToParent
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_chat_media_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to FrameLayout only at the constructor call, after all the lookups. So a
   * wrong root type surfaces as ClassCastException only when every id was found.
   */
  @NonNull
  public static ItemChatMediaPickerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.selectionBadge;
      ImageView selectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (selectionBadge == null) {
        break missingId;
      }

      id = R.id.selectionOverlay;
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.tvVideoDuration;
      TextView tvVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoDuration == null) {
        break missingId;
      }

      id = R.id.videoBadge;
      LinearLayout videoBadge = ViewBindings.findChildViewById(rootView, id);
      if (videoBadge == null) {
        break missingId;
      }

      return new ItemChatMediaPickerBinding((FrameLayout) rootView, selectionBadge, selectionOverlay,
          thumbnail, tvVideoDuration, videoBadge);
    }
    // id still holds the id whose lookup returned null. Its resource name is put into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
