package br.com.aldetra.tv.licensing

import android.content.Context
import br.com.aldetra.tv.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

enum class LicenseCode {
    CHECKING,
    TRIAL,
    ACTIVE,
    /** The server doesn't know this device or refuses it. */
    NOT_ACTIVATED,
    EXPIRED,
    /** An answer that is not signed with the app's key. */
    INVALID_SIGNATURE,
    /** No answer from the server and no valid cached one. */
    UNREACHABLE,
}

data class LicenseSnapshot(
    val code: LicenseCode,
    val allowsUsage: Boolean,
    val activationCode: String?,
    val expiresAtEpochMs: Long?,
    val fromCache: Boolean,
    /** Why use is refused, as the server or the check puts it. */
    val message: String? = null,
)

/**
 * The app's licence. The server at BuildConfig.LICENSING_BASE_URL (or the system property
 * "aldetra.licensing.url") is asked about this device:
 *   GET {base}/v1/license?device={activation code}&app={application id}
 * It answers {"payload": base64(JSON), "signature": base64(Ed25519 over the payload bytes)}, the
 * payload being {"device", "status": "ACTIVE"|"TRIAL"|..., "expiresAt", "issuedAt"} in epoch ms;
 * only payloads signed with BuildConfig.LICENSING_PUBLIC_KEY_B64 for this device grant use. An
 * unsigned {"status", "message"} can only refuse. The last valid signed answer is kept and honoured
 * for a grace period while the server can't be reached.
 */
class LicenseManager(context: Context) {
    private val prefs = context.getSharedPreferences("licensing", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = AtomicBoolean(false)
    private val checking = Mutex()

    /** The code the user gives to activate this device; made once per install. */
    val activationCode: String = prefs.getString(KEY_DEVICE, null) ?: newCode().also { prefs.edit().putString(KEY_DEVICE, it).apply() }

    private val baseUrl: String get() = Companion.baseUrl

    private val _state = MutableStateFlow(LicenseSnapshot(LicenseCode.CHECKING, false, activationCode, null, false))
    val state: StateFlow<LicenseSnapshot> = _state.asStateFlow()

    /** Checks once; later calls leave the running or finished check alone. */
    fun start() {
        if (started.compareAndSet(false, true)) refreshNow()
    }

    /** Asks the server again; the current state stays until the answer. */
    fun refreshNow() {
        scope.launch { checking.withLock { _state.value = check() } }
    }

    private fun check(): LicenseSnapshot {
        val body = try {
            fetch()
        } catch (e: Exception) {
            return cached() ?: snapshot(LicenseCode.UNREACHABLE, null, "Servidor de licenças inacessível: ${e.message ?: e.javaClass.simpleName}")
        }
        val json = runCatching { JSONObject(body) }.getOrNull()
            ?: return snapshot(LicenseCode.INVALID_SIGNATURE, null, "Resposta inválida do servidor de licenças")
        if (!json.has("payload")) {
            val status = json.optString("status")
            val code = if (status == LicenseCode.EXPIRED.name) LicenseCode.EXPIRED else LicenseCode.NOT_ACTIVATED
            return snapshot(code, null, json.optString("message").ifBlank { "Licença recusada" })
        }
        val payload = json.optString("payload")
        val signature = json.optString("signature")
        val license = verified(payload, signature)
            ?: return snapshot(LicenseCode.INVALID_SIGNATURE, null, "Resposta de licença com assinatura inválida")
        prefs.edit().putString(KEY_PAYLOAD, payload).putString(KEY_SIGNATURE, signature).apply()
        return evaluate(license, fromCache = false)
    }

    /** The last valid signed answer while within the grace period, or null. */
    private fun cached(): LicenseSnapshot? {
        val license = verified(prefs.getString(KEY_PAYLOAD, null) ?: return null, prefs.getString(KEY_SIGNATURE, null) ?: return null) ?: return null
        if (System.currentTimeMillis() - license.optLong("issuedAt") > GRACE_MS) return null
        return evaluate(license, fromCache = true)
    }

    private fun evaluate(license: JSONObject, fromCache: Boolean): LicenseSnapshot {
        val expiresAt = license.optLong("expiresAt").takeIf { it > 0 }
        val code = when (license.optString("status")) {
            "ACTIVE" -> LicenseCode.ACTIVE
            "TRIAL" -> LicenseCode.TRIAL
            "EXPIRED" -> LicenseCode.EXPIRED
            else -> LicenseCode.NOT_ACTIVATED
        }
        val expired = expiresAt != null && expiresAt <= System.currentTimeMillis()
        return when {
            code in ALLOWING && expired -> snapshot(LicenseCode.EXPIRED, expiresAt, "Licença expirada", fromCache)
            code in ALLOWING -> LicenseSnapshot(code, true, activationCode, expiresAt, fromCache)
            else -> snapshot(code, expiresAt, license.optString("message").ifBlank { "Licença recusada" }, fromCache)
        }
    }

    /** The payload's JSON when the signature verifies with the app's key and it is about this device. */
    private fun verified(payload: String, signature: String): JSONObject? = runCatching {
        val bytes = Base64.getDecoder().decode(payload)
        val key = KeyFactory.getInstance("Ed25519").generatePublic(
            X509EncodedKeySpec(ED25519_SPKI_PREFIX + Base64.getDecoder().decode(BuildConfig.LICENSING_PUBLIC_KEY_B64)),
        )
        val verifier = Signature.getInstance("Ed25519").apply { initVerify(key); update(bytes) }
        check(verifier.verify(Base64.getDecoder().decode(signature)))
        JSONObject(String(bytes, Charsets.UTF_8)).takeIf { it.optString("device") == activationCode }
    }.getOrNull()

    private fun fetch(): String {
        val url = "${baseUrl.trimEnd('/')}/v1/license?device=${URLEncoder.encode(activationCode, "UTF-8")}&app=${BuildConfig.APPLICATION_ID}"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream ?: error("HTTP $code")
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun snapshot(code: LicenseCode, expiresAt: Long?, message: String, fromCache: Boolean = false) =
        LicenseSnapshot(code, false, activationCode, expiresAt, fromCache, message)

    private fun newCode(): String {
        val random = SecureRandom()
        val code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        return "${code.take(4)}-${code.drop(4)}"
    }

    companion object {
        /** Points the app at another licence server, e.g. a local stand-in. */
        const val URL_PROPERTY = "aldetra.licensing.url"

        private val baseUrl: String get() = System.getProperty(URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: BuildConfig.LICENSING_BASE_URL

        /** The page where the device with this activation code is activated. */
        fun activationUrl(activationCode: String): String = "${baseUrl.trimEnd('/')}/ativar?codigo=$activationCode"
        private const val KEY_DEVICE = "device_code"
        private const val KEY_PAYLOAD = "last_payload"
        private const val KEY_SIGNATURE = "last_signature"
        private const val TIMEOUT_MS = 10_000
        private const val GRACE_MS = 7L * 24 * 60 * 60 * 1000
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val ALLOWING = setOf(LicenseCode.ACTIVE, LicenseCode.TRIAL)
        /** The DER header of an X.509 SubjectPublicKeyInfo for a raw 32-byte Ed25519 key. */
        private val ED25519_SPKI_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}
