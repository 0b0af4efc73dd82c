/*
 * Gives callers typed, final references to four required children of the
 * item_training_assistant_card layout and to its MaterialCardView root. Both inflate overloads end
 * in bind. bind checks the children in the order cardSurface, ivIcon, tvSubtitle, tvTitle and
 * stops at the first absent one with a NullPointerException. Otherwise it builds the object
 * through the private constructor.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rennetro.app.R;

public final class ItemTrainingAssistantCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ConstraintLayout cardSurface;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only caller, and every argument has already passed its null check.
   */
  private ItemTrainingAssistantCardBinding(@NonNull MaterialCardView rootView,
      @NonNull ConstraintLayout cardSurface, @NonNull ImageView ivIcon,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardSurface = cardSurface;
    this.ivIcon = ivIcon;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the root narrowed to MaterialCardView, so callers can use card methods without
   * casting.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrainingAssistantCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root stays detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrainingAssistantCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the card itself. Attaching, when asked for,
    // happens just below and needs a non-null parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_training_assistant_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrainingAssistantCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.cardSurface;
      // findChildViewById is generic, so its result is cast to ConstraintLayout on assignment. A
      // view of another type under this id throws ClassCastException instead of counting as
      // missing.
      ConstraintLayout cardSurface = ViewBindings.findChildViewById(rootView, id);
      if (cardSurface == null) {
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

      // The root is cast only here, after all four children were found, so a root that is not a
      // MaterialCardView fails only when nothing is missing.
      return new ItemTrainingAssistantCardBinding((MaterialCardView) rootView, cardSurface, ivIcon,
          tvSubtitle, tvTitle);
    }
    // The message uses the full resource name, such as "com.rennetro.app:id/ivIcon" when ivIcon is
    // the first absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
