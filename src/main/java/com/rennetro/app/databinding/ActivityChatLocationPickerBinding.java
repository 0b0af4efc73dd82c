/*
 * Binds activity_chat_location_picker, a FrameLayout tree that contains a MapView, a RecyclerView,
 * a search EditText and six other views. inflate produces the tree and delegates to bind. bind
 * fetches the nine children by ID and only then calls the private constructor, so an instance is
 * never partly filled. The map and list reach the caller as found: this class neither starts the
 * map nor attaches an adapter.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amap.api.maps.MapView;

import com.rennetro.app.R;

public final class ActivityChatLocationPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final ImageView ivCenterPin;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final LinearLayout locationArea;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rvLocations;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout loadingOverlay;

  private ActivityChatLocationPickerBinding(@NonNull FrameLayout rootView, @NonNull MapView mapView,
      @NonNull ImageView ivCenterPin, @NonNull TextView btnCancel, @NonNull TextView btnSend,
      @NonNull LinearLayout locationArea, @NonNull EditText etSearch,
      @NonNull RecyclerView rvLocations, @NonNull ProgressBar progressBar,
      @NonNull FrameLayout loadingOverlay) {
    this.rootView = rootView;
    this.mapView = mapView;
    this.ivCenterPin = ivCenterPin;
    this.btnCancel = btnCancel;
    this.btnSend = btnSend;
    this.locationArea = locationArea;
    this.etSearch = etSearch;
    this.rvLocations = rvLocations;
    this.progressBar = progressBar;
    this.loadingOverlay = loadingOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater from attaching. Attachment happens only through addView
    // below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_chat_location_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatLocationPickerBinding bind(@NonNull View rootView) {
    int id;
    // Nine lookups run in field order, and each saves its ID in id before searching. A null result
    // breaks out of this labeled block and skips the constructor call, leaving id on the view that
    // failed.
    missingId: {
      id = R.id.mapView;
      // findChildViewById searches the root's descendants in child order and returns the first
      // match, so if two views share an ID the earlier one is bound.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.ivCenterPin;
      ImageView ivCenterPin = ViewBindings.findChildViewById(rootView, id);
      if (ivCenterPin == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      // btnCancel and btnSend are declared as TextView. A view with one of these IDs but an
      // unrelated type fails with ClassCastException at the assignment rather than with the
      // missing-view message.
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.locationArea;
      LinearLayout locationArea = ViewBindings.findChildViewById(rootView, id);
      if (locationArea == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rvLocations;
      RecyclerView rvLocations = ViewBindings.findChildViewById(rootView, id);
      if (rvLocations == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      // ClassCastException here means the layout's root is not a FrameLayout, since the lookups
      // above do not check the root's type.
      return new ActivityChatLocationPickerBinding((FrameLayout) rootView, mapView, ivCenterPin,
          btnCancel, btnSend, locationArea, etSearch, rvLocations, progressBar, loadingOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, with loadingOverlay absent the message is Missing required view with ID:
    // com.rennetro.app:id/loadingOverlay.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
