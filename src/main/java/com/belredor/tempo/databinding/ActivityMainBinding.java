/*
 * Wraps the views of the activity_main layout in one object so callers reach each child through a
 * typed final field instead of repeated lookups. Control runs from either inflate overload into
 * bind, which looks up every required child under the root in a fixed order. If a child is absent,
 * bind stops at the first one and turns its id into a named exception; otherwise it hands all the
 * views to the private constructor. The instance holds nothing beyond these references, so it is
 * tied to the inflated tree it was bound to.
 */
package com.belredor.tempo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belredor.tempo.R;

/**
 * Implements ViewBinding so that generic code can ask any binding for its root through getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the root of the inflated layout. bind casts the view it receives to ConstraintLayout
   * before storing it, so this is the same object the caller passed in.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field below is final and set once by the constructor. The NonNull marks hold
   * because bind returns an instance only after each lookup has come back non-null.
   */
  @NonNull
  public final ScrollView accountContent;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final Button btnCallPassenger;

  @NonNull
  public final Button btnCancelActiveHire;

  @NonNull
  public final Button btnCompleteHire;

  @NonNull
  public final Button btnDriverHireHistory;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnStatusDeparted;

  @NonNull
  public final Button btnStatusFilling;

  @NonNull
  public final Button btnStatusWaiting;

  @NonNull
  public final CardView cardHireDetails;

  @NonNull
  public final View dividerUpdateAvailable;

  @NonNull
  public final LinearLayout driverStatusBar;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final CardView hireToggleBar;

  @NonNull
  public final LinearLayout rowDataDeletion;

  @NonNull
  public final LinearLayout rowPrivacyPolicy;

  @NonNull
  public final LinearLayout rowReportProblem;

  @NonNull
  public final LinearLayout rowUpdateAvailable;

  @NonNull
  public final SwitchMaterial switchHireAvailable;

  @NonNull
  public final TextView tvAccountPhone;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvHapoliCount;

  @NonNull
  public final TextView tvHireDestDisplay;

  @NonNull
  public final TextView tvHireDriverFare;

  @NonNull
  public final TextView tvHirePassengerPhone;

  @NonNull
  public final TextView tvHirePickupCoords;

  @NonNull
  public final TextView tvNeedMore;

  @NonNull
  public final TextView tvNoActiveHire;

  @NonNull
  public final TextView tvOldZiroCount;

  @NonNull
  public final TextView tvPassengerCount;

  @NonNull
  public final TextView tvUpdateAvailable;

  /**
   * Private, so bind is the only way to build an instance, which keeps the rule that no field is
   * ever null. The argument order must match the call in bind position by position. Many
   * neighbours share a type, such as btnStatusDeparted and btnStatusFilling, so a swap would still
   * compile and wire the wrong view.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView accountContent, @NonNull BottomNavigationView bottomNav,
      @NonNull Button btnCallPassenger, @NonNull Button btnCancelActiveHire,
      @NonNull Button btnCompleteHire, @NonNull Button btnDriverHireHistory,
      @NonNull Button btnLogout, @NonNull Button btnStatusDeparted,
      @NonNull Button btnStatusFilling, @NonNull Button btnStatusWaiting,
      @NonNull CardView cardHireDetails, @NonNull View dividerUpdateAvailable,
      @NonNull LinearLayout driverStatusBar, @NonNull LinearLayout header,
      @NonNull CardView hireToggleBar, @NonNull LinearLayout rowDataDeletion,
      @NonNull LinearLayout rowPrivacyPolicy, @NonNull LinearLayout rowReportProblem,
      @NonNull LinearLayout rowUpdateAvailable, @NonNull SwitchMaterial switchHireAvailable,
      @NonNull TextView tvAccountPhone, @NonNull TextView tvAppVersion,
      @NonNull TextView tvHapoliCount, @NonNull TextView tvHireDestDisplay,
      @NonNull TextView tvHireDriverFare, @NonNull TextView tvHirePassengerPhone,
      @NonNull TextView tvHirePickupCoords, @NonNull TextView tvNeedMore,
      @NonNull TextView tvNoActiveHire, @NonNull TextView tvOldZiroCount,
      @NonNull TextView tvPassengerCount, @NonNull TextView tvUpdateAvailable) {
    // These are plain assignments with no checks or copies. The views stay owned by the layout
    // tree, and the binding only keeps references to them.
    this.rootView = rootView;
    this.accountContent = accountContent;
    this.bottomNav = bottomNav;
    this.btnCallPassenger = btnCallPassenger;
    this.btnCancelActiveHire = btnCancelActiveHire;
    this.btnCompleteHire = btnCompleteHire;
    this.btnDriverHireHistory = btnDriverHireHistory;
    this.btnLogout = btnLogout;
    this.btnStatusDeparted = btnStatusDeparted;
    this.btnStatusFilling = btnStatusFilling;
    this.btnStatusWaiting = btnStatusWaiting;
    this.cardHireDetails = cardHireDetails;
    this.dividerUpdateAvailable = dividerUpdateAvailable;
    this.driverStatusBar = driverStatusBar;
    this.header = header;
    this.hireToggleBar = hireToggleBar;
    this.rowDataDeletion = rowDataDeletion;
    this.rowPrivacyPolicy = rowPrivacyPolicy;
    this.rowReportProblem = rowReportProblem;
    this.rowUpdateAvailable = rowUpdateAvailable;
    this.switchHireAvailable = switchHireAvailable;
    this.tvAccountPhone = tvAccountPhone;
    this.tvAppVersion = tvAppVersion;
    this.tvHapoliCount = tvHapoliCount;
    this.tvHireDestDisplay = tvHireDestDisplay;
    this.tvHireDriverFare = tvHireDriverFare;
    this.tvHirePassengerPhone = tvHirePassengerPhone;
    this.tvHirePickupCoords = tvHirePickupCoords;
    this.tvNeedMore = tvNeedMore;
    this.tvNoActiveHire = tvNoActiveHire;
    this.tvOldZiroCount = tvOldZiroCount;
    this.tvPassengerCount = tvPassengerCount;
    this.tvUpdateAvailable = tvUpdateAvailable;
  }

  /**
   * Narrows the ViewBinding return type from View to ConstraintLayout, so callers can use
   * layout-specific methods on the root without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent. The root gets no parent-derived layout parameters and
   * is not attached anywhere, so the caller must place it, for example through setContentView with
   * getRoot.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because the attach step
   * calls parent.addView. A null parent with true ends in a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout parameters that suit the parent
    // without adding the view. Attaching then happens in one place, the branch below, and only
    // when the caller asked for it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Works on any view that is already inflated, not only on one from the overloads above. rootView
   * must be a ConstraintLayout, or the cast in the final constructor call throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // The labeled block works as a guarded sequence. Each break leaves the block with id still
    // holding the id that failed, skips the return and falls through to the exception code, so
    // only the first absent view in this order is reported. For example, if the six views before
    // btnLogout are found but btnLogout is not, id equals R.id.btnLogout and those six views are
    // dropped.
    missingId: {
      id = R.id.accountContent;
      // ViewBindings.findChildViewById searches below rootView for the id and returns null when
      // nothing matches. Its generic return type lets the result land in a ScrollView variable
      // without a written cast. A view with the right id but another class therefore fails with
      // ClassCastException here rather than at the null check.
      ScrollView accountContent = ViewBindings.findChildViewById(rootView, id);
      if (accountContent == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnCallPassenger;
      Button btnCallPassenger = ViewBindings.findChildViewById(rootView, id);
      if (btnCallPassenger == null) {
        break missingId;
      }

      id = R.id.btnCancelActiveHire;
      Button btnCancelActiveHire = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelActiveHire == null) {
        break missingId;
      }

      id = R.id.btnCompleteHire;
      Button btnCompleteHire = ViewBindings.findChildViewById(rootView, id);
      if (btnCompleteHire == null) {
        break missingId;
      }

      id = R.id.btnDriverHireHistory;
      Button btnDriverHireHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnDriverHireHistory == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnStatusDeparted;
      Button btnStatusDeparted = ViewBindings.findChildViewById(rootView, id);
      if (btnStatusDeparted == null) {
        break missingId;
      }

      id = R.id.btnStatusFilling;
      Button btnStatusFilling = ViewBindings.findChildViewById(rootView, id);
      if (btnStatusFilling == null) {
        break missingId;
      }

      id = R.id.btnStatusWaiting;
      Button btnStatusWaiting = ViewBindings.findChildViewById(rootView, id);
      if (btnStatusWaiting == null) {
        break missingId;
      }

      id = R.id.cardHireDetails;
      CardView cardHireDetails = ViewBindings.findChildViewById(rootView, id);
      if (cardHireDetails == null) {
        break missingId;
      }

      id = R.id.dividerUpdateAvailable;
      // The divider is kept as a plain View, so any view class with this id passes the lookup.
      View dividerUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (dividerUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.driverStatusBar;
      LinearLayout driverStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (driverStatusBar == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.hireToggleBar;
      CardView hireToggleBar = ViewBindings.findChildViewById(rootView, id);
      if (hireToggleBar == null) {
        break missingId;
      }

      id = R.id.rowDataDeletion;
      LinearLayout rowDataDeletion = ViewBindings.findChildViewById(rootView, id);
      if (rowDataDeletion == null) {
        break missingId;
      }

      id = R.id.rowPrivacyPolicy;
      LinearLayout rowPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.rowReportProblem;
      LinearLayout rowReportProblem = ViewBindings.findChildViewById(rootView, id);
      if (rowReportProblem == null) {
        break missingId;
      }

      id = R.id.rowUpdateAvailable;
      LinearLayout rowUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (rowUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.switchHireAvailable;
      SwitchMaterial switchHireAvailable = ViewBindings.findChildViewById(rootView, id);
      if (switchHireAvailable == null) {
        break missingId;
      }

      id = R.id.tvAccountPhone;
      TextView tvAccountPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountPhone == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvHapoliCount;
      TextView tvHapoliCount = ViewBindings.findChildViewById(rootView, id);
      if (tvHapoliCount == null) {
        break missingId;
      }

      id = R.id.tvHireDestDisplay;
      TextView tvHireDestDisplay = ViewBindings.findChildViewById(rootView, id);
      if (tvHireDestDisplay == null) {
        break missingId;
      }

      id = R.id.tvHireDriverFare;
      TextView tvHireDriverFare = ViewBindings.findChildViewById(rootView, id);
      if (tvHireDriverFare == null) {
        break missingId;
      }

      id = R.id.tvHirePassengerPhone;
      TextView tvHirePassengerPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvHirePassengerPhone == null) {
        break missingId;
      }

      id = R.id.tvHirePickupCoords;
      TextView tvHirePickupCoords = ViewBindings.findChildViewById(rootView, id);
      if (tvHirePickupCoords == null) {
        break missingId;
      }

      id = R.id.tvNeedMore;
      TextView tvNeedMore = ViewBindings.findChildViewById(rootView, id);
      if (tvNeedMore == null) {
        break missingId;
      }

      id = R.id.tvNoActiveHire;
      TextView tvNoActiveHire = ViewBindings.findChildViewById(rootView, id);
      if (tvNoActiveHire == null) {
        break missingId;
      }

      id = R.id.tvOldZiroCount;
      TextView tvOldZiroCount = ViewBindings.findChildViewById(rootView, id);
      if (tvOldZiroCount == null) {
        break missingId;
      }

      id = R.id.tvPassengerCount;
      TextView tvPassengerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPassengerCount == null) {
        break missingId;
      }

      // This is the last of thirty-two lookups; reaching the return below means every required
      // child was found.
      id = R.id.tvUpdateAvailable;
      TextView tvUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateAvailable == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups have passed. A root of the wrong class is
      // therefore reported as a ClassCastException, not as a missing view.
      return new ActivityMainBinding((ConstraintLayout) rootView, accountContent, bottomNav,
          btnCallPassenger, btnCancelActiveHire, btnCompleteHire, btnDriverHireHistory, btnLogout,
          btnStatusDeparted, btnStatusFilling, btnStatusWaiting, cardHireDetails,
          dividerUpdateAvailable, driverStatusBar, header, hireToggleBar, rowDataDeletion,
          rowPrivacyPolicy, rowReportProblem, rowUpdateAvailable, switchHireAvailable,
          tvAccountPhone, tvAppVersion, tvHapoliCount, tvHireDestDisplay, tvHireDriverFare,
          tvHirePassengerPhone, tvHirePickupCoords, tvNeedMore, tvNoActiveHire, tvOldZiroCount,
          tvPassengerCount, tvUpdateAvailable);
    }
    // The message carries the full package:type/entry name, for example
    // com.belredor.tempo:id/btnLogout, rather than the bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // The label and this local variable can share the name missingId because Java keeps labels and
    // variables in separate namespaces. Every binding here uses the same message prefix, so the
    // resource name is the part that tells which view failed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
