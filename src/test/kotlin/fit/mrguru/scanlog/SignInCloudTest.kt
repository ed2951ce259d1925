/*
 * Runs Google sign-in, cloud backup and account deletion through WebPage against the Google
 * Sign-In and Firebase stubs. signIn posts googleSignIn, lets the activity launch its picker, then
 * delivers the picker's result itself. The tests check that authState, googleIdToken, cloudGet and
 * cloudSet follow the session, and that deleteAccount removes both the backup and the user. They
 * also check that a cancelled picker fails and that sign-out leaves the token call failing.
 */
package fit.mrguru.scanlog

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.WebPage

@RunWith(RobolectricTestRunner::class)
class SignInCloudTest {
    // googleSignIn opens the account picker; the test answers for it
    private fun signIn(page: WebPage, answer: Intent?): org.json.JSONObject {
        val id = page.post("googleSignIn")
        page.await(1000) { false }
        // Takes the intent that the activity started for a result, so the answer is delivered
        // against that same intent.
        val picker = shadowOf(page.activity).nextStartedActivityForResult
        // A null answer is delivered as RESULT_CANCELED with no data; the sign-in stub then finds
        // no email and fails with CANCELED.
        shadowOf(page.activity).receiveResult(picker.intent, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
        return page.await(5000) { it.optString("callbackId") == id }!!
    }

    @Test fun signInBackupAndDeleteAccount() {
        val page = WebPage()
        assertEquals("not signed in", page.err("cloudGet"))
        val user = signIn(page, Intent().putExtra("email", "dana@example.com").putExtra("name", "Dana")).getJSONObject("data")
        assertEquals(true, user.getBoolean("signedIn"))
        assertEquals("dana@example.com", user.getString("email"))
        assertEquals("Dana", user.getString("name"))
        // The uid is derived from the email by the auth stub, so it is non-empty and the same on
        // every sign-in with that email.
        assertTrue(user.getString("uid").isNotEmpty())
        assertEquals(user.getString("uid"), page.ok("authState").getString("uid"))
        assertEquals(user.getString("idToken"), page.ok("googleIdToken").getString("idToken"))

        // cloudSet without a json option is refused.
        assertEquals("json required", page.err("cloudSet"))
        // The time is taken before the write, so the stored updated time must be at or after it.
        val before = System.currentTimeMillis()
        page.ok("cloudSet", json("json" to """{"meals":[1,2]}"""))
        val backup = page.ok("cloudGet")
        assertEquals("""{"meals":[1,2]}""", backup.getString("json"))
        assertTrue(backup.getLong("updated") >= before)

        val deleted = page.ok("deleteAccount")
        assertEquals(true, deleted.getBoolean("dataDeleted"))
        assertEquals(true, deleted.getBoolean("authDeleted"))
        assertEquals(false, page.ok("authState").getBoolean("signedIn"))
        assertEquals("not signed in", page.err("cloudGet"))
        // signing in again finds no backup left
        signIn(page, Intent().putExtra("email", "dana@example.com"))
        // The user comes back under the same uid, yet no document remains, so cloudGet answers
        // with no json value.
        assertTrue(page.ok("cloudGet").isNull("json"))
    }

    @Test fun signOutAndCancelledPicker() {
        val page = WebPage()
        val cancelled = signIn(page, null).getJSONObject("error").getString("message")
        // The message leads with the status code and name of the cancelled sign-in, 16 CANCELED.
        assertTrue(cancelled, cancelled.startsWith("google sign-in failed (16 CANCELED)"))
        signIn(page, Intent().putExtra("email", "dana@example.com"))
        page.ok("googleSignOut")
        assertEquals(false, page.ok("authState").getBoolean("signedIn"))
        // After sign-out, the silent sign-in fails with SIGN_IN_REQUIRED, whose code 4 leads the
        // error.
        assertEquals("4: sign-in required", page.err("googleIdToken"))
    }
}
