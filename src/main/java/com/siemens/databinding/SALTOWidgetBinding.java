/*
 * Wraps the s_a_l_t_o_widget layout in one object with typed references to its root RelativeLayout
 * and six child views. Both inflate overloads end in bind. bind looks up each required id in turn
 * and either builds the instance or throws an exception naming the first id it could not find. The
 * fields are final and are set only by the private constructor, so code holding an instance can
 * read every view without null checks.
 */
package com.siemens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.siemens.R;

public final class SALTOWidgetBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns the narrowed RelativeLayout type
   * rather than plain View.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView openAppOnce;

  @NonNull
  public final TextView saltoConfigurationText;

  @NonNull
  public final ImageView saltoMainImage;

  @NonNull
  public final LinearLayout saltoWidgetMain;

  @NonNull
  public final TextView saltoWidgetTitle;

  @NonNull
  public final TextView saltoWidgetUsageDescription;

  private SALTOWidgetBinding(@NonNull RelativeLayout rootView, @NonNull TextView openAppOnce,
      @NonNull TextView saltoConfigurationText, @NonNull ImageView saltoMainImage,
      @NonNull LinearLayout saltoWidgetMain, @NonNull TextView saltoWidgetTitle,
      @NonNull TextView saltoWidgetUsageDescription) {
    this.rootView = rootView;
    this.openAppOnce = openAppOnce;
    this.saltoConfigurationText = saltoConfigurationText;
    this.saltoMainImage = saltoMainImage;
    this.saltoWidgetMain = saltoWidgetMain;
    this.saltoWidgetTitle = saltoWidgetTitle;
    this.saltoWidgetUsageDescription = saltoWidgetUsageDescription;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SALTOWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the root gets no layout params from a container
    // and is not added to any view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SALTOWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root instead of parent, so bind receives
    // the RelativeLayout. When a parent is given it still supplies the root's layout params, and
    // attaching is done explicitly below.
    View root = inflater.inflate(R.layout.s_a_l_t_o_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SALTOWidgetBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the exception code, with id still
    // holding the id that was just tried.
    missingId: {
      // The same R.id.open_app_once constant is looked up in the Telmerex layout, so renaming that id
      // affects both bindings.
      id = R.id.open_app_once;
      TextView openAppOnce = rootView.findViewById(id);
      if (openAppOnce == null) {
        break missingId;
      }

      id = R.id.salto_configuration_text;
      TextView saltoConfigurationText = rootView.findViewById(id);
      if (saltoConfigurationText == null) {
        break missingId;
      }

      id = R.id.salto_main_image;
      ImageView saltoMainImage = rootView.findViewById(id);
      if (saltoMainImage == null) {
        break missingId;
      }

      id = R.id.salto_widget_main;
      LinearLayout saltoWidgetMain = rootView.findViewById(id);
      if (saltoWidgetMain == null) {
        break missingId;
      }

      id = R.id.salto_widget_title;
      TextView saltoWidgetTitle = rootView.findViewById(id);
      if (saltoWidgetTitle == null) {
        break missingId;
      }

      id = R.id.salto_widget_usage_description;
      TextView saltoWidgetUsageDescription = rootView.findViewById(id);
      if (saltoWidgetUsageDescription == null) {
        break missingId;
      }

      // rootView must be the layout's RelativeLayout root, because any other view type makes this
      // cast throw ClassCastException.
      return new SALTOWidgetBinding((RelativeLayout) rootView, openAppOnce, saltoConfigurationText,
          saltoMainImage, saltoWidgetMain, saltoWidgetTitle, saltoWidgetUsageDescription);
    }
    // getResourceName turns the numeric id into its "package:id/name" form, so a missing
    // salto_main_image is reported by that name rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
