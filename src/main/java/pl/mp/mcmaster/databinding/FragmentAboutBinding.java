/*
 * Builds the about screen's view holder, either by inflating fragment_about or by wrapping a root
 * that is already inflated. Both inflate overloads end in bind, which is the only caller of the
 * private constructor. bind looks up read_more, then recycler_view, and throws at the first one it
 * cannot find, so every binding it returns holds both views.
 */
package pl.mp.mcmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import pl.mp.mcmaster.R;

/**
 * View binding for res/layout/fragment_about.xml, written as the view-binding compiler writes it:
 * one field per view with an id.
 */
public final class FragmentAboutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView readMore;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentAboutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView readMore,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.readMore = readMore;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's layout params from it.
    // Attaching is done in the next step, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.read_more;
      TextView readMore = rootView.findViewById(id);
      if (readMore == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentAboutBinding((LinearLayout) rootView,
          readMore,
          recyclerView);
    }
    // id still holds the lookup that failed. For example, if read_more is found but recycler_view
    // is not, the message names the resource of recycler_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
