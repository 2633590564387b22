/* Stand-in for the XXPermissions library (com.hjq.permissions, its pre-10 API), which is not served: checks the runtime permissions with the system, requests the missing ones through a headless fragment of the activity, and answers OnPermission from the result. */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class XXPermissions {
    private final Activity activity;
    private final Set<String> permissions = new LinkedHashSet<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public static boolean isHasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request(OnPermission call) {
        String[] requested = permissions.toArray(new String[0]);
        if (isHasPermission(activity, requested)) {
            call.hasPermission(new ArrayList<>(permissions), true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.setRequest(requested, call);
        activity.getFragmentManager().beginTransaction().add(fragment, PermissionFragment.class.getName())
                .commitAllowingStateLoss();
    }

    /** Asks the system once it is attached, hands the result on and removes itself. */
    public static class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 0x5850;
        private String[] requested;
        private OnPermission call;

        void setRequest(String[] requested, OnPermission call) {
            this.requested = requested;
            this.call = call;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (requested == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(requested, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                call.hasPermission(granted, true);
            } else {
                if (!granted.isEmpty()) {
                    call.hasPermission(granted, false);
                }
                boolean never = false;
                for (String permission : denied) {
                    if (!getActivity().shouldShowRequestPermissionRationale(permission)) {
                        never = true;
                    }
                }
                call.noPermission(denied, never);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
