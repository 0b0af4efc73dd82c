/*
 * Binds the views of the activity_model_chat layout to typed fields, so callers reach each one
 * without doing their own lookups. Callers either inflate the layout through one of the two
 * inflate methods, both of which end in bind, or pass an already inflated view straight to bind.
 * bind looks up every required id under the root and wraps the four action children in their own
 * ItemFriendChatPlusActionBinding. It builds the object only once every view is found; otherwise
 * it throws, naming the first id it could not find. After construction the fields never change,
 * and getRoot returns the outer FrameLayout.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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

import com.google.android.material.materialswitch.MaterialSwitch;
import com.rennetro.app.R;

/**
 * Holds one final reference per required view, each set once by the private constructor, so an
 * instance always reflects the single view tree it was bound to and is never rebound.
 */
public final class ActivityModelChatBinding implements ViewBinding {
  /**
   * The outer view of the layout, kept private and exposed only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Not a view but a nested binding over the actionCamera child, made by passing that child to
   * ItemFriendChatPlusActionBinding.bind; the same holds for actionFile, actionImage and
   * actionVoice below.
   */
  @NonNull
  public final ItemFriendChatPlusActionBinding actionCamera;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionFile;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionImage;

  @NonNull
  public final ItemFriendChatPlusActionBinding actionVoice;

  @NonNull
  public final LinearLayout bottomArea;

  @NonNull
  public final ImageButton btnDrawer;

  @NonNull
  public final ImageButton btnDrawerBack;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnPlus;

  @NonNull
  public final ImageButton btnPlusExpanded;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final ImageButton btnSendExpanded;

  @NonNull
  public final LinearLayout cardNewChat;

  @NonNull
  public final LinearLayout composerCard;

  @NonNull
  public final FrameLayout composerInputContainer;

  @NonNull
  public final ConstraintLayout contentHost;

  @NonNull
  public final LinearLayout drawerContainer;

  @NonNull
  public final LinearLayout drawerSearchContainer;

  @NonNull
  public final EditText etComposer;

  @NonNull
  public final EditText etDrawerSearch;

  @NonNull
  public final LinearLayout expandedButtonsRow;

  @NonNull
  public final LinearLayout inlineRow;

  @NonNull
  public final ImageView ivWelcomeLogo;

  @NonNull
  public final LinearLayout pendingFileContainer;

  @NonNull
  public final HorizontalScrollView pendingFileScroll;

  @NonNull
  public final LinearLayout plusActionsRow;

  @NonNull
  public final LinearLayout plusPanelContainer;

  @NonNull
  public final FrameLayout plusSwitchContainer;

  @NonNull
  public final LinearLayout rowPrivateKbSwitch;

  @NonNull
  public final LinearLayout rowWebSearchSwitch;

  @NonNull
  public final RecyclerView rvDrawerHistory;

  @NonNull
  public final RecyclerView rvMessages;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View scrim;

  @NonNull
  public final MaterialSwitch switchPrivateKb;

  @NonNull
  public final MaterialSwitch switchWebSearch;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvCollapsedComposer;

  @NonNull
  public final TextView tvDrawerEmpty;

  @NonNull
  public final TextView tvDrawerHistoryTitle;

  @NonNull
  public final TextView tvPrivateKbLabel;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWebSearchLabel;

  @NonNull
  public final TextView tvWelcomeDisclaimer;

  @NonNull
  public final TextView tvWelcomeGreeting;

  @NonNull
  public final LinearLayout welcomeOverlay;

