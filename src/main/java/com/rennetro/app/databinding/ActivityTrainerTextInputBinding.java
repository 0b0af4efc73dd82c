/*
 * Gives typed access to the activity_trainer_text_input layout: a LinearLayout root with two
 * LinearLayout containers, a top bar, two EditTexts, and TextViews for back, submit and a
 * character count. inflate hands the new root to bind, which resolves all eight ids in order and
 * throws naming the first one missing.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_trainer_text_input.xml. */
public final class ActivityTrainerTextInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final LinearLayout contentContainer;

  /**
   * editContent and editTitle are both EditTexts. bind looks up editContent first, so if both are
   * missing the error names editContent.
   */
  @NonNull
  public final EditText editContent;

  @NonNull
  public final EditText editTitle;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvCharCount;

  private ActivityTrainerTextInputBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomContainer, @NonNull TextView btnBack, @NonNull TextView btnSubmit, @NonNull LinearLayout contentContainer, @NonNull EditText editContent, @NonNull EditText editTitle, @NonNull FrameLayout topBar, @NonNull TextView tvCharCount) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.contentContainer = contentContainer;
    this.editContent = editContent;
    this.editTitle = editTitle;
    this.topBar = topBar;
    this.tvCharCount = tvCharCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrainerTextInputBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is neither attached nor given a container's layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainerTextInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the call returns the layout root; attaching, when requested, is done by
    // hand afterwards.
    View root = inflater.inflate(R.layout.activity_trainer_text_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainerTextInputBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves the block with id set to that view's id. Example: if tvCharCount is
    // the only view missing, seven lookups succeed, the eighth breaks out, and the message names
    // tvCharCount.
    missingId: {
      id = R.id.bottomContainer;
      LinearLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.editContent;
      EditText editContent = ViewBindings.findChildViewById(rootView, id);
      if (editContent == null) {
        break missingId;
      }

      id = R.id.editTitle;
      EditText editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvCharCount;
      TextView tvCharCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCharCount == null) {
        break missingId;
      }

      // The root cast needs the layout's top element to be a LinearLayout.
      return new ActivityTrainerTextInputBinding((LinearLayout) rootView, bottomContainer, btnBack, btnSubmit, contentContainer, editContent, editTitle, topBar, tvCharCount);
    }
    // getResourceName maps the id back to its name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
