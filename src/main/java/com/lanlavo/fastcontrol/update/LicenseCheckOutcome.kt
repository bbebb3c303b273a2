package com.lanlavo.fastcontrol.update

/** Результат проверки лицензии / обновления. */
sealed class LicenseCheckOutcome {
    /**
     * Every outcome except NeedsManagerSettings carries a message; AppUpdateRequired also carries
     * the required version code and name.
     */
    data class Ok(val message: String) : LicenseCheckOutcome()

    /** Нужны настройки менеджера. */
    data object NeedsManagerSettings : LicenseCheckOutcome()

    /** Работа запрещена лицензией. */
    data class LicenseBlocked(val message: String) : LicenseCheckOutcome()

    /** Нужна более новая сборка. */
    data class AppUpdateRequired(
        val message: String,
        val requiredVersionCode: Int,
        val requiredVersionName: String,
    ) : LicenseCheckOutcome()
}
