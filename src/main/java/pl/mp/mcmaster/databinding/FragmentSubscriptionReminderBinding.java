/*
 * Turns the fragment_subscription_reminder layout into one object that holds its ScrollView root,
 * the btn_subscribe button and three text views. Both inflate overloads pass the inflated root to
 * bind. bind also works on a root inflated elsewhere, as long as that root is this ScrollView.
 * Views are checked in declaration order, and the first one not found ends binding with an
 * exception that names it.
 */
package pl.mp.mcmaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import pl.mp.mcmaster.R;

/**
 * View binding for res/layout/fragment_subscription_reminder.xml, written as the view-binding compiler writes it:
 * one field per view with an id.
 */
public final class FragmentSubscriptionReminderBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnSubscribe;

  @NonNull
  public final TextView tvExpireDate;

  @NonNull
  public final TextView tvPriceText;

  @NonNull
  public final TextView tvRemindLater;

  private FragmentSubscriptionReminderBinding(@NonNull ScrollView rootView,
      @NonNull Button btnSubscribe,
      @NonNull TextView tvExpireDate,
      @NonNull TextView tvPriceText,
      @NonNull TextView tvRemindLater) {
    this.rootView = rootView;
    this.btnSubscribe = btnSubscribe;
    this.tvExpireDate = tvExpireDate;
    this.tvPriceText = tvPriceText;
    this.tvRemindLater = tvRemindLater;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_subscription_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionReminderBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so after a break the throw below knows which view was
    // absent. For example, a layout lacking only tv_price_text passes the first two checks and
    // then fails, naming tv_price_text.
    missingId: {
      id = R.id.btn_subscribe;
      Button btnSubscribe = rootView.findViewById(id);
      if (btnSubscribe == null) {
        break missingId;
      }

      id = R.id.tv_expire_date;
      TextView tvExpireDate = rootView.findViewById(id);
      if (tvExpireDate == null) {
        break missingId;
      }

      id = R.id.tv_price_text;
      TextView tvPriceText = rootView.findViewById(id);
      if (tvPriceText == null) {
        break missingId;
      }

      id = R.id.tv_remind_later;
      TextView tvRemindLater = rootView.findViewById(id);
      if (tvRemindLater == null) {
        break missingId;
      }

      // This line is reached only when all four lookups returned views, which is what lets every
      // field be non-null.
      return new FragmentSubscriptionReminderBinding((ScrollView) rootView,
          btnSubscribe,
          tvExpireDate,
          tvPriceText,
          tvRemindLater);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
