/*
 * Holds an age and names; only lastName notifies observers when changed.
 */
package com.gc.client.entity

import androidx.databinding.ObservableField

data class User (
    var age: Int
) {

    lateinit var firstName: String

    val lastName: ObservableField<String> = ObservableField()

    fun getAgeOther(): Int {

        return age
    }
}
