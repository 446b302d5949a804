// Stands in for Gradle, which cannot be had here: it loads a multi-project build of Groovy scripts
// with the Gradle API's ProjectBuilder and runs the asked tasks, as `gradle <tasks>` would.
// Usage: ExampleRunner <project folder> <task paths...>
package dev.capsule.publish

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val result = runCatching {
        runTasks(loadBuild(File(args[0]).absoluteFile), args.drop(1).flatMap { it.split(' ') }.filter { it.isNotBlank() })
    }
    result.exceptionOrNull()?.printStackTrace()
    // Gradle's worker threads are no daemons, so the JVM is ended here.
    exitProcess(if (result.isSuccess) 0 else 1)
}

/** Makes the root and a subproject for each subfolder holding a build.gradle, then evaluates them in Gradle's order. */
fun loadBuild(dir: File): Project {
    val root = ProjectBuilder.builder().withProjectDir(dir)
        .withGradleUserHomeDir(File(dir, "build/gradle-user-home")).build()
    val children = dir.listFiles()!!.filter { File(it, "build.gradle").isFile }.sorted().map {
        ProjectBuilder.builder().withName(it.name).withProjectDir(it).withParent(root).build()
    }
    (listOf(root) + children).forEach { project ->
        val script = project.file("build.gradle")
        if (script.isFile) project.apply(mapOf("from" to script))
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    }
    return root
}

/** Runs each task after its dependencies, once, skipping those whose onlyIf is false. */
fun runTasks(root: Project, paths: List<String>) {
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).sortedBy { it.path }.forEach(::run)
        if (!(task as TaskInternal).onlyIf.isSatisfiedBy(task)) {
            println("> Task ${task.path} SKIPPED")
            return
        }
        println("> Task ${task.path}")
        task.actions.forEach { it.execute(task) }
    }
    // getByPath would evaluate the projects again, which wants a Gradle distribution.
    paths.forEach { run(root.project(it.substringBeforeLast(':', "").ifEmpty { ":" }).tasks.getByName(it.substringAfterLast(':'))) }
}
