/*
 * Binds the views of a trainer knowledge base item layout, whose root is a FrameLayout, to twelve
 * typed final fields. Either inflate method builds the layout, attaches it to a parent only
 * through addView when asked, and passes the root to bind. bind looks up the twelve child IDs in
 * order, stops at the first one missing and throws a NullPointerException naming it; only when all
 * are present does it call the private constructor. The instance then just hands out these view
 * references.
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

/** Views of item_trainer_knowledge_base.xml. */
public final class ItemTrainerKnowledgeBaseBinding implements ViewBinding {
  /**
   * Root of the inflated item, returned by getRoot; bind casts the root view to FrameLayout, so
   * the layout's top element must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionContainer;

  /**
   * btnDelete and btnRename are typed as LinearLayout, not as buttons, so click handling is set on
   * these containers as plain Views, while ivDelete and ivRename are bound as separate fields.
   */
  @NonNull
  public final LinearLayout btnDelete;

  @NonNull
  public final LinearLayout btnRename;

  @NonNull
  public final LinearLayout cardSurface;

  /**
   * divider and statusDot are bound as plain View, so only View-level calls such as setVisibility
   * or setBackground work on them without a cast.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout iconBg;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final ImageView ivRename;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, after every lookup returned non-null; each argument goes into the field
   * of the same name, in the same order as the lookups.
   */
  private ItemTrainerKnowledgeBaseBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout actionContainer, @NonNull LinearLayout btnDelete, @NonNull LinearLayout btnRename, @NonNull LinearLayout cardSurface, @NonNull View divider, @NonNull FrameLayout iconBg, @NonNull ImageView ivDelete, @NonNull ImageView ivIcon, @NonNull ImageView ivRename, @NonNull View statusDot, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.btnDelete = btnDelete;
    this.btnRename = btnRename;
    this.cardSurface = cardSurface;
    this.divider = divider;
    this.iconBg = iconBg;
    this.ivDelete = ivDelete;
    this.ivIcon = ivIcon;
    this.ivRename = ivRename;
    this.statusDot = statusDot;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrainerKnowledgeBaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): a detached root with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrainerKnowledgeBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the item, so it returns the layout root and parent
    // only contributes LayoutParams.
    View root = inflater.inflate(R.layout.item_trainer_knowledge_base, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent fails on this addView call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrainerKnowledgeBaseBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the view that was not found.
    int id;
    missingId: {
      id = R.id.actionContainer;
      // Lookups run in declaration order and stop at the first null; if both btnRename and tvTitle
      // were absent, only btnRename would be reported.
      LinearLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      LinearLayout btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnRename;
      LinearLayout btnRename = ViewBindings.findChildViewById(rootView, id);
      if (btnRename == null) {
        break missingId;
      }

      id = R.id.cardSurface;
      LinearLayout cardSurface = ViewBindings.findChildViewById(rootView, id);
      if (cardSurface == null) {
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

      id = R.id.ivDelete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.ivRename;
      ImageView ivRename = ViewBindings.findChildViewById(rootView, id);
      if (ivRename == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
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

      // Reached only when all twelve lookups succeeded.
      return new ItemTrainerKnowledgeBaseBinding((FrameLayout) rootView, actionContainer, btnDelete, btnRename, cardSurface, divider, iconBg, ivDelete, ivIcon, ivRename, statusDot, tvSubtitle, tvTitle);
    }
    // The message uses the resource name of the missing ID so it can be matched to the layout
    // file.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
