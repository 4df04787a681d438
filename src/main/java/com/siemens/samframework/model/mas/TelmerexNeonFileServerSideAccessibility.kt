/*
 * Lists the server-side accessibility modes, each carrying the text it is written as.
 */
package com.siemens.samframework.model.mas

enum class TelmerexNeonFileServerSideAccessibility(val rawValue: String) {
    UseAppSettings("UseAppSettings"),
    Background("Background"),
    BackgroundUnlocked("BackgroundUnlocked"),
    AppActive("AppActive"),
    OnExplicitRequest("OnExplicitRequest");

    companion object {
        /**
         * Matches case-sensitively, so unknown text such as "background" gives null rather than an
         * exception.
         */
        operator fun invoke(rawValue: String) = TelmerexNeonFileServerSideAccessibility.values().firstOrNull { it.rawValue == rawValue }
    }
}
