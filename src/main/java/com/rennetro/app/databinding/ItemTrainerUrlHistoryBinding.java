/*
 * Gives callers typed, final references to the five required child views of the
 * item_trainer_url_history layout and to its FrameLayout root, so they need no id lookups of their
 * own. Either inflate overload inflates the layout and hands the new root to bind. bind looks up
 * each child in a fixed order. It then either builds the object through the private constructor or
 * throws a NullPointerException naming the first id it could not find. Nothing is reassigned after
 * construction, since every field is final.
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

public final class ItemTrainerUrlHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final LinearLayout cardSurface;

  @NonNull
  public final ImageView ivLinkIcon;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only way to get an instance, and each field arrives already checked as
   * non-null.
   */
  private ItemTrainerUrlHistoryBinding(@NonNull FrameLayout rootView, @NonNull TextView btnDelete,
      @NonNull LinearLayout cardSurface, @NonNull ImageView ivLinkIcon,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.cardSurface = cardSurface;
    this.ivLinkIcon = ivLinkIcon;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrainerUrlHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root stays detached and no container supplies its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrainerUrlHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the inflated root rather than the
    // parent. Passing the parent still lets the root's layout params fit that container.
    View root = inflater.inflate(R.layout.item_trainer_url_history, parent, false);
    // A true flag with a null parent fails at addView with a NullPointerException, so callers
    // passing true must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrainerUrlHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnDelete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.cardSurface;
      LinearLayout cardSurface = ViewBindings.findChildViewById(rootView, id);
      if (cardSurface == null) {
        break missingId;
      }

      id = R.id.ivLinkIcon;
      ImageView ivLinkIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivLinkIcon == null) {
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

      // Reached only when all five lookups found a view. The FrameLayout cast comes last, so a
      // root of another type throws ClassCastException only after every child was found.
      return new ItemTrainerUrlHistoryBinding((FrameLayout) rootView, btnDelete, cardSurface,
          ivLinkIcon, tvSubtitle, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
