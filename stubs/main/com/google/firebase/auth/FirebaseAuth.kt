// Stand-in for Firebase Auth (firebase-auth, which no registry here serves), with only the members
// that HealthBridge calls: a Google ID token signs in the user that it names, under a stable uid
// derived from the account; users are kept in memory.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONObject

class AuthCredential internal constructor(val idToken: String)

object GoogleAuthProvider {
    /**
     * accessToken is ignored and a null idToken becomes an empty string, which sign-in then
     * rejects; Firebase accepts either token.
     */
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken ?: "")
}

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseUser internal constructor(
    val uid: String, val email: String?, val displayName: String?, val photoUrl: Uri?, private val auth: FirebaseAuth
) {
    /** Deletes the account and ends its session. */
    fun delete(): Task<Void> {
        auth.users.remove(uid)
        if (auth.currentUser?.uid == uid) auth.signOut()
        return Tasks.forResult(null)
    }
}

class FirebaseAuth private constructor() {
    internal val users = java.util.concurrent.ConcurrentHashMap<String, FirebaseUser>()
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        // Only the payload is decoded; unlike Firebase Auth, the token's signature, issuer and
        // expiry are never checked.
        val claims = JSONObject(String(Base64.decode(credential.idToken.split(".")[1], Base64.URL_SAFE)))
        val sub = claims.getString("sub")
        val uid = UUID.nameUUIDFromBytes("google:$sub".toByteArray()).toString().replace("-", "").take(28)
        val user = users.getOrPut(uid) {
            FirebaseUser(uid, claims.optString("email", null), claims.optString("name", null), null, this)
        }
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(IllegalArgumentException("invalid Google ID token", e))
    }

    fun signOut() { currentUser = null }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}
