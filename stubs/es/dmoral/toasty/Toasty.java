// Stand-in for the Toasty library: plain Toasts with the given text, no icons or colours.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public class Toasty {
    @NonNull
    public static Toast info(@NonNull Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    @NonNull
    public static Toast info(@NonNull Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    @NonNull
    public static Toast info(@NonNull Context context, @StringRes int message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    @NonNull
    public static Toast warning(@NonNull Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    @NonNull
    public static Toast error(@NonNull Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
