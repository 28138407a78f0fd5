package org.eclipse.kura.deployment.agent;

/**
 * The service that installs deployment packages. It posts an event on
 * {@link #EVENT_INSTALLED_TOPIC} when a package is installed, with the package URL in the
 * {@code deploymentpackage.url} property.
 */
public interface DeploymentAgentService {

    String EVENT_INSTALLED_TOPIC = "org/eclipse/kura/deployment/agent/INSTALLED";
}
