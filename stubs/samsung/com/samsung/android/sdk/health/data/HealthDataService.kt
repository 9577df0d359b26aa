// Stand-in for Samsung's Health Data SDK (not served by any registry): only the calls SamsungSource
// makes. Permissions live in memory, and a request answers as a user who allows all that is asked.
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.health.data.permission.Permission

object HealthDataService {
    fun getStore(context: Context): HealthDataStore = HealthDataStore
}

object HealthDataStore {
    private val granted = mutableSetOf<Permission>()

    suspend fun getGrantedPermissions(permissions: Set<Permission>): Set<Permission> = permissions.intersect(granted)

    suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> {
        granted += permissions
        return permissions
    }
}
