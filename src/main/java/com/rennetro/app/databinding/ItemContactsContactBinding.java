/*
 * Wraps the tree of R.layout.item_contacts_contact, a FrameLayout root with eleven children found
 * by id. The inflate overloads build the tree and pass it to bind. bind resolves each child in
 * declaration order, from contactInfoColumn to tvPhone, and throws on the first one absent. The
 * private constructor is called only after every lookup succeeds, so each public field of a
 * returned instance refers to a view found in that tree.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemContactsContactBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout contactInfoColumn;

  @NonNull
  public final ImageView ivAddress;

  /**
   * Declared as ShapeableImageView, unlike the other image fields. A plain ImageView under this id
   * would fail the typed assignment in bind with ClassCastException.
   */
  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivCompany;

  @NonNull
  public final ImageView ivEmail;

  @NonNull
  public final ImageView ivPhone;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvCompany;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPhone;

  /**
   * Only stores references. It is reached solely from bind, after all eleven lookups have returned
   * non-null.
   */
  private ItemContactsContactBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout contactInfoColumn, @NonNull ImageView ivAddress,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivCompany, @NonNull ImageView ivEmail,
      @NonNull ImageView ivPhone, @NonNull TextView tvAddress, @NonNull TextView tvCompany,
      @NonNull TextView tvEmail, @NonNull TextView tvName, @NonNull TextView tvPhone) {
    this.rootView = rootView;
    this.contactInfoColumn = contactInfoColumn;
    this.ivAddress = ivAddress;
    this.ivAvatar = ivAvatar;
    this.ivCompany = ivCompany;
    this.ivEmail = ivEmail;
    this.ivPhone = ivPhone;
    this.tvAddress = tvAddress;
    this.tvCompany = tvCompany;
    this.tvEmail = tvEmail;
    this.tvName = tvName;
    this.tvPhone = tvPhone;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactsContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without LayoutParams from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactsContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive LayoutParams while returning
    // the layout root. A true attachToParent with a null parent then fails at addView.
    View root = inflater.inflate(R.layout.item_contacts_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree whose root is a FrameLayout. The root cast runs only at the constructor
   * call, after all eleven lookups, so a missing id is reported before a wrong root type.
   */
  @NonNull
  public static ItemContactsContactBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // Searched first, so if contactInfoColumn is absent its id is reported even when later views
      // are missing too.
      id = R.id.contactInfoColumn;
      LinearLayout contactInfoColumn = ViewBindings.findChildViewById(rootView, id);
      if (contactInfoColumn == null) {
        break missingId;
      }

      id = R.id.ivAddress;
      ImageView ivAddress = ViewBindings.findChildViewById(rootView, id);
      if (ivAddress == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivCompany;
      ImageView ivCompany = ViewBindings.findChildViewById(rootView, id);
      if (ivCompany == null) {
        break missingId;
      }

      id = R.id.ivEmail;
      ImageView ivEmail = ViewBindings.findChildViewById(rootView, id);
      if (ivEmail == null) {
        break missingId;
      }

      id = R.id.ivPhone;
      ImageView ivPhone = ViewBindings.findChildViewById(rootView, id);
      if (ivPhone == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tvCompany;
      TextView tvCompany = ViewBindings.findChildViewById(rootView, id);
      if (tvCompany == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      return new ItemContactsContactBinding((FrameLayout) rootView, contactInfoColumn, ivAddress,
          ivAvatar, ivCompany, ivEmail, ivPhone, tvAddress, tvCompany, tvEmail, tvName, tvPhone);
    }
    // Reached only by a break. getResourceName turns the failing id into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
