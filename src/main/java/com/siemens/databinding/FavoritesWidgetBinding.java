/*
 * Typed handle on the favorites_widget layout: a RelativeLayout root holding five numbered
 * favorite containers, their five titles, five lock and five unlock button containers, the overall
 * title and widget container, and the open_app_once text, 23 children in all. inflate builds the
 * tree and passes it to bind. bind looks up each child by id in a fixed order and builds the
 * binding only when all 23 are found; otherwise it throws naming the first missing id. The fields
 * are final and public, and callers read them directly.
 */
package com.siemens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.siemens.R;

public final class FavoritesWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Fields are ordered alphabetically by their layout id, not grouped by number, and both the
   * constructor and bind follow this same order.
   */
  @NonNull
  public final LinearLayout fav1;

  @NonNull
  public final LinearLayout fav2;

  @NonNull
  public final LinearLayout fav3;

  @NonNull
  public final LinearLayout fav4;

  @NonNull
  public final LinearLayout fav5;

  @NonNull
  public final TextView favorite1Title;

  @NonNull
  public final TextView favorite2Title;

  @NonNull
  public final TextView favorite3Title;

  @NonNull
  public final TextView favorite4Title;

  @NonNull
  public final TextView favorite5Title;

  /**
   * Title for the widget as a whole, separate from the five numbered favorite titles.
   */
  @NonNull
  public final TextView favoritesTitle;

  @NonNull
  public final LinearLayout favoritesWidget;

  @NonNull
  public final LinearLayout lockFav1Button;

  @NonNull
  public final LinearLayout lockFav2Button;

  @NonNull
  public final LinearLayout lockFav3Button;

  @NonNull
  public final LinearLayout lockFav4Button;

  @NonNull
  public final LinearLayout lockFav5Button;

  /**
   * The layout id open_app_once is also used in the Danalock widget layout; both bindings look it
   * up through the same R.id constant.
   */
  @NonNull
  public final TextView openAppOnce;

  @NonNull
  public final LinearLayout unlockFav1Button;

  @NonNull
  public final LinearLayout unlockFav2Button;

  @NonNull
  public final LinearLayout unlockFav3Button;

  @NonNull
  public final LinearLayout unlockFav4Button;

  @NonNull
  public final LinearLayout unlockFav5Button;

  /**
   * Takes 24 positional arguments, most of them LinearLayout or TextView, so swapping two of the
   * same type still compiles; the call in bind must keep exactly this order.
   */
  private FavoritesWidgetBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout fav1,
      @NonNull LinearLayout fav2, @NonNull LinearLayout fav3, @NonNull LinearLayout fav4,
      @NonNull LinearLayout fav5, @NonNull TextView favorite1Title,
      @NonNull TextView favorite2Title, @NonNull TextView favorite3Title,
      @NonNull TextView favorite4Title, @NonNull TextView favorite5Title,
      @NonNull TextView favoritesTitle, @NonNull LinearLayout favoritesWidget,
      @NonNull LinearLayout lockFav1Button, @NonNull LinearLayout lockFav2Button,
      @NonNull LinearLayout lockFav3Button, @NonNull LinearLayout lockFav4Button,
      @NonNull LinearLayout lockFav5Button, @NonNull TextView openAppOnce,
      @NonNull LinearLayout unlockFav1Button, @NonNull LinearLayout unlockFav2Button,
      @NonNull LinearLayout unlockFav3Button, @NonNull LinearLayout unlockFav4Button,
      @NonNull LinearLayout unlockFav5Button) {
    this.rootView = rootView;
    this.fav1 = fav1;
    this.fav2 = fav2;
    this.fav3 = fav3;
    this.fav4 = fav4;
    this.fav5 = fav5;
    this.favorite1Title = favorite1Title;
    this.favorite2Title = favorite2Title;
    this.favorite3Title = favorite3Title;
    this.favorite4Title = favorite4Title;
    this.favorite5Title = favorite5Title;
    this.favoritesTitle = favoritesTitle;
    this.favoritesWidget = favoritesWidget;
    this.lockFav1Button = lockFav1Button;
    this.lockFav2Button = lockFav2Button;
    this.lockFav3Button = lockFav3Button;
    this.lockFav4Button = lockFav4Button;
    this.lockFav5Button = lockFav5Button;
    this.openAppOnce = openAppOnce;
    this.unlockFav1Button = unlockFav1Button;
    this.unlockFav2Button = unlockFav2Button;
    this.unlockFav3Button = unlockFav3Button;
    this.unlockFav4Button = unlockFav4Button;
    this.unlockFav5Button = unlockFav5Button;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FavoritesWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FavoritesWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; it is added below only when attachToParent is true, and that
    // step needs a non-null parent.
    View root = inflater.inflate(R.layout.favorites_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FavoritesWidgetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each break leaves id holding the id that was just searched; lookups run in field order, so
    // if both fav4 and lock_fav2_button are missing, fav4 is reported.
    missingId: {
      id = R.id.fav1;
      LinearLayout fav1 = rootView.findViewById(id);
      if (fav1 == null) {
        break missingId;
      }

      id = R.id.fav2;
      LinearLayout fav2 = rootView.findViewById(id);
      if (fav2 == null) {
        break missingId;
      }

      id = R.id.fav3;
      LinearLayout fav3 = rootView.findViewById(id);
      if (fav3 == null) {
        break missingId;
      }

      id = R.id.fav4;
      LinearLayout fav4 = rootView.findViewById(id);
      if (fav4 == null) {
        break missingId;
      }

      id = R.id.fav5;
      LinearLayout fav5 = rootView.findViewById(id);
      if (fav5 == null) {
        break missingId;
      }

      id = R.id.favorite_1_title;
      TextView favorite1Title = rootView.findViewById(id);
      if (favorite1Title == null) {
        break missingId;
      }

      id = R.id.favorite_2_title;
      TextView favorite2Title = rootView.findViewById(id);
      if (favorite2Title == null) {
        break missingId;
      }

      id = R.id.favorite_3_title;
      TextView favorite3Title = rootView.findViewById(id);
      if (favorite3Title == null) {
        break missingId;
      }

      id = R.id.favorite_4_title;
      TextView favorite4Title = rootView.findViewById(id);
      if (favorite4Title == null) {
        break missingId;
      }

      id = R.id.favorite_5_title;
      TextView favorite5Title = rootView.findViewById(id);
      if (favorite5Title == null) {
        break missingId;
      }

      id = R.id.favorites_title;
      TextView favoritesTitle = rootView.findViewById(id);
      if (favoritesTitle == null) {
        break missingId;
      }

      id = R.id.favorites_widget;
      LinearLayout favoritesWidget = rootView.findViewById(id);
      if (favoritesWidget == null) {
        break missingId;
      }

      // The lock and unlock containers for slots 1 to 5 are checked in number order, first all
      // five lock containers, then all five unlock containers further down.
      id = R.id.lock_fav1_button;
      LinearLayout lockFav1Button = rootView.findViewById(id);
      if (lockFav1Button == null) {
        break missingId;
      }

      id = R.id.lock_fav2_button;
      LinearLayout lockFav2Button = rootView.findViewById(id);
      if (lockFav2Button == null) {
        break missingId;
      }

      id = R.id.lock_fav3_button;
      LinearLayout lockFav3Button = rootView.findViewById(id);
      if (lockFav3Button == null) {
        break missingId;
      }

      id = R.id.lock_fav4_button;
      LinearLayout lockFav4Button = rootView.findViewById(id);
      if (lockFav4Button == null) {
        break missingId;
      }

      id = R.id.lock_fav5_button;
      LinearLayout lockFav5Button = rootView.findViewById(id);
      if (lockFav5Button == null) {
        break missingId;
      }

      id = R.id.open_app_once;
      TextView openAppOnce = rootView.findViewById(id);
      if (openAppOnce == null) {
        break missingId;
      }

      id = R.id.unlock_fav1_button;
      LinearLayout unlockFav1Button = rootView.findViewById(id);
      if (unlockFav1Button == null) {
        break missingId;
      }

      id = R.id.unlock_fav2_button;
      LinearLayout unlockFav2Button = rootView.findViewById(id);
      if (unlockFav2Button == null) {
        break missingId;
      }

      id = R.id.unlock_fav3_button;
      LinearLayout unlockFav3Button = rootView.findViewById(id);
      if (unlockFav3Button == null) {
        break missingId;
      }

      id = R.id.unlock_fav4_button;
      LinearLayout unlockFav4Button = rootView.findViewById(id);
      if (unlockFav4Button == null) {
        break missingId;
      }

      id = R.id.unlock_fav5_button;
      LinearLayout unlockFav5Button = rootView.findViewById(id);
      if (unlockFav5Button == null) {
        break missingId;
      }

      // Reached only when all 23 lookups succeed; the root must be a RelativeLayout, or this cast
      // throws ClassCastException.
      return new FavoritesWidgetBinding((RelativeLayout) rootView, fav1, fav2, fav3, fav4, fav5,
          favorite1Title, favorite2Title, favorite3Title, favorite4Title, favorite5Title,
          favoritesTitle, favoritesWidget, lockFav1Button, lockFav2Button, lockFav3Button,
          lockFav4Button, lockFav5Button, openAppOnce, unlockFav1Button, unlockFav2Button,
          unlockFav3Button, unlockFav4Button, unlockFav5Button);
    }
    // Runs only after a break; getResourceName gives the package:type/name form of the first
    // missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
