/*
 * Exposes eight views of an inflated activity_requester_detail tree as typed fields. Both inflate
 * overloads end in bind, which resolves the ids in a fixed alphabetical order, stops at the first
 * one missing and throws with its resource name. When all resolve, bind passes them to the private
 * constructor.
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

/**
 * Holds the views of activity_requester_detail; every field is non-null once bind returns.
 */
public final class ActivityRequesterDetailBinding implements ViewBinding {
  /**
   * Set once from bind's argument and returned by getRoot; its declared type fixes the layout root
   * as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAccept;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnReject;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvName;

  /**
   * Stores the views exactly as bind found them; no other caller can reach it.
   */
  private ActivityRequesterDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAccept, @NonNull TextView btnBack, @NonNull TextView btnReject,
      @NonNull LinearLayout buttonContainer, @NonNull ImageView ivAvatar,
      @NonNull FrameLayout topBar, @NonNull TextView tvDetail, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnBack = btnBack;
    this.btnReject = btnReject;
    this.buttonContainer = buttonContainer;
    this.ivAvatar = ivAvatar;
    this.topBar = topBar;
    this.tvDetail = tvDetail;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRequesterDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): nothing is attached and no parent shapes the layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRequesterDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView separately means inflate returns the layout root,
    // never parent, so bind always searches the new tree. attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_requester_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRequesterDetailBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block turns each failed lookup into a jump to the throw below while id still
    // names it; e.g. with btnAccept, btnBack and btnReject found but buttonContainer absent, the
    // exception names buttonContainer.
    missingId: {
      id = R.id.btnAccept;
      TextView btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnReject;
      TextView btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      // Assignment casts the found view to ImageView, so a different view class under ivAvatar
      // throws ClassCastException here.
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ActivityRequesterDetailBinding((LinearLayout) rootView, btnAccept, btnBack,
      btnReject, buttonContainer, ivAvatar, topBar, tvDetail, tvName);
    }
    // Only reached after a break; the name comes from the resources of rootView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
