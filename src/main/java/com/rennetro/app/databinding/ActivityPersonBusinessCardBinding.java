/*
 * Gives typed access to the activity_person_business_card layout: a back button, a RecyclerView
 * and a top bar, plus the root LinearLayout. inflate builds the tree and passes its root to bind.
 * bind checks the three children and throws on the first that is missing. The root is exposed
 * twice, through getRoot and through the public rootView field, and both hold the same object.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ActivityPersonBusinessCardBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same cast root as rootView2, so this and the public
   * rootView field never differ.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvBusinessCard;

  @NonNull
  public final FrameLayout topBar;

  /**
   * Private, so only bind builds instances, and it does so only after each child lookup succeeds.
   */
  private ActivityPersonBusinessCardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull LinearLayout rootView2,
      @NonNull RecyclerView rvBusinessCard, @NonNull FrameLayout topBar) {
    this.rootView_ = rootView;
    this.btnBack = btnBack;
    this.rootView = rootView2;
    this.rvBusinessCard = rvBusinessCard;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityPersonBusinessCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonBusinessCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is manual so that the returned view is the
    // layout root.
    View root = inflater.inflate(R.layout.activity_person_business_card, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonBusinessCardBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id to report the resource name.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // The root itself fills the rootView field, so no lookup or null check applies. A
      // non-LinearLayout root throws ClassCastException here.
      LinearLayout rootView2 = (LinearLayout) rootView;

      id = R.id.rvBusinessCard;
      RecyclerView rvBusinessCard = ViewBindings.findChildViewById(rootView, id);
      if (rvBusinessCard == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only when btnBack, rvBusinessCard and topBar were all found.
      return new ActivityPersonBusinessCardBinding((LinearLayout) rootView, btnBack, rootView2,
          rvBusinessCard, topBar);
    }
    // If topBar is the missing one, id is R.id.topBar here and the message ends in
    // "com.rennetro.app:id/topBar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
