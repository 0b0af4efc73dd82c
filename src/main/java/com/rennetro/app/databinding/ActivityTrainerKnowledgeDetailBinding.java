/*
 * Binds the activity_trainer_knowledge_detail layout: a LinearLayout root and eleven descendants,
 * among them five button TextViews, an EditText, a card LinearLayout and a NestedScrollView.
 * inflate turns the layout into views and passes the root to bind. bind finds each id beneath the
 * root in turn and only then builds the holder; otherwise it throws with the name of the first
 * missing id. Because all eleven lookups are mandatory, a layout that drops any of these views
 * cannot be bound by this class.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_trainer_knowledge_detail.xml. */
public final class ActivityTrainerKnowledgeDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnEdit;

  @NonNull
  public final TextView btnOpenLink;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final LinearLayout contentCard;

  /**
   * Declared as EditText, so the view with this id must be an EditText or a subclass, or bind
   * throws ClassCastException on assignment.
   */
  @NonNull
  public final EditText contentEditor;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvTitle;

  private ActivityTrainerKnowledgeDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack, @NonNull TextView btnCancel, @NonNull TextView btnEdit, @NonNull TextView btnOpenLink, @NonNull TextView btnSave, @NonNull LinearLayout contentCard, @NonNull EditText contentEditor, @NonNull NestedScrollView contentScroll, @NonNull FrameLayout topBar, @NonNull TextView tvMeta, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCancel = btnCancel;
    this.btnEdit = btnEdit;
    this.btnOpenLink = btnOpenLink;
    this.btnSave = btnSave;
    this.contentCard = contentCard;
    this.contentEditor = contentEditor;
    this.contentScroll = contentScroll;
    this.topBar = topBar;
    this.tvMeta = tvMeta;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrainerKnowledgeDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainerKnowledgeDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root rather than the parent because attachToRoot is false; attaching, if
    // requested, happens in the next step.
    View root = inflater.inflate(R.layout.activity_trainer_knowledge_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainerKnowledgeDetailBinding bind(@NonNull View rootView) {
    int id;
    // findChildViewById searches the root's descendants, so an id set only on the root itself
    // counts as missing. The first null breaks out with id still set. For example, a layout
    // without btnOpenLink stops after three successful lookups and skips the seven after it.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      TextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnOpenLink;
      TextView btnOpenLink = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLink == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.contentCard;
      LinearLayout contentCard = ViewBindings.findChildViewById(rootView, id);
      if (contentCard == null) {
        break missingId;
      }

      id = R.id.contentEditor;
      EditText contentEditor = ViewBindings.findChildViewById(rootView, id);
      if (contentEditor == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached when every lookup above returned a view.
      return new ActivityTrainerKnowledgeDetailBinding((LinearLayout) rootView, btnBack, btnCancel, btnEdit, btnOpenLink, btnSave, contentCard, contentEditor, contentScroll, topBar, tvMeta, tvTitle);
    }
    // Builds the message from the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
