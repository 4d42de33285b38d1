/*
 * Builds a per-task report of a Gradle build and sends it as JSON over HTTP when the service
 * closes. Outcomes and timings arrive through onFinish, and each task's build-cache state arrives
 * separately through finished. Both are kept by task path and merged only in upload.
 * setListenerManager must be called before close, or the build-operation listener is not removed.
 */
package dev.quadavel.gradle

import groovy.json.JsonOutput
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import org.gradle.api.internal.tasks.execution.ExecuteTaskBuildOperationType
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.internal.operations.*
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.*

/** Records the build's tasks and uploads them as JSON when the build ends. */
abstract class QuadavelBuildInsightsService :
    BuildService<QuadavelBuildInsightsService.Params>,
    OperationCompletionListener,
    BuildOperationListener,
    AutoCloseable {
    // url, gradleVersion and rootProjectName must be set, since upload reads them with get(); an
    // unset project becomes a JSON null.
    interface Params : BuildServiceParameters {
        val url: Property<String>
        val project: Property<String>
        val gradleVersion: Property<String>
        val rootProjectName: Property<String>
    }

    private val logger = Logging.getLogger(QuadavelBuildInsightsService::class.java)

    private val tasks = ConcurrentLinkedQueue<Map<String, Any>>()
    // Maps a task path to the reason caching was disabled, or to "enabled" when no reason was
    // given. A later event for the same path overwrites the earlier one.
    private val cacheStates = ConcurrentHashMap<String, String>()
    private var listenerManager: BuildOperationListenerManager? = null

    // Read in onFinish, so it must be filled before tasks finish; paths added later don't change
    // tasks already recorded.
    var cacheableTasks: Set<String> = emptySet()
    var uploadInBackground = false

    fun setListenerManager(manager: BuildOperationListenerManager) { listenerManager = manager }

    override fun onFinish(event: FinishEvent) {
        if (event !is TaskFinishEvent) return
        val result = event.result
        val outcome =
            when {
                // Failure and skip are tested first, so the cast below only meets success results.
                // Because from-cache is checked before up-to-date, a cache hit is never labelled
                // up-to-date.
                result is TaskFailureResult -> "failed"
                result is TaskSkippedResult -> "skipped"
                (result as TaskSuccessResult).isFromCache -> "from-cache"
                result.isUpToDate -> "up-to-date"
                else -> "executed"
            }
        val path = event.descriptor.taskPath
        // The duration is end minus start in milliseconds: a start of 1000 and an end of 1250 give
        // 250.
        tasks.add(
            mapOf(
                "path" to path,
                "outcome" to outcome,
                "durationMs" to result.endTime - result.startTime,
                "cacheable" to (path in cacheableTasks),
            ),
        )
    }

    override fun started(descriptor: BuildOperationDescriptor, event: OperationStartEvent) {}

    override fun progress(id: OperationIdentifier, event: OperationProgressEvent) {}

    override fun finished(descriptor: BuildOperationDescriptor, event: OperationFinishEvent) {
        // Any operation whose details or result are not of the task-execution types is ignored.
        val details = descriptor.details as? ExecuteTaskBuildOperationType.Details ?: return
        val result = event.result as? ExecuteTaskBuildOperationType.Result ?: return
        cacheStates[details.taskPath] = result.cachingDisabledReasonMessage ?: "enabled"
    }

    override fun close() {
        listenerManager?.removeListener(this)
        // In the background case, close returns without waiting for the upload.
        if (uploadInBackground) thread { upload() } else upload()
    }

    private fun upload() {
        try {
            // Joined here: the two listeners hear of a task in no fixed order.
            val report =
                mapOf(
                    "project" to parameters.project.orNull,
                    "gradleVersion" to parameters.gradleVersion.get(),
                    "rootProjectName" to parameters.rootProjectName.get(),
                    "tasks" to tasks.map { it + ("buildCache" to cacheStates[it["path"]]) },
                )
            val connection = URI(parameters.url.get()).toURL().openConnection()
            // Enabling output makes the HTTP connection send a POST carrying the JSON body.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JsonOutput.toJson(report).toByteArray()) }
            // Reading the response completes the exchange. An error status throws here and, like
            // any other failure, only logs a warning.
            connection.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            logger.warn("Quadavel: Could not upload build insights: ${e.message}")
        }
    }
}
