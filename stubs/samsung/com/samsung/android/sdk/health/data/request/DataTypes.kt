// Stand-in for Samsung's Health Data SDK data types (see HealthDataService.kt).
package com.samsung.android.sdk.health.data.request

data class DataType(val name: String)

object DataTypes {
    val STEPS = DataType("steps")
    val HEART_RATE = DataType("heart_rate")
    val SLEEP = DataType("sleep")
    val BLOOD_OXYGEN = DataType("blood_oxygen")
    val BLOOD_PRESSURE = DataType("blood_pressure")
    val BLOOD_GLUCOSE = DataType("blood_glucose")
    val BODY_COMPOSITION = DataType("body_composition")
    val EXERCISE = DataType("exercise")
    val SKIN_TEMPERATURE = DataType("skin_temperature")
    val FLOORS_CLIMBED = DataType("floors_climbed")
    val NUTRITION = DataType("nutrition")
    val WATER_INTAKE = DataType("water_intake")
}
