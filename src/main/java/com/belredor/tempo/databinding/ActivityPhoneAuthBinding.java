/*
 * Binds the activity_phone_auth layout, whose root is a ScrollView, to typed fields for its eight
 * required children. It follows the same path as the other bindings here: an inflate overload
 * inflates the layout and optionally attaches it, and bind checks each id in turn. The private
 * constructor receives the views only when none is missing; otherwise the first absent id ends the
 * checks and is reported by resource name in a NullPointerException.
 */
package com.belredor.tempo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belredor.tempo.R;

public final class ActivityPhoneAuthBinding implements ViewBinding {
  /**
   * bind casts its argument to ScrollView to fill this field, so the layout root must be a
   * ScrollView for binding to succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnSendOtp;

  @NonNull
  public final Button btnVerifyOtp;

  /**
   * The edit texts and the TextInputLayout fields are looked up independently by id, so each needs
   * its own id in the layout even where one view encloses another.
   */
  @NonNull
  public final TextInputEditText etOtp;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilOtp;

  @NonNull
  public final TextInputLayout tilPhone;

  @NonNull
  public final TextView tvStatus;

  /**
   * Reached only from bind. The argument order must track the call there: etOtp and etPhone share
   * one type and tilOtp and tilPhone another, so a swap would compile and mix the fields up.
   */
  private ActivityPhoneAuthBinding(@NonNull ScrollView rootView, @NonNull Button btnSendOtp,
      @NonNull Button btnVerifyOtp, @NonNull TextInputEditText etOtp,
      @NonNull TextInputEditText etPhone, @NonNull ProgressBar progressBar,
      @NonNull TextInputLayout tilOtp, @NonNull TextInputLayout tilPhone,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnSendOtp = btnSendOtp;
    this.btnVerifyOtp = btnVerifyOtp;
    this.etOtp = etOtp;
    this.etPhone = etPhone;
    this.progressBar = progressBar;
    this.tilOtp = tilOtp;
    this.tilPhone = tilPhone;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters here. Attaching happens in the branch below,
    // which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_phone_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneAuthBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Lookups run in field order. If both etOtp and tilPhone were missing, the message would name
    // etOtp, the earlier one, and tilPhone would never be checked.
    missingId: {
      id = R.id.btnSendOtp;
      Button btnSendOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnSendOtp == null) {
        break missingId;
      }

      id = R.id.btnVerifyOtp;
      Button btnVerifyOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyOtp == null) {
        break missingId;
      }

      id = R.id.etOtp;
      TextInputEditText etOtp = ViewBindings.findChildViewById(rootView, id);
      if (etOtp == null) {
        break missingId;
      }

      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilOtp;
      TextInputLayout tilOtp = ViewBindings.findChildViewById(rootView, id);
      if (tilOtp == null) {
        break missingId;
      }

      id = R.id.tilPhone;
      TextInputLayout tilPhone = ViewBindings.findChildViewById(rootView, id);
      if (tilPhone == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root is cast only after all eight lookups succeed, so a wrong root class surfaces as
      // ClassCastException rather than as a missing view.
      return new ActivityPhoneAuthBinding((ScrollView) rootView, btnSendOtp, btnVerifyOtp, etOtp,
          etPhone, progressBar, tilOtp, tilPhone, tvStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
