/*
 * Runs one command line and waits for it, logging the OS name, the command and each line of output
 * at debug level. On Linux or macOS the text goes to /bin/sh -c. Elsewhere it is appended to "cmd
 * /c docker ", so it must be docker arguments. Any exception from starting, reading or waiting
 * becomes a RuntimeException that names the command.
 */
package com.bravara.cloud.kit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令执行工具
 */
public class ProcessKit {
    private static final Logger log = LoggerFactory.getLogger(ProcessKit.class);

    public static void execCmd(String cmd) {
        //检查操作系统类型判断是linux还是windows
        String os = System.getProperties().getProperty("os.name");
        log.debug(os);
        try {
            Process process;
            if (Objects.nonNull(os) && (os.toLowerCase().contains("linux") || os.toLowerCase().contains("mac"))) {
                //linux环境下以shell命令执行
                log.debug(cmd);
                process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", cmd});
            } else {
                //windows环境docker调用以docker.exe的形式
                log.debug(cmd);
                process = Runtime.getRuntime().exec("cmd /c docker " + cmd);
            }
            // Output is read while the process runs; stderr is drained on its own thread.
            process.getOutputStream().close();
            // Both pipes are drained at once so the child cannot stall on a full buffer. Standard
            // input was closed first, so the child sees end of input.
            new Thread(() -> {
                try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String errLine;
                    while (Objects.nonNull(errLine = err.readLine())) log.debug(errLine);
                } catch (IOException ignored) {
                }
            }).start();
            try (BufferedReader read = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while (Objects.nonNull(line = read.readLine())) log.debug(line);
            }
            process.waitFor();
            log.debug("命令" + cmd + "执行完毕");
        } catch (Exception e) {
            throw new RuntimeException("命令" + cmd + "执行失败");
        }
    }
}
