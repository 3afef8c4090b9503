/* Stand-in host: loads the Jira connector the way Jira does and serves it on localhost (see README). */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.InMemoryJira;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.ProjectCreatedEvent;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.ProjectUpdatedEvent;
import com.atlassian.jira.event.comment.CommentCreatedEvent;
import com.atlassian.jira.event.comment.CommentDeletedEvent;
import com.atlassian.jira.event.comment.CommentUpdatedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.user.UserProfileUpdatedEvent;
import com.atlassian.jira.event.user.UsersAddedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the host's part and no more: an in-memory Jira, the plug-in's components made by Spring from their own
 * annotations, its AO entities, action, views and filter taken from atlassian-plugin.xml, Basic login, and
 * plain admin endpoints that change the in-memory Jira and publish the event Jira would.
 */
public class JiraStandIn {

    private final InMemoryJira jira;
    private final EventPublisher eventPublisher = new EventPublisher();
    private final AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext();
    private final VelocityEngine velocity = new VelocityEngine();
    private final Map<String, Function<HttpServletRequest, Object>> endpoints = new HashMap<>();
    private final Server server;
    private final Element action;

    public JiraStandIn(final int port) throws Exception {
        // Jira's JVM trusts the feeder's certificate; here, that of the feeder replacement.
        System.setProperty("javax.net.ssl.trustStore", FeederStandIn.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", FeederStandIn.PASSWORD);
        jira = new InMemoryJira("http://localhost:" + port + "/jira");
        final Document descriptor;
        try (InputStream in = getClass().getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        final ActiveObjects activeObjects = new ActiveObjects("jdbc:h2:mem:jira-" + port + ";DB_CLOSE_DELAY=-1");
        activeObjects.migrate(entityClasses(descriptor));

        plugin.getBeanFactory().registerSingleton("jira", jira);
        plugin.getBeanFactory().registerSingleton("eventPublisher", eventPublisher);
        plugin.getBeanFactory().registerSingleton("activeObjects", activeObjects);
        ComponentAccessor.initialiseWorker(type -> plugin.getBean(type));
        plugin.scan("com.pridedor.connector");
        plugin.refresh();

        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SystemLogChute");
        velocity.init();
        // Only the first action element of atlassian-plugin.xml is read and served here, whereas
        // Jira serves every action a plug-in descriptor declares.
        action = (Element) descriptor.getElementsByTagName("action").item(0);
        addEndpoints();

        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/jira");
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(final FilterConfig filterConfig) {
                // nothing to set up
            }

            @Override
            public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
                    throws IOException, ServletException {
                login((HttpServletRequest) request, (HttpServletResponse) response, chain);
            }

            @Override
            public void destroy() {
                // nothing to release
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Only the first servlet-filter element is installed here, with only its first
        // url-pattern, whereas Jira installs each filter the descriptor declares.
        final Element filter = (Element) descriptor.getElementsByTagName("servlet-filter").item(0);
        context.addFilter(new FilterHolder((Filter) plugin.getBean(Class.forName(filter.getAttribute("class")))),
                text(filter, "url-pattern"), EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(final HttpServletRequest request, final HttpServletResponse response)
                    throws IOException {
                serve(request, response);
            }
        }), "/");
        server = new Server(port);
        server.setHandler(context);
        server.start();
    }

    public static void main(final String[] args) throws Exception {
        final JiraStandIn host = new JiraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2990);
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        System.out.println("Jira stand-in at " + host.jira.getJiraBaseUrl() + " (admin/admin), settings: "
                + host.jira.getJiraBaseUrl() + "/secure/admin/" + host.action.getAttribute("alias") + ".jspa");
        host.server.join();
    }

    public InMemoryJira getJira() {
        return jira;
    }

    public AnnotationConfigApplicationContext getPlugin() {
        return plugin;
    }

