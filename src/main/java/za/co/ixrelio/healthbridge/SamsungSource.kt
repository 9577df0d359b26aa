package za.co.ixrelio.healthbridge

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataTypes

class SamsungSource(private val context: Context) {
    /** Read access to the Samsung Health data that matches the types this app syncs. */
    private val permissions = listOf(
        DataTypes.STEPS, DataTypes.HEART_RATE, DataTypes.SLEEP, DataTypes.BLOOD_OXYGEN, DataTypes.BLOOD_PRESSURE,
        DataTypes.BLOOD_GLUCOSE, DataTypes.BODY_COMPOSITION, DataTypes.EXERCISE, DataTypes.SKIN_TEMPERATURE,
        DataTypes.FLOORS_CLIMBED, DataTypes.NUTRITION, DataTypes.WATER_INTAKE,
    ).map { Permission.of(it, AccessType.READ) }.toSet()

    /** Asks only for what is not granted yet and returns the status line the screen shows. */
    suspend fun requestPermissions(activity: Activity): String {
        val store = HealthDataService.getStore(context)
        var granted = store.getGrantedPermissions(permissions)
        if (!granted.containsAll(permissions)) granted = store.requestPermissions(permissions, activity)
        return "Samsung Health: ${granted.intersect(permissions).size} of ${permissions.size} permissions granted."
    }
}
