/*
 * WebSocket endpoint at /ws/terminal/{type}/{id} that gives a browser a remote shell. When the
 * connection opens, type MACHINE connects to a stored machine and then runs each incoming message
 * as a command. Type DEPLOY connects to a template's machine, runs the template's joined commands
 * once, sends "Finished" and emits an audit log message. By default the WebSocket container makes
 * one endpoint instance per connection, so the inherited SSH connection belongs to one client,
 * while a static set and counter track open endpoints. Services are fetched from a static
 * ApplicationContext, which setApplicationContext must set before any connection opens.
 */
package com.bravara.cloud.devops.socket;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.properties.FileProperties;
import com.bravara.cloud.devops.domain.DeployTemplate;
import com.bravara.cloud.devops.domain.Machine;
import com.bravara.cloud.devops.service.impl.DeployTemplateService;
import com.bravara.cloud.devops.service.impl.MachineService;
import com.bravara.cloud.dto.message.LogMessage;
import com.bravara.cloud.security.SecurityUtils;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import lombok.SneakyThrows;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint("/ws/terminal/{type}/{id}")
public class TerminalSocket extends AbstractShellExecutor {
    private static final Logger log = LoggerFactory.getLogger(TerminalSocket.class);
    /**
     * Open-connection count, changed only through the synchronized static helpers below.
     */
    private static int count = 0;
    /**
     * Copy-on-write set of live endpoints; the class does not override equals, so entries are
     * compared by identity.
     */
    private static CopyOnWriteArraySet<TerminalSocket> sockets = new CopyOnWriteArraySet<>();
    /**
     * Stays null until setApplicationContext runs; onOpen calls getBean on it with no null check.
     */
    private static ApplicationContext context;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    @SneakyThrows
    @OnOpen
    public void onOpen(@PathParam("type") String type, @PathParam("id") String id, Session session) {
        sockets.add(this);
        addCount();
        log.debug("Create connection, current thread {}, connection {}", sockets.size(), getCount());
        session.getAsyncRemote().sendText("Welcome to Bravara Cloud Elastic Compute Service !");
        FileProperties properties = context.getBean(FileProperties.class);
        // Comparison with the enum names is case-sensitive, so "machine" falls to the last branch.
        if (Type.MACHINE.name().equals(type)) {
            MachineService machineService = context.getBean(MachineService.class);
            Machine machine = machineService.findById(id);
            getConnection(machine, properties);
        } else if (Type.DEPLOY.name().equals(type)) {
            DeployTemplateService deployTemplateService = context.getBean(DeployTemplateService.class);
            // Makes findById load the commands collection so getBuildCmd can read it after the
            // lookup.
            deployTemplateService.setLazyInitializer(dt -> Hibernate.initialize(dt.getCommands()));
            DeployTemplate template = deployTemplateService.findById(id);
            // An unknown template id sends nothing more and opens no SSH connection.
            if (Objects.nonNull(template)) {
                getConnection(template.getMachine(), properties);
                // Runs synchronously, so onOpen does not return until the commands finish or the
                // exit-status wait times out.
                execCommand(getBuildCmd(template), session);
                session.getAsyncRemote().sendText("Finished");

                // 发送日志
                LogMessage logMessage = new LogMessage()
                        .setLevel(1)
                        .setModule("执行命令模板")
                        .setUser(SecurityUtils.getUsername())
                        .setContent("执行了\"" + template.getName() + "\"，命令模板Id:" + template.getId())
                        .setSource(this.getClass().getSimpleName());
                // Sends the audit record through the log stream output channel.
                ApplicationComponents.getLogStreamClient().logStreamOutput().send(logMessage.toMessage());
            }
        } else {
            session.getAsyncRemote().sendText("Missing parameter type, only MACHINE or PROJECT");
        }
    }

    @OnMessage
    public void onMessage(@PathParam("type") String type, String message, Session session) {
        log.debug("Received Messages with {}", type);
        // Each text frame runs as one command on this endpoint's connection, whichever type was
        // given.
        execCommand(message, session);
    }

    @OnClose
    public void onClose() {
        // Closes the SSH connection first, then stops tracking the endpoint and lowers the count.
        close();
        sockets.remove(this);
        subCount();
        log.debug("Close the connection, current thread {}, connection {}", sockets.size(), getCount());
    }

    @SneakyThrows
    @OnError
    public void onError(Session session, Throwable t) {
        t.printStackTrace();
        // Tells the client, then closes both the WebSocket session and the SSH connection.
        session.getBasicRemote().sendText("Connection error");
        session.close();
        close();
    }

    private synchronized static int getCount() {
        return count;
    }

    private synchronized static void addCount() {
        TerminalSocket.count++;
    }

    private synchronized static void subCount() {
        TerminalSocket.count--;
    }

    enum Type {
        MACHINE, DEPLOY // 远程机器 || 执行命令模板
    }
}
