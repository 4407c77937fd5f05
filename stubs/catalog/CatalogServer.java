/*
 * Stand-in for the catalogue server, not part of the app: serves a catalogue folder under /app/ with the JDK's
 * HTTP server. suppliers.json is sent as it is (POST or GET); <id>.zip is the folder <id>/ zipped on request,
 * with entries <id>/...; anything else is 404.
 * Run on its own: java stubs/catalog/CatalogServer.java <catalogue folder> <port>
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each request goes to handle, which strips the /app/ prefix, picks a body, reads the request to
 * its end, then replies 200 with that body or 404 with an empty one. Zips are built whole in
 * memory: zip walks the folder, sorts the regular files and writes each under its id-prefixed
 * path.
 */
public class CatalogServer {
    private final File folder;
    private final HttpServer server;

    public CatalogServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app/", this::handle);
        server.start();
    }

    /** The address to give WebService.CATALOG_URL. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/app/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/app/".length());
        String method = exchange.getRequestMethod();
        byte[] body = null;
        if (name.equals("suppliers.json") && (method.equals("GET") || method.equals("POST"))) {
            File file = new File(folder, name);
            if (file.isFile())
                body = Files.readAllBytes(file.toPath());
        } else if (name.endsWith(".zip") && method.equals("GET")) {
            String id = name.substring(0, name.length() - ".zip".length());
            File dir = new File(folder, id);
            if (!id.isEmpty() && !id.contains("/") && !id.startsWith(".") && dir.isDirectory())
                body = zip(dir.toPath(), id);
        }
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    private static byte[] zip(Path dir, String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(id + "/" + dir.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CatalogServer server = new CatalogServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Catalogue of " + args[0] + " at " + server.url());
    }
}
