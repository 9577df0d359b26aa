package za.co.ixrelio.healthbridge

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import za.co.ixrelio.healthbridge.stubs.HealthConnectStandIn
import za.co.ixrelio.healthbridge.stubs.SdkExtensionsStandIn

class HealthConnectTest : ScreenTest() {
    private val health = "android.permission.health.READ_"
    private val declared get() = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions!!.filter { it.startsWith(health) }.toSet()

    @Test
    fun allowHealthConnectRequestsThePermissionsAndShowsTheGrantedCount() {
        tap("Allow Health Connect access")
        assertEquals(declared - "${health}MINDFULNESS", shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        HealthConnectStandIn.answer(activity) { it == "${health}STEPS" || it == "${health}HEART_RATE" }
        assertEquals("Health Connect: 2 permissions granted. Tap Sync now.", status)
    }

    @Test
    fun allowHealthConnectOpensTheStoreListingWhenUnavailable() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        tap("Allow Health Connect access")
        assertEquals("market://details?id=com.google.android.apps.healthdata", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun permissionsFollowTheProviderFeatures() {
        val optional = listOf("SKIN_TEMPERATURE", "MINDFULNESS", "HEALTH_DATA_IN_BACKGROUND", "HEALTH_DATA_HISTORY").map { health + it }
        SdkExtensionsStandIn.version = 0
        assertEquals(declared - optional, HealthConnectSource(activity).permissions())
        SdkExtensionsStandIn.version = 15
        assertEquals(declared, HealthConnectSource(activity).permissions())
    }
}
