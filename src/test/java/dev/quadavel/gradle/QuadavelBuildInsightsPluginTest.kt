/*
 * Tests the plugin against a local HTTP server. One test checks the JSON sent when the registered
 * service closes; the other checks that no service is registered without a URL.
 */
package dev.quadavel.gradle

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class QuadavelBuildInsightsPluginTest {
    @Test
    fun `uploads the report when the build ends`() {
        var body = ""
        // Port 0 picks a free port, which is then written into quadavel.url.
        val server = HttpServer.create(InetSocketAddress(0), 0)
        server.createContext("/") {
            body = it.requestBody.readBytes().decodeToString()
            it.sendResponseHeaders(201, -1)
            it.close()
        }
        server.start()
        val project = ProjectBuilder.builder().withName("demo").build()
        project.extensions.extraProperties["quadavel.url"] = "http://localhost:${server.address.port}/builds"
        project.extensions.extraProperties["quadavel.project"] = "insights"
        project.pluginManager.apply(QuadavelBuildInsightsPlugin::class.java)
        (project.gradle.sharedServices.registrations.single().service.get() as AutoCloseable).close()
        server.stop(0)
        // The upload ran in the foreground, so body was set before close returned. Keys follow the
        // report's insertion order, and tasks is empty because no task ran.
        assertEquals("""{"project":"insights","gradleVersion":"8.10","rootProjectName":"demo","tasks":[]}""", body)
    }

    @Test
    fun `registers nothing without a url`() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply(QuadavelBuildInsightsPlugin::class.java)
        assertEquals(0, project.gradle.sharedServices.registrations.size)
    }
}
