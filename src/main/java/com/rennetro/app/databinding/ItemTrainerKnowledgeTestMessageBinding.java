/*
 * Binds the views of a trainer knowledge test message item layout, whose root is a FrameLayout, to
 * typed final fields. The inflate methods build the item and pass its root to bind, which looks up
 * bubble, container, tvMessage and tvSources in that order. It returns a binding only when all
 * four are found; otherwise it throws a NullPointerException naming the first missing ID.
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

/** Views of item_trainer_knowledge_test_message.xml. */
public final class ItemTrainerKnowledgeTestMessageBinding implements ViewBinding {
  /**
   * Must be a FrameLayout in the layout, since bind casts the root view to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * bubble and container are both LinearLayouts bound as separate fields, so each can have its own
   * gravity, margins or background set.
   */
  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvSources;

  private ItemTrainerKnowledgeTestMessageBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bubble, @NonNull LinearLayout container, @NonNull TextView tvMessage, @NonNull TextView tvSources) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.container = container;
    this.tvMessage = tvMessage;
    this.tvSources = tvSources;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrainerKnowledgeTestMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached item without parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrainerKnowledgeTestMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here; attaching is done below so the layout root is what
    // bind receives.
    View root = inflater.inflate(R.layout.item_trainer_knowledge_test_message, parent, false);
    if (attachToParent) {
      // Fails when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrainerKnowledgeTestMessageBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup jumps past this block with id still set to the failing ID.
    missingId: {
      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvSources;
      TextView tvSources = ViewBindings.findChildViewById(rootView, id);
      if (tvSources == null) {
        break missingId;
      }

      // All four lookups succeeded, so every argument is non-null.
      return new ItemTrainerKnowledgeTestMessageBinding((FrameLayout) rootView, bubble, container, tvMessage, tvSources);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
