package dev.quadavel.gradle

import javax.inject.Inject
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logging
import org.gradle.build.event.BuildEventsListenerRegistry
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.internal.GradleInternal
import org.gradle.internal.operations.BuildOperationListenerManager

/**
 * A Gradle plugin that registers a shared build service collecting build insights during Gradle builds.
 *
 * The plugin only acts on the root project and does nothing when no Quadavel configuration is found.
 */
abstract class QuadavelBuildInsightsPlugin
    @Inject
    constructor(
        private val eventsListenerRegistry: BuildEventsListenerRegistry,
    ) : Plugin<Project> {
        private val logger = Logging.getLogger(QuadavelBuildInsightsPlugin::class.java)

        override fun apply(project: Project) {
            // Applied to a subproject this returns at once, so the service is registered and the
            // listener attached only once per build.
            if (project != project.rootProject) return

            // A null config means no Quadavel configuration was found; the plugin then registers
            // nothing.
            val config = QuadavelGradleConfig.from(project) ?: return

            val serviceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "quadavelBuildInsights",
                    QuadavelBuildInsightsService::class.java,
                ) { spec ->
                    spec.parameters.url.set(config.url)
                    // The project parameter is set only when configured, so it may stay absent on
                    // the service.
                    config.project?.let { spec.parameters.project.set(it) }
                    spec.parameters.gradleVersion.set(project.gradle.gradleVersion)
                    spec.parameters.rootProjectName.set(project.rootProject.name)
                }

            // Task completion events reach the service through this registry rather than task
            // listeners.
            eventsListenerRegistry.onTaskCompletion(serviceProvider)

            project.gradle.taskGraph.whenReady { taskGraph ->
                val cacheablePaths =
                    taskGraph.allTasks
                        .filter { it.javaClass.isAnnotationPresent(CacheableTask::class.java) }
                        .map { it.path }
                        .toSet()
                // Cacheability is known only once the task graph is ready, so the service receives
                // it here.
                val service = serviceProvider.get()
                service.cacheableTasks = cacheablePaths
                service.uploadInBackground = config.uploadInBackground

                // Relies on Gradle internals; failures only degrade cache metadata.
                try {
                    val buildOpManager =
                        (project.gradle as GradleInternal)
                            .services
                            .get(
                                BuildOperationListenerManager::class.java,
                            )
                    buildOpManager.addListener(service)
                    // The service is handed the manager it was added to, along with being
                    // registered as its listener.
                    service.setListenerManager(buildOpManager)
                } catch (_: Exception) {
                    logger.warn(
                        "Quadavel: Could not register build operation listener. " +
                            "Cache metadata may be incomplete.",
                    )
                }
            }
        }
    }
