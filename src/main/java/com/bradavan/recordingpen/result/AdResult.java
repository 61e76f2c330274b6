package com.bradavan.recordingpen.result;

/**
 * Ad list answer; only the envelope is declared, nothing reads more of it.
 */
public class AdResult extends BaseResult {
}
