/*
 * Stand-in for a SonarQube server: a plain HTTP server on localhost (JDK HttpServer) that answers the
 * web API requests of the plug-in's SonarClientImpl and the analysis uploads of the scanner stand-in,
 * from the state it holds (version, plugins, languages, accounts, projects with measures and quality
 * gate conditions). Tests and the example host set that state.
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

    /** A quality gate condition: the gate fails when the measure compares to the threshold. */
    public static class Condition {
        public final String metricKey, comparator, errorThreshold;
        public Condition(String metricKey, String comparator, String errorThreshold) {
            this.metricKey = metricKey; this.comparator = comparator; this.errorThreshold = errorThreshold;
        }
    }

    /** One analysis that a scanner uploaded, and its background task. */
    public static class Analysis {
        public final String id, ceTaskId, ceStatus;
        public final List<String> files;
        public final Map<String, String> parameters;
        public final JSONObject projectStatus;
        Analysis(String id, String ceTaskId, String ceStatus, List<String> files, Map<String, String> parameters, JSONObject projectStatus) {
            this.id = id; this.ceTaskId = ceTaskId; this.ceStatus = ceStatus; this.files = files;
            this.parameters = parameters; this.projectStatus = projectStatus;
        }
    }

    public static class Project {
        public final String key;
        public String name;
        public String ceStatus = "SUCCESS";
        public final Map<String, String> measures = new LinkedHashMap<>();
        public final List<Condition> conditions = new ArrayList<>();
        public final List<String> branches = new ArrayList<>(List.of("main"));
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
    private volatile boolean forceAuthentication = true;
    private final Set<String> languages = new LinkedHashSet<>(List.of("java", "js", "py"));
    private final Set<String> plugins = new LinkedHashSet<>();
    /** login (or token) -> password; tokens have the empty password. */
    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, Analysis> ceTasks = new LinkedHashMap<>();
    private final Map<String, JSONObject> links = new LinkedHashMap<>();

    public SonarQubeStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public SonarQubeStandIn start() { server.start(); return this; }

    public String getUrl() { return "http://localhost:" + server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }

    public synchronized void setVersion(String version) { this.version = version; }
    public synchronized void setForceAuthentication(boolean force) { this.forceAuthentication = force; }
    public synchronized void addLanguage(String key) { languages.add(key); }
    public synchronized void addPlugin(String key) { plugins.add(key); }
    public synchronized void addToken(String token) { accounts.put(token, ""); }
    public synchronized void addUser(String login, String password) { accounts.put(login, password); }
    public synchronized Project project(String key) { return projects.computeIfAbsent(key, Project::new); }
    public synchronized List<JSONObject> links(String projectKey) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject l : links.values()) if (l.getString("projectKey").equals(projectKey)) result.add(l);
        return result;
    }

    private synchronized boolean authenticated(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return false;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        String login = colon < 0 ? decoded : decoded.substring(0, colon);
        String password = colon < 0 ? "" : decoded.substring(colon + 1);
        return accounts.containsKey(login) && accounts.get(login).equals(password);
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

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static String error(String msg) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("msg", msg))).toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/api/server/version")) { send(ex, 200, version); return; }
            if (path.equals("/api/authentication/validate")) {
                send(ex, 200, new JSONObject().put("valid", authenticated(ex)).toString()); return;
            }
            if (forceAuthentication && !authenticated(ex)) { send(ex, 401, ""); return; }
            synchronized (this) {
                switch (path) {
                    case "/api/languages/list" -> {
                        JSONArray a = new JSONArray();
                        languages.forEach(l -> a.put(new JSONObject().put("key", l).put("name", l)));
                        send(ex, 200, new JSONObject().put("languages", a).toString());
                    }
                    case "/api/plugins/installed" -> {
                        JSONArray a = new JSONArray();
                        plugins.forEach(p -> a.put(new JSONObject().put("key", p).put("name", p)));
                        send(ex, 200, new JSONObject().put("plugins", a).toString());
                    }
                    case "/api/ce/submit" -> {
                        if (!post) { send(ex, 405, ""); return; }
                        send(ex, 200, new JSONObject().put("taskId", submit(q)).toString());
                    }
                    case "/api/ce/task" -> {
                        Analysis a = ceTasks.get(q.get("id"));
                        if (a == null) { send(ex, 404, error("No activity found for task '" + q.get("id") + "'")); return; }
                        Project p = projects.get(a.parameters.get("projectKey"));
                        JSONObject task = new JSONObject().put("id", a.ceTaskId).put("status", a.ceStatus)
                            .put("componentKey", p.key).put("componentName", p.name);
                        if ("SUCCESS".equals(a.ceStatus)) task.put("analysisId", a.id);
                        send(ex, 200, new JSONObject().put("task", task).toString());
                    }
                    case "/api/qualitygates/project_status" -> {
                        Analysis a = null;
                        for (Project p : projects.values())
                            for (Analysis x : p.analyses) if (x.id.equals(q.get("analysisId"))) a = x;
                        if (a == null) { send(ex, 404, error("Analysis not found")); return; }
                        send(ex, 200, new JSONObject().put("projectStatus", a.projectStatus).toString());
                    }
                    case "/api/project_branches/list" -> {
                        Project p = projects.get(q.get("project"));
                        if (p == null) { send(ex, 404, error("Project not found")); return; }
                        JSONArray a = new JSONArray();
                        p.branches.forEach(b -> a.put(new JSONObject().put("name", b)));
                        send(ex, 200, new JSONObject().put("branches", a).toString());
                    }
                    case "/api/project_links/create" -> {
                        if (!post) { send(ex, 405, ""); return; }
                        if (!projects.containsKey(q.get("projectKey"))) { send(ex, 404, error("Project not found")); return; }
                        JSONObject link = new JSONObject().put("id", String.valueOf(ids.incrementAndGet()))
                            .put("projectKey", q.get("projectKey")).put("name", q.get("name")).put("url", q.get("url"));
                        links.put(link.getString("id"), link);
                        send(ex, 200, new JSONObject().put("link", link).toString());
                    }
                    case "/api/project_links/search" -> send(ex, 200, new JSONObject().put("links", new JSONArray(links(q.get("projectKey")))).toString());
                    case "/api/project_links/delete" -> {
                        if (!post) { send(ex, 405, ""); return; }
                        send(ex, links.remove(q.get("id")) == null ? 404 : 204, "");
                    }
                    default -> send(ex, 404, error("Unknown url: " + path));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, error(String.valueOf(e.getMessage())));
        }
    }

    /** Records an analysis of the uploaded files and computes its quality gate from the project's measures. */
    private String submit(Map<String, String> q) {
        String key = q.get("projectKey");
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("projectKey is missing");
        Project p = project(key);
        if (q.containsKey("projectName")) p.name = q.get("projectName");
        List<String> files = new ArrayList<>();
        String f = q.getOrDefault("files", "");
        if (!f.isEmpty()) files.addAll(List.of(f.split(",")));
        JSONArray conditions = new JSONArray();
        boolean failed = false;
        for (Condition c : p.conditions) {
            String actual = p.measures.getOrDefault(c.metricKey, "0");
            double value = Double.parseDouble(actual), threshold = Double.parseDouble(c.errorThreshold);
            boolean error = "LT".equals(c.comparator) ? value < threshold : "GT".equals(c.comparator) ? value > threshold
                : "EQ".equals(c.comparator) ? value == threshold : value != threshold;
            failed |= error;
            conditions.put(new JSONObject().put("status", error ? "ERROR" : "OK").put("metricKey", c.metricKey)
                .put("comparator", c.comparator).put("errorThreshold", c.errorThreshold).put("actualValue", actual));
        }
        JSONObject projectStatus = new JSONObject().put("status", failed ? "ERROR" : "OK").put("conditions", conditions);
        Analysis a = new Analysis("AN" + ids.incrementAndGet(), "CE" + ids.incrementAndGet(), p.ceStatus, files, q, projectStatus);
        p.analyses.add(a);
        ceTasks.put(a.ceTaskId, a);
        return a.ceTaskId;
    }
}
