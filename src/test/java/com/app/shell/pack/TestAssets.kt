package com.app.shell.pack

import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Lays [files] over the app's shipped assets for the current test, the way a pack changes them. */
fun overrideAssets(vararg files: Pair<String, String>) {
    val zip = File.createTempFile("assets", ".zip").apply { deleteOnExit() }
    ZipOutputStream(zip.outputStream()).use { out ->
        for ((name, text) in files) {
            out.putNextEntry(ZipEntry("assets/$name"))
            out.write(text.toByteArray())
        }
    }
    @Suppress("DEPRECATION")
    RuntimeEnvironment.getApplication().assets.addAssetPath(zip.path)
}
