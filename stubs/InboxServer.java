// A stand-in for the archive's own server, which can't be had here: it serves the two calls that
// SendWorker makes and keeps what it receives in a folder, each file as files/<id>/<name> and each
// entry as inbox/<entry id>.json. Run: java stubs/InboxServer.java [port] [folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class InboxServer {
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    Path root = Path.of(args.length > 1 ? args[1] : "inbox-server");
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/files", exchange -> {
      String id = UUID.randomUUID().toString();
      String name = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(5), StandardCharsets.UTF_8);
      store(exchange, root.resolve("files").resolve(id).resolve(name), id);
    });
    server.createContext("/inbox/", exchange ->
        store(exchange, root.resolve("inbox").resolve(exchange.getRequestURI().getPath().substring(7) + ".json"), ""));
    server.start();
    System.out.println("InboxServer on port " + port);
  }

  static void store(HttpExchange exchange, Path file, String answer) throws IOException {
    Files.createDirectories(file.getParent());
    Files.write(file, exchange.getRequestBody().readAllBytes());
    exchange.sendResponseHeaders(200, 0);
    exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
    exchange.close();
  }
}
