/*
 * LAUNCHER of the served de.bwaldvogel:mongo-java-server (an in-memory server speaking the MongoDB wire protocol),
 * for the monitor's API logs. Data lives only as long as the process. Usage: java -jar stub-mongo.jar [port]
 * [bind address] (defaults 27017, 127.0.0.1).
 */
package com.bravara.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoLauncher {
    public static void main(String[] args) {
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(address, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB wire server (mongo-java-server, in memory) listening on " + address + ":" + port);
    }
}
