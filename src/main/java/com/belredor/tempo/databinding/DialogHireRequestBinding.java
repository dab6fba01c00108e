/*
 * Binds the dialog_hire_request layout, whose root is a CardView, to seven typed child views.
 * Either inflate overload inflates the layout, attaches it to a parent only on request, and passes
 * the root to bind. bind checks the ids in a fixed order and either builds the instance through
 * the private constructor or throws a NullPointerException naming the first id it could not find.
 */
package com.belredor.tempo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belredor.tempo.R;

public final class DialogHireRequestBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnDialogAccept;

  @NonNull
  public final Button btnDialogDecline;

  @NonNull
  public final LinearLayout colDialogDist;

  @NonNull
  public final TextView tvDialogDest;

  @NonNull
  public final TextView tvDialogDist;

  @NonNull
  public final TextView tvDialogFare;

  @NonNull
  public final TextView tvDialogPhone;

  /**
   * Private, so only bind creates instances. Four arguments in a row are TextViews, so the order
   * must match the call in bind, or text would reach the wrong view without a compile error.
   */
  private DialogHireRequestBinding(@NonNull CardView rootView, @NonNull Button btnDialogAccept,
      @NonNull Button btnDialogDecline, @NonNull LinearLayout colDialogDist,
      @NonNull TextView tvDialogDest, @NonNull TextView tvDialogDist, @NonNull TextView tvDialogFare,
      @NonNull TextView tvDialogPhone) {
    this.rootView = rootView;
    this.btnDialogAccept = btnDialogAccept;
    this.btnDialogDecline = btnDialogDecline;
    this.colDialogDist = colDialogDist;
    this.tvDialogDest = tvDialogDest;
    this.tvDialogDist = tvDialogDist;
    this.tvDialogFare = tvDialogFare;
    this.tvDialogPhone = tvDialogPhone;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHireRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root CardView gets no parent-derived layout parameters and is returned
    // unattached; the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHireRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters. If attachToParent is true and parent is null,
    // the call fails at addView below.
    View root = inflater.inflate(R.layout.dialog_hire_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHireRequestBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // If tvDialogFare were the only missing view, the five earlier lookups would succeed and id
    // would end as R.id.tvDialogFare. The exception would then name that id, and tvDialogPhone
    // would never be checked.
    missingId: {
      id = R.id.btnDialogAccept;
      Button btnDialogAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogAccept == null) {
        break missingId;
      }

      id = R.id.btnDialogDecline;
      Button btnDialogDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogDecline == null) {
        break missingId;
      }

      id = R.id.colDialogDist;
      LinearLayout colDialogDist = ViewBindings.findChildViewById(rootView, id);
      if (colDialogDist == null) {
        break missingId;
      }

      id = R.id.tvDialogDest;
      TextView tvDialogDest = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogDest == null) {
        break missingId;
      }

      id = R.id.tvDialogDist;
      TextView tvDialogDist = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogDist == null) {
        break missingId;
      }

      id = R.id.tvDialogFare;
      TextView tvDialogFare = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogFare == null) {
        break missingId;
      }

      id = R.id.tvDialogPhone;
      TextView tvDialogPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogPhone == null) {
        break missingId;
      }

      // Casting rootView to CardView comes last, so a root of another class throws
      // ClassCastException only once every child has been found.
      return new DialogHireRequestBinding((CardView) rootView, btnDialogAccept, btnDialogDecline,
          colDialogDist, tvDialogDest, tvDialogDist, tvDialogFare, tvDialogPhone);
    }
    // getResourceName turns the failed integer id into its package:type/entry form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
