/*
 * Holds one process-wide IFidSigner that callers install with setFidSigner and fetch with
 * getFidSigner. Null is rejected on set, but the getter returns null until a signer has been
 * installed. The volatile field makes a newly set signer visible to other threads.
 */
package com.xiaomi.phonenum.utils;

public class FidSignUtil {
    public interface IFidSigner {
        boolean canSign() throws FidSignException;
        byte[] sign(byte[] data) throws FidSignException;
    }

    public static class FidSignException extends Exception {
        public FidSignException(Throwable cause) {
            super(cause);
        }
    }

    public static IFidSigner getFidSigner() {
        return FidSignerHolder.sInstance;
    }

    public static void setFidSigner(IFidSigner signer) {
        if(signer == null) {
            throw new IllegalArgumentException("signer == null");
        }
        FidSignerHolder.sInstance = signer;
    }

    private static class FidSignerHolder {
        private static volatile IFidSigner sInstance;
    }
}
