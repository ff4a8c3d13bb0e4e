/*
 * Gives typed access to the FrameLayout root of fragment_fav and to its recycler_view and tv_info.
 * inflate creates the views and hands the root to bind, and bind can also be called on a root that
 * was inflated elsewhere. A binding is built only when both lookups return a view.
 */
package pl.mp.mcmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import pl.mp.mcmaster.R;

/**
 * View binding for res/layout/fragment_fav.xml, written as the view-binding compiler writes it:
 * one field per view with an id.
 */
public final class FragmentFavBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvInfo;

  private FragmentFavBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView recyclerView,
      @NonNull TextView tvInfo) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.tvInfo = tvInfo;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFavBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to resolve the root's layout attributes against, so
    // those attributes give the root no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_fav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tv_info;
      TextView tvInfo = rootView.findViewById(id);
      if (tvInfo == null) {
        break missingId;
      }

      // The cast assumes rootView is the FrameLayout at the top of fragment_fav. Binding a root of
      // any other type throws ClassCastException here.
      return new FragmentFavBinding((FrameLayout) rootView,
          recyclerView,
          tvInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
