/*
 * Stand-in for the servers that the app calls and that can't be had: the WhiteSnap SDK maker's
 * context, trigger (metadata) and recognition services, the analytics collector, and the
 * information page. One HTTP server on 127.0.0.1 (port 80 for the app; the hosts file points
 * server.example, record.analytics-host.example, app.scanner.example and reader.example at it)
 * and one TCP recognition server on a free port, which the context names:
 *   GET /WS-API/api/context                 checks the request's HMAC signature against the key
 *                                           pair, answers {"SERVER": {"IP", "PORT"}, "DB"}
 *   GET /WS-API/api/context/triggers/{id}   the reference's metadata, {id}.json of the folder
 *   TCP, the SDK's recognition protocol     the request's JPEG is matched against the reference
 *                                           pictures ({id}.png) of the folder by an average
 *                                           hash of what the white around them frames;
 *                                           answers score, type and id, or size 0
 *   PUT /app/reader/logs                    keeps and prints the analytics events, answers 200
 *   GET /reader/v1/webview                  a short information page
 * Run: java -cp target/test-classes host.StandInServer PUBLIC_KEY SECRET_KEY REFERENCE_FOLDER [HTTP_PORT]
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StandInServer {

    /** Side of the luminance grid that a picture's hash is made from */
    private static final int GRID = 16;
    /** The most hash bits in which a frame may differ from a reference and still match it */
    private static final int MAX_DISTANCE = GRID * GRID * 3 / 20;
    /** Pixels at least this bright count as the white around a picture */
    private static final int WHITE = 224;
    /** Type of the recognised content in the recognition answer: a picture */
    private static final int IMAGE_TYPE = 1;

    private final String publicKey;
    private final String secretKey;
    private final File references;
    private final Map<String, int[]> referenceGrids = new LinkedHashMap<>();
    private final List<String> analyticsBodies = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer http;
    private final ServerSocket recognition;

    public static void main(String[] args) throws IOException {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        StandInServer server = start(args[0], args[1], new File(args[2]), port);
        System.out.println("Stand-in server on 127.0.0.1:" + port + ", recognition on port "
                + server.recognition.getLocalPort() + ", references " + server.referenceGrids.keySet());
    }

    public static StandInServer start(String publicKey, String secretKey, File references, int httpPort)
            throws IOException {
        return new StandInServer(publicKey, secretKey, references, httpPort);
    }

    private StandInServer(String publicKey, String secretKey, File references, int httpPort) throws IOException {
        this.publicKey = publicKey;
        this.secretKey = secretKey;
        this.references = references;
        File[] pictures = references.listFiles((dir, name) -> name.endsWith(".png"));
        for (File picture : pictures == null ? new File[0] : pictures) {
            referenceGrids.put(picture.getName().replaceFirst("\\.png$", ""), grid(ImageIO.read(picture)));
        }

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        recognition = new ServerSocket(0, 50, loopback);
        Thread recognitionThread = new Thread(this::acceptRecognitions, "stand-in recognition");
        recognitionThread.setDaemon(true);
        recognitionThread.start();

        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/WS-API/api/context", exchange -> {
            if (!signed(exchange)) {
                reply(exchange, 401, "text/plain", "bad signature");
            } else {
                reply(exchange, 200, "application/json", "{\"SERVER\": {\"IP\": \"127.0.0.1\", \"PORT\": "
                        + recognition.getLocalPort() + "}, \"DB\": \"stand-in\"}");
            }
        });
        http.createContext("/WS-API/api/context/triggers/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/WS-API/api/context/triggers/".length());
            File metadata = new File(references, id + ".json");
            if (!signed(exchange)) {
                reply(exchange, 401, "text/plain", "bad signature");
            } else if (!referenceGrids.containsKey(id) || !metadata.isFile()) {
                reply(exchange, 404, "text/plain", "no such reference");
            } else {
                reply(exchange, 200, "application/json", new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
            }
        });
        http.createContext("/app/reader/logs", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"PUT".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "PUT only");
                return;
            }
            analyticsBodies.add(body);
            System.out.println("analytics: " + body);
            reply(exchange, 200, "application/json", "{\"status\": \"ok\"}");
        });
        http.createContext("/reader/v1/webview", exchange -> reply(exchange, 200, "text/html",
                "<html><head><title>About</title></head><body><h1>Scanner</h1>"
                        + "<p>Scan QR codes and barcodes; with WhiteSnap on, pictures too.</p></body></html>"));
        http.start();
    }

    /** @return the bodies of the analytics PUTs received so far */
    public List<String> getAnalyticsBodies() {
        return analyticsBodies;
    }

    public void stop() throws IOException {
        http.stop(0);
        recognition.close();
    }

    private boolean signed(HttpExchange exchange) {
        String date = exchange.getRequestHeaders().getFirst("X-WS-Date");
        String signature = exchange.getRequestHeaders().getFirst("X-WS-Signature");
        if (!publicKey.equals(exchange.getRequestHeaders().getFirst("X-WS-PublicKey")) || date == null || signature == null) {
            return false;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String canonical = exchange.getRequestMethod() + '\n' + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : '?' + query) + '\n' + date;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    private void acceptRecognitions() {
        while (!recognition.isClosed()) {
            try (Socket socket = recognition.accept()) {
                socket.getOutputStream().write(recognise(new DataInputStream(socket.getInputStream())));
            } catch (IOException e) {
                if (!recognition.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a request (length, command, then the database, uuid and JPEG lengths and bytes) and
     * answers the size, then score, type and the matched reference's id, or size 0.
     */
    private byte[] recognise(DataInputStream in) throws IOException {
        in.readInt(); // the length of what follows
        in.readInt(); // the command
        byte[] db = new byte[in.readInt()];
        byte[] uuid = new byte[in.readInt()];
        byte[] jpeg = new byte[in.readInt()];
        in.readFully(db);
        in.readFully(uuid);
        in.readFully(jpeg);

        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(jpeg));
        String bestId = null;
        int bestDistance = MAX_DISTANCE + 1;
        if (frame != null) {
            long[] frameHash = hash(grid(frame));
            for (Map.Entry<String, int[]> reference : referenceGrids.entrySet()) {
                int[] turned = reference.getValue();
                // the camera may see the picture a quarter turn round, or more
                for (int quarter = 0; quarter < 4; quarter++, turned = turn(turned)) {
                    int distance = distance(frameHash, hash(turned));
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestId = reference.getKey();
                    }
                }
            }
        }
        if (bestId == null) {
            return ByteBuffer.allocate(4).putInt(0).array();
        }
        byte[] id = bestId.getBytes(StandardCharsets.US_ASCII);
        int score = 100 - bestDistance * 100 / (GRID * GRID);
        return ByteBuffer.allocate(12 + id.length).putInt(8 + id.length).putInt(score).putInt(IMAGE_TYPE).put(id).array();
    }

    /**
     * @return the mean luminance of each cell of a GRID x GRID division of the picture, trimmed
     *         of the white around it
     */
    private static int[] grid(BufferedImage image) {
        int left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (luminance(image.getRGB(x, y)) < WHITE) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            left = 0;
            top = 0;
            right = image.getWidth() - 1;
            bottom = image.getHeight() - 1;
        }
        int width = right - left + 1;
        int height = bottom - top + 1;
        long[] sums = new long[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                sums[cell] += luminance(image.getRGB(left + x, top + y));
                counts[cell]++;
            }
        }
        int[] grid = new int[GRID * GRID];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = counts[i] == 0 ? 0 : (int) (sums[i] / counts[i]);
        }
        return grid;
    }

    private static int luminance(int rgb) {
        return (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
    }

    /** @return the grid turned a quarter turn clockwise */
    private static int[] turn(int[] grid) {
        int[] turned = new int[grid.length];
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                turned[y * GRID + x] = grid[(GRID - 1 - x) * GRID + y];
            }
        }
        return turned;
    }

    /** @return one bit a cell: whether the cell is brighter than the picture's mean */
    private static long[] hash(int[] grid) {
        long mean = 0;
        for (int value : grid) {
            mean += value;
        }
        mean /= grid.length;
        long[] bits = new long[grid.length / 64];
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] > mean) {
                bits[i / 64] |= 1L << (i % 64);
            }
        }
        return bits;
    }

    private static int distance(long[] a, long[] b) {
        int distance = 0;
        for (int i = 0; i < a.length; i++) {
            distance += Long.bitCount(a[i] ^ b[i]);
        }
        return distance;
    }
}