    /** Stops serving and closes the plug-in's context, so that its listener unregisters. */
    public void close() {
        try {
            server.stop();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
        plugin.close();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>>[] entityClasses(final Document descriptor) throws Exception {
        final NodeList entities = descriptor.getElementsByTagName("entity");
        final Class<?>[] classes = new Class<?>[entities.getLength()];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = Class.forName(entities.item(i).getTextContent().trim());
        }
        return (Class<? extends RawEntity<?>>[]) classes;
    }

    private static String text(final Element element, final String tag) {
        return element.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** HTTP Basic login against the in-memory users; a user's roles are its groups. */
    private void login(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        final String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            final String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            // The Basic credentials are checked again on every request, because no session is
            // kept; Jira also keeps a signed-in user in a session cookie.
            if (credentials.length == 2 && jira.checkPassword(credentials[0], credentials[1])) {
                chain.doFilter(new HttpServletRequestWrapper(request) {
                    @Override
                    public String getRemoteUser() {
                        return credentials[0];
                    }

                    @Override
                    public boolean isUserInRole(final String role) {
                        return jira.isUserInGroup(credentials[0], role);
                    }
                }, response);
                return;
            }
        }
        response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private void serve(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        try {
            if (path.equals("/secure/admin/" + action.getAttribute("alias") + ".jspa")) {
                runAction(request, response);
            } else if (endpoints.containsKey(path) && "POST".equals(request.getMethod())) {
                // These endpoints answer POST only and write back plain text: the id, or the name
                // for groups, of what they changed. Jira's pages of the same names render HTML.
                response.setContentType("text/plain");
                response.getWriter().println(endpoints.get(path).apply(request));
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (final IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (final Exception e) {
            throw new IOException(e);
        }
    }

    /** A new autowired action, the request's parameters set through its setters, execute(), then its view. */
    private void runAction(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JiraWebActionSupport webAction = (JiraWebActionSupport) plugin.getAutowireCapableBeanFactory()
                .createBean(Class.forName(action.getAttribute("name")));
        for (final Method method : webAction.getClass().getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class) {
                final String value = request.getParameter(Introspector.decapitalize(method.getName().substring(3)));
                if (value != null) {
                    method.invoke(webAction, value);
                }
            }
        }
        JiraWebActionSupport.setExecutingHttpRequest(request);
        final String result = webAction.execute();
        if (webAction.getRedirect() != null) {
            response.sendRedirect(webAction.getRedirect());
            return;
        }
        final NodeList views = action.getElementsByTagName("view");
        for (int i = 0; i < views.getLength(); i++) {
            final Element view = (Element) views.item(i);
            if (view.getAttribute("name").equals(result)) {
                final VelocityContext context = new VelocityContext();
                context.put("action", webAction);
                response.setContentType("text/html");
                velocity.getTemplate(view.getTextContent().trim().substring(1)).merge(context, response.getWriter());
                return;
            }
        }
        throw new IllegalStateException("No view for result " + result);
    }

    private void addEndpoints() {
        endpoints.put("/secure/admin/user/AddUser.jspa", request -> {
            final ApplicationUser user = jira.addUser(request.getParameter("username"),
                    request.getParameter("fullname"), request.getParameter("email"), request.getParameter("password"));
            eventPublisher.publish(new UsersAddedEvent(List.of(user.getKey())));
            return user.getId();
        });
        endpoints.put("/secure/EditProfile.jspa", request -> {
            final ApplicationUser user = jira.updateUser(request.getParameter("username"),
                    request.getParameter("fullname"), request.getParameter("email"));
            eventPublisher.publish(new UserProfileUpdatedEvent(user.getUsername()));
            return user.getId();
        });
        endpoints.put("/secure/admin/user/DeleteUser.jspa", request -> {
            final ApplicationUser user = jira.getUserByName(request.getParameter("name"));
            jira.deleteUser(request.getParameter("name"));
            return user.getId();
        });
        endpoints.put("/secure/admin/user/GroupBrowser!add.jspa", request -> {
            jira.addGroup(request.getParameter("addName"));
            return request.getParameter("addName");
        });
        endpoints.put("/secure/admin/user/BulkEditUserGroups.jspa", request -> {
            final String[] groups = request.getParameterValues("selectedGroupsStr");
            final String assign = request.getParameter("usersToAssignStr");
            final String[] unassign = request.getParameterValues("usersToUnassign");
            for (final String group : groups) {
                for (final String user : unassign == null ? new String[0] : unassign) {
                    jira.removeFromGroup(group, user);
                }
                for (final String user : assign == null || assign.isBlank() ? new String[0] : assign.split(", ")) {
                    jira.addToGroup(group, user);
                }
            }
            return String.join(", ", groups);
        });
        endpoints.put("/secure/admin/user/DeleteGroup.jspa", request -> {
            jira.deleteGroup(request.getParameter("name"));
            return request.getParameter("name");
        });
        endpoints.put("/secure/admin/AddProject.jspa", request -> {
            final Project project = jira.addProject(request.getParameter("key"), request.getParameter("name"),
                    request.getParameter("lead"), request.getParameter("description"));
            eventPublisher.publish(new ProjectCreatedEvent(project));
            return project.getId();
        });
        endpoints.put("/secure/project/EditProject.jspa", request -> {
            final Project project = jira.updateProject(id(request, "pid"), request.getParameter("name"),
                    request.getParameter("description"));
            eventPublisher.publish(new ProjectUpdatedEvent(project));
            return project.getId();
        });
        endpoints.put("/secure/project/DeleteProject.jspa", request -> {
            final Project project = jira.deleteProject(id(request, "pid"));
            eventPublisher.publish(new ProjectDeletedEvent(project));
            return project.getId();
        });
        endpoints.put("/secure/CreateIssueDetails.jspa", request -> {
            final Issue issue = jira.createIssue(id(request, "pid"), request.getParameter("summary"),
                    request.getParameter("description"), request.getParameter("assignee"), request.getRemoteUser(),
                    request.getParameter("priority"), request.getParameter("issuetype"), labels(request));
            eventPublisher.publish(new IssueEvent(issue, EventType.ISSUE_CREATED_ID));
            return issue.getId();
        });
        endpoints.put("/secure/EditIssue.jspa", request -> {
            final Issue issue = jira.updateIssue(id(request, "id"), request.getParameter("summary"),
                    request.getParameter("description"), request.getParameter("assignee"),
                    request.getParameter("priority"), request.getParameter("issuetype"), labels(request));
            eventPublisher.publish(new IssueEvent(issue, EventType.ISSUE_UPDATED_ID));
            return issue.getId();
        });
        endpoints.put("/secure/DeleteIssue.jspa", request -> {
            final Issue issue = jira.deleteIssue(id(request, "id"));
            eventPublisher.publish(new IssueEvent(issue, EventType.ISSUE_DELETED_ID));
            return issue.getId();
        });
        endpoints.put("/secure/AddComment.jspa", request -> {
            final var comment = jira.addComment(id(request, "id"), request.getRemoteUser(),
                    request.getParameter("comment"));
            eventPublisher.publish(new CommentCreatedEvent(comment));
            return comment.getId();
        });
        endpoints.put("/secure/EditComment.jspa", request -> {
            final var comment = jira.updateComment(id(request, "commentId"), request.getParameter("comment"));
            eventPublisher.publish(new CommentUpdatedEvent(comment));
            return comment.getId();
        });
        endpoints.put("/secure/DeleteComment.jspa", request -> {
            final var comment = jira.deleteComment(id(request, "commentId"));
            eventPublisher.publish(new CommentDeletedEvent(comment));
            return comment.getId();
        });
    }

    private static Long id(final HttpServletRequest request, final String name) {
        try {
            return Long.valueOf(request.getParameter(name));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Parameter " + name + " must be an id");
        }
    }

    private static Set<String> labels(final HttpServletRequest request) {
        final String labels = request.getParameter("labels");
        return labels == null || labels.isBlank() ? Set.of()
                : Arrays.stream(labels.trim().split("[\\s,]+")).collect(Collectors.toSet());
    }
}
