/*
 * Stands in for the Bamboo server and agent that load the plug-in: reads its descriptor
 * (atlassian-plugin.xml), offers the host services to its Spring context, starts it, creates its
 * modules by Spring autowiring as the plug-in system does, and then does on each line of standard
 * input what a Bamboo user or agent does, printing what Bamboo would show. Type "help".
 */
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.bitbucket.BitbucketApplicationType;
import com.atlassian.bamboo.admin.configuration.AdministrationConfigurationService;
import com.atlassian.bamboo.applinks.ImpersonationService;
import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.configuration.GlobalAdminAction;
import com.atlassian.bamboo.plan.Job;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.plan.Stage;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskConfiguratorHelper;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskRequirementSupport;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDataProvider;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.atlassian.bamboo.v2.build.agent.ExecutableBuildAgent;
import com.atlassian.bamboo.v2.build.agent.capability.AbstractHomeDirectoryCapabilityDefaultsHelper;
import com.atlassian.bamboo.v2.build.agent.capability.AgentContext;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityConfigurationManager;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityImpl;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport;
import com.atlassian.cache.CacheFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.web.model.AbstractWebPanel;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.struts.ResourceBundleTextProvider;
import com.atlassian.struts.TextProvider;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.net.httpserver.HttpServer;
import freemarker.ext.beans.ZeroArgumentNonVoidMethodPolicy;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import standin.bitbucket.BitbucketStandIn;
import standin.sonarqube.SonarQubeStandIn;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExampleHost {

    /** The scanner stand-in's home (bin/sonar-scanner, mvn, gradle, ...): the agent's executables by default. */
    static final File SCANNER_HOME = new File("stubs/standin/scanner/home");

    // the host's side: the Bamboo server's and agent's services and state
    final CapabilitySet capabilities = new CapabilitySet();
    final CapabilityContext capabilityContext = new CapabilityContext(capabilities);
    final PlanManager planManager = new PlanManager();
    final ProcessService processService = new ProcessService();
    final CustomVariableContext customVariables = new CustomVariableContext();
    final PluginAccessor pluginAccessor = new PluginAccessor();
    final String baseUrl = "http://localhost:8085";
    final Document descriptor;
    final String appKey;
    final TextProvider texts;
    final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);
    final ApplicationLinkService applicationLinks = new ApplicationLinkService();
    SonarQubeStandIn sonar;
    BitbucketStandIn bitbucket;
    ApplicationLink bitbucketLink;
    HttpServer telemetryReceiver;
    final Semaphore telemetryEvents = new Semaphore(0);
    ClassPathXmlApplicationContext spring;
    long nextTaskId = 1;

    // the plug-in's modules, created from the descriptor
    final Map<String, TaskType> tasks = new LinkedHashMap<>();
    final Map<String, AbstractTaskConfigurator> configurators = new LinkedHashMap<>();
    final Map<String, RuntimeTaskDataProvider> runtimeProviders = new HashMap<>();
    final Map<String, String> editViews = new HashMap<>();
    final Map<Class<?>, AbstractHomeDirectoryCapabilityDefaultsHelper> capabilityHelpers = new LinkedHashMap<>();
    AbstractWebPanel resultsPanel;
    HttpServlet webSudoServlet;
    Filter gettingStartedFilter;
    String gettingStartedUrl;
    String webSudoUrl;

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        host.start();
        try {
            host.readCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        } finally {
            host.stop();
        }
    }

    public ExampleHost() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        appKey = descriptor.getDocumentElement().getAttribute("key");
        texts = new ResourceBundleTextProvider(first("resource", "type", "i18n").getAttribute("location"));
        freemarker.setClassLoaderForTemplateLoading(getClass().getClassLoader(), "/");
        DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34);
        wrapper.setDefaultZeroArgumentNonVoidMethodPolicy(ZeroArgumentNonVoidMethodPolicy.BOTH_METHOD_AND_PROPERTY_UNLESS_BEAN_PROPERTY_READ_METHOD);
        freemarker.setObjectWrapper(wrapper.build());
    }

    /** Offers the host services that the plug-in's Spring configurations import, each under its own class. */
    public void registerHostServices() throws Exception {
        pluginAccessor.addPlugin(new Plugin(appKey, new PluginInformation(text(first("plugin-info", null, null), "version"))));
        List<Object> services = List.of(pluginAccessor, new ApplicationProperties(baseUrl, "10.2.0"), new ActiveObjects(),
            new UIConfigSupport(capabilityContext), applicationLinks, new ImpersonationService(), new PluginSettingsFactory(),
            new LicenseHandler(), new PluginLicenseManager() /* no licence: none is ever set here */,
            new PluginLicenseEventRegistry(), new EncryptionService(), new CacheFactory(), new HostLicenseInformation(false),
            new AdministrationConfigurationService(), new VariableDefinitionManager(), new TaskConfiguratorHelper(), planManager,
            new ResultsSummaryManager(), new WebSudoManager(), new LoginUriProvider(baseUrl), processService, capabilityContext,
            new EnvironmentVariableAccessor(), customVariables, new AgentContext(new ExecutableBuildAgent(1)),
            new BuildDirectoryManager(Files.createTempDirectory("bamboo-home").toString()), new CapabilityConfigurationManager());
        for (Object service : services) {
            register(service.getClass(), service);
        }
        register(TextProvider.class, texts);
    }

    @SuppressWarnings("unchecked")
    static <T> void register(Class<T> type, Object service) {
        OsgiServices.registerHostService(type, (T) service);
    }

    public void start() throws Exception {
        telemetryReceiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        telemetryReceiver.createContext("/", exchange -> {
            System.out.println("telemetry event: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
            telemetryEvents.release();
        });
        telemetryReceiver.start();
        System.setProperty("callavan.telemetry.url", "http://localhost:" + telemetryReceiver.getAddress().getPort() + "/api/event");
        sonar = new SonarQubeStandIn().start();
        bitbucket = new BitbucketStandIn();
        URI bitbucketUrl = URI.create(bitbucket.getUrl());
        bitbucketLink = new ApplicationLink("bitbucket", "Bitbucket", BitbucketApplicationType.class, bitbucketUrl, bitbucketUrl);
        applicationLinks.addApplicationLink(bitbucketLink);

        registerHostServices();
        spring = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml");
        for (Object lifecycleAware : OsgiServices.getExportedServices(LifecycleAware.class)) {
            ((LifecycleAware) lifecycleAware).onStart();
        }
        telemetryEvents.tryAcquire(5, TimeUnit.SECONDS); // the AppStarted event, sent in the background
        createModules();
        capabilities.addCapability(new CapabilityImpl("system.jdk.JDK " + Runtime.version().feature(), System.getProperty("java.home")));
        // the agent has the scanner stand-in's executables
        for (AbstractHomeDirectoryCapabilityDefaultsHelper helper : capabilityHelpers.values()) {
            capabilities.addCapability(new CapabilityImpl(helper.getCapabilityKey(), SCANNER_HOME.getAbsolutePath()));
        }
        System.out.println("Plug-in " + appKey + " started. SonarQube stand-in: " + sonar.getUrl()
            + " (write SONAR_URL in a value for it), Bitbucket stand-in: " + bitbucket.getUrl()
            + " (BITBUCKET_URL). Type help for the commands.");
    }

    /** A module of the plug-in, created as the plug-in system does: by Spring autowiring. */
    Object create(String className) throws ClassNotFoundException {
        return spring.getAutowireCapableBeanFactory()
            .createBean(Class.forName(className), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    void createModules() throws Exception {
        Map<String, Object> shared = new HashMap<>();
        for (Element taskType : elements(descriptor.getDocumentElement(), "taskType")) {
            String key = appKey + ":" + taskType.getAttribute("key");
            tasks.put(key, (TaskType) create(taskType.getAttribute("class")));
            configurators.put(key, (AbstractTaskConfigurator) create(first(taskType, "configuration").getAttribute("class")));
            String provider = first(taskType, "runtimeTaskDataProvider").getAttribute("class");
            runtimeProviders.put(key, (RuntimeTaskDataProvider) shared.computeIfAbsent(provider, this::createUnchecked));
            Class<?> helper = Class.forName(first(taskType, "capabilityDefaultsHelper").getAttribute("class"));
            capabilityHelpers.computeIfAbsent(helper, c -> (AbstractHomeDirectoryCapabilityDefaultsHelper) createUnchecked(c.getName()));
            editViews.put(key, first(taskType, "resource").getAttribute("location"));
        }
        for (Element decorator : elements(descriptor.getDocumentElement(), "taskProcessCommandDecorator")) {
            TaskProcessCommandDecorator instance = (TaskProcessCommandDecorator) create(decorator.getAttribute("class"));
            for (Element taskType : elements(decorator, "decoratedTaskType")) {
                processService.addCommandDecorator(taskType.getAttribute("key"), instance);
            }
        }
        resultsPanel = (AbstractWebPanel) create(first("web-panel", null, null).getAttribute("class"));
        Element servlet = first("servlet", null, null);
        webSudoServlet = (HttpServlet) create(servlet.getAttribute("class"));
        webSudoUrl = "/plugins/servlet" + text(servlet, "url-pattern");
        Element filter = first("servlet-filter", null, null);
        gettingStartedFilter = (Filter) create(filter.getAttribute("class"));
        gettingStartedUrl = text(filter, "url-pattern");
        Map<String, String> initParams = new HashMap<>();
        for (Element param : elements(filter, "init-param")) {
            initParams.put(text(param, "param-name"), text(param, "param-value"));
        }
        // The filter's config answers only getInitParameter, from the descriptor's init-param
        // pairs. getFilterName, getServletContext and getInitParameterNames give null, where a
        // servlet container supplies all of them.
        gettingStartedFilter.init(proxy(FilterConfig.class, (method, args) ->
            method.equals("getInitParameter") ? initParams.get((String) args[0]) : null));
    }

    Object createUnchecked(String className) {
        try {
            return create(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        for (Object lifecycleAware : OsgiServices.getExportedServices(LifecycleAware.class)) {
            ((LifecycleAware) lifecycleAware).onStop();
        }
        if (spring != null) spring.close();
        if (sonar != null) sonar.close();
        if (bitbucket != null) bitbucket.close();
        if (telemetryReceiver != null) telemetryReceiver.stop(0);
        OsgiServices.clear();
    }

    // ---- the commands --------------------------------------------------------------------------

    static final String HELP = String.join("\n",
        "capabilities                          detect the agent's capabilities and list them",
        "capability KEY [VALUE]                set (or without VALUE remove) a capability of the agent",
        "admin COMMAND name=value...           SonarQube server admin: doDefault doAdd doCreate doEdit doUpdate doDelete doRemove",
        "usage ID                              the plans that use SonarQube server ID",
        "plan PLAN TASK-KEY name=value...      configure a task of plan PLAN (TASK-KEY e.g. task.scanner)",
        "build PLAN DIR [variable=value...]    run the plan's tasks in DIR as an agent does",
        "websudo                               the WebSudo servlet, with and without a WebSudo session",
        "getting-started                       the getting-started filter",
        "sonar [url]                           the SonarQube stand-in's URL",
        "sonar version V | token T | user LOGIN PASSWORD | language KEY | plugin KEY",
        "sonar measure PROJECT METRIC VALUE | condition PROJECT METRIC LT|GT|EQ|NE THRESHOLD",
        "bitbucket repo PROJECT SLUG           a repository of the Bitbucket stand-in (prints its clone URL)",
        "bitbucket pr PROJECT SLUG ID BRANCH FILE...  an open pull request from BRANCH changing the files",
        "bitbucket authorise USER              USER grants Bamboo access to Bitbucket (the application link)",
        "help, quit                            (values with spaces in double quotes; SONAR_URL and BITBUCKET_URL stand for the stand-ins' URLs)");

    void readCommands(BufferedReader in) throws Exception {
        boolean echo = System.console() == null; // input from a file or pipe: show each command with its answer
        for (String line = prompt(echo, in); line != null; line = prompt(echo, in)) {
            List<String> words = words(line);
            if (words.isEmpty() || words.get(0).startsWith("#")) continue;
            if (echo) System.out.println("> " + line.trim());
            if (words.get(0).equals("quit")) return;
            try {
                command(words.get(0), words.subList(1, words.size()));
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("failed: " + cause);
            }
        }
    }

    static String prompt(boolean echo, BufferedReader in) throws java.io.IOException {
        if (!echo) System.out.print("> ");
        return in.readLine();
    }

    void command(String name, List<String> args) throws Exception {
        switch (name) {
            case "help" -> System.out.println(HELP);
            case "capabilities" -> {
                capabilityHelpers.values().forEach(helper -> helper.addDefaultCapabilities(capabilities));
                new TreeMap<>(capabilityMap()).forEach((k, v) -> System.out.println(k + " = " + v));
            }
            case "capability" -> {
                if (args.size() > 1) capabilities.addCapability(new CapabilityImpl(args.get(0), args.get(1)));
                else capabilities.removeCapability(args.get(0));
            }
            case "admin" -> runAction(action(a -> a.getAttribute("name").equals(args.get(0))
                || a.getAttribute("method").equals(args.get(0)) && a.getAttribute("class").endsWith(".SonarServerConfigAction")),
                parameters(args.subList(1, args.size())));
            case "usage" -> runAction(action(a -> a.getAttribute("class").endsWith(".SonarServerUsageAction")),
                Map.of("serverConfigId", args.get(0)));
            case "plan" -> plan(args.get(0), args.get(1), parameters(args.subList(2, args.size())));
            case "build" -> build(args.get(0), new File(args.get(1)), parameters(args.subList(2, args.size())));
            case "websudo" -> {
                System.out.println("GET " + webSudoUrl + " with a WebSudo session: " + webSudo(true));
                System.out.println("GET " + webSudoUrl + " without a WebSudo session: " + webSudo(false));
            }
            case "getting-started" -> gettingStarted();
            case "sonar" -> sonar(args);
            case "bitbucket" -> bitbucket(args);
            default -> System.out.println("unknown command " + name + "; type help");
        }
    }

    Map<String, String> capabilityMap() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Capability c : capabilities.getCapabilities()) result.put(c.getKey(), c.getValue());
        return result;
    }

    // admin actions: as the descriptor maps them, parameters through the bean setters

    Element action(java.util.function.Predicate<Element> which) {
        for (Element a : elements(descriptor.getDocumentElement(), "action")) {
            if (which.test(a)) return a;
        }
        throw new IllegalArgumentException("no such action in the descriptor");
    }

    void runAction(Element action, Map<String, String> parameters) throws Exception {
        Object bean = create(action.getAttribute("class"));
        BeanWrapperImpl properties = new BeanWrapperImpl(bean);
        parameters.forEach(properties::setPropertyValue);
        String result = (String) bean.getClass().getMethod(action.getAttribute("method")).invoke(bean);
        GlobalAdminAction admin = (GlobalAdminAction) bean;
        System.out.println(action.getAttribute("name") + "." + action.getAttribute("method") + " -> " + result);
        admin.getActionErrors().forEach(e -> System.out.println("action error: " + e));
        admin.getFieldErrors().forEach((f, es) -> es.forEach(e -> System.out.println("field error " + f + ": " + e)));
        admin.getActionMessages().forEach(m -> System.out.println("message: " + m));
        for (Element r : elements(action, "result")) {
            if (!r.getAttribute("name").equals(result)) continue;
            String target = r.getTextContent().trim();
            if (r.getAttribute("type").equals("redirect")) {
                System.out.println("redirect: " + target);
                String[] pathAndQuery = target.split("\\?", 2);
                String name = pathAndQuery[0].replaceAll(".*/|\\.action$", "");
                Map<String, String> query = new LinkedHashMap<>();
                if (pathAndQuery.length > 1) for (String pair : pathAndQuery[1].split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
                }
                runAction(action(a -> a.getAttribute("name").equals(name)), query);
            } else {
                System.out.println(render(target, Map.of("action", bean, "i18n", texts)));
            }
            return;
        }
        System.out.println("(the descriptor has no view for " + result + ")");
    }

    // tasks: configuration and builds

    Job job(String planKey) {
        Plan plan = planManager.getPlanByKey(planKey);
        if (plan == null) {
            plan = new Plan(planKey, planKey);
            Stage stage = new Stage("Default Stage");
            stage.addJob(new Job(planKey + "-JOB1", "Default Job"));
            plan.addStage(stage);
            planManager.addPlan(plan);
        }
        return plan.getStages().get(0).getJobs().get(0);
    }

    void plan(String planKey, String taskKey, Map<String, String> parameters) throws Exception {
        String key = taskKey.contains(":") ? taskKey : appKey + ":" + taskKey;
        AbstractTaskConfigurator configurator = configurators.get(key);
        if (configurator == null) {
            System.out.println("no task type " + key + "; there are " + String.join(", ", configurators.keySet()));
            return;
        }
        ActionParametersMap params = new ActionParametersMap(parameters);
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(params, errors);
        Map<String, Object> context = new HashMap<>();
        if (errors.hasAnyErrors()) {
            errors.getErrors().forEach((f, es) -> es.forEach(e -> System.out.println("field error " + f + ": " + e)));
            configurator.populateContextForCreate(context);
            context.putAll(parameters);
            System.out.println("The task was not saved.");
        } else {
            TaskDefinition definition = new TaskDefinition(nextTaskId++, key, configurator.generateTaskConfigMap(params, null));
            System.out.println("configuration: " + new TreeMap<>(definition.getConfiguration()));
            if (configurator instanceof TaskRequirementSupport requirements) {
                requirements.calculateRequirements(definition).forEach(r ->
                    System.out.println("requirement: " + r.getKey() + (r.isRegexMatch() ? " matches " : " = ") + r.getMatchValue()));
            }
            job(planKey).addTaskDefinition(definition);
            System.out.println("Task " + definition.getId() + " added to plan " + planKey + ".");
            configurator.populateContextForEdit(context, definition);
        }
        context.put("errors", errors.getErrors());
        context.put("i18n", texts);
        System.out.println(render(editViews.get(key), context));
    }

    void build(String planKey, File dir, Map<String, String> variables) {
        Plan plan = planManager.getPlanByKey(planKey);
        if (plan == null) {
            System.out.println("no plan " + planKey);
            return;
        }
        dir.mkdirs();
        customVariables.setVariables(variables);
        List<ResultsSummary> jobResults = new ArrayList<>();
        for (Stage stage : plan.getStages()) for (Job job : stage.getJobs()) {
            BuildLogger log = new BuildLogger();
            CurrentBuildResult result = new CurrentBuildResult();
            BuildContext buildContext = new BuildContext(job.getKey(), plan.getName(), result);
            TaskState state = TaskState.SUCCESS;
            for (TaskDefinition definition : job.getTaskDefinitions()) {
                if (state != TaskState.SUCCESS) break;
                String key = definition.getPluginKey();
                try {
                    Map<String, String> runtime = runtimeProviders.get(key).populateRuntimeTaskData(definition, buildContext);
                    TaskContext context = new TaskContext(definition.getId(), key, new ConfigurationMap(definition.getConfiguration()),
                        log, dir.getAbsoluteFile(), dir.getAbsoluteFile(), new HashMap<>(runtime), buildContext);
                    state = tasks.get(key).execute(context).getTaskState();
                } catch (Exception e) {
                    log.addErrorLogEntry("Task " + definition.getId() + " failed: " + e);
                    state = TaskState.ERROR;
                }
                System.out.println("task " + definition.getId() + " (" + key + "): " + state);
            }
            System.out.println("build log of " + job.getKey() + ":");
            for (LogEntry entry : log.getBuildLog()) System.out.println("  " + entry.getUnstyledLog());
            System.out.println("result of " + job.getKey() + ": " + state);
            System.out.println("custom build data: " + result.getCustomBuildData());
            jobResults.add(new ResultsSummary(job.getKey(), result.getCustomBuildData()));
        }
        System.out.println("results panel: " + resultsPanel.getHtml(Map.of("resultSummary", new ChainResultsSummary(jobResults))));
    }

    // web: the WebSudo servlet and the getting-started filter on proxied Jakarta requests

    int webSudo(boolean withSession) throws Exception {
        // The session answers only getAttribute("websudo.active"), with Boolean.TRUE. Every other
        // attribute is null, and calls such as getId or invalidate only give null, false or zero,
        // unlike a container's session, which keeps attributes and has an id.
        HttpSession session = proxy(HttpSession.class, (method, args) ->
            method.equals("getAttribute") && "websudo.active".equals(args[0]) ? Boolean.TRUE : null);
        HttpServletRequest request = request(webSudoUrl, withSession ? session : null);
        int[] status = {200};
        // Only setStatus, sendError and sendRedirect are recorded. getWriter, getOutputStream and
        // header getters give null and header setters are dropped, where a Jakarta servlet
        // container hands out a writer and keeps the headers.
        HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> {
            if (method.equals("setStatus") || method.equals("sendError")) status[0] = (Integer) args[0];
            if (method.equals("sendRedirect")) status[0] = 302;
            return method.equals("getStatus") ? status[0] : null;
        });
        webSudoServlet.service(request, response);
        return status[0];
    }

    void gettingStarted() throws Exception {
        String[] location = {null};
        HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> {
            // Only the redirect target is kept. Status, headers and body writes on this response
            // are dropped, and getWriter gives null, unlike a container's response.
            if (method.equals("sendRedirect")) location[0] = (String) args[0];
            return null;
        });
        FilterChain chain = (req, res) -> System.out.println("(the request went on past the filter)");
        gettingStartedFilter.doFilter(request(gettingStartedUrl, null), response, chain);
        System.out.println("GET " + gettingStartedUrl + " -> " + (location[0] == null ? "no redirect" : "302 redirect to " + location[0]));
    }

    static HttpServletRequest request(String uri, HttpSession session) {
        // Only the methods listed here answer. Headers, parameters, attributes and every other
        // request method give null or a primitive's zero, where a servlet container answers from
        // the actual request.
        return proxy(HttpServletRequest.class, (method, args) -> switch (method) {
            case "getMethod" -> "GET";
            case "getRequestURI" -> uri;
            // The URL is always built on localhost:8085, whatever the uri or baseUrl. A container
            // takes scheme, host and port from the request it received.
            case "getRequestURL" -> new StringBuffer("http://localhost:8085" + uri);
            case "getContextPath" -> "";
            case "getProtocol" -> "HTTP/1.1";
            // getSession gives the passed session for both overloads and any argument. So
            // getSession() or getSession(true) gives null when no session is passed, whereas a
            // Jakarta servlet container creates a new session for those calls.
            case "getSession" -> session;
            default -> null;
        });
    }

    /** An object of the interface whose methods answer through the function (null gives a primitive's zero). */
    static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            // toString names the interface. equals and hashCode go through the answer function
            // like any other method, so an answer that gives null makes equals always false and
            // hashCode 0, unlike Object's identity-based versions.
            if (method.getName().equals("toString")) return type.getSimpleName();
            Object value = answer.apply(method.getName(), args);
            Class<?> r = method.getReturnType();
            if (value != null || !r.isPrimitive() || r == void.class) return value;
            return r == boolean.class ? false : r == long.class ? 0L : r == int.class ? 0 : null;
        }));
    }

    // the SonarQube stand-in's state

    void sonar(List<String> a) {
        switch (a.isEmpty() ? "url" : a.get(0)) {
            case "url" -> System.out.println(sonar.getUrl());
            case "version" -> sonar.setVersion(a.get(1));
            case "token" -> sonar.addToken(a.get(1));
            case "user" -> sonar.addUser(a.get(1), a.get(2));
            case "language" -> sonar.addLanguage(a.get(1));
            case "plugin" -> sonar.addPlugin(a.get(1));
            case "measure" -> sonar.project(a.get(1)).measure(a.get(2), a.get(3));
            case "condition" -> sonar.project(a.get(1)).condition(a.get(2), a.get(3), a.get(4));
            default -> System.out.println("unknown sonar command; type help");
        }
    }

    // the Bitbucket stand-in's state and the application link to it

    void bitbucket(List<String> a) {
        switch (a.isEmpty() ? "url" : a.get(0)) {
            case "url" -> System.out.println(bitbucket.getUrl());
            case "repo" -> {
                bitbucket.addRepository(a.get(1), a.get(2));
                System.out.println(bitbucket.cloneUrl(a.get(1), a.get(2)));
            }
            case "pr" -> bitbucket.addPullRequest(a.get(1), a.get(2), Long.parseLong(a.get(3)), a.get(4),
                a.subList(5, a.size()).toArray(new String[0]));
            case "authorise" -> bitbucketLink.authoriseUser(a.get(1));
            default -> System.out.println("unknown bitbucket command; type help");
        }
    }

    // helpers

    String render(String template, Map<String, Object> model) throws Exception {
        StringWriter out = new StringWriter();
        freemarker.getTemplate(template.startsWith("/") ? template.substring(1) : template).process(model, out);
        return out.toString().replaceAll("(?m)^\\s*\\n", "").trim();
    }

    Map<String, String> parameters(List<String> words) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String word : words) {
            int eq = word.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("not name=value: " + word);
            result.put(word.substring(0, eq), word.substring(eq + 1).replace("SONAR_URL", sonar.getUrl()).replace("BITBUCKET_URL", bitbucket.getUrl()));
        }
        return result;
    }

    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(line);
        while (m.find()) words.add(m.group().replace("\"", ""));
        return words;
    }

    Element first(String tag, String attribute, String value) {
        for (Element e : elements(descriptor.getDocumentElement(), tag)) {
            if (attribute == null || value.equals(e.getAttribute(attribute))) return e;
        }
        throw new IllegalStateException("The descriptor has no " + tag);
    }

    static Element first(Element parent, String tag) {
        return elements(parent, tag).get(0);
    }

    static String text(Element parent, String tag) {
        return first(parent, tag).getTextContent().trim();
    }

    static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }
}
