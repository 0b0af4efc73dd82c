/*
 * Gives typed access to the friend contact detail screen: top bar, scroll area, avatar, name and
 * remark text, four LinearLayout rows and two SwitchCompat toggles. A caller inflates or binds
 * once and then reads the twelve public fields. bind validates all twelve lookups before the
 * private constructor stores them, and getRoot hands back the LinearLayout root. Every field is
 * final, so the binding does not change after construction.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_friend_contact_detail; every field is non-null once bind returns.
 */
public final class ActivityFriendContactDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final LinearLayout rowDelete;

  @NonNull
  public final LinearLayout rowMessage;

  @NonNull
  public final LinearLayout rowRemark;

  @NonNull
  public final LinearLayout rowSearchChat;

  @NonNull
  public final ScrollView scrollContent;

  @NonNull
  public final SwitchCompat switchMute;

  @NonNull
  public final SwitchCompat switchPin;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRemark;

  /**
   * Parameters are matched by position, and the four rows share the LinearLayout type. Swapping
   * two of them in the call from bind would still compile but would wire the wrong views.
   */
  private ActivityFriendContactDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBack, @NonNull ImageView ivAvatar, @NonNull LinearLayout rowDelete,
      @NonNull LinearLayout rowMessage, @NonNull LinearLayout rowRemark,
      @NonNull LinearLayout rowSearchChat, @NonNull ScrollView scrollContent,
      @NonNull SwitchCompat switchMute, @NonNull SwitchCompat switchPin,
      @NonNull FrameLayout topBar, @NonNull TextView tvName, @NonNull TextView tvRemark) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.ivAvatar = ivAvatar;
    this.rowDelete = rowDelete;
    this.rowMessage = rowMessage;
    this.rowRemark = rowRemark;
    this.rowSearchChat = rowSearchChat;
    this.scrollContent = scrollContent;
    this.switchMute = switchMute;
    this.switchPin = switchPin;
    this.topBar = topBar;
    this.tvName = tvName;
    this.tvRemark = tvRemark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendContactDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached: null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendContactDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed regardless of attachToParent, so the result is the layout root itself; the
    // addView below then needs a non-null parent when attaching is requested.
    View root = inflater.inflate(R.layout.activity_friend_contact_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendContactDetailBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so the break below each null check exits with id
    // naming the view that was not found.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.rowDelete;
      LinearLayout rowDelete = ViewBindings.findChildViewById(rootView, id);
      if (rowDelete == null) {
        break missingId;
      }

      id = R.id.rowMessage;
      LinearLayout rowMessage = ViewBindings.findChildViewById(rootView, id);
      if (rowMessage == null) {
        break missingId;
      }

      id = R.id.rowRemark;
      LinearLayout rowRemark = ViewBindings.findChildViewById(rootView, id);
      if (rowRemark == null) {
        break missingId;
      }

      id = R.id.rowSearchChat;
      LinearLayout rowSearchChat = ViewBindings.findChildViewById(rootView, id);
      if (rowSearchChat == null) {
        break missingId;
      }

      // Containers such as scrollContent and topBar are checked like any other child, so removing
      // one from the layout makes bind throw even if no code reads the field.
      id = R.id.scrollContent;
      ScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.switchMute;
      // findChildViewById is generic, so the cast to SwitchCompat happens on this assignment; the
      // layout must use SwitchCompat or a subclass at this id, or a ClassCastException is thrown
      // here.
      SwitchCompat switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.switchPin;
      SwitchCompat switchPin = ViewBindings.findChildViewById(rootView, id);
      if (switchPin == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvRemark;
      TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the root must be a LinearLayout for this
      // cast.
      return new ActivityFriendContactDetailBinding((LinearLayout) rootView, btnBack, ivAvatar,
      rowDelete, rowMessage, rowRemark, rowSearchChat, scrollContent, switchMute, switchPin,
      topBar, tvName, tvRemark);
    }
    // If ivAvatar were absent, btnBack resolves, id becomes R.id.ivAvatar, and the message ends
    // with that id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
