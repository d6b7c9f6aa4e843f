// Stand-in for the proxy-check web service that the plug-in asks: an HTTP server on 127.0.0.1.
// GET /algo3.php?ip=X answers one line: si_pr when X is one of the proxy IPs it was started with, no_pr otherwise.
//   java -cp stubs/target/stubs.jar standin.CheckService PORT [PROXY_IP...]
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class CheckService {

    public static HttpServer start(int port, Collection<String> proxies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/algo3.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean proxy = query != null && Arrays.stream(query.split("&"))
                    .anyMatch(pair -> pair.startsWith("ip=") && proxies.contains(pair.substring(3)));
            byte[] answer = (proxy ? "si_pr\n" : "no_pr\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
        System.out.println("Check service: http://127.0.0.1:" + server.getAddress().getPort() + "/algo3.php?ip=");
    }
}
