/*
 * String helpers for splitting on and replacing literal text, joining arrays and collections,
 * filling numbered placeholders, changing the case of a first letter and collecting distinct
 * lines. The split and replace loops cut off the consumed prefix and search the rest again. Most
 * methods return null for a null input. The joins put the separator before each element and strip
 * the leading copy at the end.
 */
package com.bravara.cloud.kit;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 字符处理工具类
 */
public class StringKit {
    private static final Logger log = LoggerFactory.getLogger(StringKit.class);

    public static String[] split(String str) {
        return split(str, ",");
    }

    /**
     * The delimiter is literal, not a regex, and must be non-empty for the loop to end. Empty
     * pieces are kept: "a,,b," gives ["a", "", "b", ""].
     */
    public static String[] split(String str, String split) {
        if (Objects.isNull(str) || Objects.isNull(split)) {
            return null;
        }
        ArrayList<String> al = new ArrayList<>();
        int index;
        while ((index = str.indexOf(split)) != -1) {
            al.add(str.substring(0, index));
            str = str.substring(index + split.length());
        }
        al.add(str);
        return al.toArray(new String[]{});
    }

    /**
     * Replaces each literal occurrence left to right without rescanning inserted text:
     * replace("ab", "b", "aab") gives "ab". from must be non-empty.
     */
    public static String replace(String from, String to, String source) {
        if (Objects.isNull(source) || Objects.isNull(from) || Objects.isNull(to)) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        int index;
        while ((index = source.indexOf(from)) != -1) {
            str.append(source, 0, index).append(to);
            source = source.substring(index + from.length());
        }
        str.append(source);
        return str.toString();
    }

    public static String toString(Object[] objects) {
        if (Objects.isNull(objects)) {
            return null;
        }
        if (objects.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : objects) {
            // Each element goes through ObjectKit.toString after a leading comma, and substring(1)
            // drops the first comma.
            sb.append(',').append(ObjectKit.toString(obj));
        }
        return sb.substring(1);
    }

    public static String toString(Object[] objects, String split) {
        if (Objects.isNull(objects)) {
            return null;
        }
        if (objects.length == 0) {
            return "";
        }
        // With a null split, both the appended text and String.valueOf give "null", so the
        // four-character prefix still lines up. ["a","b"] with "; " gives "a; b".
        StringBuilder sb = new StringBuilder();
        for (Object obj : objects) {
            sb.append(split).append(ObjectKit.toString(obj));
        }
        // 去掉开头的分隔符
        return sb.substring(String.valueOf(split).length());
    }

    public static String toString(Collection<?> collection) {
        return toString(collection, ",");
    }

    public static String toString(Collection<?> collection, String split) {
        if (Objects.isNull(collection)) {
            return null;
        }
        if (collection.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : collection) {
            // Elements must be non-null, since toString is called on each one.
            sb.append(split).append(obj.toString());
        }
        // 去掉开头的分隔符
        return sb.substring(String.valueOf(split).length());
    }

    public static String toQuoteString(Collection<?> collection) {
        if (Objects.isNull(collection)) {
            return null;
        }
        if (collection.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : collection) {
            // Each element is wrapped as it is: ["a", "b"] gives "a","b" with the quotes kept.
            sb.append(",").append("\"").append(obj.toString()).append("\"");
        }
        return sb.substring(1);
    }

    /**
     * 根据占位符替换值
     */
    public static String replaceRegex(String str, Object... args) {
        if (Objects.isNull(args)) {
            return str;
        }
        // Replaces the literal "{0}", "{1}" and so on in index order: ("{0}-{1}", "a", 7) gives
        // "a-7". Text inserted for {0} that contains "{1}" is itself replaced in the next step. A
        // null element throws NullPointerException.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toString();
            str = str.replace("{" + i + "}", arg);
        }
        return str;
    }

    /**
     * 字符串首字母大写
     */
    public static String firstUpperCase(String str, String split) {
        // split is a regex. A limit of -1 keeps trailing segments. Each segment is capitalised and
        // the rest lower-cased: ("HELLO_world", "_") gives "Hello_World". An empty segment, as in
        // "a__b", stays empty.
        return StringUtils.hasText(str) ?
                Stream.of(str.split(split, -1))
                        .map(val -> StringUtils.capitalize(val.toLowerCase()))
                        .collect(Collectors.joining(split)) : "";
    }

    /**
     * 将字符串的第一个字母变成大写
     */
    public static String firstUpperCase(String str) {
        // Only the first character changes: "abc" gives "Abc". Null, empty or whitespace-only
        // input gives "".
        return StringUtils.hasText(str) ? str.length() == 1 ? str.toUpperCase() : str.substring(0, 1).toUpperCase() + str.substring(1) : "";
    }

    /**
     * 将字符串的第一个字母变成小写
     */
    public static String firstLowerCase(String str) {
        // Mirrors firstUpperCase: "ABC" gives "aBC".
        return StringUtils.hasText(str) ? str.length() == 1 ? str.toLowerCase() : str.substring(0, 1).toLowerCase() + str.substring(1) : "";
    }

    /**
     * 连接多个字符串.
     */
    public static String append(String... objs) {
        final StringBuilder sb = new StringBuilder();
        // A null element is appended as the text "null".
        for (String obj : objs) sb.append(obj);
        return sb.toString();
    }

    /**
     * 返回指定位置的子字符串
     */
    public static String at(String str, int pos) {
        // Returns the single char at pos as a string, or null past the end. A negative pos throws.
        return pos >= str.length() ? null : str.substring(pos, pos + 1);
    }

    public static Set<String> readerLine(String str) {
        // A HashSet, so duplicate lines collapse and input order is lost. Empty lines are dropped
        // and whitespace-only lines are kept, while blank input gives an empty set.
        final Set<String> strings = Sets.newHashSet();
        if (StringUtils.hasText(str)) {
            final LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(str));
            try {
                String line;
                while (Objects.nonNull(line = lineNumberReader.readLine())) strings.add(line);
            } catch (IOException e) {
                log.error(e.getMessage());
            }
            strings.removeIf(StringUtils::isEmpty);
        }
        return strings;
    }
}
