/*
 * Holds string constants for building HTTP API requests: a wildcard method name, standard header
 * names, and content-type values for form, stream, JSON, XML and text bodies. The form, JSON and
 * text types carry a UTF-8 charset parameter, while the XML and stream types do not.
 */
package com.bravara.cloud.constants;

/**
 * Every field is a public static final String set from a literal, so it is a compile-time constant
 * that other classes inline when compiled. After changing a value here, recompile the classes that
 * use it, or they keep the old text.
 */
public class HttpConstants {

    /**
     * 请求方法.
     * ANY为任意请求方法
     */
    public static final String API_HTTP_METHOD_ANY = "ANY";
    /**
     * 客户端可接受的返回数据类型,多个用逗号分隔
     */
    public static final String API_HTTP_HEADER_ACCEPT = "Accept";
    /**
     * 请求Body的MD5
     */
    public static final String API_HTTP_HEADER_CONTENT_MD5 = "Content-MD5";
    /**
     * 请内容类型
     */
    public static final String API_HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * 名称、版本信息
     */
    public static final String API_HTTP_HEADER_USER_AGENT = "User-Agent";
    /**
     * 请求时间
     */
    public static final String API_HTTP_HEADER_DATE = "Date";
    /**
     * 主机信息
     */
    public static final String API_HTTP_HEADER_HOST = "Host";


    /**
     * 表单方式提交参数内容类型
     */
    public static final String API_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=utf-8";
    /**
     * channel/stream方式提交参数内容类型
     */
    public static final String API_CONTENT_TYPE_STREAM = "application/octet-stream";


    /**
     * 参数以JSON方式提交
     */
    public static final String API_CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
    /**
     * 参数以XML方式提交
     */
    public static final String API_CONTENT_TYPE_XML = "application/xml";
    /**
     * 参数以TEXT方式提交
     */
    public static final String API_CONTENT_TYPE_TEXT = "application/text; charset=UTF-8";
}
