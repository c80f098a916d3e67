// Stand-in for GitHub's release server (api.github.com latest release, github.com release
// downloads), for runs on this machine: HTTPS on 127.0.0.1 with a self-signed certificate that
// keytool makes at start. It serves the release that the run publishes: the latest-release JSON,
// its update.json and an APK that aapt builds for the given package and version and jarsigner
// signs with the same key (JAR signing, which Android takes below targetSdk 30). The app reaches
// it through its own github_fetch settings (acceleration on, last_prefix = base, so it is tried
// first), and the run trusts it through [ssl] (HttpsURLConnection's default socket factory).
// Started by UpdateTest.
package com.elvaria.app

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ReleaseServer : Closeable {
    private val dir = Files.createTempDirectory("releases").toFile()
    private val keys = File(dir, "key.p12")
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val ssl: SSLContext
    val certificate: X509Certificate
    val base get() = "https://127.0.0.1:${server.address.port}/"

    init {
        run("keytool", "-genkeypair", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", PASS,
            "-alias", "key", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASS.toCharArray()) } }
        certificate = store.getCertificate("key") as X509Certificate
        ssl = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null,
            )
        }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path.removePrefix("/")]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
    }

    /**
     * Publishes release v[version] of [pkg] as the latest; [served] turns the APK into the bytes
     * downloaded. Returns the APK file as built.
     */
    fun publish(version: String, build: Int, notes: String, pkg: String = "com.elvaria.app",
                served: (ByteArray) -> ByteArray = { it }): File {
        val file = apk(pkg, version, build)
        val apk = file.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val name = "ElvaRia-$version.apk"
        val download = "${Brand.REPO}/releases/download/v$version"
        val manifest = JSONObject().put("versionName", version).put("versionCode", build).put("minSdk", 26)
            .put("apkName", name).put("sha256", sha).put("size", apk.size).put("notes", notes).toString().toByteArray()
        files["$download/update.json"] = manifest
        files["$download/$name"] = served(apk)
        val assets = JSONArray()
            .put(JSONObject().put("name", "update.json").put("browser_download_url", "$download/update.json").put("size", manifest.size))
            .put(JSONObject().put("name", name).put("browser_download_url", "$download/$name").put("size", apk.size).put("digest", "sha256:$sha"))
        files["${Brand.API}/latest"] = JSONObject().put("tag_name", "v$version").put("name", "ElvaRia $version")
            .put("body", notes).put("draft", false).put("prerelease", false).put("assets", assets).toString().toByteArray()
        return file
    }

    private fun apk(pkg: String, version: String, build: Int): File {
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="$build" android:versionName="$version"><uses-sdk android:minSdkVersion="26"
            android:targetSdkVersion="29"/><application/></manifest>""")
        val apk = File(dir, "$pkg-$build.apk")
        run("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK, "-F", apk.path)
        run("jarsigner", "-keystore", keys.path, "-storepass", PASS, "-sigalg", "SHA256withRSA", "-digestalg", "SHA-256", apk.path, "key")
        return apk
    }

    private fun run(vararg command: String) {
        val tool = File(System.getProperty("java.home"), "bin/${command[0]}").takeIf { it.canExecute() }?.path ?: command[0]
        val process = ProcessBuilder(tool, *command.drop(1).toTypedArray()).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "${command[0]}: $output" }
    }

    override fun close() { server.stop(0); dir.deleteRecursively() }

    private companion object {
        const val PASS = "stand-in"
        const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
    }
}
