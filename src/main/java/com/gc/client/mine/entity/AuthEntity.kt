/*
 * Holds the three credential strings returned by login or registration, each empty until set.
 */
package com.gc.client.mine.entity

class AuthEntity {
    var memberAuth = ""
    var memberHash = ""
    var memberRefreshKey = ""
}
