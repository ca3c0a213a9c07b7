// Stands for android.support.v4.view.MenuItemCompat under the renamed name the app's code was
// written against; no served package has that name. b(item) and a(item) hand on to
// MenuItemCompat.setActionView. A MenuItem gives no Context to build the progress view with, so
// MivorioActivity.onCreate hands its activity to setContext first.
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public final class g {
    private static WeakReference<Context> contextReference;

    private g() {
    }

    /**
     * The context the progress view of b(item) is built with.
     */
    public static void setContext(Context context) {
        contextReference = new WeakReference<>(context);
    }

    /**
     * Shows an indeterminate progress wheel in place of the item.
     */
    public static void b(MenuItem item) {
        Context context = contextReference != null ? contextReference.get() : null;
        if (context != null) {
            MenuItemCompat.setActionView(item, new ProgressBar(context));
        }
    }

    /**
     * Removes the progress wheel, so the item shows its icon or title again.
     */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
