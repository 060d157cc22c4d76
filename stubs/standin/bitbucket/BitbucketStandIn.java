/*
 * Stand-in for a Bitbucket (Data Center) server: a plain HTTP server on localhost (JDK HttpServer) that
 * answers the REST requests of the plug-in's BitbucketClient, sent through the application-link stand-in
 * on behalf of a user (header X-Bamboo-User): the connection check (the projects), the pull requests of a
 * repository by state, direction and branch, and the files a pull request changes, page by page. It
 * answers from the repositories and pull requests that tests or the example host set.
 */
package standin.bitbucket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BitbucketStandIn implements AutoCloseable {

    /** A pull request from a source branch into a target branch, with the paths of the files it changes. */
    public static class PullRequest {
        public final long id;
        public final String fromBranch, toBranch;
        public final List<String> changedFiles;
        /** OPEN, MERGED or DECLINED */
        public String state = "OPEN";
        PullRequest(long id, String fromBranch, String toBranch, List<String> changedFiles) {
            this.id = id; this.fromBranch = fromBranch; this.toBranch = toBranch; this.changedFiles = changedFiles;
        }
    }

    public static class Repository {
        public final String projectKey, slug;
        public final Map<Long, PullRequest> pullRequests = new LinkedHashMap<>();
        Repository(String projectKey, String slug) { this.projectKey = projectKey; this.slug = slug; }
    }

    private static final Pattern REPO = Pattern.compile("/rest/api/1\\.0/projects/([^/]+)/repos/([^/]+)/pull-requests(?:/(\\d+)/changes)?");

    private final HttpServer server;
    /** "PROJECT/slug" -> repository; project keys are upper case, as Bitbucket keeps them. */
    private final Map<String, Repository> repositories = new LinkedHashMap<>();
    private volatile int maxPageSize = 1000;

    /** Starts on a free port of the loopback address. */
    public BitbucketStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() { return "http://localhost:" + server.getAddress().getPort(); }

    /** The HTTP clone URL of a repository, as a plan repository names it. */
    public String cloneUrl(String projectKey, String slug) {
        return getUrl() + "/scm/" + projectKey.toLowerCase() + "/" + slug + ".git";
    }

    @Override
    public void close() { server.stop(0); }

    /** The largest page this server hands out, whatever limit a request asks for. */
    public void setMaxPageSize(int maxPageSize) { this.maxPageSize = maxPageSize; }

    public synchronized Repository addRepository(String projectKey, String slug) {
        return repositories.computeIfAbsent(projectKey.toUpperCase() + "/" + slug, k -> new Repository(projectKey.toUpperCase(), slug));
    }

    /** An open pull request from sourceBranch into master of the repository (added if new). */
    public synchronized PullRequest addPullRequest(String projectKey, String slug, long id, String sourceBranch, String... changedFiles) {
        PullRequest pr = new PullRequest(id, sourceBranch, "master", List.of(changedFiles));
        addRepository(projectKey, slug).pullRequests.put(id, pr);
        return pr;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return params;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message)));
    }

    /** One page of a paged answer: values from start, at most limit (and maxPageSize) of them. */
    private JSONObject page(List<JSONObject> all, Map<String, String> q) {
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int limit = Math.min(Integer.parseInt(q.getOrDefault("limit", "25")), maxPageSize);
        int end = Math.min(all.size(), start + limit);
        JSONObject page = new JSONObject().put("start", start).put("limit", limit).put("size", Math.max(0, end - start))
            .put("values", new JSONArray(start < end ? all.subList(start, end) : List.of())).put("isLastPage", end >= all.size());
        if (end < all.size()) page.put("nextPageStart", end);
        return page;
    }

    private static JSONObject ref(String branch) {
        return new JSONObject().put("id", "refs/heads/" + branch).put("displayId", branch);
    }

    private static String refId(String at) {
        return at.startsWith("refs/") ? at : "refs/heads/" + at;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String user = ex.getRequestHeaders().getFirst("X-Bamboo-User");
            if (user == null || user.isEmpty()) { send(ex, 401, error("Authentication required")); return; }
            if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, error("Method not allowed")); return; }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            synchronized (this) {
                if (path.equals("/rest/api/1.0/projects")) {
                    List<JSONObject> projects = new ArrayList<>();
                    repositories.values().stream().map(r -> r.projectKey).distinct()
                        .forEach(key -> projects.add(new JSONObject().put("key", key).put("name", key)));
                    send(ex, 200, page(projects, q));
                    return;
                }
                Matcher m = REPO.matcher(path);
                Repository repo = m.matches() ? repositories.get(m.group(1).toUpperCase() + "/" + m.group(2)) : null;
                if (repo == null) { send(ex, 404, error("No such repository or resource: " + path)); return; }
                if (m.group(3) == null) {
                    String state = q.getOrDefault("state", "OPEN");
                    boolean outgoing = "OUTGOING".equalsIgnoreCase(q.getOrDefault("direction", "INCOMING"));
                    List<JSONObject> found = new ArrayList<>();
                    for (PullRequest pr : repo.pullRequests.values()) {
                        String side = outgoing ? pr.fromBranch : pr.toBranch;
                        if ((state.equalsIgnoreCase("ALL") || state.equalsIgnoreCase(pr.state))
                                && (!q.containsKey("at") || refId(q.get("at")).equals("refs/heads/" + side))) {
                            found.add(new JSONObject().put("id", pr.id).put("state", pr.state)
                                .put("fromRef", ref(pr.fromBranch)).put("toRef", ref(pr.toBranch)));
                        }
                    }
                    send(ex, 200, page(found, q));
                    return;
                }
                PullRequest pr = repo.pullRequests.get(Long.parseLong(m.group(3)));
                if (pr == null) { send(ex, 404, error("Pull request " + m.group(3) + " does not exist")); return; }
                List<JSONObject> changes = new ArrayList<>();
                for (String file : pr.changedFiles) {
                    changes.add(new JSONObject().put("type", "MODIFY").put("path", new JSONObject()
                        .put("components", new JSONArray(file.split("/"))).put("name", file.substring(file.lastIndexOf('/') + 1))
                        .put("toString", file)));
                }
                send(ex, 200, page(changes, q));
            }
        } catch (RuntimeException e) {
            send(ex, 500, error(String.valueOf(e.getMessage())));
        }
    }
}
