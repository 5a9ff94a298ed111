/*
 * BigDecimal arithmetic helpers that fold variable argument lists. add sums from zero, mul
 * multiplies from one, and sub subtracts the sum of its extra arguments. Every div overload ends
 * in one method, which divides by the product of all divisors with HALF_UP rounding. toBig turns
 * loose objects into BigDecimal, and the percentage, quotient and average helpers build on it.
 * Those helpers return a fixed zero result when either side is zero.
 */
package com.bravara.cloud.kit;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Objects;

import org.springframework.util.Assert;

public class MathKit {

    /**
     * 默认除法运算精度
     */
    public static final int DEF_DIV_SCALE = 2;

    /**
     * 提供（相对）精确的加法运算，如需添加运算加数，直接拼在后面
     */
    public static BigDecimal add(BigDecimal... decimals) {
        // With no arguments the result is 0, so sub(x) with nothing to subtract returns x. A null
        // element throws NullPointerException.
        BigDecimal result = BigDecimal.ZERO;
        for (BigDecimal decimal : decimals)
            result = result.add(decimal);
        return result;
    }

    /**
     * 提供（相对）精确的减法运算，如需添加减数，直接拼在后面
     */
    public static BigDecimal sub(BigDecimal data, BigDecimal... decimals) {
        // Subtracts the sum in one step: sub(10, 3, 2) is 10 − 5 = 5.
        return data.subtract(add(decimals));
    }

    /**
     * 提供（相对）精确的乘法运算，如需添加运算乘数，直接拼在后面
     */
    public static BigDecimal mul(BigDecimal... decimals) {
        // Starts from 1, so an empty divisor list makes div divide by 1 and only round the
        // dividend.
        BigDecimal result = BigDecimal.ONE;
        for (BigDecimal decimal : decimals)
            result = result.multiply(decimal);
        return result;
    }

    /**
     * 提供（相对）精确的除法运算，如需添加运算除数，直接拼在后面，默认精度：2
     */
    public static BigDecimal div(BigDecimal dividend, BigDecimal... divisors) {
        // Uses scale 2: dividend 10 with divisors 2 and 3 gives 10 / 6 = 1.666…, which rounds to
        // 1.67.
        return div(dividend, DEF_DIV_SCALE, divisors);
    }

    /**
     * 提供（相对）精确的除法运算，如需添加运算除数，直接拼在后面
     */
    public static BigDecimal div(BigDecimal dividend, BigDecimal divisor, int scale) {
        // This overload and the array one only reorder their arguments into the scale-first form,
        // which repeats the check.
        Assert.state(scale >= 0, "The scale must be a positive integer or zero");
        return div(dividend, scale, divisor);
    }

    /**
     * 提供（相对）精确的除法运算，如需添加运算除数，直接拼在后面
     */
    public static BigDecimal div(BigDecimal dividend, BigDecimal[] divisors, int scale) {
        Assert.state(scale >= 0, "The scale must be a positive integer or zero");
        return div(dividend, scale, divisors);
    }

    /**
     * 提供（相对）精确的除法运算，如需添加运算除数，直接拼在后面
     */
    public static BigDecimal div(BigDecimal dividend, int scale, BigDecimal... divisors) {
        Assert.state(scale >= 0, "The scale must be a positive integer or zero");
        // A zero anywhere in the divisor list makes the product zero, and divide then throws
        // ArithmeticException.
        return dividend.divide(mul(divisors), scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 提供精确的小数位四舍五入处理
     */
    public static BigDecimal round(BigDecimal data, int scale) {
        Assert.state(scale >= 0, "The scale must be a positive integer or zero");
        // Dividing by one is only a rounding step: 2.345 at scale 2 gives 2.35, and 2 at scale 2
        // gives 2.00.
        return data.divide(BigDecimal.ONE, scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 对象转为BigDecimal
     */
    public static BigDecimal toBig(Object obj) {
        // null, an empty string or "NaN" map to zero. Any other text must parse as a BigDecimal,
        // or NumberFormatException is thrown.
        if (Objects.isNull(obj) || obj.toString().equals("") || obj.toString().equals("NaN"))
            return BigDecimal.ZERO;
        return new BigDecimal(obj.toString());
    }

    /**
     * 获取百分比
     */
    public static String getPercent(Object dividend, Object divisor) {
        //被除数不能为空
        if (Objects.isNull(divisor) || Objects.isNull(dividend))
            return "";
        //创建一个百分比格式化对象
        NumberFormat percent = NumberFormat.getPercentInstance();
        //设置小数位后2位
        percent.setMaximumFractionDigits(2);
        //被除数
        BigDecimal a = toBig(dividend);
        //除数
        BigDecimal b = toBig(divisor);
        //被除数或者除数为零的情况
        if (a.signum() == 0 || b.signum() == 0)
            return "0.00%";
        //获取百分比对象
        BigDecimal c = a.divide(b, 4, BigDecimal.ROUND_DOWN);
        //返回格式化输出的百分比
        return percent.format(c);
    }

    /**
     * 数量相除
     */
    public static String divideNumber(Object dividend, Object divisor) {
        //被除数不能为空
        if (Objects.isNull(divisor) || Objects.isNull(dividend))
            return "";
        //被除数
        BigDecimal a = toBig(dividend);
        //除数
        BigDecimal b = toBig(divisor);
        //被除数或者除数为零的情况
        if (a.signum() == 0 || b.signum() == 0)
            return "0";
        //返回格式化输出的数量相除
        return a.divide(b, 2, BigDecimal.ROUND_DOWN).toString();
    }

    /**
     * 数量平均数
     */
    public static int averageNumber(Object dividend, Object divisor) {
        //被除数不能为空
        if (Objects.isNull(divisor) || Objects.isNull(dividend))
            return 0;
        //被除数
        BigDecimal a = toBig(dividend);
        //除数
        BigDecimal b = toBig(divisor);
        //被除数或者除数为零的情况
        if (a.signum() == 0 || b.signum() == 0)
            return 0;
        //返回格式化输出的数量相除
        return a.divide(b, 0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    public static void main(String[] args) {
        // This is a demo. new BigDecimal(double) keeps the exact binary value of the literal, so
        // the printed results depend on it. The last two lines print "0.33" and, in an English
        // locale, "33.33%".
        System.out.println("加法运算：" + round(add(new BigDecimal(10.345), new BigDecimal(3.333)), 1));
        System.out.println("乘法运算：" + round(mul(new BigDecimal(10.345), new BigDecimal(3.333)), 1));
        System.out.println("除法运算：" + div(new BigDecimal(10.345), 3, new BigDecimal(3.333)));
        System.out.println("减法运算：" + round(sub(new BigDecimal(10.345), new BigDecimal(3.333)), 3));
        System.out.println(divideNumber("1", "3"));
        System.out.println(getPercent("1", "3"));
    }
}
