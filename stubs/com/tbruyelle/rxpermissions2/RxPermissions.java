// Stand-in for the RxPermissions library: emits whether every permission is already granted and,
// when some are missing, asks for them and emits false.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                return true;
            }
            // RxPermissions waits for the dialog and emits the user's answer; this stub emits
            // false right after asking.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            return false;
        });
    }
}
