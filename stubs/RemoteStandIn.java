/*
 * Stand-in dos servidores remotos que o app consulta; não é nenhum desses serviços.
 *
 * Proxy https em 127.0.0.1: aceita "CONNECT host:443", responde TLS com o certificado de
 * stubs/standin.p12 (feito com keytool) e atende cada GET com o arquivo
 * <pasta de dados>/<host>/<caminho>[?consulta], ou 404 quando não há arquivo. Serve só os quatro
 * hosts de dados. O host de versões é tratado como servidor de licença: sempre recusa, com uma
 * página que não autoriza nenhum build.
 *
 * Uso: java stubs/RemoteStandIn.java <porta> <pasta de dados>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class RemoteStandIn implements Closeable {

    private static final Set<String> DATA_HOSTS = Set.of(
            "panorama.sipam.gov.br",
            "firms.modaps.eosdis.nasa.gov",
            "api.open-meteo.com",
            "basemaps.arcgis.com");
    private static final String VERSION_HOST = "version-control.example";
    private static final String KEY_STORE = "stubs/standin.p12";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private final Path dataDir;
    private final ServerSocket server;
    private final SSLSocketFactory tlsFactory;

    public RemoteStandIn(int port, Path dataDir) throws Exception {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEY_STORE)) {
            keyStore.load(input, KEY_STORE_PASSWORD);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        tlsFactory = tls.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final Thread acceptor = new Thread(this::acceptLoop, "RemoteStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        final RemoteStandIn standIn = new RemoteStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in em 127.0.0.1:" + standIn.port() + ", dados em " + standIn.dataDir);
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                final Thread worker = new Thread(() -> serve(client), "RemoteStandIn-conexao");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket raw = client) {
            // "CONNECT host:443 HTTP/1.1"
            final String[] connect = readHead(raw.getInputStream()).split(" ");
            final String[] target = connect.length > 1 ? connect[1].split(":") : new String[0];
            final OutputStream rawOutput = raw.getOutputStream();
            if (!"CONNECT".equals(connect[0]) || target.length != 2 || !"443".equals(target[1])
                    || !(DATA_HOSTS.contains(target[0]) || VERSION_HOST.equals(target[0]))) {
                rawOutput.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            final String host = target[0];
            rawOutput.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            rawOutput.flush();

            try (SSLSocket tls = (SSLSocket) tlsFactory.createSocket(raw, host, 443, true)) {
                tls.setUseClientMode(false);
                // "GET /caminho?consulta HTTP/1.1"
                final String[] request = readHead(tls.getInputStream()).split(" ");
                final OutputStream output = tls.getOutputStream();
                if (!"GET".equals(request[0]) || request.length < 2) {
                    respond(output, 405, "Method Not Allowed", "text/plain", new byte[0]);
                } else if (VERSION_HOST.equals(host)) {
                    respond(output, 200, "OK", "text/html; charset=utf-8",
                            "<html><body>Nenhum build autorizado.</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    serveFile(output, host, request[1]);
                }
                output.flush();
            }
        } catch (Exception error) {
            System.err.println("Stand-in: conexão encerrada: " + error);
        }
    }

    private void serveFile(OutputStream output, String host, String pathAndQuery) throws IOException {
        final Path hostDir = dataDir.resolve(host);
        // Unlike an ordinary web server, the query string stays part of the file name, so the same
        // path with parameters in another order or with extra ones is another file, answered 404
        // if none was written.
        final Path file = hostDir.resolve(pathAndQuery.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(hostDir) || !Files.isRegularFile(file)) {
            respond(output, 404, "Not Found", "text/plain", new byte[0]);
            return;
        }
        final String path = pathAndQuery.split("\\?", 2)[0];
        final String contentType = path.endsWith(".csv") ? "text/csv"
                : path.endsWith(".pbf") ? "application/x-protobuf"
                : "application/json";
        respond(output, 200, "OK", contentType, Files.readAllBytes(file));
    }

    private static void respond(OutputStream output, int status, String reason, String contentType, byte[] body)
            throws IOException {
        // Each connection serves a single request and closes, whereas HTTP/1.1 servers normally
        // keep the connection open for more requests.
        final String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
    }

    /**
     * Lê o cabeçalho até a linha em branco, byte a byte para não consumir o que vem depois (o
     * handshake TLS segue o CONNECT), e devolve a primeira linha.
     */
    private static String readHead(InputStream input) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int read;
        while (matched < 4 && (read = input.read()) >= 0) {
            head.write(read);
            matched = (read == '\r' && matched % 2 == 0) || (read == '\n' && matched % 2 == 1) ? matched + 1 : 0;
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n", 2)[0];
    }
}
