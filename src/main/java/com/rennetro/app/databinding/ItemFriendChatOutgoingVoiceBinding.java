/*
 * Holds typed references to one outgoing voice-message row: the avatar, play icon, duration text,
 * waveform, and two optional-looking blocks, one for a quoted message and one for a transcript,
 * each with its own accent view and texts. The inflate overloads build the row from the voice
 * layout and delegate to bind. bind requires all thirteen children to be present before it creates
 * the holder. The first id it fails to find is reported in the exception, and no holder is
 * returned.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;
import com.rennetro.app.ui.info.ChatVoiceWaveformView;

public final class ItemFriendChatOutgoingVoiceBinding implements ViewBinding {
  /**
   * The root is a LinearLayout here, unlike the text row, whose root is a ConstraintLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final View quoteAccent;

  /**
   * Both this and transcriptContainer are ConstraintLayouts in this row, while the text row's
   * quoteContainer is a LinearLayout.
   */
  @NonNull
  public final ConstraintLayout quoteContainer;

  @NonNull
  public final View transcriptAccent;

  @NonNull
  public final ConstraintLayout transcriptContainer;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvQuotePreview;

  @NonNull
  public final TextView tvQuoteSender;

  @NonNull
  public final TextView tvTranscriptText;

  @NonNull
  public final TextView tvTranscriptTitle;

  @NonNull
  public final LinearLayout voiceBubble;

  /**
   * An app-specific view class; the layout must declare this id with exactly that class, or the
   * lookup fails.
   */
  @NonNull
  public final ChatVoiceWaveformView waveformView;

  private ItemFriendChatOutgoingVoiceBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivPlayIcon,
      @NonNull View quoteAccent, @NonNull ConstraintLayout quoteContainer,
      @NonNull View transcriptAccent, @NonNull ConstraintLayout transcriptContainer,
      @NonNull TextView tvDuration, @NonNull TextView tvQuotePreview,
      @NonNull TextView tvQuoteSender, @NonNull TextView tvTranscriptText,
      @NonNull TextView tvTranscriptTitle, @NonNull LinearLayout voiceBubble,
      @NonNull ChatVoiceWaveformView waveformView) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivPlayIcon = ivPlayIcon;
    this.quoteAccent = quoteAccent;
    this.quoteContainer = quoteContainer;
    this.transcriptAccent = transcriptAccent;
    this.transcriptContainer = transcriptContainer;
    this.tvDuration = tvDuration;
    this.tvQuotePreview = tvQuotePreview;
    this.tvQuoteSender = tvQuoteSender;
    this.tvTranscriptText = tvTranscriptText;
    this.tvTranscriptTitle = tvTranscriptTitle;
    this.voiceBubble = voiceBubble;
    this.waveformView = waveformView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatOutgoingVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent skips layout params from a container; the row stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never done by the inflater here. With attach set to true, the inflater would
    // return the parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_voice, parent, false);
    if (attachToParent) {
      // A null parent combined with a true flag throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingVoiceBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this fixed order, and the first miss stops them. If the layout lacks both
    // transcriptAccent and tvDuration, only transcriptAccent is reported, because it is checked
    // first.
    missingId: {
      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivPlayIcon;
      ImageView ivPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayIcon == null) {
        break missingId;
      }

      id = R.id.quoteAccent;
      View quoteAccent = ViewBindings.findChildViewById(rootView, id);
      if (quoteAccent == null) {
        break missingId;
      }

      id = R.id.quoteContainer;
      // The lookup's result type comes from the variable it is assigned to. If the view with this
      // id is not a ConstraintLayout, the assignment throws a cast error instead of the
      // missing-view message.
      ConstraintLayout quoteContainer = ViewBindings.findChildViewById(rootView, id);
      if (quoteContainer == null) {
        break missingId;
      }

      id = R.id.transcriptAccent;
      View transcriptAccent = ViewBindings.findChildViewById(rootView, id);
      if (transcriptAccent == null) {
        break missingId;
      }

      id = R.id.transcriptContainer;
      ConstraintLayout transcriptContainer = ViewBindings.findChildViewById(rootView, id);
      if (transcriptContainer == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvQuotePreview;
      TextView tvQuotePreview = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotePreview == null) {
        break missingId;
      }

      id = R.id.tvQuoteSender;
      TextView tvQuoteSender = ViewBindings.findChildViewById(rootView, id);
      if (tvQuoteSender == null) {
        break missingId;
      }

      id = R.id.tvTranscriptText;
      TextView tvTranscriptText = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptText == null) {
        break missingId;
      }

      id = R.id.tvTranscriptTitle;
      TextView tvTranscriptTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscriptTitle == null) {
        break missingId;
      }

      id = R.id.voiceBubble;
      LinearLayout voiceBubble = ViewBindings.findChildViewById(rootView, id);
      if (voiceBubble == null) {
        break missingId;
      }

      id = R.id.waveformView;
      // Same typing rule as above: a plain View under this id would fail with a cast error, not
      // with a null.
      ChatVoiceWaveformView waveformView = ViewBindings.findChildViewById(rootView, id);
      if (waveformView == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null, so the constructor's non-null
      // contract holds.
      return new ItemFriendChatOutgoingVoiceBinding((LinearLayout) rootView, ivAvatar, ivPlayIcon,
          quoteAccent, quoteContainer, transcriptAccent, transcriptContainer, tvDuration,
          tvQuotePreview, tvQuoteSender, tvTranscriptText, tvTranscriptTitle, voiceBubble,
          waveformView);
    }
    // Uses the id left by the last attempted lookup to name the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
