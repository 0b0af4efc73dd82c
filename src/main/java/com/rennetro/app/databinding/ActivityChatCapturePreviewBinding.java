/*
 * Binds the capture preview layout, whose 22 child views include two custom views, CropOverlayView
 * and DrawingCanvasView, to one object with a typed field for each. inflate creates the tree from
 * R.layout.activity_chat_capture_preview and passes its root to bind, which runs 22 id lookups in
 * a fixed order. If every lookup finds a view, bind casts the root to FrameLayout and hands all of
 * them to the private constructor. The first failed lookup instead ends in a NullPointerException
 * carrying that id's resource name. Because construction happens only in bind, a caller never
 * holds a binding with a null field.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennetro.app.R;
import com.rennetro.app.ui.info.CropOverlayView;
import com.rennetro.app.ui.info.DrawingCanvasView;

public final class ActivityChatCapturePreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as TextView, as is btnSend, while the other eight btn fields are ImageButtons. The
   * layout must therefore declare a TextView or a subclass such as Button at this id.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final ImageButton btnCrop;

  @NonNull
  public final ImageButton btnCropCancel;

  @NonNull
  public final ImageButton btnCropConfirm;

  @NonNull
  public final ImageButton btnDraw;

  @NonNull
  public final ImageButton btnMosaic;

  @NonNull
  public final ImageButton btnRedo;

  @NonNull
  public final ImageButton btnRotate;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final ImageButton btnUndo;

  /**
   * Held as a plain View, so any view class at this id satisfies the lookup; only its presence is
   * checked.
   */
  @NonNull
  public final View controlsBg;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final LinearLayout cropActions;

  /**
   * Uses the project's CropOverlayView type; bind's assignment throws a ClassCastException if the
   * layout puts a different class at this id.
   */
  @NonNull
  public final CropOverlayView cropOverlay;

  /**
   * Same rule as cropOverlay: the view at this id must be a DrawingCanvasView or a subclass.
   */
  @NonNull
  public final DrawingCanvasView drawingCanvas;

  @NonNull
  public final LinearLayout drawingPalette;

  @NonNull
  public final ImageView ivDrawingOverlay;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final LinearLayout mosaicPalette;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final LinearLayout toolsRow;

  /**
   * Shares the id name topBar with other layouts, but here it is a LinearLayout, while
   * ActivityBindingPhoneBinding reads the same id as a FrameLayout. Each binding's type comes from
   * its own layout.
   */
  @NonNull
  public final LinearLayout topBar;

  /**
   * Private. The argument order must match the call in bind exactly, because many parameters share
   * a type and a swap would compile but bind the wrong views.
   */
  private ActivityChatCapturePreviewBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnCancel, @NonNull ImageButton btnCrop, @NonNull ImageButton btnCropCancel,
      @NonNull ImageButton btnCropConfirm, @NonNull ImageButton btnDraw,
      @NonNull ImageButton btnMosaic, @NonNull ImageButton btnRedo, @NonNull ImageButton btnRotate,
      @NonNull TextView btnSend, @NonNull ImageButton btnUndo, @NonNull View controlsBg,
      @NonNull LinearLayout controlsContainer, @NonNull LinearLayout cropActions,
      @NonNull CropOverlayView cropOverlay, @NonNull DrawingCanvasView drawingCanvas,
      @NonNull LinearLayout drawingPalette, @NonNull ImageView ivDrawingOverlay,
      @NonNull ImageView ivPreview, @NonNull LinearLayout mosaicPalette,
      @NonNull FrameLayout previewContainer, @NonNull LinearLayout toolsRow,
      @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCrop = btnCrop;
    this.btnCropCancel = btnCropCancel;
    this.btnCropConfirm = btnCropConfirm;
    this.btnDraw = btnDraw;
    this.btnMosaic = btnMosaic;
    this.btnRedo = btnRedo;
    this.btnRotate = btnRotate;
    this.btnSend = btnSend;
    this.btnUndo = btnUndo;
    this.controlsBg = controlsBg;
    this.controlsContainer = controlsContainer;
    this.cropActions = cropActions;
    this.cropOverlay = cropOverlay;
    this.drawingCanvas = drawingCanvas;
    this.drawingPalette = drawingPalette;
    this.ivDrawingOverlay = ivDrawingOverlay;
    this.ivPreview = ivPreview;
    this.mosaicPalette = mosaicPalette;
    this.previewContainer = previewContainer;
    this.toolsRow = toolsRow;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatCapturePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the returned root detached for the
    // caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatCapturePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout root that bind expects,
    // while a given parent still decides the root's layout params.
    View root = inflater.inflate(R.layout.activity_chat_capture_preview, parent, false);
    if (attachToParent) {
      // Only works with a non-null parent; a null parent with attachToParent true throws a
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatCapturePreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCrop;
      ImageButton btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btnCropCancel;
      ImageButton btnCropCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCropCancel == null) {
        break missingId;
      }

      id = R.id.btnCropConfirm;
      ImageButton btnCropConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnCropConfirm == null) {
        break missingId;
      }

      id = R.id.btnDraw;
      ImageButton btnDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnDraw == null) {
        break missingId;
      }

      id = R.id.btnMosaic;
      ImageButton btnMosaic = ViewBindings.findChildViewById(rootView, id);
      if (btnMosaic == null) {
        break missingId;
      }

      id = R.id.btnRedo;
      ImageButton btnRedo = ViewBindings.findChildViewById(rootView, id);
      if (btnRedo == null) {
        break missingId;
      }

      id = R.id.btnRotate;
      ImageButton btnRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      ImageButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.controlsBg;
      // Since the expected type is View, this check fails only when the id is absent, never
      // because of the view's type.
      View controlsBg = ViewBindings.findChildViewById(rootView, id);
      if (controlsBg == null) {
        break missingId;
      }

      id = R.id.controlsContainer;
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.cropActions;
      LinearLayout cropActions = ViewBindings.findChildViewById(rootView, id);
      if (cropActions == null) {
        break missingId;
      }

      id = R.id.cropOverlay;
      // For this custom-view lookup, a present view of the wrong class raises a ClassCastException
      // at this assignment rather than taking the break below.
      CropOverlayView cropOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cropOverlay == null) {
        break missingId;
      }

      id = R.id.drawingCanvas;
      DrawingCanvasView drawingCanvas = ViewBindings.findChildViewById(rootView, id);
      if (drawingCanvas == null) {
        break missingId;
      }

      id = R.id.drawingPalette;
      LinearLayout drawingPalette = ViewBindings.findChildViewById(rootView, id);
      if (drawingPalette == null) {
        break missingId;
      }

      id = R.id.ivDrawingOverlay;
      ImageView ivDrawingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (ivDrawingOverlay == null) {
        break missingId;
      }

      id = R.id.ivPreview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.mosaicPalette;
      LinearLayout mosaicPalette = ViewBindings.findChildViewById(rootView, id);
      if (mosaicPalette == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.toolsRow;
      LinearLayout toolsRow = ViewBindings.findChildViewById(rootView, id);
      if (toolsRow == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all 22 lookups succeed, so a wrong root type
      // shows up as a ClassCastException, not a missing-view message.
      return new ActivityChatCapturePreviewBinding((FrameLayout) rootView, btnCancel, btnCrop,
          btnCropCancel, btnCropConfirm, btnDraw, btnMosaic, btnRedo, btnRotate, btnSend, btnUndo,
          controlsBg, controlsContainer, cropActions, cropOverlay, drawingCanvas, drawingPalette,
          ivDrawingOverlay, ivPreview, mosaicPalette, previewContainer, toolsRow, topBar);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    // getResourceName turns it into a readable name such as package:id/ivPreview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
