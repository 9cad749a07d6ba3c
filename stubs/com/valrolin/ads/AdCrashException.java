package com.valrolin.ads;

/**
 * Stand-in for the ad SDK's crash type: a crash inside an ad, with the code of the ad network.
 */
public class AdCrashException extends RuntimeException {
    public final String code;

    public AdCrashException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
    }
}
