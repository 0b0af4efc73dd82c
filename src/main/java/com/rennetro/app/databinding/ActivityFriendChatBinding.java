/*
 * Binds the friend-chat screen layout to typed fields: the top bar and title, the message timeline
 * list, the composer with its inline and expanded button rows, the quote preview, the plus panel,
 * the multi-select bar and the AI delegate banner. Either inflate method builds the tree from the
 * layout resource and hands its root to bind, which resolves each required id in turn and stops at
 * the first one missing. Six of the ids point at included layouts, which are wrapped in
 * ItemFriendChatPlusActionBinding objects instead of being stored as bare views. The binding keeps
 * only these references and adds no behaviour of its own.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

/**
 * Every public field is final and set once in the constructor, so a binding always refers to the
 * same view objects, and re-inflating the layout needs a new binding.
 */
public final class ActivityFriendChatBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot; it is the view passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds a nested binding built from the included view, not the view itself. The same holds for
   * actionFile, actionImage, actionLocation, actionVideoCall and actionVoiceCall, so code that
   * needs the included view goes through that binding.
   */
  @NonNull
  public final ItemFriendChatPlusActionBinding actionCamera;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionFile;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionImage;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionLocation;

  /**
   * Unlike the plus-panel actions, the four multi-select actions are plain LinearLayout containers
   * found directly by id, with no nested binding.
   */
  @NonNull
  public final LinearLayout actionMultiDelete;

  @NonNull
  public final LinearLayout actionMultiDownload;

  @NonNull
  public final LinearLayout actionMultiFavorite;

  @NonNull
  public final LinearLayout actionMultiForward;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionVideoCall;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionVoiceCall;

  @NonNull
  public final LinearLayout aiDelegateBanner;

  @NonNull
  public final LinearLayout bottomArea;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final TextView btnMultiSelectCancel;

  /**
   * btnPlus, btnPlusExpanded, btnVoice, btnVoiceExpanded and btnQuotePreviewDismiss are typed as
   * ImageView, while btnSend, btnSendExpanded, btnBack and btnMore are ImageButton. A layout
   * change that swaps either type must be matched by the field type here, or bind fails with
   * ClassCastException.
   */
  @NonNull
  public final ImageView btnPlus;

  @NonNull
  public final ImageView btnPlusExpanded;

  @NonNull
  public final ImageView btnQuotePreviewDismiss;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final ImageButton btnSendExpanded;

  @NonNull
  public final ImageView btnVoice;

  @NonNull
  public final ImageView btnVoiceExpanded;

  @NonNull
  public final LinearLayout composerCard;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final LinearLayout expandedButtonsRow;

  @NonNull
  public final LinearLayout inlineRow;

  @NonNull
  public final ImageView ivAIDelegateBannerIcon;

  @NonNull
  public final LinearLayout multiSelectBar;

  @NonNull
  public final LinearLayout plusPanelContainer;

  /**
   * quotePreviewAccent is kept as a plain View, so only View methods apply to it without a cast.
   */
  @NonNull
  public final View quotePreviewAccent;

  @NonNull
  public final LinearLayout quotePreviewContainer;

  @NonNull
  public final RecyclerView rvTimeline;

  /**
   * topBar is the one FrameLayout field, while the other containers are LinearLayout.
   */
  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvAIDelegateBanner;

  @NonNull
  public final TextView tvQuotePreviewSender;

  @NonNull
  public final TextView tvQuotePreviewText;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, after every lookup has returned non-null. The
   * argument order must stay in step with the call at the end of bind, because many neighbouring
   * parameters share a type and a swap would still compile.
   */
  private ActivityFriendChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemFriendChatPlusActionBinding actionCamera,
      @NonNull ItemFriendChatPlusActionBinding actionFile,
      @NonNull ItemFriendChatPlusActionBinding actionImage,
      @NonNull ItemFriendChatPlusActionBinding actionLocation,
      @NonNull LinearLayout actionMultiDelete, @NonNull LinearLayout actionMultiDownload,
      @NonNull LinearLayout actionMultiFavorite, @NonNull LinearLayout actionMultiForward,
      @NonNull ItemFriendChatPlusActionBinding actionVideoCall,
      @NonNull ItemFriendChatPlusActionBinding actionVoiceCall,
      @NonNull LinearLayout aiDelegateBanner, @NonNull LinearLayout bottomArea,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnMore,
      @NonNull TextView btnMultiSelectCancel, @NonNull ImageView btnPlus,
      @NonNull ImageView btnPlusExpanded, @NonNull ImageView btnQuotePreviewDismiss,
      @NonNull ImageButton btnSend, @NonNull ImageButton btnSendExpanded,
      @NonNull ImageView btnVoice, @NonNull ImageView btnVoiceExpanded,
      @NonNull LinearLayout composerCard, @NonNull EditText etMessage,
      @NonNull LinearLayout expandedButtonsRow, @NonNull LinearLayout inlineRow,
      @NonNull ImageView ivAIDelegateBannerIcon, @NonNull LinearLayout multiSelectBar,
      @NonNull LinearLayout plusPanelContainer, @NonNull View quotePreviewAccent,
      @NonNull LinearLayout quotePreviewContainer, @NonNull RecyclerView rvTimeline,
      @NonNull FrameLayout topBar, @NonNull TextView tvAIDelegateBanner,
      @NonNull TextView tvQuotePreviewSender, @NonNull TextView tvQuotePreviewText,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionCamera = actionCamera;
    this.actionFile = actionFile;
    this.actionImage = actionImage;
    this.actionLocation = actionLocation;
    this.actionMultiDelete = actionMultiDelete;
    this.actionMultiDownload = actionMultiDownload;
    this.actionMultiFavorite = actionMultiFavorite;
    this.actionMultiForward = actionMultiForward;
    this.actionVideoCall = actionVideoCall;
    this.actionVoiceCall = actionVoiceCall;
    this.aiDelegateBanner = aiDelegateBanner;
    this.bottomArea = bottomArea;
    this.btnBack = btnBack;
    this.btnMore = btnMore;
    this.btnMultiSelectCancel = btnMultiSelectCancel;
    this.btnPlus = btnPlus;
    this.btnPlusExpanded = btnPlusExpanded;
    this.btnQuotePreviewDismiss = btnQuotePreviewDismiss;
    this.btnSend = btnSend;
    this.btnSendExpanded = btnSendExpanded;
    this.btnVoice = btnVoice;
    this.btnVoiceExpanded = btnVoiceExpanded;
    this.composerCard = composerCard;
    this.etMessage = etMessage;
    this.expandedButtonsRow = expandedButtonsRow;
    this.inlineRow = inlineRow;
    this.ivAIDelegateBannerIcon = ivAIDelegateBannerIcon;
    this.multiSelectBar = multiSelectBar;
    this.plusPanelContainer = plusPanelContainer;
    this.quotePreviewAccent = quotePreviewAccent;
    this.quotePreviewContainer = quotePreviewContainer;
    this.rvTimeline = rvTimeline;
    this.topBar = topBar;
    this.tvAIDelegateBanner = tvAIDelegateBanner;
    this.tvQuotePreviewSender = tvQuotePreviewSender;
    this.tvQuotePreviewText = tvQuotePreviewText;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the very view that was handed to bind, typed as ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ActivityFriendChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached, so the
    // caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can create fitting layout params, and attaching
    // always happens in the next step, which keeps the root from being added twice. If
    // attachToParent is true and parent is null, the call fails at addView.
    View root = inflater.inflate(R.layout.activity_friend_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws while the root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityFriendChatBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The labeled block lets every failed lookup jump to one shared exit with a single break, and
    // the only normal way out of the block is the return at its end.
    missingId: {
      id = R.id.actionCamera;
      // Included layouts are looked up as plain View first, since only the nested binding knows
      // their inner widgets.
      View actionCamera = ViewBindings.findChildViewById(rootView, id);
      if (actionCamera == null) {
        break missingId;
      }
      // The nested bind is called as soon as each include is found, before later ids are looked
      // up. An exception from it propagates directly and does not pass through this method's
      // missing-view message below.
      ItemFriendChatPlusActionBinding binding_actionCamera = ItemFriendChatPlusActionBinding.bind(actionCamera);

      id = R.id.actionFile;
      View actionFile = ViewBindings.findChildViewById(rootView, id);
      if (actionFile == null) {
        break missingId;
      }
      ItemFriendChatPlusActionBinding binding_actionFile = ItemFriendChatPlusActionBinding.bind(actionFile);

      id = R.id.actionImage;
      View actionImage = ViewBindings.findChildViewById(rootView, id);
      if (actionImage == null) {
        break missingId;
      }
      ItemFriendChatPlusActionBinding binding_actionImage = ItemFriendChatPlusActionBinding.bind(actionImage);

      id = R.id.actionLocation;
      View actionLocation = ViewBindings.findChildViewById(rootView, id);
      if (actionLocation == null) {
        break missingId;
      }
      ItemFriendChatPlusActionBinding binding_actionLocation = ItemFriendChatPlusActionBinding.bind(actionLocation);

      id = R.id.actionMultiDelete;
      // Plain widgets resolve directly to the field type. findChildViewById searches the
      // descendants of rootView, and a view of another class under this id raises
      // ClassCastException at this assignment instead of reaching the break.
      LinearLayout actionMultiDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionMultiDelete == null) {
        break missingId;
      }

      id = R.id.actionMultiDownload;
      LinearLayout actionMultiDownload = ViewBindings.findChildViewById(rootView, id);
      if (actionMultiDownload == null) {
        break missingId;
      }

      id = R.id.actionMultiFavorite;
      LinearLayout actionMultiFavorite = ViewBindings.findChildViewById(rootView, id);
      if (actionMultiFavorite == null) {
        break missingId;
      }

      id = R.id.actionMultiForward;
      LinearLayout actionMultiForward = ViewBindings.findChildViewById(rootView, id);
      if (actionMultiForward == null) {
        break missingId;
      }

      id = R.id.actionVideoCall;
      View actionVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (actionVideoCall == null) {
        break missingId;
      }
      ItemFriendChatPlusActionBinding binding_actionVideoCall = ItemFriendChatPlusActionBinding.bind(actionVideoCall);

      id = R.id.actionVoiceCall;
      View actionVoiceCall = ViewBindings.findChildViewById(rootView, id);
      if (actionVoiceCall == null) {
        break missingId;
      }
      ItemFriendChatPlusActionBinding binding_actionVoiceCall = ItemFriendChatPlusActionBinding.bind(actionVoiceCall);

      id = R.id.aiDelegateBanner;
      LinearLayout aiDelegateBanner = ViewBindings.findChildViewById(rootView, id);
      if (aiDelegateBanner == null) {
        break missingId;
      }

      // Container lookups follow the same rule as the widgets: each one is required, so this class
      // cannot bind a layout variant that lacks any of them.
      id = R.id.bottomArea;
      LinearLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnMultiSelectCancel;
      TextView btnMultiSelectCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnMultiSelectCancel == null) {
        break missingId;
      }

      id = R.id.btnPlus;
      ImageView btnPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus == null) {
        break missingId;
      }

      id = R.id.btnPlusExpanded;
      ImageView btnPlusExpanded = ViewBindings.findChildViewById(rootView, id);
      if (btnPlusExpanded == null) {
        break missingId;
      }

      id = R.id.btnQuotePreviewDismiss;
      ImageView btnQuotePreviewDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnQuotePreviewDismiss == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnSendExpanded;
      ImageButton btnSendExpanded = ViewBindings.findChildViewById(rootView, id);
      if (btnSendExpanded == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      ImageView btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.btnVoiceExpanded;
      ImageView btnVoiceExpanded = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceExpanded == null) {
        break missingId;
      }

      id = R.id.composerCard;
      LinearLayout composerCard = ViewBindings.findChildViewById(rootView, id);
      if (composerCard == null) {
        break missingId;
      }

      // etMessage is the only EditText, and it is resolved like any other required view; a layout
      // without this id stops bind with etMessage named in the message.
      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.expandedButtonsRow;
      LinearLayout expandedButtonsRow = ViewBindings.findChildViewById(rootView, id);
      if (expandedButtonsRow == null) {
        break missingId;
      }

      id = R.id.inlineRow;
      LinearLayout inlineRow = ViewBindings.findChildViewById(rootView, id);
      if (inlineRow == null) {
        break missingId;
      }

      id = R.id.ivAIDelegateBannerIcon;
      ImageView ivAIDelegateBannerIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAIDelegateBannerIcon == null) {
        break missingId;
      }

      id = R.id.multiSelectBar;
      LinearLayout multiSelectBar = ViewBindings.findChildViewById(rootView, id);
      if (multiSelectBar == null) {
        break missingId;
      }

      id = R.id.plusPanelContainer;
      LinearLayout plusPanelContainer = ViewBindings.findChildViewById(rootView, id);
      if (plusPanelContainer == null) {
        break missingId;
      }

      id = R.id.quotePreviewAccent;
      View quotePreviewAccent = ViewBindings.findChildViewById(rootView, id);
      if (quotePreviewAccent == null) {
        break missingId;
      }

      id = R.id.quotePreviewContainer;
      LinearLayout quotePreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (quotePreviewContainer == null) {
        break missingId;
      }

      id = R.id.rvTimeline;
      RecyclerView rvTimeline = ViewBindings.findChildViewById(rootView, id);
      if (rvTimeline == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvAIDelegateBanner;
      TextView tvAIDelegateBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvAIDelegateBanner == null) {
        break missingId;
      }

      id = R.id.tvQuotePreviewSender;
      TextView tvQuotePreviewSender = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotePreviewSender == null) {
        break missingId;
      }

      id = R.id.tvQuotePreviewText;
      TextView tvQuotePreviewText = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotePreviewText == null) {
        break missingId;
      }

      // tvTitle is the last lookup, so the constructor call below is reached only after all 37
      // lookups have succeeded.
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all lookups succeed, so a root of another type
      // fails here with ClassCastException. The binding_ variables, not the raw included views,
      // fill the six action parameters.
      return new ActivityFriendChatBinding((ConstraintLayout) rootView, binding_actionCamera,
          binding_actionFile, binding_actionImage, binding_actionLocation, actionMultiDelete,
          actionMultiDownload, actionMultiFavorite, actionMultiForward, binding_actionVideoCall,
          binding_actionVoiceCall, aiDelegateBanner, bottomArea, btnBack, btnMore,
          btnMultiSelectCancel, btnPlus, btnPlusExpanded, btnQuotePreviewDismiss, btnSend,
          btnSendExpanded, btnVoice, btnVoiceExpanded, composerCard, etMessage, expandedButtonsRow,
          inlineRow, ivAIDelegateBannerIcon, multiSelectBar, plusPanelContainer, quotePreviewAccent,
          quotePreviewContainer, rvTimeline, topBar, tvAIDelegateBanner, tvQuotePreviewSender,
          tvQuotePreviewText, tvTitle);
    }
    // Reached only through a break, with id still holding the first view that was not found. For
    // example, a layout without the send button reports "com.rennetro.app:id/btnSend".
    String missingId = rootView.getResources().getResourceName(id);
    // The fixed lookup order decides which id is named when several are absent: the first one in
    // that order, starting with actionCamera.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
