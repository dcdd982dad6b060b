// Stand-in for the account SDK's error of a request that the sign-in service refused or answered
// in a form the client cannot read.
package com.xiaomi.accountsdk.request;

public class PassportRequestException extends Exception {
    public PassportRequestException(String message) {
        super(message);
    }
}
