/*
 * Builds its whole screen in code as a scrolling vertical form where the user sets a server
 * origin, upload key and history length, grants health permissions and starts syncs. The save
 * method checks the form and stores it in Settings, and the save, sync and auto-sync actions call
 * it first. Syncs run SyncWorker through WorkManager, once under the unique name "health-sync" or
 * every 30 minutes under "health-auto". The status TextView is shared by the permission callback,
 * the button handlers and the refresh button.
 */
package za.co.ixrelio.healthbridge

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var settings: Settings
    /**
     * Assigned in onCreate before any button can be tapped, so the callbacks that write to it
     * always find it set.
     */
    lateinit var status: TextView

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity is started; the callback only reports how many of the requested
     * permissions were granted.
     */
    private val permissionLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        status.text = "Health Connect: ${granted.size} permissions granted. Tap Sync now."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
            setBackgroundColor(Color.rgb(12, 24, 32))
        }

        root.label("Health Bridge", 30f)
        root.label("Your health records, on your Raspberry Pi.\nRead-only access for ChatGPT.")

        root.label("1. Connect your server")
        root.label("Server URL", 14f)
        val url = EditText(this).apply {
            // The URL is prefilled from Settings, but the key field is left empty so a saved key
            // is never shown; save treats a blank key as keeping the stored one.
            hint = "HTTPS server URL"; setSingleLine(); setText(settings.url)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        root.addView(url)
        val token = EditText(this).apply {
            hint = "Upload key"; setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        root.addView(token)
        root.label("Saved keys are encrypted with Android Keystore. Leave the key blank to keep your saved key.", 13f)
        root.label("History to import (days)", 14f)
        val days = EditText(this).apply {
            hint = "History days"; inputType = InputType.TYPE_CLASS_NUMBER
            setText(settings.days.toString())
        }
        root.addView(days)
        root.button("Save connection") {
            if (save(url, days, token)) Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
        }

        root.label("2. Allow health data")
        root.label("Samsung direct access: included", 14f)
        root.button("Allow Samsung Health access") {
            // Runs in lifecycleScope, so the coroutine is cancelled with the activity, and any
            // exception becomes a status message instead of a crash.
            lifecycleScope.launch {
                try {
                    status.text = SamsungSource(this@MainActivity).requestPermissions(this@MainActivity)
                } catch (e: Exception) {
                    status.text = "Samsung access failed: ${e.message}"
                }
            }
        }
        root.button("Allow Health Connect access") {
            val source = HealthConnectSource(this)
            // When Health Connect is unavailable, this opens the store listing for the Health
            // Connect package instead.
            if (source.available()) permissionLauncher.launch(source.permissions())
            else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata")))
        }
        root.label("In Samsung Health → Settings → Health Connect, enable sharing for the data you want. Some Samsung-specific metrics require direct SDK access.", 14f)

        root.label("3. Sync")
        root.button("Sync now") {
            if (save(url, days, token)) {
                val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
                // KEEP drops this request if a "health-sync" job is already queued or running, so
                // repeated taps do not stack syncs.
                WorkManager.getInstance(this).enqueueUniqueWork("health-sync", ExistingWorkPolicy.KEEP, request)
                status.text = "Sync queued. Keep the app open for the first history import."
            }
        }
        val automatic = Switch(this).apply {
            text = "Automatic sync about every 30 minutes"
            isChecked = settings.auto
        }
        root.addView(automatic)
        automatic.setOnCheckedChangeListener { _, enabled ->
            // Unchecking here fires the listener again, which stores the disabled state
            if (enabled && !save(url, days, token)) {
                automatic.isChecked = false; return@setOnCheckedChangeListener
            }
            settings.auto = enabled
            val work = WorkManager.getInstance(this)
            if (enabled) {
                // UPDATE changes an existing "health-auto" job in place instead of creating a
                // second one.
                work.enqueueUniquePeriodicWork("health-auto", ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequest.Builder(SyncWorker::class.java, 30, TimeUnit.MINUTES)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build())
            } else work.cancelUniqueWork("health-auto")
        }

        root.button("Import history again") {
            settings.resetHistory()
            status.text = "History cursors reset. Tap Sync now. Existing records will be updated without duplicates."
        }

        root.label("Sync status", 21f)
        // label returns the TextView it created because apply yields its receiver, which lets this
        // line both add the view and keep a reference to it.
        status = root.label(settings.lastResult, 13f)
        root.button("Refresh status") { status.text = settings.lastResult }
        root.label("Privacy: selected health data is sent only to your configured server over HTTPS. No advertising or analytics. ChatGPT reads records through a separately authorized MCP connection. Android permissions can be revoked at any time.", 13f)
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Padding and text sizes are raw values passed to the view; the new TextView is appended to
     * the receiving layout.
     */
    private fun LinearLayout.label(text: String, size: Float = 16f) = TextView(this@MainActivity).apply {
        this.text = text; textSize = size; setTextColor(Color.rgb(226, 239, 242)); setPadding(0, 12, 0, 12)
        addView(this)
    }

    private fun LinearLayout.button(text: String, action: () -> Unit) {
        addView(Button(this@MainActivity).apply { this.text = text; setOnClickListener { action() } })
    }

    private fun save(url: EditText, days: EditText, token: EditText): Boolean = try {
        val raw = url.text.toString().trim()
        val uri = Uri.parse(raw)
        val validOrigin = uri.scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.userInfo == null && uri.query == null && uri.fragment == null &&
            (uri.path.isNullOrEmpty() || uri.path == "/")
        require(validOrigin) { "Enter an HTTPS origin, without a path" }
        // An empty or non-numeric value throws NumberFormatException here, and the catch turns it
        // into a toast.
        val historyDays = days.text.toString().toInt()
        require(historyDays in 1..3650) { "History must be between 1 and 3650 days" }
        if (settings.url != raw.trimEnd('/')) settings.resetHistory()
        // URL and days are written before the key is checked, so a missing key still stores them
        // but makes save return false.
        settings.url = raw.trimEnd('/'); settings.days = historyDays
        // The field is cleared once the key is stored, so the entered key does not stay on screen.
        if (token.text.isNotBlank()) { settings.token = token.text.toString().trim(); token.setText("") }
        require(settings.token.isNotEmpty()) { "Enter your upload key" }
        true
    } catch (e: Exception) {
        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show(); false
    }
}
