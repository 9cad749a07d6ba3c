/*
 * Passed to onResult: LOADED when the source gave a bitmap, FAILED when it gave null or threw.
 */
package com.valrolin.ui.image;

/**
 * How a request that had to be loaded from its source ended.
 */
public enum ImageResult {
    LOADED, FAILED
}
