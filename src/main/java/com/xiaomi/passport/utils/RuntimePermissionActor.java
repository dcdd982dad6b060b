/*
 * Builder collects the activity, the permission, the request code and the string resource ids for
 * the explaining dialog, and build wraps it in the actor. explainAndRequest shows a dialog that
 * can't be cancelled: its negative button runs denied and its positive button calls request.
 * request attaches a RequestFragment with no view that holds both runnables, and asks the system
 * through it. The fragment's result callback removes the fragment and runs one of the runnables.
 * isGranted lets a caller skip all of this when the permission is already held.
 */
package com.xiaomi.passport.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Asks the user for one permission from an activity: a dialog explains it, then the system asks.
 */
public class RuntimePermissionActor {
    /**
     * The builder itself serves as the parameters, without a copy.
     */
    private final Builder mParams;

    private RuntimePermissionActor(Builder params) {
        mParams = params;
    }

    boolean isGranted() {
        // Checks the permission for this process's own pid and uid.
        return mParams.mActivity.checkPermission(mParams.mPermission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Explains, then requests; runs granted or denied by the user's answer. */
    void explainAndRequest(final Runnable granted, final Runnable denied) {
        // Because setCancelable(false) is set, back presses and outside taps don't close the
        // dialog, so one of the two buttons always decides.
        new AlertDialog.Builder(mParams.mActivity)
                .setTitle(mParams.mTitle)
                .setMessage(mParams.mMessage)
                .setPositiveButton(mParams.mOkText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request(granted, denied);
                    }
                })
                .setNegativeButton(mParams.mCancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusing the explanation counts as denial, and the system is never
                        // asked.
                        denied.run();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void request(Runnable granted, Runnable denied) {
        RequestFragment fragment = new RequestFragment();
        fragment.mGranted = granted;
        fragment.mDenied = denied;
        FragmentManager manager = mParams.mActivity.getFragmentManager();
        // The fragment has no view, so it is added by tag only.
        manager.beginTransaction().add(fragment, "runtime_permission").commit();
        // Runs the add at once, so the fragment is attached before requestPermissions is called on
        // it.
        manager.executePendingTransactions();
        // The answer comes back to the fragment's onRequestPermissionsResult.
        fragment.requestPermissions(new String[]{mParams.mPermission}, mParams.mRequestCode);
    }

    /** A fragment without a view that makes the request, so that the answer comes back to it. */
    public static class RequestFragment extends Fragment {
        /**
         * Set by request right after construction and not saved in any bundle.
         */
        private Runnable mGranted;
        private Runnable mDenied;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment removes itself before running either runnable; commitAllowingStateLoss
            // lets this go through even if the activity's state was already saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Only the first result counts, and an empty array, as from an interrupted request,
            // counts as denied; the request code is not checked.
            boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            (ok ? mGranted : mDenied).run();
        }
    }

    public static class Builder {
        private Activity mActivity;
        /**
         * Passed to requestPermissions; RequestFragment doesn't look at it.
         */
        private int mRequestCode;
        private String mPermission;
        /**
         * The dialog texts are string resource ids, and any that are not set stay 0.
         */
        private int mOkText;
        private int mCancelText;
        private int mTitle;
        private int mMessage;

        public Builder activity(Activity activity) {
            mActivity = activity;
            return this;
        }

        public Builder requestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public Builder requestedPermission(String permission) {
            mPermission = permission;
            return this;
        }

        public Builder explainDialogOkText(int resId) {
            mOkText = resId;
            return this;
        }

        public Builder explainDialogCancelText(int resId) {
            mCancelText = resId;
            return this;
        }

        public Builder explainDialogTitle(int resId) {
            mTitle = resId;
            return this;
        }

        public Builder explainDialogMessage(int resId) {
            mMessage = resId;
            return this;
        }

        public RuntimePermissionActor build() {
            return new RuntimePermissionActor(this);
        }
    }
}