  /**
   * Private, so instances only come from bind, which checks each argument for null first; the
   * constructor stores the references without checks. Adding a view means adding a field, a
   * parameter, a lookup in bind and an argument at bind's call, all kept in the same position.
   * Many parameters share a type, so a swapped pair would still compile.
   */
  private ActivityModelChatBinding(@NonNull FrameLayout rootView,
      @NonNull ItemFriendChatPlusActionBinding actionCamera,
      @NonNull ItemFriendChatPlusActionBinding actionFile,
      @NonNull ItemFriendChatPlusActionBinding actionImage,
      @NonNull ItemFriendChatPlusActionBinding actionVoice, @NonNull LinearLayout bottomArea,
      @NonNull ImageButton btnDrawer, @NonNull ImageButton btnDrawerBack,
      @NonNull ImageButton btnMore, @NonNull ImageButton btnPlus,
      @NonNull ImageButton btnPlusExpanded, @NonNull ImageButton btnSend,
      @NonNull ImageButton btnSendExpanded, @NonNull LinearLayout cardNewChat,
      @NonNull LinearLayout composerCard, @NonNull FrameLayout composerInputContainer,
      @NonNull ConstraintLayout contentHost, @NonNull LinearLayout drawerContainer,
      @NonNull LinearLayout drawerSearchContainer, @NonNull EditText etComposer,
      @NonNull EditText etDrawerSearch, @NonNull LinearLayout expandedButtonsRow,
      @NonNull LinearLayout inlineRow, @NonNull ImageView ivWelcomeLogo,
      @NonNull LinearLayout pendingFileContainer,
      @NonNull HorizontalScrollView pendingFileScroll, @NonNull LinearLayout plusActionsRow,
      @NonNull LinearLayout plusPanelContainer, @NonNull FrameLayout plusSwitchContainer,
      @NonNull LinearLayout rowPrivateKbSwitch, @NonNull LinearLayout rowWebSearchSwitch,
      @NonNull RecyclerView rvDrawerHistory, @NonNull RecyclerView rvMessages, @NonNull View scrim,
      @NonNull MaterialSwitch switchPrivateKb, @NonNull MaterialSwitch switchWebSearch,
      @NonNull FrameLayout topBar, @NonNull TextView tvCollapsedComposer,
      @NonNull TextView tvDrawerEmpty, @NonNull TextView tvDrawerHistoryTitle,
      @NonNull TextView tvPrivateKbLabel, @NonNull TextView tvTitle,
      @NonNull TextView tvWebSearchLabel, @NonNull TextView tvWelcomeDisclaimer,
      @NonNull TextView tvWelcomeGreeting, @NonNull LinearLayout welcomeOverlay) {
    this.rootView = rootView;
    this.actionCamera = actionCamera;
    this.actionFile = actionFile;
    this.actionImage = actionImage;
    this.actionVoice = actionVoice;
    this.bottomArea = bottomArea;
    this.btnDrawer = btnDrawer;
    this.btnDrawerBack = btnDrawerBack;
    this.btnMore = btnMore;
    this.btnPlus = btnPlus;
    this.btnPlusExpanded = btnPlusExpanded;
    this.btnSend = btnSend;
    this.btnSendExpanded = btnSendExpanded;
    this.cardNewChat = cardNewChat;
    this.composerCard = composerCard;
    this.composerInputContainer = composerInputContainer;
    this.contentHost = contentHost;
    this.drawerContainer = drawerContainer;
    this.drawerSearchContainer = drawerSearchContainer;
    this.etComposer = etComposer;
    this.etDrawerSearch = etDrawerSearch;
    this.expandedButtonsRow = expandedButtonsRow;
    this.inlineRow = inlineRow;
    this.ivWelcomeLogo = ivWelcomeLogo;
    this.pendingFileContainer = pendingFileContainer;
    this.pendingFileScroll = pendingFileScroll;
    this.plusActionsRow = plusActionsRow;
    this.plusPanelContainer = plusPanelContainer;
    this.plusSwitchContainer = plusSwitchContainer;
    this.rowPrivateKbSwitch = rowPrivateKbSwitch;
    this.rowWebSearchSwitch = rowWebSearchSwitch;
    this.rvDrawerHistory = rvDrawerHistory;
    this.rvMessages = rvMessages;
    this.scrim = scrim;
    this.switchPrivateKb = switchPrivateKb;
    this.switchWebSearch = switchWebSearch;
    this.topBar = topBar;
    this.tvCollapsedComposer = tvCollapsedComposer;
    this.tvDrawerEmpty = tvDrawerEmpty;
    this.tvDrawerHistoryTitle = tvDrawerHistoryTitle;
    this.tvPrivateKbLabel = tvPrivateKbLabel;
    this.tvTitle = tvTitle;
    this.tvWebSearchLabel = tvWebSearchLabel;
    this.tvWelcomeDisclaimer = tvWelcomeDisclaimer;
    this.tvWelcomeGreeting = tvWelcomeGreeting;
    this.welcomeOverlay = welcomeOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The return type is narrowed from View to FrameLayout, which Java's covariant return allows
    // for the ViewBinding method, so callers get the concrete layout without casting.
    return rootView;
  }

