/*
 * Opens an SSH connection to a machine with the ch.ethz.ssh2 library, runs shell commands over it
 * and streams their output line by line to a WebSocket session. A subclass calls getConnection
 * first, which stores the connection in the conn field. execCommand then opens a new SSH session
 * on that connection for each command, and close releases the connection. getBuildCmd turns a
 * deploy template's commands into one semicolon-joined command line for execCommand.
 */
package com.bravara.cloud.devops.socket;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.StreamGobbler;

import com.bravara.cloud.core.properties.FileProperties;
import com.bravara.cloud.devops.domain.DeployCommand;
import com.bravara.cloud.devops.domain.DeployTemplate;
import com.bravara.cloud.devops.domain.Machine;
import com.bravara.cloud.devops.domain.enums.AuthType;
import com.bravara.cloud.exception.ClientException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.websocket.Session;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractShellExecutor {
    private static final Logger log = LoggerFactory.getLogger(AbstractShellExecutor.class);
    /**
     * Seconds; execCommand multiplies it by 1000 because waitForCondition takes milliseconds.
     */
    private static final Integer DEFAULT_REQUEST_TIMEOUT = 60;
    /**
     * One connection per executor instance, null until getConnection runs; execCommand uses it
     * without a null check, so getConnection must come first.
     */
    private Connection conn = null;

    /**
     * 获取远程服务器连接
     */
    @SneakyThrows
    void getConnection(Machine machine, FileProperties properties) {
        log.debug("Ssh2 starting");
        conn = new Connection(machine.getHost(), machine.getPort());
        conn.connect();
        // Machines with AuthType NONE skip authentication; the state is checked again inside the
        // lock on this so two threads on one instance do not both authenticate.
        if (!AuthType.NONE.equals(machine.getAuthType()) && !conn.isAuthenticationComplete()) {
            synchronized (this) {
                if (!conn.isAuthenticationComplete()) {
                    log.debug("With authentication");
                    // An auth type other than PUBLIC_KEY or PASSWORD matches no case and leaves
                    // the connection unauthenticated.
                    switch (machine.getAuthType()) {
                        case PUBLIC_KEY:
                            // Plain concatenation, so separators must be in the values: location
                            // "/data/", prefix "files/" and path "a.pem" give "/data/files/a.pem".
                            File pemFile = new File(properties.getLocation() + properties.getPrefix() + machine.getPemFilePath());
                            if (!pemFile.exists()) throw new ClientException("No private key file found");
                            // The machine's password serves as the passphrase of the private key.
                            if (!conn.authenticateWithPublicKey(machine.getUsername(), pemFile, machine.getPassword()))
                                throw new ClientException("Authentication failed");
                            break;
                        case PASSWORD:
                            if (!conn.authenticateWithPassword(machine.getUsername(), machine.getPassword()))
                                throw new ClientException("Authentication failed");
                            break;
                    }
                }
            }
        }
    }

    /**
     * 执行命令
     */
    void execCommand(String command, Session session) {
        // A null or empty command sends a notice and returns before any SSH session is opened.
        if (StringUtils.isEmpty(command)) {
            session.getAsyncRemote().sendText("No commands were found");
            return;
        }
        ch.ethz.ssh2.Session sess = null;
        try {
            log.debug("Session opened");
            sess = conn.openSession();
            log.debug("# {}", command);
            sess.execCommand(command);
            // Stdout is read to its end before stderr, so the client gets all normal output first
            // and error lines after it.
            try (InputStream stdout = new StreamGobbler(sess.getStdout())) {
                String line;
                BufferedReader bfReader = new BufferedReader(new InputStreamReader(stdout));
                while (Objects.nonNull(line = bfReader.readLine())) {
                    // The blocking basic remote sends each line before the next is read, keeping
                    // the order.
                    session.getBasicRemote().sendText(line);
                }
            }
            try (InputStream stderr = new StreamGobbler(sess.getStderr())) {
                String line;
                BufferedReader bfReader = new BufferedReader(new InputStreamReader(stderr));
                while (Objects.nonNull(line = bfReader.readLine())) {
                    log.debug(line);
                    session.getBasicRemote().sendText(line);
                }
            }
            // After both streams end, waits up to 60 seconds for the exit status; the result is
            // not checked.
            sess.waitForCondition(ChannelCondition.EXIT_STATUS, DEFAULT_REQUEST_TIMEOUT * 1000);
        } catch (IOException e) {
            log.error("Execute command failure", e);
        } finally {
            // Only the SSH session is closed; the connection stays open for the next command.
            if (Objects.nonNull(sess)) sess.close();
        }
    }

    /**
     * 关闭连接
     */
    void close() {
        // Does nothing when getConnection never ran.
        if (Objects.nonNull(conn)) {
            conn.close();
        }
    }

    /**
     * 返回执行命令
     */
    static String getBuildCmd(DeployTemplate template) {
        // Sorts by location, trims each command and prefixes sudo where set: " apt update" at 1
        // with sudo and "ls " at 2 give "sudo apt update;ls".
        return template.getCommands()
                .stream()
                .sorted(Comparator.comparingInt(DeployCommand::getLocation))
                .map(dc -> dc.isSudo() ? "sudo " + dc.getCmd().trim() : dc.getCmd().trim())
                .collect(Collectors.joining(";"));
    }
}
