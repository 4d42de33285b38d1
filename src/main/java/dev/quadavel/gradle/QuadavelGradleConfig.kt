/*
 * Reads the plugin settings from project properties, and returns null when quadavel.url is absent.
 */
package dev.quadavel.gradle

import org.gradle.api.Project

/** The plugin's settings, read from the Gradle properties `quadavel.*`. */
class QuadavelGradleConfig(
    val url: String,
    val project: String?,
    val uploadInBackground: Boolean,
) {
    companion object {
        fun from(project: Project): QuadavelGradleConfig? {
            val url = project.findProperty("quadavel.url")?.toString() ?: return null
            // Only the exact string "true" turns on background upload; "TRUE" or "yes" leave it
            // off.
            return QuadavelGradleConfig(
                url,
                project.findProperty("quadavel.project")?.toString(),
                project.findProperty("quadavel.uploadInBackground")?.toString() == "true",
            )
        }
    }
}
