package com.xiaomi.passport.utils;

/**
 * Runs one runnable when its actor's permission is held or granted, another when it is refused.
 */
public class RuntimePermissionHelper {
    private final Runnable mIfGranted;
    private final Runnable mIfDenied;
    private final RuntimePermissionActor mActor;

    private RuntimePermissionHelper(Builder builder) {
        mIfGranted = builder.mIfGranted;
        mIfDenied = builder.mIfDenied;
        mActor = builder.mActor;
    }

    /** With the permission held, runs the granted runnable at once; otherwise the actor asks first. */
    public void checkAndRun() {
        if (mActor.isGranted()) {
            mIfGranted.run();
        } else {
            mActor.explainAndRequest(mIfGranted, mIfDenied);
        }
    }

    public static class Builder {
        private Runnable mIfGranted;
        private Runnable mIfDenied;
        private RuntimePermissionActor mActor;

        public Builder runnableIfDenied(Runnable runnable) {
            mIfDenied = runnable;
            return this;
        }

        public Builder runnableIfGranted(Runnable runnable) {
            mIfGranted = runnable;
            return this;
        }

        public Builder actor(RuntimePermissionActor actor) {
            mActor = actor;
            return this;
        }

        public RuntimePermissionHelper build() {
            return new RuntimePermissionHelper(this);
        }
    }
}
