package com.sothree.umano.billing;

/**
 * The outcome of a billing step: 0 is success, a positive code is the store's answer (3 = billing
 * unavailable), a negative one the helper's own (-1005 = the user cancelled the purchase).
 */
public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
