package com.weltario.play.support;

/** Preference keys shared by the SDK. */
public class NutsConstant {
    /** True once the server has delivered the last purchase, false while it is pending. */
    public final static String exchange = "exchange";
}
