/*
 * Builds its dialog from two arguments, type and message, which AlertDialogFragmentBuilder.create
 * writes and onCreateDialog reads back. Because they live in the arguments bundle, the dialog can
 * be rebuilt from them.
 */
package com.xiaomi.passport.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A dialog fragment showing a message: as an alert, or with a spinner (type 2).
 */
public class SimpleDialogFragment extends DialogFragment {
    public static final int TYPE_PROGRESS = 2;
    private static final String ARG_TYPE = "type";
    private static final String ARG_MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(ARG_MESSAGE);
        // Any type other than TYPE_PROGRESS gives the plain alert, including a missing type, which
        // reads as 0.
        if (getArguments().getInt(ARG_TYPE) == TYPE_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(message);
            return dialog;
        }
        // The alert has no buttons.
        return new AlertDialog.Builder(getActivity()).setMessage(message).create();
    }

    public static class AlertDialogFragmentBuilder {
        private final int mType;
        private String mMessage;
        /**
         * The dialog is cancelable unless setCancelable(false) is called.
         */
        private boolean mCancelable = true;

        public AlertDialogFragmentBuilder(int type) {
            mType = type;
        }

        public AlertDialogFragmentBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public AlertDialogFragmentBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public SimpleDialogFragment create() {
            Bundle args = new Bundle();
            args.putInt(ARG_TYPE, mType);
            args.putString(ARG_MESSAGE, mMessage);
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            // Cancelability is set on the fragment itself and is not stored in the arguments.
            fragment.setCancelable(mCancelable);
            return fragment;
        }
    }
}
