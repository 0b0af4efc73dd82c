/*
 * Binds the views of a trainer text history item layout, whose root is a FrameLayout, to six typed
 * final fields. Either inflate method builds the layout without letting the inflater attach it,
 * adds it to the parent only when asked, and hands the root to bind. bind looks up btnDelete,
 * btnDownload, cardSurface, ivTextIcon, tvSubtitle and tvTitle in that order and throws a
 * NullPointerException naming the first ID it cannot find; otherwise it calls the private
 * constructor.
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

/** Views of item_trainer_text_history.xml. */
public final class ItemTrainerTextHistoryBinding implements ViewBinding {
  /**
   * Root of the inflated item, returned by getRoot; bind casts the root view to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * btnDelete and btnDownload are ImageViews, not buttons, so click listeners are set on them as
   * plain Views.
   */
  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final ImageView btnDownload;

  @NonNull
  public final LinearLayout cardSurface;

  @NonNull
  public final ImageView ivTextIcon;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind after all six lookups returned non-null; arguments map one to one onto
   * the fields.
   */
  private ItemTrainerTextHistoryBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnDelete, @NonNull ImageView btnDownload, @NonNull LinearLayout cardSurface, @NonNull ImageView ivTextIcon, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnDownload = btnDownload;
    this.cardSurface = cardSurface;
    this.ivTextIcon = ivTextIcon;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrainerTextHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false), leaving the root detached and without parent
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrainerTextHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so it always returns the layout root, and parent only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.item_trainer_text_history, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrainerTextHistoryBinding bind(@NonNull View rootView) {
    int id;
    // On any null lookup control breaks here with id holding the missing view's ID, e.g.
    // cardSurface if it is the first one absent.
    missingId: {
      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      ImageView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.cardSurface;
      LinearLayout cardSurface = ViewBindings.findChildViewById(rootView, id);
      if (cardSurface == null) {
        break missingId;
      }

      id = R.id.ivTextIcon;
      ImageView ivTextIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTextIcon == null) {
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

      return new ItemTrainerTextHistoryBinding((FrameLayout) rootView, btnDelete, btnDownload, cardSurface, ivTextIcon, tvSubtitle, tvTitle);
    }
    // Resolves the failed ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
