/*
 * Static helpers that strip HTML tags from text, optionally truncating it, that pull src and href
 * values out of HTML with regular expressions, and that replace surrogate characters.
 */
package com.bravara.cloud.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class EscapeHtmlKit {
    /**
     * 清除所有HTML标签,但是不删除标签内的内容
     */
    public static String escapeHtml(String html) {
        // Passing the input's own length means the stripped text, which is never longer, is not
        // truncated, and the suffix is empty.
        return escapeHtml(html, html == null ? 0 : html.length(), "");
    }

    /**
     * 按指定长度清除所有HTML标签,但是不删除标签内的内容
     */
    public static String escapeHtml(String html, int length) {
        return escapeHtml(html, length, "...");
    }

    public static String escapeHtml(String html, int length, String ext) {
        if (StringUtils.isEmpty(html))
            return "";

        String str = html.replaceAll("</?[^>]+>", "");
        str = str.replaceAll("<a>\\s*|\t|\r|\n</a>", "");
        // Truncation counts characters after stripping: length 5 on "<b>Hello world</b>" gives
        // "Hello...".
        return str.length() <= length ? str : str.substring(0, length) + ext;
    }

    /**
     * 获取HTML内所有文件URI地址
     */
    public static List<String> parseUrl(String html) {
        List<String> list = new ArrayList<>();

        String regex = "src=\"(.*?)\"|href=\"(.*?)\"";
        // Pattern.DOTALL-使表达式"."匹配所有字符，包含换行符
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            // Keeps only the text after the last slash, so src="img/a.png" gives a.png. With no
            // slash, begin is 0, so href="x" gives href="x without its closing quote.
            int begin = matcher.group().lastIndexOf("/") + 1;
            int end = matcher.group().lastIndexOf("\"");
            list.add(matcher.group().substring(begin, end));
        }
        return list;
    }

    /**
     * 获取HTML内所有IMG图片地址
     */
    public static List<String> parseImgUrl(String html) {
        List<String> list = new ArrayList<>();

        String regex = "img.*?src=\"(.*?)\"";
        // Pattern.DOTALL-使表达式"."匹配所有字符，包含换行符
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    /**
     * 过滤emoji表情字符串占位符
     */
    public static String filterEmoji(String source, String slipStr) {
        // Each surrogate code unit is replaced on its own, so an emoji stored as a pair becomes
        // slipStr twice. Null or blank input is returned unchanged.
        return StringUtils.hasText(source) ? source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", slipStr) : source;
    }
}
