/*
 * Turns the activity_select_chat layout into a typed holder for its LinearLayout root and eight
 * descendant views. Either inflate overload builds the view tree and hands the root to bind. bind
 * looks up each required id under the root in a fixed order and builds the holder only when all
 * eight are found; otherwise it throws, naming the first id that was missing. Callers inflate
 * once, then read the public fields and place getRoot on screen.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Holds the views of activity_select_chat; every field is non-null once bind returns.
 */
public final class ActivitySelectChatBinding implements ViewBinding {
  /**
   * Set from bind's argument cast to LinearLayout, so the layout's top element must be a
   * LinearLayout or that cast throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final FrameLayout btnSendContainer;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final FrameLayout header;

  @NonNull
  public final RecyclerView rvContacts;

  @NonNull
  public final LinearLayout searchHeader;

  @NonNull
  public final TextView tvEmpty;

  private ActivitySelectChatBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClose,
      @NonNull TextView btnSend, @NonNull FrameLayout btnSendContainer, @NonNull EditText etSearch,
      @NonNull FrameLayout header, @NonNull RecyclerView rvContacts,
      @NonNull LinearLayout searchHeader, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSend = btnSend;
    this.btnSendContainer = btnSendContainer;
    this.etSearch = etSearch;
    this.header = header;
    this.rvContacts = rvContacts;
    this.searchHeader = searchHeader;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and stays
   * unattached until the caller places it.
   */
  @NonNull
  public static ActivitySelectChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's own root rather than the parent.
    // The parent, when given, still shapes the root's layout parameters, and attaching is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_select_chat, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectChatBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id just tried,
    // so only the first missing view is reported. For example, if btnSend is absent, btnClose is
    // found first, id becomes R.id.btnSend, and the remaining six lookups never run.
    missingId: {
      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnSendContainer;
      FrameLayout btnSendContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnSendContainer == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.header;
      FrameLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.rvContacts;
      RecyclerView rvContacts = ViewBindings.findChildViewById(rootView, id);
      if (rvContacts == null) {
        break missingId;
      }

      id = R.id.searchHeader;
      LinearLayout searchHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchHeader == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new ActivitySelectChatBinding((LinearLayout) rootView, btnClose, btnSend,
      btnSendContainer, etSearch, header, rvContacts, searchHeader, tvEmpty);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message shows the
    // id as written in the layout rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
