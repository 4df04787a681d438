/*
 * Binds the s_a_l_t_o_widget_configure layout, whose LinearLayout root holds a button, a switch, a
 * spinner and a radio group with two radio buttons. inflate builds the view tree and passes its
 * root to bind. bind resolves the six ids in a fixed order and throws on the first one it cannot
 * find, so a successfully built binding always has every field filled.
 */
package com.siemens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.siemens.R;

public final class SALTOWidgetConfigureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addButton;

  @NonNull
  public final Switch officeModeSwitch;

  @NonNull
  public final Spinner saltoDoorsSpinner;

  @NonNull
  public final RadioButton saltoNebula;

  @NonNull
  public final RadioButton saltoSpace;

  @NonNull
  public final RadioGroup systemType;

  private SALTOWidgetConfigureBinding(@NonNull LinearLayout rootView, @NonNull Button addButton,
      @NonNull Switch officeModeSwitch, @NonNull Spinner saltoDoorsSpinner,
      @NonNull RadioButton saltoNebula, @NonNull RadioButton saltoSpace,
      @NonNull RadioGroup systemType) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.officeModeSwitch = officeModeSwitch;
    this.saltoDoorsSpinner = saltoDoorsSpinner;
    this.saltoNebula = saltoNebula;
    this.saltoSpace = saltoSpace;
    this.systemType = systemType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SALTOWidgetConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SALTOWidgetConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root that bind expects. The
    // optional parent only provides layout params until attachToParent adds the root to it.
    View root = inflater.inflate(R.layout.s_a_l_t_o_widget_configure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SALTOWidgetConfigureBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, so when several ids are missing only the earliest one,
    // add_button first, appears in the exception message.
    missingId: {
      id = R.id.add_button;
      Button addButton = rootView.findViewById(id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.office_mode_switch;
      Switch officeModeSwitch = rootView.findViewById(id);
      if (officeModeSwitch == null) {
        break missingId;
      }

      id = R.id.salto_doors_spinner;
      Spinner saltoDoorsSpinner = rootView.findViewById(id);
      if (saltoDoorsSpinner == null) {
        break missingId;
      }

      id = R.id.saltoNebula;
      // findViewById searches rootView and all its descendants. The radio buttons are therefore
      // found whether or not they sit inside the systemType group.
      RadioButton saltoNebula = rootView.findViewById(id);
      if (saltoNebula == null) {
        break missingId;
      }

      id = R.id.saltoSpace;
      RadioButton saltoSpace = rootView.findViewById(id);
      if (saltoSpace == null) {
        break missingId;
      }

      id = R.id.systemType;
      RadioGroup systemType = rootView.findViewById(id);
      if (systemType == null) {
        break missingId;
      }

      // Requires the root view to be a LinearLayout. A binding applied to another layout root
      // fails here with ClassCastException, after all the id checks have passed.
      return new SALTOWidgetConfigureBinding((LinearLayout) rootView, addButton, officeModeSwitch,
          saltoDoorsSpinner, saltoNebula, saltoSpace, systemType);
    }
    // The id left from the failed step is resolved to its resource name, giving a message that
    // points to the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
