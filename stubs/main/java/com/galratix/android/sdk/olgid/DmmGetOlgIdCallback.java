package com.galratix.android.sdk.olgid;

/**
 * Stand-in for the sign-in SDK's callback of DmmOlgId.getOlgId.
 */
public interface DmmGetOlgIdCallback {
    void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult dmmOlgIdResult);

    void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress dmmGetOlgIdProgress, DmmOlgIdResult dmmOlgIdResult);

    void onCancel(DmmOlgId dmmOlgId);
}
