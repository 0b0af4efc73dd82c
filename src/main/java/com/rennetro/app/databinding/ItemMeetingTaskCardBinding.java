/*
 * Wraps the item_meeting_task_card layout: a FrameLayout root holding twenty-two typed children,
 * including two MaterialCardViews, three FrameLayouts named as task buttons, six
 * AppCompatImageViews, five LinearLayouts, four TextViews and one plain View. Both inflate
 * overloads delegate to bind, so every route to an instance passes the same lookups. bind checks
 * the children one by one in a fixed order, and the first absent id stops construction with an
 * exception naming it. After construction the object only holds final references into the inflated
 * tree, so it adds no behaviour of its own. Changing a view's type or id in the layout means the
 * matching field, lookup and constructor argument here must agree.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.rennetro.app.R;

public final class ItemMeetingTaskCardBinding implements ViewBinding {
  /**
   * Kept private, and callers reach it through getRoot, which returns it with the FrameLayout type
   * instead of the interface's View.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Both actionSurface and cardSurface are MaterialCardView, so card-specific API is available on
   * them without a cast.
   */
  @NonNull
  public final MaterialCardView actionSurface;

  @NonNull
  public final FrameLayout actionSurfaceContent;

  @NonNull
  public final FrameLayout btnTaskDelete;

  @NonNull
  public final FrameLayout btnTaskEdit;

  @NonNull
  public final FrameLayout btnTaskToggle;

  @NonNull
  public final MaterialCardView cardSurface;

  /**
   * The six icon fields are declared as AppCompatImageView. A view with that id but a different
   * class in the layout fails at the assignment in bind, not here.
   */
  @NonNull
  public final AppCompatImageView ivTaskAssigneeIcon;

  @NonNull
  public final AppCompatImageView ivTaskDateIcon;

  @NonNull
  public final AppCompatImageView ivTaskDeleteAction;

  @NonNull
  public final AppCompatImageView ivTaskEditAction;

  @NonNull
  public final AppCompatImageView ivTaskState;

  @NonNull
  public final AppCompatImageView ivTaskToggleAction;

  @NonNull
  public final LinearLayout leftActionContainer;

  @NonNull
  public final LinearLayout rightActionContainer;

  @NonNull
  public final LinearLayout taskAssigneePill;

  @NonNull
  public final LinearLayout taskDatePill;

  @NonNull
  public final LinearLayout taskPillRow;

  @NonNull
  public final TextView tvTaskAssigneePill;

  @NonNull
  public final TextView tvTaskDatePill;

  @NonNull
  public final TextView tvTaskStatusPill;

  @NonNull
  public final TextView tvTaskTitle;

  /**
   * Declared as a plain View, so any widget with the viewAccent id is accepted.
   */
  @NonNull
  public final View viewAccent;

  /**
   * Private, so the only way to get an instance is through bind, which guarantees every argument
   * is non-null.
   */
  private ItemMeetingTaskCardBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView actionSurface, @NonNull FrameLayout actionSurfaceContent,
      @NonNull FrameLayout btnTaskDelete, @NonNull FrameLayout btnTaskEdit,
      @NonNull FrameLayout btnTaskToggle, @NonNull MaterialCardView cardSurface,
      @NonNull AppCompatImageView ivTaskAssigneeIcon, @NonNull AppCompatImageView ivTaskDateIcon,
      @NonNull AppCompatImageView ivTaskDeleteAction, @NonNull AppCompatImageView ivTaskEditAction,
      @NonNull AppCompatImageView ivTaskState, @NonNull AppCompatImageView ivTaskToggleAction,
      @NonNull LinearLayout leftActionContainer, @NonNull LinearLayout rightActionContainer,
      @NonNull LinearLayout taskAssigneePill, @NonNull LinearLayout taskDatePill,
      @NonNull LinearLayout taskPillRow, @NonNull TextView tvTaskAssigneePill,
      @NonNull TextView tvTaskDatePill, @NonNull TextView tvTaskStatusPill,
      @NonNull TextView tvTaskTitle, @NonNull View viewAccent) {
    this.rootView = rootView;
    this.actionSurface = actionSurface;
    this.actionSurfaceContent = actionSurfaceContent;
    this.btnTaskDelete = btnTaskDelete;
    this.btnTaskEdit = btnTaskEdit;
    this.btnTaskToggle = btnTaskToggle;
    this.cardSurface = cardSurface;
    this.ivTaskAssigneeIcon = ivTaskAssigneeIcon;
    this.ivTaskDateIcon = ivTaskDateIcon;
    this.ivTaskDeleteAction = ivTaskDeleteAction;
    this.ivTaskEditAction = ivTaskEditAction;
    this.ivTaskState = ivTaskState;
    this.ivTaskToggleAction = ivTaskToggleAction;
    this.leftActionContainer = leftActionContainer;
    this.rightActionContainer = rightActionContainer;
    this.taskAssigneePill = taskAssigneePill;
    this.taskDatePill = taskDatePill;
    this.taskPillRow = taskPillRow;
    this.tvTaskAssigneePill = tvTaskAssigneePill;
    this.tvTaskDatePill = tvTaskDatePill;
    this.tvTaskStatusPill = tvTaskStatusPill;
    this.tvTaskTitle = tvTaskTitle;
    this.viewAccent = viewAccent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMeetingTaskCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is inflated with no parent layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMeetingTaskCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is requested. The parent then only provides layout
    // params, and the explicit addView attaches the root, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_meeting_task_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMeetingTaskCardBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found, for the error message.
    int id;
    // id is set before each search, so breaking out leaves it on the failing view. For example, if
    // actionSurface, actionSurfaceContent and btnTaskDelete are found but btnTaskEdit is not, the
    // exception names btnTaskEdit and the other eighteen lookups never run.
    missingId: {
      id = R.id.actionSurface;
      // findChildViewById is generic, so the cast to the declared type happens on assignment. A
      // type mismatch surfaces as a ClassCastException rather than the missing-view exception.
      MaterialCardView actionSurface = ViewBindings.findChildViewById(rootView, id);
      if (actionSurface == null) {
        break missingId;
      }

      id = R.id.actionSurfaceContent;
      FrameLayout actionSurfaceContent = ViewBindings.findChildViewById(rootView, id);
      if (actionSurfaceContent == null) {
        break missingId;
      }

      id = R.id.btnTaskDelete;
      FrameLayout btnTaskDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskDelete == null) {
        break missingId;
      }

      id = R.id.btnTaskEdit;
      FrameLayout btnTaskEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskEdit == null) {
        break missingId;
      }

      id = R.id.btnTaskToggle;
      FrameLayout btnTaskToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskToggle == null) {
        break missingId;
      }

      id = R.id.cardSurface;
      MaterialCardView cardSurface = ViewBindings.findChildViewById(rootView, id);
      if (cardSurface == null) {
        break missingId;
      }

      id = R.id.ivTaskAssigneeIcon;
      AppCompatImageView ivTaskAssigneeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTaskAssigneeIcon == null) {
        break missingId;
      }

      id = R.id.ivTaskDateIcon;
      AppCompatImageView ivTaskDateIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTaskDateIcon == null) {
        break missingId;
      }

      id = R.id.ivTaskDeleteAction;
      AppCompatImageView ivTaskDeleteAction = ViewBindings.findChildViewById(rootView, id);
      if (ivTaskDeleteAction == null) {
        break missingId;
      }

      id = R.id.ivTaskEditAction;
      AppCompatImageView ivTaskEditAction = ViewBindings.findChildViewById(rootView, id);
      if (ivTaskEditAction == null) {
        break missingId;
      }

      id = R.id.ivTaskState;
      AppCompatImageView ivTaskState = ViewBindings.findChildViewById(rootView, id);
      if (ivTaskState == null) {
        break missingId;
      }

      id = R.id.ivTaskToggleAction;
      AppCompatImageView ivTaskToggleAction = ViewBindings.findChildViewById(rootView, id);
      if (ivTaskToggleAction == null) {
        break missingId;
      }

      id = R.id.leftActionContainer;
      LinearLayout leftActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftActionContainer == null) {
        break missingId;
      }

      id = R.id.rightActionContainer;
      LinearLayout rightActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightActionContainer == null) {
        break missingId;
      }

      id = R.id.taskAssigneePill;
      LinearLayout taskAssigneePill = ViewBindings.findChildViewById(rootView, id);
      if (taskAssigneePill == null) {
        break missingId;
      }

      id = R.id.taskDatePill;
      LinearLayout taskDatePill = ViewBindings.findChildViewById(rootView, id);
      if (taskDatePill == null) {
        break missingId;
      }

      id = R.id.taskPillRow;
      LinearLayout taskPillRow = ViewBindings.findChildViewById(rootView, id);
      if (taskPillRow == null) {
        break missingId;
      }

      id = R.id.tvTaskAssigneePill;
      TextView tvTaskAssigneePill = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskAssigneePill == null) {
        break missingId;
      }

      id = R.id.tvTaskDatePill;
      TextView tvTaskDatePill = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskDatePill == null) {
        break missingId;
      }

      id = R.id.tvTaskStatusPill;
      TextView tvTaskStatusPill = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskStatusPill == null) {
        break missingId;
      }

      id = R.id.tvTaskTitle;
      TextView tvTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskTitle == null) {
        break missingId;
      }

      id = R.id.viewAccent;
      View viewAccent = ViewBindings.findChildViewById(rootView, id);
      if (viewAccent == null) {
        break missingId;
      }

      // Arguments are positional and must follow the constructor's order exactly. Two same-typed
      // neighbours, such as the three FrameLayout buttons, would compile even if swapped.
      return new ItemMeetingTaskCardBinding((FrameLayout) rootView, actionSurface,
          actionSurfaceContent, btnTaskDelete, btnTaskEdit, btnTaskToggle, cardSurface,
          ivTaskAssigneeIcon, ivTaskDateIcon, ivTaskDeleteAction, ivTaskEditAction, ivTaskState,
          ivTaskToggleAction, leftActionContainer, rightActionContainer, taskAssigneePill,
          taskDatePill, taskPillRow, tvTaskAssigneePill, tvTaskDatePill, tvTaskStatusPill,
          tvTaskTitle, viewAccent);
    }
    // The id is turned into its full resource name so the failure message identifies the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
