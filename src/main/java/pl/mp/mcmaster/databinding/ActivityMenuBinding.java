/*
 * Holds typed references to the five views with ids in the activity_menu layout, under its
 * LinearLayout root; nav_host_fragment is held as a plain FrameLayout. bind() is the only place a
 * holder is built: both inflate overloads inflate unattached, add the root to the parent when
 * asked, and hand it to bind().
 */
package pl.mp.mcmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import pl.mp.mcmaster.R;

/**
 * View binding for res/layout/activity_menu.xml, written as the view-binding compiler writes it:
 * one field per view with an id.
 */
public final class ActivityMenuBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutLayout;

  @NonNull
  public final FrameLayout navHostFragment;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvHeader;

  private ActivityMenuBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNavigation,
      @NonNull CoordinatorLayout coordinatorLayoutLayout,
      @NonNull FrameLayout navHostFragment,
      @NonNull Toolbar toolbar,
      @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.coordinatorLayoutLayout = coordinatorLayoutLayout;
    this.navHostFragment = navHostFragment;
    this.toolbar = toolbar;
    this.tvHeader = tvHeader;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller has to add getRoot() to a view
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_menu, parent, false);
    if (attachToParent) {
      // The root is added after inflation rather than by the inflater, so bind() gets the layout's
      // root and not the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMenuBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block holds all the lookups; at the first null view the break leaves id set to
    // that view's id. The order of the lookups, bottom_navigation first and tv_header last,
    // therefore decides which id the error names.
    missingId: {
      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = rootView.findViewById(id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.coordinatorLayoutLayout;
      CoordinatorLayout coordinatorLayoutLayout = rootView.findViewById(id);
      if (coordinatorLayoutLayout == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      // If the nav_host_fragment view is not a FrameLayout, this assignment throws a
      // ClassCastException.
      FrameLayout navHostFragment = rootView.findViewById(id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = rootView.findViewById(id);
      if (tvHeader == null) {
        break missingId;
      }

      return new ActivityMenuBinding((LinearLayout) rootView,
          bottomNavigation,
          coordinatorLayoutLayout,
          navHostFragment,
          toolbar,
          tvHeader);
    }
    // Reached only through a break; the exception names the missing id by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
