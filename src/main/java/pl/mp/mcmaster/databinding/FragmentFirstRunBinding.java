/*
 * Inflates or wraps fragment_first_run and exposes its ScrollView root and three buttons. inflate
 * always defers to bind. bind checks btn_continue, btn_login and btn_register in turn and returns
 * only when all three exist.
 */
package pl.mp.mcmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import pl.mp.mcmaster.R;

/**
 * View binding for res/layout/fragment_first_run.xml, written as the view-binding compiler writes it:
 * one field per view with an id.
 */
public final class FragmentFirstRunBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnContinue;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnRegister;

  private FragmentFirstRunBinding(@NonNull ScrollView rootView,
      @NonNull Button btnContinue,
      @NonNull Button btnLogin,
      @NonNull Button btnRegister) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFirstRunBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFirstRunBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_first_run, parent, false);
    if (attachToParent) {
      // If attachToParent is true but parent is null, this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFirstRunBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block gives every failed lookup the same exit. A break skips the return and
    // reaches the throw with id set to the view that was not found.
    missingId: {
      id = R.id.btn_continue;
      Button btnContinue = rootView.findViewById(id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btn_login;
      Button btnLogin = rootView.findViewById(id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_register;
      Button btnRegister = rootView.findViewById(id);
      if (btnRegister == null) {
        break missingId;
      }

      return new FragmentFirstRunBinding((ScrollView) rootView,
          btnContinue,
          btnLogin,
          btnRegister);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // throws Resources.NotFoundException itself if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
