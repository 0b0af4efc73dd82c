/*
 * Wraps the meeting-detail screen's view tree, built from R.layout.activity_meeting_detail, in one
 * object whose final fields point straight at each named child view. Callers either call inflate,
 * which inflates the layout and hands the result to bind, or call bind on a tree they already
 * hold. bind looks up every required child by resource id in a fixed order. It stops at the first
 * id it cannot find and throws with that id's resource name; otherwise it passes every view to the
 * private constructor. Once built, the object holds no logic of its own, and callers simply read
 * its fields and getRoot.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;
import com.rennetro.app.ui.assistant.MeetingFloatingRecorderView;
import com.rennetro.app.ui.assistant.MinutesEditText;
import com.rennetro.app.ui.assistant.MinutesScrollView;

/**
 * Implements ViewBinding so code that handles any binding can reach the root through getRoot. The
 * constructor is private, so instances only come from bind, directly or via inflate. bind calls
 * the constructor only after every lookup has returned a view, which is what the NonNull marks on
 * the fields rely on.
 */
public final class ActivityMeetingDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. It is the same object as the public root field,
   * since bind passes the one rootView to both.
   */
  @NonNull
  private final android.widget.FrameLayout rootView;

  /**
   * Each public view field is assigned once in the constructor and never reassigned. A reference
   * read from here therefore stays tied to the tree this binding was built from, and a newly
   * inflated tree needs a new binding.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnMinutesBody;

  @NonNull
  public final AppCompatImageView btnMinutesBold;

  @NonNull
  public final TextView btnMinutesExport;

  @NonNull
  public final TextView btnMinutesForward;

  @NonNull
  public final TextView btnMinutesH1;

  @NonNull
  public final TextView btnMinutesH2;

  @NonNull
  public final AppCompatImageView btnMinutesList;

  @NonNull
  public final TextView btnMinutesRefresh;

  @NonNull
  public final AppCompatImageView btnMinutesTodo;

  @NonNull
  public final AppCompatImageView btnNoteBold;

  @NonNull
  public final AppCompatImageView btnNoteChecklist;

  @NonNull
  public final AppCompatImageView btnNoteItalic;

  @NonNull
  public final AppCompatImageView btnNoteList;

  @NonNull
  public final AppCompatImageView btnPlayPause;

  @NonNull
  public final TextView btnStop;

  @NonNull
  public final TextView btnTasksAdd;

  @NonNull
  public final TextView btnTasksRefresh;

  @NonNull
  public final TextView btnTranscribe;

  @NonNull
  public final TextView btnTranscriptExport;

  @NonNull
  public final TextView btnTranscriptForward;

  @NonNull
  public final LinearLayout contentCard;

  /**
   * Typed as the app's own MinutesEditText rather than a platform edit text. The layout must put
   * that class, or a subclass, under this id, or bind fails while assigning the lookup result.
   */
  @NonNull
  public final MinutesEditText editMinutes;

  @NonNull
  public final AppCompatEditText editNote;

  @NonNull
  public final View indicator;

  @NonNull
  public final AppCompatImageView ivMinutesEmpty;

  @NonNull
  public final AppCompatImageView ivTasksEmpty;

  @NonNull
  public final AppCompatImageView ivTranscriptEmpty;

  @NonNull
  public final LinearLayout linkInfoRow;

  @NonNull
  public final LinearLayout minutesCard;

  @NonNull
  public final FrameLayout minutesContentContainer;

  @NonNull
  public final LinearLayout minutesEmptyView;

  @NonNull
  public final LinearLayout minutesHeaderBar;

  @NonNull
  public final MinutesScrollView minutesScrollView;

  @NonNull
  public final LinearLayout minutesToolStack;

  @NonNull
  public final LinearLayout noteGroup;

  /**
   * Shares the MinutesScrollView class with minutesScrollView, so both scroll areas are bound as
   * that same custom type.
   */
  @NonNull
  public final MinutesScrollView noteScrollView;

  @NonNull
  public final LinearLayout noteToolStack;

  @NonNull
  public final LinearLayout noteToolbar;

  @NonNull
  public final MeetingFloatingRecorderView overlayWidget;

  @NonNull
  public final LinearLayout playerPill;

  @NonNull
  public final FrameLayout playerProgress;

  @NonNull
  public final View playerProgressFill;

  /**
   * Same object as the private rootView, exposed publicly and typed as FrameLayout. bind gets it
   * by casting the passed view, not by an id lookup, so it is the only field with no missing-view
   * check.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final RecyclerView rvTasks;

  @NonNull
  public final RecyclerView rvTranscript;

  @NonNull
  public final LinearLayout statusBadge;

  @NonNull
  public final View statusDot;

  @NonNull
  public final FrameLayout tabBarStrip;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final TextView tabMinutes;

  @NonNull
  public final TextView tabNote;

  @NonNull
  public final TextView tabTasks;

  @NonNull
  public final TextView tabTranscript;

  @NonNull
  public final LinearLayout tasksEmptyView;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final LinearLayout transcriptCard;

  @NonNull
  public final LinearLayout transcriptEmptyView;

  @NonNull
  public final LinearLayout transcriptHeaderBar;

  @NonNull
  public final TextView tvCardCount;

  @NonNull
  public final TextView tvCardTitle;

  @NonNull
  public final TextView tvLinkHost;

  @NonNull
  public final TextView tvMinutesEmptySubtitle;

  @NonNull
  public final TextView tvMinutesEmptyTitle;

  @NonNull
  public final TextView tvMinutesPlaceholder;

  @NonNull
  public final TextView tvMinutesStatus;

  @NonNull
  public final TextView tvNotePlaceholder;

  @NonNull
  public final TextView tvNoteStatus;

  @NonNull
  public final TextView tvPlayerTime;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTasksEmptySubtitle;

  @NonNull
  public final TextView tvTasksEmptyTitle;

  @NonNull
  public final TextView tvTranscriptCount;

  @NonNull
  public final TextView tvTranscriptEmptySubtitle;

  @NonNull
  public final TextView tvTranscriptEmptyTitle;

  @NonNull
  public final TextView tvTranscriptTitle;

  /**
   * Only stores its arguments. The parameter order must match the argument order of bind's final
   * call exactly. Many parameters share a type (TextView, LinearLayout, AppCompatImageView), so
   * swapping two of them would still compile but leave each field pointing at the other's view.
   */
  private ActivityMeetingDetailBinding(@NonNull android.widget.FrameLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnMinutesBody,
      @NonNull AppCompatImageView btnMinutesBold, @NonNull TextView btnMinutesExport,
      @NonNull TextView btnMinutesForward, @NonNull TextView btnMinutesH1,
      @NonNull TextView btnMinutesH2, @NonNull AppCompatImageView btnMinutesList,
      @NonNull TextView btnMinutesRefresh, @NonNull AppCompatImageView btnMinutesTodo,
      @NonNull AppCompatImageView btnNoteBold, @NonNull AppCompatImageView btnNoteChecklist,
      @NonNull AppCompatImageView btnNoteItalic, @NonNull AppCompatImageView btnNoteList,
      @NonNull AppCompatImageView btnPlayPause, @NonNull TextView btnStop,
      @NonNull TextView btnTasksAdd, @NonNull TextView btnTasksRefresh,
      @NonNull TextView btnTranscribe, @NonNull TextView btnTranscriptExport,
      @NonNull TextView btnTranscriptForward, @NonNull LinearLayout contentCard,
      @NonNull MinutesEditText editMinutes, @NonNull AppCompatEditText editNote,
      @NonNull View indicator, @NonNull AppCompatImageView ivMinutesEmpty,
      @NonNull AppCompatImageView ivTasksEmpty, @NonNull AppCompatImageView ivTranscriptEmpty,
      @NonNull LinearLayout linkInfoRow, @NonNull LinearLayout minutesCard,
      @NonNull FrameLayout minutesContentContainer, @NonNull LinearLayout minutesEmptyView,
      @NonNull LinearLayout minutesHeaderBar, @NonNull MinutesScrollView minutesScrollView,
      @NonNull LinearLayout minutesToolStack, @NonNull LinearLayout noteGroup,
      @NonNull MinutesScrollView noteScrollView, @NonNull LinearLayout noteToolStack,
      @NonNull LinearLayout noteToolbar, @NonNull MeetingFloatingRecorderView overlayWidget,
      @NonNull LinearLayout playerPill, @NonNull FrameLayout playerProgress,
      @NonNull View playerProgressFill, @NonNull FrameLayout root, @NonNull RecyclerView rvTasks,
      @NonNull RecyclerView rvTranscript, @NonNull LinearLayout statusBadge,
      @NonNull View statusDot, @NonNull FrameLayout tabBarStrip,
      @NonNull LinearLayout tabContainer, @NonNull TextView tabMinutes, @NonNull TextView tabNote,
      @NonNull TextView tabTasks, @NonNull TextView tabTranscript,
      @NonNull LinearLayout tasksEmptyView, @NonNull FrameLayout topBar,
      @NonNull LinearLayout transcriptCard, @NonNull LinearLayout transcriptEmptyView,
      @NonNull LinearLayout transcriptHeaderBar, @NonNull TextView tvCardCount,
      @NonNull TextView tvCardTitle, @NonNull TextView tvLinkHost,
      @NonNull TextView tvMinutesEmptySubtitle, @NonNull TextView tvMinutesEmptyTitle,
      @NonNull TextView tvMinutesPlaceholder, @NonNull TextView tvMinutesStatus,
      @NonNull TextView tvNotePlaceholder, @NonNull TextView tvNoteStatus,
      @NonNull TextView tvPlayerTime, @NonNull TextView tvStatus,
      @NonNull TextView tvTasksEmptySubtitle, @NonNull TextView tvTasksEmptyTitle,
      @NonNull TextView tvTranscriptCount, @NonNull TextView tvTranscriptEmptySubtitle,
      @NonNull TextView tvTranscriptEmptyTitle, @NonNull TextView tvTranscriptTitle) {
    // rootView and root receive the same reference, because bind passes the one cast view in both
    // positions.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMinutesBody = btnMinutesBody;
    this.btnMinutesBold = btnMinutesBold;
    this.btnMinutesExport = btnMinutesExport;
    this.btnMinutesForward = btnMinutesForward;
    this.btnMinutesH1 = btnMinutesH1;
    this.btnMinutesH2 = btnMinutesH2;
    this.btnMinutesList = btnMinutesList;
    this.btnMinutesRefresh = btnMinutesRefresh;
    this.btnMinutesTodo = btnMinutesTodo;
    this.btnNoteBold = btnNoteBold;
    this.btnNoteChecklist = btnNoteChecklist;
    this.btnNoteItalic = btnNoteItalic;
    this.btnNoteList = btnNoteList;
    this.btnPlayPause = btnPlayPause;
    this.btnStop = btnStop;
    this.btnTasksAdd = btnTasksAdd;
    this.btnTasksRefresh = btnTasksRefresh;
    this.btnTranscribe = btnTranscribe;
    this.btnTranscriptExport = btnTranscriptExport;
    this.btnTranscriptForward = btnTranscriptForward;
    this.contentCard = contentCard;
    this.editMinutes = editMinutes;
    this.editNote = editNote;
    this.indicator = indicator;
    this.ivMinutesEmpty = ivMinutesEmpty;
    this.ivTasksEmpty = ivTasksEmpty;
    this.ivTranscriptEmpty = ivTranscriptEmpty;
    this.linkInfoRow = linkInfoRow;
    this.minutesCard = minutesCard;
    this.minutesContentContainer = minutesContentContainer;
    this.minutesEmptyView = minutesEmptyView;
    this.minutesHeaderBar = minutesHeaderBar;
    this.minutesScrollView = minutesScrollView;
    this.minutesToolStack = minutesToolStack;
    this.noteGroup = noteGroup;
    this.noteScrollView = noteScrollView;
    this.noteToolStack = noteToolStack;
    this.noteToolbar = noteToolbar;
    this.overlayWidget = overlayWidget;
    this.playerPill = playerPill;
    this.playerProgress = playerProgress;
    this.playerProgressFill = playerProgressFill;
    this.root = root;
    this.rvTasks = rvTasks;
    this.rvTranscript = rvTranscript;
    this.statusBadge = statusBadge;
    this.statusDot = statusDot;
    this.tabBarStrip = tabBarStrip;
    this.tabContainer = tabContainer;
    this.tabMinutes = tabMinutes;
    this.tabNote = tabNote;
    this.tabTasks = tabTasks;
    this.tabTranscript = tabTranscript;
    this.tasksEmptyView = tasksEmptyView;
    this.topBar = topBar;
    this.transcriptCard = transcriptCard;
    this.transcriptEmptyView = transcriptEmptyView;
    this.transcriptHeaderBar = transcriptHeaderBar;
    this.tvCardCount = tvCardCount;
    this.tvCardTitle = tvCardTitle;
    this.tvLinkHost = tvLinkHost;
    this.tvMinutesEmptySubtitle = tvMinutesEmptySubtitle;
    this.tvMinutesEmptyTitle = tvMinutesEmptyTitle;
    this.tvMinutesPlaceholder = tvMinutesPlaceholder;
    this.tvMinutesStatus = tvMinutesStatus;
    this.tvNotePlaceholder = tvNotePlaceholder;
    this.tvNoteStatus = tvNoteStatus;
    this.tvPlayerTime = tvPlayerTime;
    this.tvStatus = tvStatus;
    this.tvTasksEmptySubtitle = tvTasksEmptySubtitle;
    this.tvTasksEmptyTitle = tvTasksEmptyTitle;
    this.tvTranscriptCount = tvTranscriptCount;
    this.tvTranscriptEmptySubtitle = tvTranscriptEmptySubtitle;
    this.tvTranscriptEmptyTitle = tvTranscriptEmptyTitle;
    this.tvTranscriptTitle = tvTranscriptTitle;
  }

  /**
   * Satisfies ViewBinding and narrows the return type from View to FrameLayout. It returns exactly
   * the view that bind was given, not a parent it may have been added to.
   */
  @Override
  @NonNull
  public android.widget.FrameLayout getRoot() {
    // Returns the stored field, so repeated calls give the same instance for the life of this
    // binding.
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attach. The returned root
   * therefore gets no layout params from a parent, and the caller must place it somewhere itself.
   */
  @NonNull
  public static ActivityMeetingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, attachToParent must stay false, which this call guarantees.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and then binds it. When attachToParent is true, parent must be non-null,
   * because addView is called on it directly. With a null parent and false, this behaves like the
   * one-argument form.
   */
  @NonNull
  public static ActivityMeetingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when the caller asks to attach. With true,
    // LayoutInflater would return the parent rather than the inflated view, and bind needs the
    // layout's own root. Passing parent still lets the inflater build layout params suited to that
    // parent's type.
    View root = inflater.inflate(R.layout.activity_meeting_detail, parent, false);
    // Adding the view by hand after inflation attaches it just as the caller asked, while root
    // keeps pointing at the inflated view.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach. If a required view is missing, the tree has already been added
    // to parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Builds a binding from a view tree whose root is a FrameLayout containing every required id.
   * Lookups run in field order, and the first id that yields no view ends the search; the method
   * then throws instead of returning a partial binding. For example, if btnBack and btnMinutesBody
   * are found but btnMinutesBold is not, id holds R.id.btnMinutesBold at the break, and the
   * exception message ends with that id's entry name.
   */
  @NonNull
  public static ActivityMeetingDetailBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. It is assigned before each lookup so that, after a
    // break, it names exactly the missing view. Every path from the labeled block to the code
    // below passes through an assignment, which meets Java's definite-assignment rule for its use
    // there without an initializer.
    int id;
    // The labeled block is a single exit for every failed lookup. break missingId skips the
    // remaining lookups and the return, landing on the error path after the block. The label
    // shares its name with the String local declared after the block, which Java allows because
    // labels and variables live in separate namespaces.
    missingId: {
      // When adding a view to this chain, set id before the lookup as done here. Without that
      // step, a failure would report the previously checked id instead.
      id = R.id.btnBack;
      // ViewBindings.findChildViewById returns null when no descendant of rootView has the id. The
      // result is assigned to the declared type, so a view of an unrelated class under this id
      // fails with ClassCastException rather than with the missing-view message.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      // A null result means the tree lacks this id. The search stops here, and btnBack's id is the
      // one reported.
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMinutesBody;
      TextView btnMinutesBody = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesBody == null) {
        break missingId;
      }

      id = R.id.btnMinutesBold;
      AppCompatImageView btnMinutesBold = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesBold == null) {
        break missingId;
      }

      id = R.id.btnMinutesExport;
      TextView btnMinutesExport = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesExport == null) {
        break missingId;
      }

      id = R.id.btnMinutesForward;
      TextView btnMinutesForward = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesForward == null) {
        break missingId;
      }

      id = R.id.btnMinutesH1;
      TextView btnMinutesH1 = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesH1 == null) {
        break missingId;
      }

      id = R.id.btnMinutesH2;
      TextView btnMinutesH2 = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesH2 == null) {
        break missingId;
      }

      id = R.id.btnMinutesList;
      AppCompatImageView btnMinutesList = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesList == null) {
        break missingId;
      }

      id = R.id.btnMinutesRefresh;
      TextView btnMinutesRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesRefresh == null) {
        break missingId;
      }

      id = R.id.btnMinutesTodo;
      AppCompatImageView btnMinutesTodo = ViewBindings.findChildViewById(rootView, id);
      if (btnMinutesTodo == null) {
        break missingId;
      }

      id = R.id.btnNoteBold;
      AppCompatImageView btnNoteBold = ViewBindings.findChildViewById(rootView, id);
      if (btnNoteBold == null) {
        break missingId;
      }

      id = R.id.btnNoteChecklist;
      AppCompatImageView btnNoteChecklist = ViewBindings.findChildViewById(rootView, id);
      if (btnNoteChecklist == null) {
        break missingId;
      }

      id = R.id.btnNoteItalic;
      AppCompatImageView btnNoteItalic = ViewBindings.findChildViewById(rootView, id);
      if (btnNoteItalic == null) {
        break missingId;
      }

      id = R.id.btnNoteList;
      AppCompatImageView btnNoteList = ViewBindings.findChildViewById(rootView, id);
      if (btnNoteList == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      AppCompatImageView btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnStop;
      TextView btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnTasksAdd;
      TextView btnTasksAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnTasksAdd == null) {
        break missingId;
      }

      id = R.id.btnTasksRefresh;
      TextView btnTasksRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnTasksRefresh == null) {
        break missingId;
      }

      id = R.id.btnTranscribe;
      TextView btnTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnTranscribe == null) {
        break missingId;
      }

      id = R.id.btnTranscriptExport;
      TextView btnTranscriptExport = ViewBindings.findChildViewById(rootView, id);
      if (btnTranscriptExport == null) {
        break missingId;
      }

      id = R.id.btnTranscriptForward;
      TextView btnTranscriptForward = ViewBindings.findChildViewById(rootView, id);
      if (btnTranscriptForward == null) {
        break missingId;
      }

      id = R.id.contentCard;
      LinearLayout contentCard = ViewBindings.findChildViewById(rootView, id);
      if (contentCard == null) {
        break missingId;
      }

      // editMinutes and editNote are bound as different classes, MinutesEditText and
      // AppCompatEditText. The layout must use these types, or subclasses of them, under these
      // ids.
      id = R.id.editMinutes;
      MinutesEditText editMinutes = ViewBindings.findChildViewById(rootView, id);
      if (editMinutes == null) {
        break missingId;
      }

      id = R.id.editNote;
      AppCompatEditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      // indicator is looked up as a plain View, so any view class under this id is accepted; only
      // its absence stops the binding.
      id = R.id.indicator;
      View indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.ivMinutesEmpty;
      AppCompatImageView ivMinutesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ivMinutesEmpty == null) {
        break missingId;
      }

      id = R.id.ivTasksEmpty;
      AppCompatImageView ivTasksEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ivTasksEmpty == null) {
        break missingId;
      }

      id = R.id.ivTranscriptEmpty;
      AppCompatImageView ivTranscriptEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ivTranscriptEmpty == null) {
        break missingId;
      }

      id = R.id.linkInfoRow;
      LinearLayout linkInfoRow = ViewBindings.findChildViewById(rootView, id);
      if (linkInfoRow == null) {
        break missingId;
      }

      id = R.id.minutesCard;
      LinearLayout minutesCard = ViewBindings.findChildViewById(rootView, id);
      if (minutesCard == null) {
        break missingId;
      }

      id = R.id.minutesContentContainer;
      FrameLayout minutesContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (minutesContentContainer == null) {
        break missingId;
      }

      id = R.id.minutesEmptyView;
      LinearLayout minutesEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (minutesEmptyView == null) {
        break missingId;
      }

      id = R.id.minutesHeaderBar;
      LinearLayout minutesHeaderBar = ViewBindings.findChildViewById(rootView, id);
      if (minutesHeaderBar == null) {
        break missingId;
      }

      // minutesScrollView and noteScrollView are both looked up as MinutesScrollView, so either id
      // holding some other scroll view class fails on assignment.
      id = R.id.minutesScrollView;
      MinutesScrollView minutesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (minutesScrollView == null) {
        break missingId;
      }

      id = R.id.minutesToolStack;
      LinearLayout minutesToolStack = ViewBindings.findChildViewById(rootView, id);
      if (minutesToolStack == null) {
        break missingId;
      }

      id = R.id.noteGroup;
      LinearLayout noteGroup = ViewBindings.findChildViewById(rootView, id);
      if (noteGroup == null) {
        break missingId;
      }

      id = R.id.noteScrollView;
      MinutesScrollView noteScrollView = ViewBindings.findChildViewById(rootView, id);
      if (noteScrollView == null) {
        break missingId;
      }

      id = R.id.noteToolStack;
      LinearLayout noteToolStack = ViewBindings.findChildViewById(rootView, id);
      if (noteToolStack == null) {
        break missingId;
      }

      id = R.id.noteToolbar;
      LinearLayout noteToolbar = ViewBindings.findChildViewById(rootView, id);
      if (noteToolbar == null) {
        break missingId;
      }

      id = R.id.overlayWidget;
      MeetingFloatingRecorderView overlayWidget = ViewBindings.findChildViewById(rootView, id);
      if (overlayWidget == null) {
        break missingId;
      }

      id = R.id.playerPill;
      LinearLayout playerPill = ViewBindings.findChildViewById(rootView, id);
      if (playerPill == null) {
        break missingId;
      }

      id = R.id.playerProgress;
      FrameLayout playerProgress = ViewBindings.findChildViewById(rootView, id);
      if (playerProgress == null) {
        break missingId;
      }

      // Like indicator and statusDot, playerProgressFill is bound as a plain View and accepts any
      // view class.
      id = R.id.playerProgressFill;
      View playerProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (playerProgressFill == null) {
        break missingId;
      }

      // The root is not searched for; the passed view itself is cast to FrameLayout. This step
      // runs only after every earlier lookup has succeeded. A non-FrameLayout root with those
      // children present throws ClassCastException here, while one missing an earlier child throws
      // the missing-view error first.
      FrameLayout root = (FrameLayout) rootView;

      // rvTasks and rvTranscript are bound as RecyclerView. This class sets neither an adapter nor
      // a layout manager on them.
      id = R.id.rvTasks;
      RecyclerView rvTasks = ViewBindings.findChildViewById(rootView, id);
      if (rvTasks == null) {
        break missingId;
      }

      id = R.id.rvTranscript;
      RecyclerView rvTranscript = ViewBindings.findChildViewById(rootView, id);
      if (rvTranscript == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      LinearLayout statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.tabBarStrip;
      FrameLayout tabBarStrip = ViewBindings.findChildViewById(rootView, id);
      if (tabBarStrip == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      // The four tab TextViews are bound separately. This class sets no listeners or selection
      // state on them, nor on any other view.
      id = R.id.tabMinutes;
      TextView tabMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tabMinutes == null) {
        break missingId;
      }

      id = R.id.tabNote;
      TextView tabNote = ViewBindings.findChildViewById(rootView, id);
      if (tabNote == null) {
        break missingId;
      }

      id = R.id.tabTasks;
      TextView tabTasks = ViewBindings.findChildViewById(rootView, id);
      if (tabTasks == null) {
        break missingId;
      }

      id = R.id.tabTranscript;
      TextView tabTranscript = ViewBindings.findChildViewById(rootView, id);
      if (tabTranscript == null) {
        break missingId;
      }

      id = R.id.tasksEmptyView;
      LinearLayout tasksEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (tasksEmptyView == null) {
        break missingId;
      }

      id = R.id.topBar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.transcriptCard;
      LinearLayout transcriptCard = ViewBindings.findChildViewById(rootView, id);
      if (transcriptCard == null) {
        break missingId;
      }

      id = R.id.transcriptEmptyView;
      LinearLayout transcriptEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (transcriptEmptyView == null) {
        break missingId;
      }

      id = R.id.transcriptHeaderBar;
      LinearLayout transcriptHeaderBar = ViewBindings.findChildViewById(rootView, id);
      if (transcriptHeaderBar == null) {
        break missingId;
      }

      id = R.id.tvCardCount;
      TextView tvCardCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCardCount == null) {
        break missingId;
      }

      id = R.id.tvCardTitle;
      TextView tvCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCardTitle == null) {
        break missingId;
      }

      id = R.id.tvLinkHost;
      TextView tvLinkHost = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkHost == null) {
        break missingId;
      }

      id = R.id.tvMinutesEmptySubtitle;
      TextView tvMinutesEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMinutesEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.tvMinutesEmptyTitle;
      TextView tvMinutesEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMinutesEmptyTitle == null) {
        break missingId;
      }

      id = R.id.tvMinutesPlaceholder;
      TextView tvMinutesPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (tvMinutesPlaceholder == null) {
        break missingId;
      }

      id = R.id.tvMinutesStatus;
      TextView tvMinutesStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMinutesStatus == null) {
        break missingId;
      }

      id = R.id.tvNotePlaceholder;
      TextView tvNotePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (tvNotePlaceholder == null) {
        break missingId;
      }

      id = R.id.tvNoteStatus;
      TextView tvNoteStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNoteStatus == null) {
        break missingId;
      }

      id = R.id.tvPlayerTime;
      TextView tvPlayerTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTime == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTasksEmptySubtitle;
      TextView tvTasksEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTasksEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.tvTasksEmptyTitle;
      TextView tvTasksEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTasksEmptyTitle == null) {
        break missingId;
      }

      id = R.id.tvTranscriptCount;
      TextView tvTranscriptCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptCount == null) {
        break missingId;
      }

      id = R.id.tvTranscriptEmptySubtitle;
      TextView tvTranscriptEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.tvTranscriptEmptyTitle;
      TextView tvTranscriptEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptEmptyTitle == null) {
        break missingId;
      }

      // Last lookup. Reaching the return below means every required view was found, and id's final
      // value is not used.
      id = R.id.tvTranscriptTitle;
      TextView tvTranscriptTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptTitle == null) {
        break missingId;
      }

      // Passes the views in constructor parameter order. rootView is cast to FrameLayout again for
      // the first argument; it is the same object already held in root, so both fields end up
      // equal.
      return new ActivityMeetingDetailBinding((FrameLayout) rootView, btnBack, btnMinutesBody,
          btnMinutesBold, btnMinutesExport, btnMinutesForward, btnMinutesH1, btnMinutesH2,
          btnMinutesList, btnMinutesRefresh, btnMinutesTodo, btnNoteBold, btnNoteChecklist,
          btnNoteItalic, btnNoteList, btnPlayPause, btnStop, btnTasksAdd, btnTasksRefresh,
          btnTranscribe, btnTranscriptExport, btnTranscriptForward, contentCard, editMinutes,
          editNote, indicator, ivMinutesEmpty, ivTasksEmpty, ivTranscriptEmpty, linkInfoRow,
          minutesCard, minutesContentContainer, minutesEmptyView, minutesHeaderBar, minutesScrollView,
          minutesToolStack, noteGroup, noteScrollView, noteToolStack, noteToolbar, overlayWidget,
          playerPill, playerProgress, playerProgressFill, root, rvTasks, rvTranscript, statusBadge,
          statusDot, tabBarStrip, tabContainer, tabMinutes, tabNote, tabTasks, tabTranscript,
          tasksEmptyView, topBar, transcriptCard, transcriptEmptyView, transcriptHeaderBar,
          tvCardCount, tvCardTitle, tvLinkHost, tvMinutesEmptySubtitle, tvMinutesEmptyTitle,
          tvMinutesPlaceholder, tvMinutesStatus, tvNotePlaceholder, tvNoteStatus, tvPlayerTime,
          tvStatus, tvTasksEmptySubtitle, tvTasksEmptyTitle, tvTranscriptCount,
          tvTranscriptEmptySubtitle, tvTranscriptEmptyTitle, tvTranscriptTitle);
    }
    // Reached only through a break, so id is the first missing view's id. getResourceName turns it
    // into a package:type/entry name, which makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, so a caller that wants to catch a binding
    // failure must catch that class. For example, a tree lacking only tvTranscriptTitle passes
    // every earlier check and produces a message ending in id/tvTranscriptTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
