/*
 * Typed handle on the danalock_widget_configure layout: its title, cancel and save buttons,
 * divider, lock spinner, and the three switches for the lock, toggle and unlock buttons. inflate
 * creates the view tree, adds it to a parent if asked, and passes it to bind. bind looks up every
 * required child by id and builds the binding only when all eight are found; otherwise it throws
 * naming the first id it could not find. Callers read the final public fields directly.
 */
package com.siemens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.siemens.R;

public final class DanalockWidgetConfigureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView danalockConfigureTitle;

  @NonNull
  public final Button danalockWidgetConfigCancelButton;

  @NonNull
  public final Button danalockWidgetConfigSaveButton;

  @NonNull
  public final View divider;

  @NonNull
  public final Spinner selectDanalock;

  @NonNull
  public final Switch showLockButton;

  @NonNull
  public final Switch showToggleButton;

  @NonNull
  public final Switch showUnlockButton;

  /**
   * Reached only from bind, after every argument has been checked for null.
   */
  private DanalockWidgetConfigureBinding(@NonNull LinearLayout rootView,
      @NonNull TextView danalockConfigureTitle, @NonNull Button danalockWidgetConfigCancelButton,
      @NonNull Button danalockWidgetConfigSaveButton, @NonNull View divider,
      @NonNull Spinner selectDanalock, @NonNull Switch showLockButton,
      @NonNull Switch showToggleButton, @NonNull Switch showUnlockButton) {
    this.rootView = rootView;
    this.danalockConfigureTitle = danalockConfigureTitle;
    this.danalockWidgetConfigCancelButton = danalockWidgetConfigCancelButton;
    this.danalockWidgetConfigSaveButton = danalockWidgetConfigSaveButton;
    this.divider = divider;
    this.selectDanalock = selectDanalock;
    this.showLockButton = showLockButton;
    this.showToggleButton = showToggleButton;
    this.showUnlockButton = showUnlockButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DanalockWidgetConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DanalockWidgetConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent still supplies layout parameters; adding happens
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.danalock_widget_configure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DanalockWidgetConfigureBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out of the labelled block while id still holds the id just searched,
    // so the code after the block reports the first missing view. Lookups run in field order: if
    // both the save button and the spinner are missing, the save button is the one reported.
    missingId: {
      id = R.id.danalock_configure_title;
      TextView danalockConfigureTitle = rootView.findViewById(id);
      if (danalockConfigureTitle == null) {
        break missingId;
      }

      id = R.id.danalock_widget_config_cancel_button;
      Button danalockWidgetConfigCancelButton = rootView.findViewById(id);
      if (danalockWidgetConfigCancelButton == null) {
        break missingId;
      }

      id = R.id.danalock_widget_config_save_button;
      Button danalockWidgetConfigSaveButton = rootView.findViewById(id);
      if (danalockWidgetConfigSaveButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.select_danalock;
      Spinner selectDanalock = rootView.findViewById(id);
      if (selectDanalock == null) {
        break missingId;
      }

      id = R.id.show_lock_button;
      Switch showLockButton = rootView.findViewById(id);
      if (showLockButton == null) {
        break missingId;
      }

      id = R.id.show_toggle_button;
      Switch showToggleButton = rootView.findViewById(id);
      if (showToggleButton == null) {
        break missingId;
      }

      id = R.id.show_unlock_button;
      Switch showUnlockButton = rootView.findViewById(id);
      if (showUnlockButton == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout, or this cast throws ClassCastException.
      return new DanalockWidgetConfigureBinding((LinearLayout) rootView, danalockConfigureTitle,
          danalockWidgetConfigCancelButton, danalockWidgetConfigSaveButton, divider,
          selectDanalock, showLockButton, showToggleButton, showUnlockButton);
    }
    // getResourceName turns the numeric id into package:type/name form, which makes the exception
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
