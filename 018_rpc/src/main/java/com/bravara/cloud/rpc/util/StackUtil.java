/*
 * Returns "Class.method" for the nearest stack frame above the caller whose class differs from the
 * caller's.
 */
package com.bravara.cloud.rpc.util;

import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StackUtil {

    public static String preMethodName(int pre) {
		// skip the getStackTrace and preMethodName frames
		int skip = 2 + pre;
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // Logs every frame at trace level.
        Stream.of(stackTraces).forEach(e -> log.trace(e.getClassName().concat(".").concat(e.getMethodName()) + "\t" + e.getLineNumber()));
        StackTraceElement caller = stackTraces[skip];
        StackTraceElement[] target = new StackTraceElement[stackTraces.length - skip];
        System.arraycopy(stackTraces, skip, target, 0, target.length);
        // With pre 0, when A.f calls this and B.g called A.f, the result is "B.g"; it falls back
        // to the caller itself.
        return Stream.of(target).filter(e -> !e.getClassName().equals(caller.getClassName()))
                .map(e -> e.getClassName().concat(".").concat(e.getMethodName()))
                .findFirst()
                .orElse(caller.getClassName().concat(".").concat(caller.getMethodName()));
    }
}
