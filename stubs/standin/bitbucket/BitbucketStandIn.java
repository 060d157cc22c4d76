/*
 * Stand-in for a Bitbucket (Data Center) server: a plain HTTP server on localhost (JDK HttpServer) that
 * answers the REST requests of the plug-in's BitbucketClient, sent through the application-link stand-in:
 * the connection check (the projects), the open pull requests from a branch, and the files a pull request
 * changes, page by page. It answers from the repositories and pull requests that tests or the example
 * host set.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BitbucketStandIn implements AutoCloseable {

    /** A pull request from a source branch, with the paths of the files it changes. */
    public static class PullRequest {
        final long id;
        final String fromBranch;
        final List<String> changedFiles;
        /** OPEN, MERGED or DECLINED */
        public String state = "OPEN";
        PullRequest(long id, String fromBranch, List<String> changedFiles) {
            this.id = id; this.fromBranch = fromBranch; this.changedFiles = changedFiles;
        }
    }

    public static class Repository {
        final String projectKey;
        final Map<Long, PullRequest> pullRequests = new LinkedHashMap<>();
        Repository(String projectKey) { this.projectKey = projectKey; }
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

    /** The repository (added if new). */
    public synchronized Repository addRepository(String projectKey, String slug) {
        return repositories.computeIfAbsent(projectKey.toUpperCase() + "/" + slug, k -> new Repository(projectKey.toUpperCase()));
    }

    /** An open pull request from sourceBranch in the repository (added if new). */
    public synchronized PullRequest addPullRequest(String projectKey, String slug, long id, String sourceBranch, String... changedFiles) {
        PullRequest pr = new PullRequest(id, sourceBranch, List.of(changedFiles));
        addRepository(projectKey, slug).pullRequests.put(id, pr);
        return pr;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return params;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** One page of a paged answer: values from start, at most limit (and maxPageSize) of them. */
    private JSONObject page(List<JSONObject> all, Map<String, String> q) {
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int end = Math.min(all.size(), start + Math.min(Integer.parseInt(q.getOrDefault("limit", "25")), maxPageSize));
        JSONObject page = new JSONObject().put("values", new JSONArray(all.subList(start, end))).put("isLastPage", end == all.size());
        return end < all.size() ? page.put("nextPageStart", end) : page;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/rest/api/1.0/projects")) {
            List<JSONObject> projects = repositories.values().stream().map(r -> r.projectKey).distinct()
                .map(key -> new JSONObject().put("key", key)).toList();
            send(ex, 200, page(projects, q));
            return;
        }
        Matcher m = REPO.matcher(path);
        Repository repo = m.matches() ? repositories.get(m.group(1).toUpperCase() + "/" + m.group(2)) : null;
        if (repo == null) {
            send(ex, 404, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", "No such repository: " + path))));
        } else if (m.group(3) == null) {
            // the open pull requests from the branch "at"
            List<JSONObject> found = repo.pullRequests.values().stream()
                .filter(pr -> pr.state.equals("OPEN") && q.get("at").equals("refs/heads/" + pr.fromBranch))
                .map(pr -> new JSONObject().put("id", pr.id)).toList();
            send(ex, 200, page(found, q));
        } else {
            List<JSONObject> changes = repo.pullRequests.get(Long.parseLong(m.group(3))).changedFiles.stream()
                .map(file -> new JSONObject().put("path", new JSONObject().put("toString", file))).toList();
            send(ex, 200, page(changes, q));
        }
    }
}
