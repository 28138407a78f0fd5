/*
 * Starts one embedded Felix framework with Felix EventAdmin for the whole class and checks how a
 * PackageInstallationTracker built for one URL registers, completes and lets go of its services. A
 * ListenerHook registered at startup mirrors the framework's live service listeners into the
 * shared listeners set, so a test can tell whether the tracker's listener on
 * DeploymentAgentService is still added. Events reach the tracker through EventAdmin.sendEvent,
 * which delivers synchronously, so a test can read the future right after sending. All tests share
 * the same framework and context.
 */
package org.eclipse.kura.web.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.felix.eventadmin.impl.Activator;
import org.apache.felix.framework.Felix;
import org.eclipse.kura.deployment.agent.DeploymentAgentService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.ListenerHook;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Runs {@link PackageInstallationTracker} in an embedded Felix framework with Felix EventAdmin.
 */
public class PackageInstallationTrackerTest {

    /**
     * Only events whose deploymentpackage.url equals this value may complete a tracker built for
     * it.
     */
    private static final String URL = "file:/tmp/upload.dp";

    /** The service listeners that are added and not yet removed, as the framework reports them. */
    private static final Set<ListenerHook.ListenerInfo> listeners = Collections.synchronizedSet(new HashSet<>());

    private static Felix framework;
    private static BundleContext context;
    private static EventAdmin eventAdmin;

    @BeforeClass
    public static void startFramework() throws Exception {
        final Map<String, Object> config = new HashMap<>();
        // A fresh temporary storage directory makes the framework start without cached state from
        // earlier runs.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        // Hands the EventAdmin activator to the system bundle, so EventAdmin starts with the
        // framework without installing a bundle.
        config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
        framework = new Felix(config);
        framework.start();
        context = framework.getBundleContext();
        // EventAdmin is registered by that activator during start, so it can be looked up only
        // after start returns.
        eventAdmin = context.getService(context.getServiceReference(EventAdmin.class));
        // On registration the framework reports the listeners that already exist through added, so
        // the set starts complete.
        context.registerService(ListenerHook.class, new ListenerHook() {

            @Override
            public void added(final Collection<ListenerInfo> added) {
                // The set is synchronized because the hook runs on whichever thread adds or
                // removes a listener.
                listeners.addAll(added);
            }

            @Override
            public void removed(final Collection<ListenerInfo> removed) {
                listeners.removeAll(removed);
            }
        }, null);
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        framework.stop();
        // Waits at most 10000 ms, so a hung shutdown cannot block the run.
        framework.waitForStop(10000);
    }

    @Test
    public void registersAsEventHandlerAndServiceListener() throws Exception {
        final PackageInstallationTracker tracker = new PackageInstallationTracker(URL, context);
        // Takes the first EventHandler reference, expecting the tracker's handler to be the only
        // one registered.
        final ServiceReference<EventHandler> handler = context.getServiceReferences(EventHandler.class, null)
                .iterator().next();
        // The topic must be registered as a single String; an array would not be equal.
        assertEquals(DeploymentAgentService.EVENT_INSTALLED_TOPIC, handler.getProperty("event.topics"));
        assertTrue(agentListenerAdded());
        tracker.complete();
    }

    @Test
    public void onlyTheInstalledEventOfItsUrlCompletesTheFuture() {
        final PackageInstallationTracker tracker = new PackageInstallationTracker(URL, context);
        // An event for another URL and one without the property must both leave the future
        // pending.
        installed(Collections.singletonMap("deploymentpackage.url", "file:/tmp/other.dp"));
        installed(Collections.emptyMap());
        assertFalse(tracker.getCompletionFuture().isDone());

        installed(Collections.singletonMap("deploymentpackage.url", URL));
        assertTrue(tracker.getCompletionFuture().isDone());
    }

    @Test
    public void agentUnregistrationCompletesTheFuture() {
        final PackageInstallationTracker tracker = new PackageInstallationTracker(URL, context);
        // Registering the agent must not complete the future; only its unregistration does.
        final ServiceRegistration<DeploymentAgentService> agent = context
                .registerService(DeploymentAgentService.class, new DeploymentAgentService() {
                }, null);
        assertFalse(tracker.getCompletionFuture().isDone());

        agent.unregister();
        assertTrue(tracker.getCompletionFuture().isDone());
    }

    @Test
    public void completeEndsTrackingOnceAndReleasesTheListeners() throws Exception {
        final PackageInstallationTracker tracker = new PackageInstallationTracker(URL, context);
        // A second complete and a later matching event are both no-ops, and the future ends
        // normally rather than exceptionally.
        tracker.complete();
        tracker.complete();
        installed(Collections.singletonMap("deploymentpackage.url", URL));

        assertTrue(tracker.getCompletionFuture().isDone());
        assertFalse(tracker.getCompletionFuture().isCompletedExceptionally());
        assertReleased();
    }

    @Test
    public void completionBeforeTheConstructorEndsStillReleasesTheListeners() throws Exception {
        // Service listeners are called synchronously during registration, so this one delivers a
        // matching event to the tracker's handler before the constructor returns.
        final ServiceListener eventOnRegistration = event -> ((EventHandler) context
                .getService(event.getServiceReference()))
                .handleEvent(new Event(DeploymentAgentService.EVENT_INSTALLED_TOPIC,
                        Collections.singletonMap("deploymentpackage.url", URL)));
        context.addServiceListener(eventOnRegistration,
                "(objectClass=" + EventHandler.class.getName() + ")");
        try {
            // The future is already done when the constructor returns; assertReleased then checks
            // that this early completion still unregistered both services.
            assertTrue(new PackageInstallationTracker(URL, context).getCompletionFuture().isDone());
        } finally {
            // Removed in finally so it cannot fire on handlers registered by later tests.
            context.removeServiceListener(eventOnRegistration);
        }
        assertReleased();
    }

    private static void installed(final Map<String, ?> properties) {
        eventAdmin.sendEvent(new Event(DeploymentAgentService.EVENT_INSTALLED_TOPIC, properties));
    }

    /**
     * Matches any listener whose filter names DeploymentAgentService; String.valueOf turns a null
     * filter into "null" instead of throwing. Iterating a synchronized set needs the lock held by
     * hand.
     */
    private static boolean agentListenerAdded() {
        synchronized (listeners) {
            return listeners.stream().anyMatch(
                    info -> String.valueOf(info.getFilter()).contains(DeploymentAgentService.class.getName()));
        }
    }

    private static void assertReleased() throws Exception {
        // Released means no EventHandler is left registered and no agent listener remains.
        assertTrue(context.getServiceReferences(EventHandler.class, null).isEmpty());
        assertFalse(agentListenerAdded());
    }
}
