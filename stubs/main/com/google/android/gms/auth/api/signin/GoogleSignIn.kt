// Stand-in for Google Sign-In (play-services-auth, which no registry here serves), with only the
// members that HealthBridge calls. The account picker is not in the project: whoever plays it
// answers the sign-in intent with the chosen account's "email" and "name" as the result data.
// The ID token made here is an unsigned token naming that account, no real credential.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    class Builder(base: GoogleSignInOptions) {
        private var clientId = base.serverClientId
        fun requestIdToken(serverClientId: String) = apply { clientId = serverClientId }
        /**
         * requestEmail changes nothing in this stub, and every account carries the picker's email;
         * in Play services the account's email is null unless requestEmail was called.
         */
        fun requestEmail() = this
        fun build() = GoogleSignInOptions(clientId)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInAccount(val email: String, val displayName: String?, val idToken: String?)

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /** Opens the account picker; its answer goes to GoogleSignIn.getSignedInAccountFromIntent. */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("serverClientId", options.serverClientId)

    /** The last signed-in account, without UI. */
    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.account?.let { Tasks.forResult(it) }
        ?: Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "sign-in required")))

    fun signOut(): Task<Void> {
        GoogleSignIn.account = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    /**
     * Held only in memory, so the account is lost when the process ends, whereas Play services
     * keeps the last signed-in account across restarts.
     */
    @Volatile internal var account: GoogleSignInAccount? = null

    @JvmStatic fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** The account that the picker answered with, or a failure whose status says it was cancelled. */
    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED, "no account chosen")))
        val name = data.getStringExtra("name")
        val claims = JSONObject().put("iss", "stand-in").put("sub", email).put("email", email).put("name", name ?: "")
        val token = listOf("""{"alg":"none"}""", claims.toString()).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        val acct = GoogleSignInAccount(email, name, token)
        account = acct
        return Tasks.forResult(acct)
    }
}