  @NonNull
  public static ActivityModelChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach. With no parent the inflater has nothing to build layout
    // params from, so the root's own layout attributes are not turned into params here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModelChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching. The parent still supplies layout
    // params, and the returned view is the layout root itself. Inflating with true would instead
    // return the parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_model_chat, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly; a null parent here throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a lookup fails and bind throws, the inflated root has
    // already been added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityModelChatBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // The block ends in a return, so the code after it runs only on a break. Because id is
    // assigned before each search, it still holds the failing id at that point. Lookups run in the
    // order written, so when several views are missing only the first in that order is reported.
    missingId: {
      // findChildViewById searches the children of rootView, not rootView itself, so an id on the
      // root view would not match. If rootView is not a ViewGroup every search returns null, and
      // bind throws on this first id.
      id = R.id.actionCamera;
      View actionCamera = ViewBindings.findChildViewById(rootView, id);
      if (actionCamera == null) {
        break missingId;
      }
      // Each action view is handed to ItemFriendChatPlusActionBinding.bind as soon as it is found,
      // so its inner views are resolved before this layout's remaining ids are looked up; only the
      // resulting binding, not the raw view, is kept.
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

      id = R.id.actionVoice;
      View actionVoice = ViewBindings.findChildViewById(rootView, id);
      if (actionVoice == null) {
        break missingId;
      }
      // The four action bindings are the only nested bindings here; every lookup after this one
      // keeps the found view itself.
      ItemFriendChatPlusActionBinding binding_actionVoice = ItemFriendChatPlusActionBinding.bind(actionVoice);

      id = R.id.bottomArea;
      // The generic lookup returns whatever type the variable asks for without checking it. A view
      // of another class under this id therefore fails with ClassCastException at this assignment,
      // not with the missing-view message.
      LinearLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.btnDrawer;
      ImageButton btnDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawer == null) {
        break missingId;
      }

