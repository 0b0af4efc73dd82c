/*
 * Collects the views of activity_trainer_knowledge_test: a LinearLayout root, a list, a text field
 * with an ImageView send button inside an input container, an empty-state container, and a top bar
 * with a title and a back button. inflate builds the tree and hands the root to bind. bind finds
 * all eight ids in order and builds the holder, or throws naming the first id it could not find.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_trainer_knowledge_test.xml. */
public final class ActivityTrainerKnowledgeTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  /**
   * Unlike the TextView buttons bound here, this one is an ImageView, so the layout element must
   * match that type for bind's assignment to succeed.
   */
  @NonNull
  public final ImageView btnSend;

  /**
   * emptyState is a required LinearLayout, so bind fails if the layout omits it.
   */
  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final LinearLayout inputContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvTitle;

  private ActivityTrainerKnowledgeTestBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack, @NonNull ImageView btnSend, @NonNull LinearLayout emptyState, @NonNull EditText etInput, @NonNull LinearLayout inputContainer, @NonNull RecyclerView recyclerView, @NonNull FrameLayout topBar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSend = btnSend;
    this.emptyState = emptyState;
    this.etInput = etInput;
    this.inputContainer = inputContainer;
    this.recyclerView = recyclerView;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrainerKnowledgeTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainerKnowledgeTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return this layout's root, which is the view bind casts.
    View root = inflater.inflate(R.layout.activity_trainer_knowledge_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainerKnowledgeTestBinding bind(@NonNull View rootView) {
    int id;
    // Each null result jumps past the constructor call with id naming the failed lookup. Example:
    // if etInput is missing, btnBack, btnSend and emptyState have already been found, id is
    // R.id.etInput, and the last four lookups are skipped.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.inputContainer;
      LinearLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityTrainerKnowledgeTestBinding((LinearLayout) rootView, btnBack, btnSend, emptyState, etInput, inputContainer, recyclerView, topBar, tvTitle);
    }
    // The resource name, not the raw integer, goes into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
