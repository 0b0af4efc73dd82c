/*
 * Binds the views of the training assistant screen layout to typed final fields. The inflate
 * methods build the layout and pass its root to bind, which looks up four child IDs in order and
 * constructs the binding only if all of them are found; otherwise it throws a NullPointerException
 * naming the first missing ID.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/** Views of activity_training_assistant.xml. */
public final class ActivityTrainingAssistantBinding implements ViewBinding {
  /**
   * Must be a LinearLayout in the layout, since bind casts the root view to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvTitle;

  private ActivityTrainingAssistantBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack, @NonNull RecyclerView recyclerView, @NonNull FrameLayout topBar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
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
  public static ActivityTrainingAssistantBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainingAssistantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies LayoutParams; attaching happens below, so the inflater
    // returns the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_training_assistant, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainingAssistantBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out to the line after this block with id still set to the ID that
    // failed.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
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

      // All four lookups succeeded, so every argument is non-null.
      return new ActivityTrainingAssistantBinding((LinearLayout) rootView, btnBack, recyclerView, topBar, tvTitle);
    }
    // The message uses the resource name of the first missing view, not its numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
