/*
 * Turns the `activity_add_friend` layout into a typed holder of four views under a `FrameLayout`
 * root. Both `inflate` overloads inflate the layout and hand the root to `bind`, which looks up
 * each child by its R id and either builds the binding or throws a `NullPointerException` naming
 * the missing resource.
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

import com.rennetro.app.R;

/**
 * Holds the views of activity_add_friend; every field is non-null once bind returns.
 */
public final class ActivityAddFriendBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout contentHost;

  @NonNull
  public final LinearLayout itemScanQr;

  @NonNull
  public final LinearLayout itemSearchFriend;

  private ActivityAddFriendBinding(@NonNull FrameLayout rootView, @NonNull TextView btnBack,
      @NonNull LinearLayout contentHost, @NonNull LinearLayout itemScanQr,
      @NonNull LinearLayout itemSearchFriend) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.contentHost = contentHost;
    this.itemScanQr = itemScanQr;
    this.itemSearchFriend = itemSearchFriend;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddFriendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated without attaching, so the parent only supplies layout params; attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.activity_add_friend, parent, false);
    if (attachToParent) {
      // `attachToParent` set to true needs a non-null parent, since `addView` is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddFriendBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, so when several views are missing the exception names the
    // first, `btnBack`.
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

      id = R.id.itemScanQr;
      LinearLayout itemScanQr = ViewBindings.findChildViewById(rootView, id);
      if (itemScanQr == null) {
        break missingId;
      }

      id = R.id.itemSearchFriend;
      LinearLayout itemSearchFriend = ViewBindings.findChildViewById(rootView, id);
      if (itemSearchFriend == null) {
        break missingId;
      }

      // The root must itself be a `FrameLayout`, or this cast throws `ClassCastException`.
      return new ActivityAddFriendBinding((FrameLayout) rootView, btnBack, contentHost, itemScanQr,
      itemSearchFriend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
