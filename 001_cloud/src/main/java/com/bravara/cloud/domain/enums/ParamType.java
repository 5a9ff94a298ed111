/*
 * Value types a parameter may declare. Each type maps to a default mock-data rule string.
 */
package com.bravara.cloud.domain.enums;

/**
 * 参数类型
 */
public enum ParamType {
    String,
    Int,
    Long,
    Float,
    Double,
    Boolean,
    Array;

    /**
     * Picks the rule by switching on this constant. All seven constants have their own case, so
     * the GUID default is reached only by a constant added later without one. Array returns just a
     * suffix beginning with "|".
     */
    public String getDefaultMockRule() {
        switch (this) {
            case String:
                // 生成长度5-10的随机单词
                return "@word(5,10)";
            case Int:
                // 生成1-100的随机整数
                return "@integer(1,100)";
            case Long:
                // 生成随机自然数
                return "@natural";
            case Double:
                // 生成10-10000的随机浮点数，小数位数为2位
                return "@float(10,10000,2,2)";
            case Float:
                // 生成10-10000的随机浮点数，小数位数在3-5位之间
                return "@float(10,10000,3,5)";
            case Boolean:
                // 生成true或false中的某一个布尔值
                return "@boolean";
            case Array:
                // Array|1-5
                return "|1-5";
            default:
                // 生成GUID
                return "@guid";
        }
    }
}
