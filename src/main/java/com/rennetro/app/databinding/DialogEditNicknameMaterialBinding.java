/*
 * Wraps the tree of R.layout.dialog_edit_nickname_material, whose root is a TextInputLayout
 * holding one text field found by id. The inflate overloads build the tree and pass it to bind.
 * bind resolves etNickname, reuses the root as inputLayout, and throws if the field is absent.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rennetro.app.R;

public final class DialogEditNicknameMaterialBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final TextInputEditText etNickname;

  /**
   * The same object as the view returned by getRoot. bind casts the root rather than searching for
   * it.
   */
  @NonNull
  public final TextInputLayout inputLayout;

  private DialogEditNicknameMaterialBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText etNickname, @NonNull TextInputLayout inputLayout) {
    this.rootView = rootView;
    this.etNickname = etNickname;
    this.inputLayout = inputLayout;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditNicknameMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditNicknameMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's attach flag stays false, so bind always receives the layout root. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_edit_nickname_material, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditNicknameMaterialBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.etNickname;
      TextInputEditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      // Requires the root to be a TextInputLayout. Any other type throws ClassCastException here,
      // after etNickname has already been found.
      TextInputLayout inputLayout = (TextInputLayout) rootView;

      return new DialogEditNicknameMaterialBinding((TextInputLayout) rootView, etNickname,
          inputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
