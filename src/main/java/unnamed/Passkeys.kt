@file:JvmName("Passkeys")

package unnamed

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.brivavan.mobile.android.nautilus.ui.Activity_Main
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The body of PasskeyTask: "ui:passkey:authenticate" (op 0) gets a passkey and
 * "ui:passkey:register" (op 1) creates one with the Credential Manager, from the WebAuthn options
 * JSON in the message's "request". The client gets a message of the same name with the
 * credential's WebAuthn JSON under "response", or the failure's type under "failure".
 */
suspend fun runPasskey(payload: JSONObject, mutex: Mutex, activity: Activity_Main, op: Int) {
    mutex.withLock {
        val reply = JSONObject()
        reply.put("name", payload.optString("name"))
        reply.put("dest", "client")
        try {
            val manager = CredentialManager.create(activity)
            val request = payload.opt("request").toString()
            val response = if (op == 0) {
                val result = manager.getCredential(activity, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(request))))
                (result.credential as PublicKeyCredential).authenticationResponseJson
            } else {
                val result = manager.createCredential(activity, CreatePublicKeyCredentialRequest(request))
                (result as CreatePublicKeyCredentialResponse).registrationResponseJson
            }
            reply.put("response", JSONObject(response))
        } catch (e: GetCredentialException) {
            reply.put("failure", e.type)
        } catch (e: CreateCredentialException) {
            reply.put("failure", e.type)
        } catch (e: Exception) {
            DiagnosticLog.logException("PASSKEY", e)
            reply.put("failure", e.toString())
        }
        ClientBridge.send(reply)
    }
}
