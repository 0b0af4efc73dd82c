/*
 * Holds direct references to the views of the incoming voice-message chat row, so callers can fill
 * in the avatar, play icon, duration, waveform, quote and transcript areas without repeated
 * lookups. Both inflate overloads build R.layout.item_friend_chat_incoming_voice and pass its root
 * to bind. bind looks up thirteen required child views by ID and throws a NullPointerException at
 * the first one that is absent; otherwise it builds the holder. getRoot returns the top-level
 * ConstraintLayout, which is the view a caller places in its parent.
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

/**
 * Every field is final and set once by the private constructor, and bind checks each one for null
 * first, so a built instance never holds a null view.
 */
public final class ItemFriendChatIncomingVoiceBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ConstraintLayout
   * rather than plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final View quoteAccent;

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

  @NonNull
  public final ChatVoiceWaveformView waveformView;

  /**
   * Private so bind is the only way to create an instance, which guarantees every argument passed
   * here was already checked for null.
   */
  private ItemFriendChatIncomingVoiceBinding(@NonNull ConstraintLayout rootView,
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
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build layout parameters from, so the root's layout
   * attributes from the XML are not applied until a parent later supplies them.
   */
  @NonNull
  public static ItemFriendChatIncomingVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatIncomingVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attaching with false lets the inflater create layout parameters that
    // match the parent, and leaves the decision to attach to the step below.
    View root = inflater.inflate(R.layout.item_friend_chat_incoming_voice, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatIncomingVoiceBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup failed, which the message below reports.
    int id;
    // Any break inside this block skips the return and lands on the throw, so the first missing
    // view ends the lookups.
    missingId: {
      // Lookup order decides which ID is reported: if ivPlayIcon and waveformView are both absent,
      // id still holds R.id.ivPlayIcon when the break runs, and waveformView is never searched.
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
      ChatVoiceWaveformView waveformView = ViewBindings.findChildViewById(rootView, id);
      if (waveformView == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout; any other view type passes every lookup and
      // then fails here with a ClassCastException.
      return new ItemFriendChatIncomingVoiceBinding((ConstraintLayout) rootView, ivAvatar,
          ivPlayIcon, quoteAccent, quoteContainer, transcriptAccent, transcriptContainer,
          tvDuration, tvQuotePreview, tvQuoteSender, tvTranscriptText, tvTranscriptTitle,
          voiceBubble, waveformView);
    }
    // Turns the numeric ID into a readable name such as "com.rennetro.app:id/ivAvatar" for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps the @NonNull promise on bind, so callers never
    // need a null check.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
