/*
 * Header names for the request signing scheme; each X-Ca header is built by appending to the
 * shared prefix, so X_CA_SIGNATURE is "X-Ca-Signature". Content-MD5 is a standard HTTP header and
 * does not carry that prefix.
 */
package com.bravara.cloud.constants;

/**
 * <p>
 * SDK常量类
 */
public class SdkConstants {
    public static final String X_CA_HEADER_TO_SIGN_PREFIX = "X-Ca-";
    public static final String X_CA_SIGNATURE = X_CA_HEADER_TO_SIGN_PREFIX.concat("Signature");
    public static final String X_CA_SIGNATURE_HEADERS = X_CA_HEADER_TO_SIGN_PREFIX.concat("Signature-Headers");
    public static final String X_CA_KEY_HEADER = X_CA_HEADER_TO_SIGN_PREFIX.concat("Api-Key");
    public static final String X_CA_STAGE_HEADER = X_CA_HEADER_TO_SIGN_PREFIX.concat("Stage");
    public static final String X_CA_TIMESTAMP_HEADER = X_CA_HEADER_TO_SIGN_PREFIX.concat("Timestamp");
    public static final String CONTENT_MD5 = "Content-MD5";
}
