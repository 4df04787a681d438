/*
 * Typed handle on the danalock_widget_layout view tree: a FrameLayout root holding the widget
 * container, its title, the lock, toggle and unlock button containers, and the open_app_once text.
 * inflate builds the tree and passes it to bind. bind checks all six required children by id and
 * wraps them only when every one exists, so a returned binding never holds a null field.
 */
package com.siemens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.siemens.R;

public final class DanalockWidgetLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout danalockWidget;

  @NonNull
  public final TextView danalockWidgetTitle;

  @NonNull
  public final LinearLayout lockButton;

  @NonNull
  public final TextView openAppOnce;

  @NonNull
  public final LinearLayout toggleButton;

  @NonNull
  public final LinearLayout unlockButton;

  private DanalockWidgetLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout danalockWidget, @NonNull TextView danalockWidgetTitle,
      @NonNull LinearLayout lockButton, @NonNull TextView openAppOnce,
      @NonNull LinearLayout toggleButton, @NonNull LinearLayout unlockButton) {
    this.rootView = rootView;
    this.danalockWidget = danalockWidget;
    this.danalockWidgetTitle = danalockWidgetTitle;
    this.lockButton = lockButton;
    this.openAppOnce = openAppOnce;
    this.toggleButton = toggleButton;
    this.unlockButton = unlockButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DanalockWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DanalockWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; it is added to the parent below only when asked, and that step
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.danalock_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DanalockWidgetLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookup order here matches the field order; the first null breaks out with id still set
    // to the missing view's id, and later lookups are skipped.
    missingId: {
      id = R.id.danalock_widget;
      LinearLayout danalockWidget = rootView.findViewById(id);
      if (danalockWidget == null) {
        break missingId;
      }

      id = R.id.danalock_widget_title;
      TextView danalockWidgetTitle = rootView.findViewById(id);
      if (danalockWidgetTitle == null) {
        break missingId;
      }

      id = R.id.lock_button;
      LinearLayout lockButton = rootView.findViewById(id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.open_app_once;
      TextView openAppOnce = rootView.findViewById(id);
      if (openAppOnce == null) {
        break missingId;
      }

      id = R.id.toggle_button;
      LinearLayout toggleButton = rootView.findViewById(id);
      if (toggleButton == null) {
        break missingId;
      }

      id = R.id.unlock_button;
      LinearLayout unlockButton = rootView.findViewById(id);
      if (unlockButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new DanalockWidgetLayoutBinding((FrameLayout) rootView, danalockWidget,
          danalockWidgetTitle, lockButton, openAppOnce, toggleButton, unlockButton);
    }
    // Reached only through a break, when id names the missing view; its resource name goes into
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