      id = R.id.btnDrawerBack;
      ImageButton btnDrawerBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawerBack == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnPlus;
      ImageButton btnPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus == null) {
        break missingId;
      }

      id = R.id.btnPlusExpanded;
      ImageButton btnPlusExpanded = ViewBindings.findChildViewById(rootView, id);
      if (btnPlusExpanded == null) {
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

      id = R.id.cardNewChat;
      LinearLayout cardNewChat = ViewBindings.findChildViewById(rootView, id);
      if (cardNewChat == null) {
        break missingId;
      }

      id = R.id.composerCard;
      LinearLayout composerCard = ViewBindings.findChildViewById(rootView, id);
      if (composerCard == null) {
        break missingId;
      }

      id = R.id.composerInputContainer;
      FrameLayout composerInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (composerInputContainer == null) {
        break missingId;
      }

      id = R.id.contentHost;
      ConstraintLayout contentHost = ViewBindings.findChildViewById(rootView, id);
      if (contentHost == null) {
        break missingId;
      }

      id = R.id.drawerContainer;
      LinearLayout drawerContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerContainer == null) {
        break missingId;
      }

      id = R.id.drawerSearchContainer;
      LinearLayout drawerSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerSearchContainer == null) {
        break missingId;
      }

      id = R.id.etComposer;
      EditText etComposer = ViewBindings.findChildViewById(rootView, id);
      if (etComposer == null) {
        break missingId;
      }

      id = R.id.etDrawerSearch;
      EditText etDrawerSearch = ViewBindings.findChildViewById(rootView, id);
      if (etDrawerSearch == null) {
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

      id = R.id.ivWelcomeLogo;
      ImageView ivWelcomeLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivWelcomeLogo == null) {
        break missingId;
      }

      id = R.id.pendingFileContainer;
      LinearLayout pendingFileContainer = ViewBindings.findChildViewById(rootView, id);
      if (pendingFileContainer == null) {
        break missingId;
      }

      id = R.id.pendingFileScroll;
      HorizontalScrollView pendingFileScroll = ViewBindings.findChildViewById(rootView, id);
      if (pendingFileScroll == null) {
        break missingId;
      }

      id = R.id.plusActionsRow;
      LinearLayout plusActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (plusActionsRow == null) {
        break missingId;
      }

      id = R.id.plusPanelContainer;
      LinearLayout plusPanelContainer = ViewBindings.findChildViewById(rootView, id);
      if (plusPanelContainer == null) {
        break missingId;
      }

      id = R.id.plusSwitchContainer;
      FrameLayout plusSwitchContainer = ViewBindings.findChildViewById(rootView, id);
      if (plusSwitchContainer == null) {
        break missingId;
      }

      id = R.id.rowPrivateKbSwitch;
      LinearLayout rowPrivateKbSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivateKbSwitch == null) {
        break missingId;
      }

      id = R.id.rowWebSearchSwitch;
      LinearLayout rowWebSearchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rowWebSearchSwitch == null) {
        break missingId;
      }

      id = R.id.rvDrawerHistory;
      RecyclerView rvDrawerHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvDrawerHistory == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.scrim;
      // Requested as plain View, so a view of any class under this id passes the lookup.
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      id = R.id.switchPrivateKb;
      // MaterialSwitch comes from the Material Components library, so the view under this id must
      // be a MaterialSwitch or a subclass for the assignment to succeed.
      MaterialSwitch switchPrivateKb = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivateKb == null) {
        break missingId;
      }

      id = R.id.switchWebSearch;
      MaterialSwitch switchWebSearch = ViewBindings.findChildViewById(rootView, id);
      if (switchWebSearch == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvCollapsedComposer;
      TextView tvCollapsedComposer = ViewBindings.findChildViewById(rootView, id);
      if (tvCollapsedComposer == null) {
        break missingId;
      }

      id = R.id.tvDrawerEmpty;
      TextView tvDrawerEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerEmpty == null) {
        break missingId;
      }

      id = R.id.tvDrawerHistoryTitle;
      TextView tvDrawerHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerHistoryTitle == null) {
        break missingId;
      }

      id = R.id.tvPrivateKbLabel;
      TextView tvPrivateKbLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivateKbLabel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWebSearchLabel;
      TextView tvWebSearchLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvWebSearchLabel == null) {
        break missingId;
      }

      id = R.id.tvWelcomeDisclaimer;
      TextView tvWelcomeDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcomeDisclaimer == null) {
        break missingId;
      }

      id = R.id.tvWelcomeGreeting;
      TextView tvWelcomeGreeting = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcomeGreeting == null) {
        break missingId;
      }

      id = R.id.welcomeOverlay;
      LinearLayout welcomeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (welcomeOverlay == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast requires the layout's outer element to
      // be a FrameLayout; a root of another class throws ClassCastException here, after all ids
      // were found.
      return new ActivityModelChatBinding((FrameLayout) rootView, binding_actionCamera,
          binding_actionFile, binding_actionImage, binding_actionVoice, bottomArea, btnDrawer,
          btnDrawerBack, btnMore, btnPlus, btnPlusExpanded, btnSend, btnSendExpanded, cardNewChat,
          composerCard, composerInputContainer, contentHost, drawerContainer, drawerSearchContainer,
          etComposer, etDrawerSearch, expandedButtonsRow, inlineRow, ivWelcomeLogo,
          pendingFileContainer, pendingFileScroll, plusActionsRow, plusPanelContainer,
          plusSwitchContainer, rowPrivateKbSwitch, rowWebSearchSwitch, rvDrawerHistory, rvMessages,
          scrim, switchPrivateKb, switchWebSearch, topBar, tvCollapsedComposer, tvDrawerEmpty,
          tvDrawerHistoryTitle, tvPrivateKbLabel, tvTitle, tvWebSearchLabel, tvWelcomeDisclaimer,
          tvWelcomeGreeting, welcomeOverlay);
    }
    // getResourceName gives package:type/entry. A missing send button would therefore read
    // "Missing required view with ID: com.rennetro.app:id/btnSend".
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as NullPointerException, so a caller can't tell it apart by type from
    // other null errors; only the message names the absent view. Nothing is returned on this path,
    // so bind never yields a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
