package org.eclipse.kura.web.server.servlet;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;

import org.eclipse.kura.deployment.agent.DeploymentAgentService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the completion of a single deployment package installation.
 * <p>
 * It listens for the {@link DeploymentAgentService#EVENT_INSTALLED_TOPIC} event with a matching package URL. It
 * watches the {@link DeploymentAgentService} service lifecycle as well, treating its unregistration as the completion
 * of the tracked installation.
 */
final class PackageInstallationTracker implements EventHandler, ServiceListener {

    private static final Logger logger = LoggerFactory.getLogger(PackageInstallationTracker.class);
    private static final String DEPLOYMENT_AGENT_FILTER = "(objectClass=" + DeploymentAgentService.class.getName()
            + ")";

    private final String packageUrl;
    private final CompletableFuture<Void> completion = new CompletableFuture<>();

    PackageInstallationTracker(final String packageUrl, final BundleContext bundleContext) {
        this.packageUrl = packageUrl;
        try {
            // The service listener is added before the event handler so that an unregistration of
            // the agent during the install still completes the tracker.
            bundleContext.addServiceListener(this, DEPLOYMENT_AGENT_FILTER);

            // registers itself as an OSGi event handler
            final Dictionary<String, Object> properties = new Hashtable<>();
            properties.put(EventConstants.EVENT_TOPIC, DeploymentAgentService.EVENT_INSTALLED_TOPIC);
            // The topic filter limits delivery to installed events; the package URL is checked in
            // handleEvent.
            final ServiceRegistration<EventHandler> registration = bundleContext.registerService(EventHandler.class,
                    this, properties);

            // when something completes, it releases the listeners
            this.completion.whenComplete((r, e) -> removeServiceListener(bundleContext));
            // If an event already completed the future, whenComplete runs at once, so both
            // listeners are still released.
            this.completion.whenComplete((r, e) -> unregister(registration));
        } catch (InvalidSyntaxException e) {
            // safe to ignore, the filter is a valid statically built one
        }
    }

    /**
     * Lets the caller end tracking on its own. Later calls, and events after completion, have no
     * effect.
     */
    void complete() {
        this.completion.complete(null);
    }

    CompletableFuture<Void> getCompletionFuture() {
        return this.completion;
    }

    @Override
    public void handleEvent(final Event event) {
        // A missing URL property gives false. A null packageUrl would throw here.
        if (this.packageUrl.equals(event.getProperty("deploymentpackage.url"))) {
            this.completion.complete(null);
        }
    }

    @Override
    public void serviceChanged(final ServiceEvent event) {
        // Only UNREGISTERING ends tracking; REGISTERED and MODIFIED events are ignored.
        if (event.getType() == ServiceEvent.UNREGISTERING) {
            logger.warn("DeploymentAgentService unregistered while installing package at URL {}", this.packageUrl);
            this.completion.complete(null);
        }
    }

    /**
     * Throws IllegalStateException once the bundle context is no longer valid; that case is only
     * logged.
     */
    private void removeServiceListener(final BundleContext bundleContext) {
        try {
            bundleContext.removeServiceListener(this);
        } catch (final IllegalStateException e) {
            logger.debug("Cannot remove the DeploymentAgentService listener", e);
        }
    }

    /**
     * A second unregister throws IllegalStateException, which is only logged.
     */
    private static void unregister(final ServiceRegistration<?> registration) {
        try {
            registration.unregister();
        } catch (final IllegalStateException e) {
            logger.debug("Event handler already unregistered", e);
        }
    }
}
