/*
 * Binds the telmerex_widget layout by resolving its root and five child views once and keeping
 * them in final fields. Callers either inflate the layout through one of the two inflate overloads
 * or hand an existing root to bind. Both paths meet in bind, which checks each id in a fixed order
 * and throws NullPointerException naming the first absent one.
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

/**
 * Typed handles to the views of R.layout.telmerex_widget. Every field is non-null once an instance
 * exists, because bind refuses to build one when any of the five ids is absent.
 */
public final class TelmerexWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView telmerexMainImage;

  @NonNull
  public final LinearLayout telmerexWidget;

  @NonNull
  public final TextView telmerexWidgetTitle;

  @NonNull
  public final TextView telmerexWidgetUsageDescription;

  @NonNull
  public final TextView openAppOnce;

  private TelmerexWidgetBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView telmerexMainImage, @NonNull LinearLayout telmerexWidget,
      @NonNull TextView telmerexWidgetTitle, @NonNull TextView telmerexWidgetUsageDescription,
      @NonNull TextView openAppOnce) {
    this.rootView = rootView;
    this.telmerexMainImage = telmerexMainImage;
    this.telmerexWidget = telmerexWidget;
    this.telmerexWidgetTitle = telmerexWidgetTitle;
    this.telmerexWidgetUsageDescription = telmerexWidgetUsageDescription;
    this.openAppOnce = openAppOnce;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelmerexWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelmerexWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the returned view is the RelativeLayout root. When a
    // parent is passed, it still supplies layout params before the optional addView.
    View root = inflater.inflate(R.layout.telmerex_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelmerexWidgetBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id it is about to look up, so a break out of this block leaves the
    // failing id available for the error message.
    missingId: {
      id = R.id.telmerex_main_image;
      ImageView telmerexMainImage = rootView.findViewById(id);
      if (telmerexMainImage == null) {
        break missingId;
      }

      id = R.id.telmerex_widget;
      LinearLayout telmerexWidget = rootView.findViewById(id);
      if (telmerexWidget == null) {
        break missingId;
      }

      id = R.id.telmerex_widget_title;
      TextView telmerexWidgetTitle = rootView.findViewById(id);
      if (telmerexWidgetTitle == null) {
        break missingId;
      }

      id = R.id.telmerex_widget_usage_description;
      TextView telmerexWidgetUsageDescription = rootView.findViewById(id);
      if (telmerexWidgetUsageDescription == null) {
        break missingId;
      }

      // open_app_once is checked last here. Its absence is therefore reported only when the four
      // telmerex ids before it were all found.
      id = R.id.open_app_once;
      TextView openAppOnce = rootView.findViewById(id);
      if (openAppOnce == null) {
        break missingId;
      }

      // The cast holds only if the layout root is a RelativeLayout. Any other root type throws
      // ClassCastException instead of producing a binding.
      return new TelmerexWidgetBinding((RelativeLayout) rootView, telmerexMainImage, telmerexWidget,
          telmerexWidgetTitle, telmerexWidgetUsageDescription, openAppOnce);
    }
    // For example, if telmerex_widget_title is missing, id still holds that id, and the message
    // ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
