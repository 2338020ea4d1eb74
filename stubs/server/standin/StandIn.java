/*
 * Starts the stand-in servers (the sign-in "judge" server and the game server) on one loopback
 * port. The client reaches them through http.proxyHost/http.proxyPort pointing at this port.
 * Usage: java standin.StandIn [port]   (default 39700)
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StandIn {
    public final HttpServer http;
    public final JudgeServer judge = new JudgeServer();
    public final GameServer game = new GameServer(judge);

    public StandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/judgeserver/judge", judge);
        http.createContext("/petbaby", game);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 39700;
        new StandIn(port);
        System.out.println("stand-in servers on 127.0.0.1:" + port);
    }
}
