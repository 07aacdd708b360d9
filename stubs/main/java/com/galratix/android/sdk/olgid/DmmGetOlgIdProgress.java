package com.galratix.android.sdk.olgid;

/**
 * Stand-in for the sign-in SDK's progress type: the step at which configure or getOlgId stopped.
 */
public enum DmmGetOlgIdProgress {
    Configuration,
    Login,
    CallbackRequest
}
