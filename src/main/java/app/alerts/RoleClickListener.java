/*
 * Shares one click listener type between RoleActivity and ProfileActivity, with the kind code
 * deciding which one is called.
 */
package app.alerts;

import android.app.Activity;
import android.view.View;

import com.solvalor.guardian.ProfileActivity;
import com.solvalor.guardian.R;
import com.solvalor.guardian.RoleActivity;

// Dispatches role and profile view clicks by kind.
public final class RoleClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Must be a RoleActivity for kinds 0 and 1 and a ProfileActivity for every other kind, or the
     * cast in onClick throws ClassCastException.
     */
    public final Activity target;

    public RoleClickListener(Activity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((RoleActivity) target).choose("user");
                return;
            case 1:
                ((RoleActivity) target).choose("receiver");
                return;
            default:
                ((ProfileActivity) target).save(target.findViewById(R.id.prName), target.findViewById(R.id.prPhone));
        }
    }
}
