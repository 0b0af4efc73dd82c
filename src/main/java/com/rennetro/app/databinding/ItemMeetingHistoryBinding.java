/*
 * Gives typed access to the item_meeting_history layout: a FrameLayout root and ten children,
 * among them two TextViews used as buttons, two ImageViews and nested containers. Callers get an
 * instance from an inflate overload or by passing an existing view to bind, and both routes share
 * bind's checks. bind resolves every child by id, and a single missing id aborts construction with
 * an exception naming it. The object holds only final view references, so it adds no state beyond
 * the wrapped tree.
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

public final class ItemMeetingHistoryBinding implements ViewBinding {
  /**
   * Private, and reachable only through getRoot, whose FrameLayout return type narrows the
   * interface's View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionContainer;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnRename;

  @NonNull
  public final FrameLayout contentContainer;

  /**
   * Typed as a plain View, so any widget carrying the divider id satisfies the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout iconBg;

  @NonNull
  public final ImageView ivChevron;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that instances come only from bind, after every reference has been checked
   * non-null.
   */
  private ItemMeetingHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout actionContainer, @NonNull TextView btnDelete,
      @NonNull TextView btnRename, @NonNull FrameLayout contentContainer, @NonNull View divider,
      @NonNull FrameLayout iconBg, @NonNull ImageView ivChevron, @NonNull ImageView ivIcon,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.btnDelete = btnDelete;
    this.btnRename = btnRename;
    this.contentContainer = contentContainer;
    this.divider = divider;
    this.iconBg = iconBg;
    this.ivChevron = ivChevron;
    this.ivIcon = ivIcon;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMeetingHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMeetingHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, with attachToRoot false. Attaching happens
    // through addView when attachToParent is true, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.item_meeting_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMeetingHistoryBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found, for the error message.
    int id;
    // The ten lookups run in a fixed order from actionContainer to tvTitle. A null result breaks
    // out with id already set, so when btnRename is missing the two before it are found, the
    // message names btnRename and the remaining seven are skipped.
    missingId: {
      id = R.id.actionContainer;
      LinearLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnRename;
      TextView btnRename = ViewBindings.findChildViewById(rootView, id);
      if (btnRename == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.iconBg;
      FrameLayout iconBg = ViewBindings.findChildViewById(rootView, id);
      if (iconBg == null) {
        break missingId;
      }

      id = R.id.ivChevron;
      ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivChevron == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout.
      return new ItemMeetingHistoryBinding((FrameLayout) rootView, actionContainer, btnDelete,
          btnRename, contentContainer, divider, iconBg, ivChevron, ivIcon, tvSubtitle, tvTitle);
    }
    // The resource name, not the raw number, goes into the exception so the missing view can be
    // identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
