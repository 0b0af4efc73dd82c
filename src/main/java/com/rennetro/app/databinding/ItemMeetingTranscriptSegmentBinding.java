/*
 * Wraps the item_meeting_transcript_segment layout: a LinearLayout root with thirteen children,
 * including an editable AppCompatEditText, two TextViews named as edit buttons, two
 * AppCompatImageViews and several LinearLayout containers. Instances come from an inflate overload
 * or from bind on an existing view, and inflate always finishes in bind. bind resolves the
 * children by id in a fixed order and refuses to build the object if any is missing. It reports
 * the first missing id in the exception. The binding keeps only final view references, one set per
 * inflated segment.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;

public final class ItemMeetingTranscriptSegmentBinding implements ViewBinding {
  /**
   * Private; getRoot exposes it with the narrower LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout avatarView;

  @NonNull
  public final TextView btnEditCancel;

  @NonNull
  public final TextView btnEditSave;

  @NonNull
  public final LinearLayout bubbleView;

  @NonNull
  public final LinearLayout editContainer;

  /**
   * The only editable field here, typed as AppCompatEditText so EditText methods can be used
   * without a cast.
   */
  @NonNull
  public final AppCompatEditText editTranscript;

  @NonNull
  public final AppCompatImageView ivClock;

  @NonNull
  public final AppCompatImageView ivSpeakerEdit;

  @NonNull
  public final LinearLayout speakerRow;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvSpeaker;

  @NonNull
  public final TextView tvTime;

  /**
   * Private, so construction goes through bind, where every reference has been checked non-null
   * first.
   */
  private ItemMeetingTranscriptSegmentBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout avatarView, @NonNull TextView btnEditCancel,
      @NonNull TextView btnEditSave, @NonNull LinearLayout bubbleView,
      @NonNull LinearLayout editContainer, @NonNull AppCompatEditText editTranscript,
      @NonNull AppCompatImageView ivClock, @NonNull AppCompatImageView ivSpeakerEdit,
      @NonNull LinearLayout speakerRow, @NonNull TextView tvAvatar, @NonNull TextView tvContent,
      @NonNull TextView tvSpeaker, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.btnEditCancel = btnEditCancel;
    this.btnEditSave = btnEditSave;
    this.bubbleView = bubbleView;
    this.editContainer = editContainer;
    this.editTranscript = editTranscript;
    this.ivClock = ivClock;
    this.ivSpeakerEdit = ivSpeakerEdit;
    this.speakerRow = speakerRow;
    this.tvAvatar = tvAvatar;
    this.tvContent = tvContent;
    this.tvSpeaker = tvSpeaker;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMeetingTranscriptSegmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no parent layout params for the root and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMeetingTranscriptSegmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only, because attachToRoot is false. Attaching is done by
    // addView below when attachToParent is true, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.item_meeting_transcript_segment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMeetingTranscriptSegmentBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found, for the error message.
    int id;
    // Because id is updated before each search, a break leaves it on the first missing view. If
    // the first three lookups succeed and bubbleView is absent, the exception names bubbleView and
    // the nine later lookups are skipped.
    missingId: {
      id = R.id.avatarView;
      FrameLayout avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.btnEditCancel;
      TextView btnEditCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnEditCancel == null) {
        break missingId;
      }

      id = R.id.btnEditSave;
      TextView btnEditSave = ViewBindings.findChildViewById(rootView, id);
      if (btnEditSave == null) {
        break missingId;
      }

      id = R.id.bubbleView;
      LinearLayout bubbleView = ViewBindings.findChildViewById(rootView, id);
      if (bubbleView == null) {
        break missingId;
      }

      id = R.id.editContainer;
      LinearLayout editContainer = ViewBindings.findChildViewById(rootView, id);
      if (editContainer == null) {
        break missingId;
      }

      id = R.id.editTranscript;
      // A view with this id but a class other than AppCompatEditText fails with ClassCastException
      // at this assignment, not with the missing-view exception.
      AppCompatEditText editTranscript = ViewBindings.findChildViewById(rootView, id);
      if (editTranscript == null) {
        break missingId;
      }

      id = R.id.ivClock;
      AppCompatImageView ivClock = ViewBindings.findChildViewById(rootView, id);
      if (ivClock == null) {
        break missingId;
      }

      id = R.id.ivSpeakerEdit;
      AppCompatImageView ivSpeakerEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeakerEdit == null) {
        break missingId;
      }

      id = R.id.speakerRow;
      LinearLayout speakerRow = ViewBindings.findChildViewById(rootView, id);
      if (speakerRow == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvSpeaker;
      TextView tvSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeaker == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Arguments are positional and must match the constructor order, which groups same-typed
      // TextViews where a swap would still compile.
      return new ItemMeetingTranscriptSegmentBinding((LinearLayout) rootView, avatarView,
          btnEditCancel, btnEditSave, bubbleView, editContainer, editTranscript, ivClock,
          ivSpeakerEdit, speakerRow, tvAvatar, tvContent, tvSpeaker, tvTime);
    }
    // The resource name, rather than the integer id, is put into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
