package za.co.ixrelio.healthbridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import za.co.ixrelio.healthbridge.stubs.Device

class MainActivityTest : ScreenTest() {
    @Test
    fun saveStoresTheOriginAndTheKeyEncrypted() {
        assertEquals("Saved", save(" https://pi.example.org/ ", "secret-key", "90"))
        assertEquals("https://pi.example.org", settings.url)
        assertEquals(90, settings.days)
        assertEquals("secret-key", settings.token)
        assertFalse(activity.getSharedPreferences("health_bridge", 0).all.values.any { "$it".contains("secret-key") })
        assertEquals("", Device.views(activity).filterIsInstance<android.widget.EditText>().first { it.hint == "Upload key" }.text.toString())
        // Saving the same origin again keeps the history cursors; another origin resets them.
        settings.cursor("hc_steps", "2026-01-01T00:00:00Z")
        assertEquals("Saved", save("https://pi.example.org", ""))
        assertEquals("2026-01-01T00:00:00Z", settings.getCursor("hc_steps"))
        assertEquals("Saved", save("https://other.example.org", ""))
        assertNull(settings.getCursor("hc_steps"))
    }

    @Test
    fun saveRefusesBadInputAndStoresNothingAfterTheFailingStep() {
        assertEquals("Enter an HTTPS origin, without a path", save("https://pi.example.org/api", "k"))
        assertEquals("Enter an HTTPS origin, without a path", save("http://pi.example.org", "k"))
        assertEquals("History must be between 1 and 3650 days", save("https://pi.example.org", "k", "0"))
        assertEquals("For input string: \"abc\"", save("https://pi.example.org", "k", "abc"))
        assertEquals("", settings.url)
        assertEquals("Enter your upload key", save("https://pi.example.org", "", "7"))
        assertEquals("https://pi.example.org" to 7, settings.url to settings.days)
        assertEquals("", settings.token)
    }

    @Test
    fun samsungAccessShowsTheGrantedCount() {
        tap("Allow Samsung Health access")
        assertEquals("Samsung Health: 12 of 12 permissions granted.", status)
    }

    @Test
    fun importHistoryAgainClearsTheCursors() {
        settings.cursor("hc_steps", "2026-01-01T00:00:00Z")
        settings.changeToken = "token"
        tap("Import history again")
        assertNull(settings.getCursor("hc_steps"))
        assertNull(settings.changeToken)
    }

    @Test
    fun refreshStatusShowsTheLastResult() {
        assertEquals("No sync yet.", status)
        settings.lastResult = "{\"state\": \"synced\"}"
        tap("Refresh status")
        assertEquals("{\"state\": \"synced\"}", status)
    }
}
