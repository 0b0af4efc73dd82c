/*
 * Binds the views of the activity_login_success_placeholder layout to typed final fields so
 * callers reach them without their own findViewById calls. Either inflate overload builds the view
 * tree from that layout and hands its root to bind, which can also take a tree inflated elsewhere.
 * bind looks up each of the 64 required ids under the root, stops at the first one that is absent
 * and throws a NullPointerException naming it. When every lookup succeeds, bind passes the root
 * and all found views to the private constructor, which only stores them. The fields are set once,
 * so they keep pointing at the views found at bind time.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

/**
 * Every public field here is non-null once an instance exists, because the only way to build one
 * is through bind, and bind calls the constructor only after each lookup has returned a view.
 * Fields, constructor parameters and bind's lookups all follow the same alphabetical order of the
 * layout ids.
 */
public final class ActivityLoginSuccessPlaceholderBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot. bind fills it with a cast of the view it was
   * given, so the layout's root element must be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the view found under R.id.aiAssistantContractReviewRow; this and every following field
   * take their name from the id they were looked up by, so renaming an id in the layout changes
   * the field name callers must use.
   */
  @NonNull
  public final LinearLayout aiAssistantContractReviewRow;

  @NonNull
  public final LinearLayout aiAssistantEditFileRow;

  @NonNull
  public final LinearLayout aiAssistantMeetingMinutesRow;

  @NonNull
  public final LinearLayout aiAssistantReminderRow;

  @NonNull
  public final LinearLayout aiAssistantTrainingAssistantRow;

  /**
   * Declared as FrameLayout; the field type must match the element type in the layout, because the
   * generic lookup in bind is cast to this type at the assignment and a mismatch throws
   * ClassCastException there.
   */
  @NonNull
  public final FrameLayout aiTopBar;

  @NonNull
  public final ImageButton btnInfoAdd;

  @NonNull
  public final ImageButton btnInfoSearch;

  @NonNull
  public final LinearLayout contactsIndexBar;

  @NonNull
  public final LinearLayout contactsPage;

  @NonNull
  public final LinearLayout contactsSearchContainer;

  @NonNull
  public final FrameLayout contactsTopBar;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final FrameLayout contentInsetHost;

  /**
   * The only EditText in the binding; it is bound like the others, and any text listener has to be
   * attached by the caller after bind returns.
   */
  @NonNull
  public final EditText etContactsSearch;

  @NonNull
  public final LinearLayout genericPlaceholder;

  @NonNull
  public final LinearLayout infoPage;

  @NonNull
  public final FrameLayout infoTabBadgeWrap;

  @NonNull
  public final LinearLayout itemProfileBilling;

  @NonNull
  public final LinearLayout itemProfileBusinessCard;

  @NonNull
  public final LinearLayout itemProfileFavorites;

  @NonNull
  public final LinearLayout itemProfileHelp;

  @NonNull
  public final LinearLayout itemProfileMyQr;

  @NonNull
  public final LinearLayout itemProfileSettings;

  @NonNull
  public final ImageView ivAiAssistantContractReview;

  @NonNull
  public final ImageView ivAiAssistantEditFile;

  @NonNull
  public final ImageView ivAiAssistantMeetingMinutes;

  @NonNull
  public final ImageView ivAiAssistantReminder;

  @NonNull
  public final ImageView ivAiAssistantTrainingAssistant;

  @NonNull
  public final ImageView ivContactsSearchIcon;

  /**
   * A Material ShapeableImageView rather than a plain ImageView, so this binding needs the
   * Material components library at compile time and the layout element must be of that class or a
   * subclass.
   */
  @NonNull
  public final ShapeableImageView ivProfileAvatar;

  @NonNull
  public final ImageView ivProfileBilling;

  @NonNull
  public final ImageView ivProfileBusinessCard;

  @NonNull
  public final ImageView ivProfileEdit;

  @NonNull
  public final ImageView ivProfileFavorites;

  @NonNull
  public final ImageView ivProfileHelp;

  @NonNull
  public final ImageView ivProfileMyQr;

  @NonNull
  public final ImageView ivProfileSettings;

  @NonNull
  public final ImageView ivTabAi;

  @NonNull
  public final ImageView ivTabContacts;

  @NonNull
  public final ImageView ivTabInfo;

  @NonNull
  public final ImageView ivTabProfile;

  @NonNull
  public final FrameLayout profileAvatarWrap;

  @NonNull
  public final LinearLayout profileMenuContainer;

  /**
   * Unlike the LinearLayout page containers above, this one is a ScrollView; code that treats the
   * page containers alike has to handle it by its own type.
   */
  @NonNull
  public final ScrollView profilePage;

  /**
   * A RecyclerView shows no rows until the caller sets a LayoutManager and an adapter on it; this
   * binding only finds the view and configures nothing.
   */
  @NonNull
  public final RecyclerView rvContactsList;

  /**
   * Same as the list above: found here, but any adapter, layout manager and empty-state handling
   * with the matching empty TextView are up to the caller.
   */
  @NonNull
  public final RecyclerView rvInfoList;

  @NonNull
  public final LinearLayout tabAi;

  @NonNull
  public final LinearLayout tabBarContainer;

  @NonNull
  public final LinearLayout tabContacts;

  /**
   * This tab is a FrameLayout while the other tab containers are LinearLayouts; the declared type
   * follows the layout element.
   */
  @NonNull
  public final FrameLayout tabInfo;

  @NonNull
  public final LinearLayout tabProfile;

  @NonNull
  public final TextView tvAiAssistantReminderBadge;

  @NonNull
  public final TextView tvAiTitle;

  @NonNull
  public final TextView tvContactsEmpty;

  @NonNull
  public final TextView tvContactsTitle;

  @NonNull
  public final TextView tvInfoEmpty;

  @NonNull
  public final TextView tvInfoTabBadge;

  @NonNull
  public final TextView tvProfileAvatarInitial;

  @NonNull
  public final TextView tvProfileName;

  @NonNull
  public final TextView tvTabAi;

  @NonNull
  public final TextView tvTabContacts;

  @NonNull
  public final TextView tvTabInfo;

  @NonNull
  public final TextView tvTabProfile;

  /**
   * Only bind calls this, so it does no checks and assumes every argument is non-null. Many
   * parameters share a type, such as the LinearLayout rows, so swapping two of them in the call
   * would still compile but would wire a field to the wrong view; the call in bind must keep
   * exactly this order.
   */
  private ActivityLoginSuccessPlaceholderBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout aiAssistantContractReviewRow,
      @NonNull LinearLayout aiAssistantEditFileRow,
      @NonNull LinearLayout aiAssistantMeetingMinutesRow,
      @NonNull LinearLayout aiAssistantReminderRow,
      @NonNull LinearLayout aiAssistantTrainingAssistantRow, @NonNull FrameLayout aiTopBar,
      @NonNull ImageButton btnInfoAdd, @NonNull ImageButton btnInfoSearch,
      @NonNull LinearLayout contactsIndexBar, @NonNull LinearLayout contactsPage,
      @NonNull LinearLayout contactsSearchContainer, @NonNull FrameLayout contactsTopBar,
      @NonNull FrameLayout contentContainer, @NonNull FrameLayout contentInsetHost,
      @NonNull EditText etContactsSearch, @NonNull LinearLayout genericPlaceholder,
      @NonNull LinearLayout infoPage, @NonNull FrameLayout infoTabBadgeWrap,
      @NonNull LinearLayout itemProfileBilling, @NonNull LinearLayout itemProfileBusinessCard,
      @NonNull LinearLayout itemProfileFavorites, @NonNull LinearLayout itemProfileHelp,
      @NonNull LinearLayout itemProfileMyQr, @NonNull LinearLayout itemProfileSettings,
      @NonNull ImageView ivAiAssistantContractReview, @NonNull ImageView ivAiAssistantEditFile,
      @NonNull ImageView ivAiAssistantMeetingMinutes, @NonNull ImageView ivAiAssistantReminder,
      @NonNull ImageView ivAiAssistantTrainingAssistant, @NonNull ImageView ivContactsSearchIcon,
      @NonNull ShapeableImageView ivProfileAvatar, @NonNull ImageView ivProfileBilling,
      @NonNull ImageView ivProfileBusinessCard, @NonNull ImageView ivProfileEdit,
      @NonNull ImageView ivProfileFavorites, @NonNull ImageView ivProfileHelp,
      @NonNull ImageView ivProfileMyQr, @NonNull ImageView ivProfileSettings,
      @NonNull ImageView ivTabAi, @NonNull ImageView ivTabContacts, @NonNull ImageView ivTabInfo,
      @NonNull ImageView ivTabProfile, @NonNull FrameLayout profileAvatarWrap,
      @NonNull LinearLayout profileMenuContainer, @NonNull ScrollView profilePage,
      @NonNull RecyclerView rvContactsList, @NonNull RecyclerView rvInfoList,
      @NonNull LinearLayout tabAi, @NonNull LinearLayout tabBarContainer,
      @NonNull LinearLayout tabContacts, @NonNull FrameLayout tabInfo,
      @NonNull LinearLayout tabProfile, @NonNull TextView tvAiAssistantReminderBadge,
      @NonNull TextView tvAiTitle, @NonNull TextView tvContactsEmpty,
      @NonNull TextView tvContactsTitle, @NonNull TextView tvInfoEmpty,
      @NonNull TextView tvInfoTabBadge, @NonNull TextView tvProfileAvatarInitial,
      @NonNull TextView tvProfileName, @NonNull TextView tvTabAi, @NonNull TextView tvTabContacts,
      @NonNull TextView tvTabInfo, @NonNull TextView tvTabProfile) {
    // Plain reference stores with no copying; the fields alias the live views in the inflated
    // tree, so changes made through a field show on screen.
    this.rootView = rootView;
    this.aiAssistantContractReviewRow = aiAssistantContractReviewRow;
    this.aiAssistantEditFileRow = aiAssistantEditFileRow;
    this.aiAssistantMeetingMinutesRow = aiAssistantMeetingMinutesRow;
    this.aiAssistantReminderRow = aiAssistantReminderRow;
    this.aiAssistantTrainingAssistantRow = aiAssistantTrainingAssistantRow;
    this.aiTopBar = aiTopBar;
    this.btnInfoAdd = btnInfoAdd;
    this.btnInfoSearch = btnInfoSearch;
    this.contactsIndexBar = contactsIndexBar;
    this.contactsPage = contactsPage;
    this.contactsSearchContainer = contactsSearchContainer;
    this.contactsTopBar = contactsTopBar;
    this.contentContainer = contentContainer;
    this.contentInsetHost = contentInsetHost;
    this.etContactsSearch = etContactsSearch;
    this.genericPlaceholder = genericPlaceholder;
    this.infoPage = infoPage;
    this.infoTabBadgeWrap = infoTabBadgeWrap;
    this.itemProfileBilling = itemProfileBilling;
    this.itemProfileBusinessCard = itemProfileBusinessCard;
    this.itemProfileFavorites = itemProfileFavorites;
    this.itemProfileHelp = itemProfileHelp;
    this.itemProfileMyQr = itemProfileMyQr;
    this.itemProfileSettings = itemProfileSettings;
    this.ivAiAssistantContractReview = ivAiAssistantContractReview;
    this.ivAiAssistantEditFile = ivAiAssistantEditFile;
    this.ivAiAssistantMeetingMinutes = ivAiAssistantMeetingMinutes;
    this.ivAiAssistantReminder = ivAiAssistantReminder;
    this.ivAiAssistantTrainingAssistant = ivAiAssistantTrainingAssistant;
    this.ivContactsSearchIcon = ivContactsSearchIcon;
    this.ivProfileAvatar = ivProfileAvatar;
    this.ivProfileBilling = ivProfileBilling;
    this.ivProfileBusinessCard = ivProfileBusinessCard;
    this.ivProfileEdit = ivProfileEdit;
    this.ivProfileFavorites = ivProfileFavorites;
    this.ivProfileHelp = ivProfileHelp;
    this.ivProfileMyQr = ivProfileMyQr;
    this.ivProfileSettings = ivProfileSettings;
    this.ivTabAi = ivTabAi;
    this.ivTabContacts = ivTabContacts;
    this.ivTabInfo = ivTabInfo;
    this.ivTabProfile = ivTabProfile;
    this.profileAvatarWrap = profileAvatarWrap;
    this.profileMenuContainer = profileMenuContainer;
    this.profilePage = profilePage;
    this.rvContactsList = rvContactsList;
    this.rvInfoList = rvInfoList;
    this.tabAi = tabAi;
    this.tabBarContainer = tabBarContainer;
    this.tabContacts = tabContacts;
    this.tabInfo = tabInfo;
    this.tabProfile = tabProfile;
    this.tvAiAssistantReminderBadge = tvAiAssistantReminderBadge;
    this.tvAiTitle = tvAiTitle;
    this.tvContactsEmpty = tvContactsEmpty;
    this.tvContactsTitle = tvContactsTitle;
    this.tvInfoEmpty = tvInfoEmpty;
    this.tvInfoTabBadge = tvInfoTabBadge;
    this.tvProfileAvatarInitial = tvProfileAvatarInitial;
    this.tvProfileName = tvProfileName;
    this.tvTabAi = tvTabAi;
    this.tvTabContacts = tvTabContacts;
    this.tvTabInfo = tvTabInfo;
    this.tvTabProfile = tvTabProfile;
  }

  /**
   * Required by ViewBinding; it returns the same root on every call, typed as ConstraintLayout
   * rather than View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the view to pass to setContentView or to add to a container when the binding was
    // built without attaching.
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no LayoutParams from a parent and
   * its layout_ attributes are not applied until something adds it to a container.
   */
  @NonNull
  public static ActivityLoginSuccessPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent is honoured by an explicit addView rather than by the inflater. When
   * attachToParent is true the parent must be non-null, since addView is called on it directly and
   * a null parent throws NullPointerException.
   */
  @NonNull
  public static ActivityLoginSuccessPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build LayoutParams for the root from its layout_
    // attributes, while false keeps the inflater from attaching it; attaching, if asked for,
    // happens only on the next line.
    View root = inflater.inflate(R.layout.activity_login_success_placeholder, parent, false);
    if (attachToParent) {
      // Adds the root, which already carries the LayoutParams built by the inflater, as the last
      // child of parent.
      parent.addView(root);
    }
    // bind works on the inflated root whether or not it was attached, because it searches only
    // under that root and not through the parent.
    return bind(root);
  }

  /**
   * Can bind a tree inflated by other means, such as a view found after setContentView; the view
   * passed in must be the layout's root, since the views are searched under it and it is cast to
   * ConstraintLayout at the end.
   */
  @NonNull
  public static ActivityLoginSuccessPlaceholderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // id is declared before the label so it survives a break out of the block and still holds the
    // lookup that failed; the block is left either by a break or by the return at its end.
    missingId: {
      // ViewBindings.findChildViewById looks under rootView and returns null when nothing with
      // this id is found. Setting id before each lookup is what lets the error path name the
      // failing view.
      id = R.id.aiAssistantContractReviewRow;
      LinearLayout aiAssistantContractReviewRow = ViewBindings.findChildViewById(rootView, id);
      // Each null check breaks at once, so later lookups are skipped and only the first missing id
      // is reported. For example, if both tabInfo and tvTabAi were absent, id would be
      // R.id.tabInfo at the break and the message would name tabInfo alone.
      if (aiAssistantContractReviewRow == null) {
        break missingId;
      }

      id = R.id.aiAssistantEditFileRow;
      LinearLayout aiAssistantEditFileRow = ViewBindings.findChildViewById(rootView, id);
      if (aiAssistantEditFileRow == null) {
        break missingId;
      }

      id = R.id.aiAssistantMeetingMinutesRow;
      LinearLayout aiAssistantMeetingMinutesRow = ViewBindings.findChildViewById(rootView, id);
      if (aiAssistantMeetingMinutesRow == null) {
        break missingId;
      }

      id = R.id.aiAssistantReminderRow;
      LinearLayout aiAssistantReminderRow = ViewBindings.findChildViewById(rootView, id);
      if (aiAssistantReminderRow == null) {
        break missingId;
      }

      id = R.id.aiAssistantTrainingAssistantRow;
      LinearLayout aiAssistantTrainingAssistantRow = ViewBindings.findChildViewById(rootView, id);
      if (aiAssistantTrainingAssistantRow == null) {
        break missingId;
      }

      id = R.id.aiTopBar;
      FrameLayout aiTopBar = ViewBindings.findChildViewById(rootView, id);
      if (aiTopBar == null) {
        break missingId;
      }

      id = R.id.btnInfoAdd;
      ImageButton btnInfoAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoAdd == null) {
        break missingId;
      }

      id = R.id.btnInfoSearch;
      ImageButton btnInfoSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnInfoSearch == null) {
        break missingId;
      }

      id = R.id.contactsIndexBar;
      LinearLayout contactsIndexBar = ViewBindings.findChildViewById(rootView, id);
      if (contactsIndexBar == null) {
        break missingId;
      }

      id = R.id.contactsPage;
      LinearLayout contactsPage = ViewBindings.findChildViewById(rootView, id);
      if (contactsPage == null) {
        break missingId;
      }

      id = R.id.contactsSearchContainer;
      LinearLayout contactsSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (contactsSearchContainer == null) {
        break missingId;
      }

      id = R.id.contactsTopBar;
      FrameLayout contactsTopBar = ViewBindings.findChildViewById(rootView, id);
      if (contactsTopBar == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.contentInsetHost;
      FrameLayout contentInsetHost = ViewBindings.findChildViewById(rootView, id);
      if (contentInsetHost == null) {
        break missingId;
      }

      id = R.id.etContactsSearch;
      EditText etContactsSearch = ViewBindings.findChildViewById(rootView, id);
      if (etContactsSearch == null) {
        break missingId;
      }

      id = R.id.genericPlaceholder;
      LinearLayout genericPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (genericPlaceholder == null) {
        break missingId;
      }

      id = R.id.infoPage;
      LinearLayout infoPage = ViewBindings.findChildViewById(rootView, id);
      if (infoPage == null) {
        break missingId;
      }

      id = R.id.infoTabBadgeWrap;
      FrameLayout infoTabBadgeWrap = ViewBindings.findChildViewById(rootView, id);
      if (infoTabBadgeWrap == null) {
        break missingId;
      }

      id = R.id.itemProfileBilling;
      LinearLayout itemProfileBilling = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileBilling == null) {
        break missingId;
      }

      id = R.id.itemProfileBusinessCard;
      LinearLayout itemProfileBusinessCard = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileBusinessCard == null) {
        break missingId;
      }

      id = R.id.itemProfileFavorites;
      LinearLayout itemProfileFavorites = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileFavorites == null) {
        break missingId;
      }

      id = R.id.itemProfileHelp;
      LinearLayout itemProfileHelp = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileHelp == null) {
        break missingId;
      }

      id = R.id.itemProfileMyQr;
      LinearLayout itemProfileMyQr = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileMyQr == null) {
        break missingId;
      }

      id = R.id.itemProfileSettings;
      LinearLayout itemProfileSettings = ViewBindings.findChildViewById(rootView, id);
      if (itemProfileSettings == null) {
        break missingId;
      }

      id = R.id.ivAiAssistantContractReview;
      ImageView ivAiAssistantContractReview = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAssistantContractReview == null) {
        break missingId;
      }

      id = R.id.ivAiAssistantEditFile;
      ImageView ivAiAssistantEditFile = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAssistantEditFile == null) {
        break missingId;
      }

      id = R.id.ivAiAssistantMeetingMinutes;
      ImageView ivAiAssistantMeetingMinutes = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAssistantMeetingMinutes == null) {
        break missingId;
      }

      id = R.id.ivAiAssistantReminder;
      ImageView ivAiAssistantReminder = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAssistantReminder == null) {
        break missingId;
      }

      id = R.id.ivAiAssistantTrainingAssistant;
      ImageView ivAiAssistantTrainingAssistant = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAssistantTrainingAssistant == null) {
        break missingId;
      }

      id = R.id.ivContactsSearchIcon;
      ImageView ivContactsSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivContactsSearchIcon == null) {
        break missingId;
      }

      id = R.id.ivProfileAvatar;
      // Assigning the generic result to ShapeableImageView casts it; if the layout had a plain
      // ImageView under this id, this line would throw ClassCastException rather than reach the
      // missing-view path.
      ShapeableImageView ivProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileAvatar == null) {
        break missingId;
      }

      id = R.id.ivProfileBilling;
      ImageView ivProfileBilling = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileBilling == null) {
        break missingId;
      }

      id = R.id.ivProfileBusinessCard;
      ImageView ivProfileBusinessCard = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileBusinessCard == null) {
        break missingId;
      }

      id = R.id.ivProfileEdit;
      ImageView ivProfileEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileEdit == null) {
        break missingId;
      }

      id = R.id.ivProfileFavorites;
      ImageView ivProfileFavorites = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileFavorites == null) {
        break missingId;
      }

      id = R.id.ivProfileHelp;
      ImageView ivProfileHelp = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileHelp == null) {
        break missingId;
      }

      id = R.id.ivProfileMyQr;
      ImageView ivProfileMyQr = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileMyQr == null) {
        break missingId;
      }

      id = R.id.ivProfileSettings;
      ImageView ivProfileSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileSettings == null) {
        break missingId;
      }

      id = R.id.ivTabAi;
      ImageView ivTabAi = ViewBindings.findChildViewById(rootView, id);
      if (ivTabAi == null) {
        break missingId;
      }

      id = R.id.ivTabContacts;
      ImageView ivTabContacts = ViewBindings.findChildViewById(rootView, id);
      if (ivTabContacts == null) {
        break missingId;
      }

      id = R.id.ivTabInfo;
      ImageView ivTabInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivTabInfo == null) {
        break missingId;
      }

      id = R.id.ivTabProfile;
      ImageView ivTabProfile = ViewBindings.findChildViewById(rootView, id);
      if (ivTabProfile == null) {
        break missingId;
      }

      id = R.id.profileAvatarWrap;
      FrameLayout profileAvatarWrap = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarWrap == null) {
        break missingId;
      }

      id = R.id.profileMenuContainer;
      LinearLayout profileMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileMenuContainer == null) {
        break missingId;
      }

      id = R.id.profilePage;
      // The lookup returns whatever view carries this id; the ScrollView declared here has to
      // match the layout's element for the assignment to succeed.
      ScrollView profilePage = ViewBindings.findChildViewById(rootView, id);
      if (profilePage == null) {
        break missingId;
      }

      id = R.id.rvContactsList;
      RecyclerView rvContactsList = ViewBindings.findChildViewById(rootView, id);
      if (rvContactsList == null) {
        break missingId;
      }

      id = R.id.rvInfoList;
      RecyclerView rvInfoList = ViewBindings.findChildViewById(rootView, id);
      if (rvInfoList == null) {
        break missingId;
      }

      id = R.id.tabAi;
      LinearLayout tabAi = ViewBindings.findChildViewById(rootView, id);
      if (tabAi == null) {
        break missingId;
      }

      id = R.id.tabBarContainer;
      LinearLayout tabBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabBarContainer == null) {
        break missingId;
      }

      id = R.id.tabContacts;
      LinearLayout tabContacts = ViewBindings.findChildViewById(rootView, id);
      if (tabContacts == null) {
        break missingId;
      }

      id = R.id.tabInfo;
      // Declared as FrameLayout to match the field; if the layout element were a LinearLayout like
      // the other tabs, the assignment would fail with ClassCastException.
      FrameLayout tabInfo = ViewBindings.findChildViewById(rootView, id);
      if (tabInfo == null) {
        break missingId;
      }

      id = R.id.tabProfile;
      LinearLayout tabProfile = ViewBindings.findChildViewById(rootView, id);
      if (tabProfile == null) {
        break missingId;
      }

      id = R.id.tvAiAssistantReminderBadge;
      TextView tvAiAssistantReminderBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAssistantReminderBadge == null) {
        break missingId;
      }

      id = R.id.tvAiTitle;
      TextView tvAiTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAiTitle == null) {
        break missingId;
      }

      id = R.id.tvContactsEmpty;
      TextView tvContactsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvContactsEmpty == null) {
        break missingId;
      }

      id = R.id.tvContactsTitle;
      TextView tvContactsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvContactsTitle == null) {
        break missingId;
      }

      id = R.id.tvInfoEmpty;
      TextView tvInfoEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoEmpty == null) {
        break missingId;
      }

      id = R.id.tvInfoTabBadge;
      TextView tvInfoTabBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoTabBadge == null) {
        break missingId;
      }

      id = R.id.tvProfileAvatarInitial;
      TextView tvProfileAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileAvatarInitial == null) {
        break missingId;
      }

      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      id = R.id.tvTabAi;
      TextView tvTabAi = ViewBindings.findChildViewById(rootView, id);
      if (tvTabAi == null) {
        break missingId;
      }

      id = R.id.tvTabContacts;
      TextView tvTabContacts = ViewBindings.findChildViewById(rootView, id);
      if (tvTabContacts == null) {
        break missingId;
      }

      id = R.id.tvTabInfo;
      TextView tvTabInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTabInfo == null) {
        break missingId;
      }

      id = R.id.tvTabProfile;
      // Last of the 64 lookups; only past this check is every local known to be non-null.
      TextView tvTabProfile = ViewBindings.findChildViewById(rootView, id);
      if (tvTabProfile == null) {
        break missingId;
      }

      // The cast of rootView happens only after all lookups have succeeded, so a root of the wrong
      // type throws ClassCastException here, while a missing view is always reported by the throw
      // below first.
      return new ActivityLoginSuccessPlaceholderBinding((ConstraintLayout) rootView,
          aiAssistantContractReviewRow, aiAssistantEditFileRow, aiAssistantMeetingMinutesRow,
          aiAssistantReminderRow, aiAssistantTrainingAssistantRow, aiTopBar, btnInfoAdd,
          btnInfoSearch, contactsIndexBar, contactsPage, contactsSearchContainer, contactsTopBar,
          contentContainer, contentInsetHost, etContactsSearch, genericPlaceholder, infoPage,
          infoTabBadgeWrap, itemProfileBilling, itemProfileBusinessCard, itemProfileFavorites,
          itemProfileHelp, itemProfileMyQr, itemProfileSettings, ivAiAssistantContractReview,
          ivAiAssistantEditFile, ivAiAssistantMeetingMinutes, ivAiAssistantReminder,
          ivAiAssistantTrainingAssistant, ivContactsSearchIcon, ivProfileAvatar, ivProfileBilling,
          ivProfileBusinessCard, ivProfileEdit, ivProfileFavorites, ivProfileHelp, ivProfileMyQr,
          ivProfileSettings, ivTabAi, ivTabContacts, ivTabInfo, ivTabProfile, profileAvatarWrap,
          profileMenuContainer, profilePage, rvContactsList, rvInfoList, tabAi, tabBarContainer,
          tabContacts, tabInfo, tabProfile, tvAiAssistantReminderBadge, tvAiTitle, tvContactsEmpty,
          tvContactsTitle, tvInfoEmpty, tvInfoTabBadge, tvProfileAvatarInitial, tvProfileName,
          tvTabAi, tvTabContacts, tvTabInfo, tvTabProfile);
    }
    // Reached only through a break, with id still holding the lookup that failed. getResourceName
    // gives the full "package:type/entry" form, for example "com.rennetro.app:id/tabInfo", so the
    // message names the exact view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never get a partially bound object and never
    // need a null check on the result. The local String may share the label's name because Java
    // keeps labels and variables in separate namespaces.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
