/*
 * Binds the item_model_chat_message_incoming layout, giving its root LinearLayout and fourteen
 * child views as final public fields. Both inflate overloads inflate the layout and then call
 * bind, which looks up every child in turn and builds the holder through the private constructor.
 * A single absent child ends binding with an exception naming that id, so a holder either has all
 * fourteen views or does not exist.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * AI 模型聊天 Incoming 气泡（含流式内容、文档导出、步骤等）。
 */
public final class ItemModelChatMessageIncomingBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as the layout's LinearLayout root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final LinearLayout actionsContainer;

  @NonNull
  public final ImageButton btnCopy;

  /**
   * btnExportPdf, btnExportWord and btnVerifyLaw are typed as TextView, not ImageButton like
   * btnCopy, btnFavorite and btnForward, so code using them gets only the TextView API.
   */
  @NonNull
  public final TextView btnExportPdf;

  @NonNull
  public final TextView btnExportWord;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final TextView btnVerifyLaw;

  /**
   * bubbleView and contentContainer are both FrameLayouts, as are the pairs actionBar,
   * actionsContainer and docActionBar, layoutSteps among the LinearLayouts, so these fields hold
   * distinct views of the same type.
   */
  @NonNull
  public final FrameLayout bubbleView;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final LinearLayout docActionBar;

  @NonNull
  public final LinearLayout layoutSteps;

  @NonNull
  public final TextView tvStreamingContent;

  @NonNull
  public final TextView tvThinking;

  /**
   * Argument order must match the call in bind; adjacent parameters of the same type, such as the
   * two FrameLayouts or the three LinearLayouts, could be swapped without any compile error.
   */
  private ItemModelChatMessageIncomingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionBar, @NonNull LinearLayout actionsContainer,
      @NonNull ImageButton btnCopy, @NonNull TextView btnExportPdf,
      @NonNull TextView btnExportWord, @NonNull ImageButton btnFavorite,
      @NonNull ImageButton btnForward, @NonNull TextView btnVerifyLaw,
      @NonNull FrameLayout bubbleView, @NonNull FrameLayout contentContainer,
      @NonNull LinearLayout docActionBar, @NonNull LinearLayout layoutSteps,
      @NonNull TextView tvStreamingContent, @NonNull TextView tvThinking) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.actionsContainer = actionsContainer;
    this.btnCopy = btnCopy;
    this.btnExportPdf = btnExportPdf;
    this.btnExportWord = btnExportWord;
    this.btnFavorite = btnFavorite;
    this.btnForward = btnForward;
    this.btnVerifyLaw = btnVerifyLaw;
    this.bubbleView = bubbleView;
    this.contentContainer = contentContainer;
    this.docActionBar = docActionBar;
    this.layoutSteps = layoutSteps;
    this.tvStreamingContent = tvStreamingContent;
    this.tvThinking = tvThinking;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemModelChatMessageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no LayoutParams derived from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemModelChatMessageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false; when attachToParent is true the root is added to parent
    // afterwards, and a null parent then throws on addView.
    View root = inflater.inflate(R.layout.item_model_chat_message_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemModelChatMessageIncomingBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that, after a break, it names the view that was missing.
    missingId: {
      // Lookups start here and run down to tvThinking; if, say, btnCopy is missing, actionBar and
      // actionsContainer have already been found, and the error reports btnCopy.
      id = R.id.actionBar;
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.actionsContainer;
      LinearLayout actionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionsContainer == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnExportPdf;
      TextView btnExportPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnExportPdf == null) {
        break missingId;
      }

      id = R.id.btnExportWord;
      TextView btnExportWord = ViewBindings.findChildViewById(rootView, id);
      if (btnExportWord == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnForward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnVerifyLaw;
      TextView btnVerifyLaw = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyLaw == null) {
        break missingId;
      }

      id = R.id.bubbleView;
      FrameLayout bubbleView = ViewBindings.findChildViewById(rootView, id);
      if (bubbleView == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.docActionBar;
      LinearLayout docActionBar = ViewBindings.findChildViewById(rootView, id);
      if (docActionBar == null) {
        break missingId;
      }

      id = R.id.layoutSteps;
      LinearLayout layoutSteps = ViewBindings.findChildViewById(rootView, id);
      if (layoutSteps == null) {
        break missingId;
      }

      id = R.id.tvStreamingContent;
      TextView tvStreamingContent = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamingContent == null) {
        break missingId;
      }

      id = R.id.tvThinking;
      TextView tvThinking = ViewBindings.findChildViewById(rootView, id);
      if (tvThinking == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned non-null; the cast throws
      // ClassCastException if the given root is not a LinearLayout.
      return new ItemModelChatMessageIncomingBinding((LinearLayout) rootView, actionBar,
          actionsContainer, btnCopy, btnExportPdf, btnExportWord, btnFavorite, btnForward,
          btnVerifyLaw, bubbleView, contentContainer, docActionBar, layoutSteps, tvStreamingContent,
          tvThinking);
    }
    // getResourceName turns the stored int id into its package:id/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
