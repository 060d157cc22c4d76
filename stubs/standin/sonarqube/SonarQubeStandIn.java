/*
 * Stand-in for a SonarQube server: a plain HTTP server on localhost (JDK HttpServer) that answers the
 * web API requests of the plug-in's SonarClientImpl and the analysis uploads of the scanner stand-in,
 * from the state it holds (version, plugins, languages, accounts, projects with measures and quality
 * gate conditions, project links). Tests and the example host set that state.
 */
package standin.sonarqube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SonarQubeStandIn implements AutoCloseable {

    /** A quality gate condition: the gate fails when the measure compares to the threshold (LT, GT, EQ or NE). */
    record Condition(String metricKey, String comparator, String errorThreshold) {
    }

    /** One analysis that a scanner uploaded, and its background task. */
    public static class Analysis {
        final String id, ceTaskId, projectKey;
        public final List<String> files;
        public final Map<String, String> parameters;
        final JSONObject projectStatus;
        Analysis(String id, String ceTaskId, String projectKey, List<String> files, Map<String, String> parameters, JSONObject projectStatus) {
            this.id = id; this.ceTaskId = ceTaskId; this.projectKey = projectKey; this.files = files;
            this.parameters = parameters; this.projectStatus = projectStatus;
        }
    }

    public static class Project {
        final String key;
        String name;
        final Map<String, String> measures = new LinkedHashMap<>();
        final List<Condition> conditions = new ArrayList<>();
        public final List<Analysis> analyses = new ArrayList<>();
        Project(String key) { this.key = key; this.name = key; }
        public Project measure(String metric, String value) { measures.put(metric, value); return this; }
        public Project condition(String metric, String comparator, String threshold) {
            conditions.add(new Condition(metric, comparator, threshold)); return this;
        }
    }

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private volatile String version = "10.4.1";
    private final Set<String> languages = new LinkedHashSet<>(List.of("java", "js", "py"));
    private final Set<String> plugins = new LinkedHashSet<>();
    /** login (or token) -> password; tokens have the empty password. */
    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    /** Each analysis under its id and under its background task's id. */
    private final Map<String, Analysis> analyses = new LinkedHashMap<>();
    /** Project links under their ids. */
    private final Map<String, JSONObject> links = new LinkedHashMap<>();

    public SonarQubeStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public SonarQubeStandIn start() { server.start(); return this; }

    public String getUrl() { return "http://localhost:" + server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }

    public void setVersion(String version) { this.version = version; }
    public synchronized void addLanguage(String key) { languages.add(key); }
    public synchronized void addPlugin(String key) { plugins.add(key); }
    public synchronized void addToken(String token) { accounts.put(token, ""); }
    public synchronized void addUser(String login, String password) { accounts.put(login, password); }
    public synchronized Project project(String key) { return projects.computeIfAbsent(key, Project::new); }

    private boolean authenticated(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) return false;
        // Only Basic credentials are checked in this stub, while SonarQube also accepts a token
        // sent as a Bearer header.
        String[] login = new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
        return login.length == 2 && login[1].equals(accounts.get(login[0]));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return params;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject error(String msg) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("msg", msg)));
    }

    private static JSONArray keys(Set<String> keys) {
        JSONArray a = new JSONArray();
        keys.forEach(k -> a.put(new JSONObject().put("key", k).put("name", k)));
        return a;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/api/server/version")) { send(ex, 200, version); return; }
        if (path.equals("/api/authentication/validate")) { send(ex, 200, new JSONObject().put("valid", authenticated(ex))); return; }
        if (!authenticated(ex)) { send(ex, 401, ""); return; }
        switch (path) {
            case "/api/languages/list" -> send(ex, 200, new JSONObject().put("languages", keys(languages)));
            case "/api/plugins/installed" -> send(ex, 200, new JSONObject().put("plugins", keys(plugins)));
            case "/api/ce/submit" -> send(ex, 200, new JSONObject().put("taskId", submit(q)));
            case "/api/ce/task" -> {
                Analysis a = analyses.get(q.get("id"));
                Project p = projects.get(a.projectKey);
                // The task is reported as SUCCESS as soon as it is asked for, unlike SonarQube,
                // which queues the report and shows PENDING or IN_PROGRESS until its background
                // processing ends.
                send(ex, 200, new JSONObject().put("task", new JSONObject().put("id", a.ceTaskId).put("status", "SUCCESS")
                    .put("analysisId", a.id).put("componentKey", p.key).put("componentName", p.name)));
            }
            case "/api/qualitygates/project_status" ->
                send(ex, 200, new JSONObject().put("projectStatus", analyses.get(q.get("analysisId")).projectStatus));
            case "/api/project_branches/list" -> {
                if (!projects.containsKey(q.get("project"))) { send(ex, 404, error("Project not found")); return; }
                // Any known project gets one fixed branch named main here, where SonarQube lists
                // the branches the project actually has.
                send(ex, 200, new JSONObject().put("branches", new JSONArray().put(new JSONObject().put("name", "main"))));
            }
            case "/api/project_links/create" -> {
                JSONObject link = new JSONObject().put("id", String.valueOf(ids.incrementAndGet()))
                    .put("projectKey", q.get("projectKey")).put("name", q.get("name")).put("url", q.get("url"));
                links.put(link.getString("id"), link);
                send(ex, 200, new JSONObject().put("link", link));
            }
            case "/api/project_links/search" -> {
                JSONArray found = new JSONArray();
                links.values().stream().filter(l -> l.getString("projectKey").equals(q.get("projectKey"))).forEach(found::put);
                send(ex, 200, new JSONObject().put("links", found));
            }
            case "/api/project_links/delete" -> send(ex, links.remove(q.get("id")) == null ? 404 : 204, "");
            default -> send(ex, 404, error("Unknown url: " + path));
        }
    }

    /** Records an analysis of the uploaded files and computes its quality gate from the project's measures. */
    private String submit(Map<String, String> q) {
        Project p = project(q.get("projectKey"));
        p.name = q.getOrDefault("projectName", p.name);
        // The file list comes from the query string in this stub; SonarQube reads the files from
        // an uploaded report archive.
        String f = q.getOrDefault("files", "");
        List<String> files = f.isEmpty() ? List.of() : List.of(f.split(","));
        JSONArray conditions = new JSONArray();
        boolean failed = false;
        // The gate is judged from the measures set on the project beforehand, not from the
        // uploaded files, and a metric with no measure set counts as 0, whereas SonarQube computes
        // the measures from the analysis.
        for (Condition c : p.conditions) {
            String actual = p.measures.getOrDefault(c.metricKey(), "0");
            int cmp = Double.compare(Double.parseDouble(actual), Double.parseDouble(c.errorThreshold()));
            boolean error = switch (c.comparator()) {
                case "LT" -> cmp < 0;
                case "GT" -> cmp > 0;
                case "EQ" -> cmp == 0;
                default -> cmp != 0;
            };
            failed |= error;
            conditions.put(new JSONObject().put("status", error ? "ERROR" : "OK").put("metricKey", c.metricKey())
                .put("comparator", c.comparator()).put("errorThreshold", c.errorThreshold()).put("actualValue", actual));
        }
        JSONObject projectStatus = new JSONObject().put("status", failed ? "ERROR" : "OK").put("conditions", conditions);
        Analysis a = new Analysis("AN" + ids.incrementAndGet(), "CE" + ids.incrementAndGet(), p.key, files, q, projectStatus);
        p.analyses.add(a);
        analyses.put(a.id, a);
        analyses.put(a.ceTaskId, a);
        return a.ceTaskId;
    }
}
