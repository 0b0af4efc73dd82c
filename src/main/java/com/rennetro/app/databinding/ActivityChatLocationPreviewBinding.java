/*
 * Gathers the views of activity_chat_location_preview: a MapView, a LinearLayout and five
 * TextViews under a FrameLayout root. Both inflate overloads create the tree and pass it to bind.
 * bind resolves each view by ID and builds the binding only when all seven are present.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amap.api.maps.MapView;

import com.rennetro.app.R;

public final class ActivityChatLocationPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MapView mapView;

  /**
   * btnBack, btnMenu and btnNavigate are TextViews here, so whatever the layout declares under
   * these IDs must be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final LinearLayout infoCard;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView btnNavigate;

  private ActivityChatLocationPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull MapView mapView, @NonNull TextView btnBack, @NonNull TextView btnMenu,
      @NonNull LinearLayout infoCard, @NonNull TextView tvTitle, @NonNull TextView tvSubtitle,
      @NonNull TextView btnNavigate) {
    this.rootView = rootView;
    this.mapView = mapView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.infoCard = infoCard;
    this.tvTitle = tvTitle;
    this.tvSubtitle = tvSubtitle;
    this.btnNavigate = btnNavigate;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout that was passed to bind, not a copy or wrapper.
    return rootView;
  }

  @NonNull
  public static ActivityChatLocationPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatLocationPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is consulted for layout parameters even when the root is not attached. With
    // attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_chat_location_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatLocationPreviewBinding bind(@NonNull View rootView) {
    int id;
    // If the lookups for mapView and tvTitle would both fail, the block exits at mapView, because
    // checks stop at the first null in field order.
    missingId: {
      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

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

      id = R.id.infoCard;
      LinearLayout infoCard = ViewBindings.findChildViewById(rootView, id);
      if (infoCard == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.btnNavigate;
      TextView btnNavigate = ViewBindings.findChildViewById(rootView, id);
      if (btnNavigate == null) {
        break missingId;
      }

      // The cast is checked only when it runs: a layout whose root is not a FrameLayout throws
      // ClassCastException at this point.
      return new ActivityChatLocationPreviewBinding((FrameLayout) rootView, mapView, btnBack,
          btnMenu, infoCard, tvTitle, tvSubtitle, btnNavigate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown message names the resource, such as com.rennetro.app:id/infoCard, instead of the
    // raw integer ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
