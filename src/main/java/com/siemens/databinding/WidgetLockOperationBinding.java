/*
 * Binds the widget_lock_operation layout: a LinearLayout root holding a cancel button, an image, a
 * progress bar and a text view. inflate creates the views and delegates to bind. bind finds each
 * of the four ids in order and throws on the first missing one, so no partly filled binding is
 * ever returned.
 */
package com.siemens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.siemens.R;

public final class WidgetLockOperationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelWidgetOperation;

  @NonNull
  public final ImageView lockAction;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textView;

  private WidgetLockOperationBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelWidgetOperation, @NonNull ImageView lockAction,
      @NonNull ProgressBar progressBar, @NonNull TextView textView) {
    this.rootView = rootView;
    this.cancelWidgetOperation = cancelWidgetOperation;
    this.lockAction = lockAction;
    this.progressBar = progressBar;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetLockOperationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetLockOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the LinearLayout root that bind casts. The
    // parent, if given, only supplies layout params until attachToParent triggers addView.
    View root = inflater.inflate(R.layout.widget_lock_operation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetLockOperationBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup. When a lookup fails and breaks out of the block, id
    // holds the view that was not found.
    missingId: {
      id = R.id.cancel_widget_operation;
      Button cancelWidgetOperation = rootView.findViewById(id);
      if (cancelWidgetOperation == null) {
        break missingId;
      }

      id = R.id.lock_action;
      ImageView lockAction = rootView.findViewById(id);
      if (lockAction == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      // rootView must be a LinearLayout for this cast to succeed. Otherwise ClassCastException is
      // thrown even though all four child views were found.
      return new WidgetLockOperationBinding((LinearLayout) rootView, cancelWidgetOperation,
          lockAction, progressBar, textView);
    }
    // The failing id is converted to its resource name, so the exception names the missing view,
    // for example progressBar, instead of giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
