package com.quanovia.myxoandroid.util;

/**
 * Stand-in for the in-app billing helper's IabResult (billing is not rebuilt): a billing response
 * code, 0 for success, and its message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        this.mResponse = response;
        this.mMessage = message;
    }

    public boolean isSuccess() {
        return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + this.mMessage + " (response: " + this.mResponse + ")";
    }
}
