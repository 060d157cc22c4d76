/*
 * Stand-in for the SonarQube scanner programs (SonarScanner CLI, SonarQube Runner, the Maven and Gradle
 * scanners, the scanner for MSBuild and its "dotnet <dll>" form): takes the analysis parameters as each
 * tool does, lists the files it analyses, uploads the analysis to the SonarQube server (POST
 * /api/ce/submit, as the SonarQube stand-in answers it), writes report-task.txt where the tool does and
 * prints the tool's log lines. JDK only; the scripts in home/bin start it with the tool's name first.
 */
package standin.scanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ScannerStandIn {

    private static final Set<String> CREDENTIALS = Set.of("sonar.login", "sonar.password", "sonar.token");

    private final String tool;
    private final Path cwd = Paths.get("").toAbsolutePath();

    private ScannerStandIn(String tool) {
        this.tool = tool;
    }

    public static void main(String[] args) {
        ScannerStandIn scanner = new ScannerStandIn(args[0]);
        int rc;
        try {
            rc = scanner.run(List.of(args).subList(1, args.length));
        } catch (Exception e) {
            scanner.error(String.valueOf(e.getMessage()));
            rc = 1;
        }
        System.out.flush();
        System.exit(rc);
    }

    private boolean dotNet() {
        return tool.equals("SonarScanner.MSBuild.exe") || tool.equals("dotnet");
    }

    private int run(List<String> args) throws IOException {
        // Only a fixed version line is printed for mvn -version in this stub, whereas Maven also
        // prints its home directory, the Java version and the operating system.
        if (tool.equals("mvn") && args.contains("-version")) {
            System.out.println("Apache Maven 3.9.6 (stand-in)");
            return 0;
        }
        if (dotNet()) return runDotNet(args);
        Map<String, String> props = new LinkedHashMap<>();
        Path projectFile = cwd.resolve("sonar-project.properties");
        if (tool.startsWith("sonar-") && Files.isRegularFile(projectFile)) props.putAll(load(projectFile));
        for (String arg : args) {
            if (arg.startsWith("-D")) put(props, arg.substring(2));
        }
        switch (tool) {
            case "sonar-scanner" -> info("SonarScanner 5.0.1 (stand-in)");
            case "sonar-runner" -> System.out.println("SonarQube Runner 2.4 (stand-in)");
            case "mvn" -> info("--- sonar-maven-plugin:3.10.0:sonar (default-cli) ---");
            default -> System.out.println("> Task :sonarqube");
        }
        return analyse(props);
    }

    /** The scanner for MSBuild ("dotnet <dll>" first for dotnet): "begin" keeps the parameters in .sonarqube, "end" analyses and uploads. */
    private int runDotNet(List<String> args) throws IOException {
        List<String> rest = args.subList(tool.equals("dotnet") ? 1 : 0, args.size());
        System.out.println("SonarScanner for MSBuild 5.15 (stand-in)");
        Map<String, String> props = new LinkedHashMap<>();
        for (String arg : rest) {
            if (arg.startsWith("/k:")) props.put("sonar.projectKey", arg.substring(3));
            else if (arg.startsWith("/d:")) put(props, arg.substring(3));
        }
        Path conf = cwd.resolve(".sonarqube/conf/begin.properties");
        if (rest.get(0).equals("begin")) {
            Files.createDirectories(conf.getParent());
            Properties begin = new Properties();
            props.forEach((k, v) -> { if (!CREDENTIALS.contains(k)) begin.setProperty(k, v); });
            try (Writer w = Files.newBufferedWriter(conf)) { begin.store(w, null); }
            info("Pre-processing succeeded.");
            return 0;
        }
        if (!Files.isRegularFile(conf)) return fail("The begin step was not run in this directory.");
        Map<String, String> all = load(conf);
        all.putAll(props);
        return analyse(all);
    }

    private int analyse(Map<String, String> props) throws IOException {
        String key = props.get("sonar.projectKey");
        // Every tool fails here without sonar.projectKey, whereas the Maven scanner takes a
        // default key from the project's groupId and artifactId when none is given.
        if (key == null || key.isBlank()) return fail("You must define the following mandatory properties: sonar.projectKey");
        String reportDir = switch (tool) {
            case "sonar-scanner", "sonar-runner" -> ".scannerwork";
            case "mvn" -> "target/sonar";
            case "gradle", "gradlew" -> "build/sonar";
            default -> ".sonarqube/out/.sonar";
        };
        // the files of the sources that the inclusions name (all without inclusions), hidden ones left out
        List<String> files = new ArrayList<>();
        for (String source : props.getOrDefault("sonar.sources", ".").split(",")) {
            try (Stream<Path> walk = Files.walk(cwd.resolve(source.trim()).normalize())) {
                for (Path p : walk.filter(Files::isRegularFile).toList()) {
                    String rel = cwd.relativize(p).toString();
                    if (!rel.startsWith(".") && !rel.contains("/.") && included(rel, props.get("sonar.inclusions"))) files.add(rel);
                }
            }
        }
        files.sort(null);
        info(files.size() + " files indexed");
        files.forEach(f -> info("  " + f));

        String host = props.getOrDefault("sonar.host.url", "http://localhost:9000");
        StringBuilder query = new StringBuilder("projectKey=").append(enc(key))
            .append("&projectName=").append(enc(props.getOrDefault("sonar.projectName", key)))
            .append("&files=").append(enc(String.join(",", files)));
        props.forEach((k, v) -> {
            if (!CREDENTIALS.contains(k) && !k.equals("sonar.host.url") && !k.equals("sonar.projectKey") && !k.equals("sonar.projectName"))
                query.append('&').append(enc(k)).append('=').append(enc(v));
        });
        String taskId;
        try {
            // The upload is a bare POST whose query carries the key, the name, the list of file
            // paths and the other non-credential parameters, while the real scanners analyse the
            // files and send a zipped report in a multipart body to this endpoint.
            HttpURLConnection c = (HttpURLConnection) URI.create(host + "/api/ce/submit?" + query).toURL().openConnection();
            c.setRequestMethod("POST");
            String login = props.getOrDefault("sonar.token", props.get("sonar.login"));
            if (login != null) {
                String pair = login + ":" + (props.containsKey("sonar.token") ? "" : props.getOrDefault("sonar.password", ""));
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            }
            int code = c.getResponseCode();
            if (code == 401) return fail("Not authorized. Please check the properties sonar.login and sonar.password.");
            if (code != 200) return fail("Failed to upload the analysis to " + host + ": HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                Matcher m = Pattern.compile("\"taskId\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!m.find()) return fail("The server gave no task id.");
                taskId = m.group(1);
            }
        } catch (IOException e) {
            return fail("SonarQube server [" + host + "] can not be reached: " + e);
        }
        String dashboardUrl = host + "/dashboard?id=" + enc(key);
        String ceTaskUrl = host + "/api/ce/task?id=" + taskId;
        Path report = cwd.resolve(reportDir).resolve("report-task.txt");
        Files.createDirectories(report.getParent());
        Files.writeString(report, "projectKey=" + key + "\nserverUrl=" + host + "\ndashboardUrl=" + dashboardUrl
            + "\nceTaskId=" + taskId + "\nceTaskUrl=" + ceTaskUrl + "\n");
        info("ANALYSIS SUCCESSFUL, you can find the results at: " + dashboardUrl);
        info("More about the report processing at " + ceTaskUrl);
        return 0;
    }

    private static boolean included(String rel, String inclusions) {
        if (inclusions == null) return true;
        for (String pattern : inclusions.split(",")) {
            if (FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim()).matches(Paths.get(rel))) return true;
        }
        return false;
    }

    private static void put(Map<String, String> props, String assignment) {
        int eq = assignment.indexOf('=');
        if (eq < 0) props.put(assignment, "true");
        else props.put(assignment.substring(0, eq), assignment.substring(eq + 1));
    }

    private static Map<String, String> load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) { p.load(r); }
        Map<String, String> map = new LinkedHashMap<>();
        p.stringPropertyNames().forEach(k -> map.put(k, p.getProperty(k)));
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String time() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
    }

    private void info(String msg) {
        System.out.println(switch (tool) {
            case "sonar-runner" -> time() + " INFO  - " + msg;
            case "mvn" -> "[INFO] " + msg;
            default -> "INFO: " + msg;
        });
    }

    private void error(String msg) {
        System.out.println(switch (tool) {
            case "sonar-runner" -> time() + " ERROR - " + msg;
            case "mvn" -> "[ERROR] [" + time() + "] " + msg;
            default -> "ERROR: " + msg;
        });
    }

    private int fail(String msg) {
        error(msg);
        return 1;
    }
}
