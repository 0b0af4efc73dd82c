/*
 * Binds the view_model_chat_more_menu layout, whose LinearLayout root has one required child,
 * menuContainer, found by ID. The inflate overloads delegate to bind, which throws a
 * NullPointerException naming that ID if the child is absent. Otherwise bind wraps the root and
 * the container.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ViewModelChatMoreMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout menuContainer;

  private ViewModelChatMoreMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuContainer) {
    this.rootView = rootView;
    this.menuContainer = menuContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewModelChatMoreMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewModelChatMoreMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the layout root; attaching, when
    // requested, needs a non-null parent.
    View root = inflater.inflate(R.layout.view_model_chat_more_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewModelChatMoreMenuBinding bind(@NonNull View rootView) {
    // With a single child there is no chain of lookups, so the missing case is handled inline.
    int id = R.id.menuContainer;
    LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
    if (menuContainer == null) {
      // Produces a name such as "com.rennetro.app:id/menuContainer".
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast to LinearLayout happens after the lookup, so a root of another type throws
    // ClassCastException here.
    return new ViewModelChatMoreMenuBinding((LinearLayout) rootView, menuContainer);
  }
}
