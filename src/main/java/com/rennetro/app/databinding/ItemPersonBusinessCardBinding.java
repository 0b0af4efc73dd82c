/*
 * Wraps the item_person_business_card layout, whose root is a FrameLayout, with fields for two
 * ImageViews and one TextView. inflate creates the view and calls bind, which finds all three
 * children before the private constructor runs, so a holder is built only when the layout has
 * them.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ItemPersonBusinessCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * ivChevron and ivIcon are both ImageViews; the constructor takes them in that order, and
   * swapping them in the call from bind would still compile.
   */
  @NonNull
  public final ImageView ivChevron;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvTitle;

  private ItemPersonBusinessCardBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivChevron, @NonNull ImageView ivIcon, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivChevron = ivChevron;
    this.ivIcon = ivIcon;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPersonBusinessCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not turned into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPersonBusinessCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching, when asked for, happens after inflation through parent.addView, so parent must
    // not be null then.
    View root = inflater.inflate(R.layout.item_person_business_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPersonBusinessCardBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked as ivChevron, ivIcon, tvTitle; the first one missing decides the error
    // message.
    missingId: {
      id = R.id.ivChevron;
      ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivChevron == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException.
      return new ItemPersonBusinessCardBinding((FrameLayout) rootView, ivChevron, ivIcon, tvTitle);
    }
    // Example: with ivIcon absent, the message reads "Missing required view with ID: " followed by
    // the package name and ":id/ivIcon".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
