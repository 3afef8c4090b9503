/*
 * Gives each test fresh servers: the feeder replacement and a Jira host with the plug-in loaded.
 * Helpers reach both: plug-in beans, saving feeder settings, waiting for a backfill, reading
 * received documents and HTTP requests authenticated as a given user. close shuts both down, so
 * each test must close its instance.
 */
package com.pridedor.connector.jira;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.pridedor.connector.core.api.DataAccessor;
import com.pridedor.connector.core.backfiller.Backfiller;
import com.pridedor.connector.core.backfiller.BackfillerProcessStatus;
import com.pridedor.connector.core.model.Settings;
import com.pridedor.pbingest.DocumentOuterClass.Document;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import standin.FeederStandIn;
import standin.JiraStandIn;

/** Both stand-ins on free ports, the plug-in loaded by the Jira stand-in, and a way to talk to them. */
final class StandIns implements AutoCloseable {

    final FeederStandIn feeder;
    final JiraStandIn host;
    private final String baseUrl;

    StandIns() throws Exception {
        // Port 0 asks for any free port; the tests read the real one through getPort.
        feeder = new FeederStandIn(0);
        final int port;
        // The socket is opened only to learn a free port and is closed before the host binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = new JiraStandIn(port);
        baseUrl = "http://localhost:" + port + "/jira";
    }

    static String token(final String sid) {
        // A signed JWT whose sid claim JwtCallCredentials.getSid and the feeder assertions read
        // back.
        return JWT.create().withClaim("sid", sid).sign(Algorithm.HMAC256("secret"));
    }

    <T> T bean(final Class<T> type) {
        return host.getPlugin().getBean(type);
    }

    /** Points the plug-in at the feeder replacement, as saved settings. */
    void saveFeederSettings(final int port, final String indexAllProjects) {
        final DataAccessor accessor = bean(DataAccessor.class);
        // The argument order is host, port, token, instance, then the index-all flag, which counts
        // only when it is true.
        accessor.saveAppSettings(new Settings("localhost", String.valueOf(port), token("sid-1"), "main",
                indexAllProjects));
        // Called after the save, so it runs against the settings just stored.
        accessor.updateConfig();
    }

    BackfillerProcessStatus awaitBackfill() throws InterruptedException {
        return awaitBackfill(bean(Backfiller.class));
    }

    static BackfillerProcessStatus awaitBackfill(final Backfiller backfiller) throws InterruptedException {
        // Polls every 50 ms while RUNNING and gives up after 200 polls, about 10 s; on timeout the
        // result can still be RUNNING, and NOT_STARTED returns at once.
        for (int i = 0; i < 200 && backfiller.getProcessStatus() == BackfillerProcessStatus.RUNNING; i++) {
            Thread.sleep(50);
        }
        return backfiller.getProcessStatus();
    }

    /** "kind resourceType id" of each document received, in order. */
    List<String> received() {
        return feeder.getReceived().stream()
                .map(r -> r.kind() + " " + r.document().getId().getResourceType() + " " + r.document().getId().getId())
                .collect(Collectors.toList());
    }

    List<Document> documents(final String resourceType) {
        return feeder.getReceived().stream().map(FeederStandIn.Received::document)
                .filter(d -> d.getId().getResourceType().equals(resourceType))
                .collect(Collectors.toList());
    }

    HttpResponse<String> get(final String path, final String user) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(baseUrl + path)).GET(), user);
    }

    /** POSTs a form; fields are name, value pairs. */
    HttpResponse<String> post(final String path, final String user, final String... fields) throws Exception {
        final StringBuilder form = new StringBuilder();
        // Fields go in name, value pairs, so an odd count throws on fields[i + 1]; only the values
        // are URL-encoded, so names must be plain.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(java.net.URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())), user);
    }

    private static HttpResponse<String> send(final HttpRequest.Builder request, final String user) throws Exception {
        // The password sent is the user name itself.
        final String credentials = Base64.getEncoder().encodeToString((user + ":" + user).getBytes());
        return HttpClient.newHttpClient().send(request.header("Authorization", "Basic " + credentials).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        host.close();
        feeder.close();
    }
}
