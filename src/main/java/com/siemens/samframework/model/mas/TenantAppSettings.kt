package com.siemens.samframework.model.mas

import com.siemens.samframework.model.sdk.TelmerexNeonFileAccessibility
import kotlinx.serialization.Serializable

@Serializable
data class TenantAppSettings (
    var tenantId: String,
    var appUsageMode: String,
){


    /// Computes the appropriate file accessibility setting based on app and backend settings.
    /// - Parameter appNeonFileSetting: The neon file accessibility setting of the mobile app.
    /// - Returns: The adjusted `TelmerexNeonFileAccessibility` based on the backend app usage mode.
    fun neonFileAccessibility (appNeonFileSetting: TelmerexNeonFileAccessibility) : TelmerexNeonFileAccessibility {
        // The backend mode acts as an upper bound. The app setting is kept when it is already at
        // least as restrictive, and otherwise lowered to the mode's level. From most restrictive:
        // explicit request, app active, background with unlock, background even if locked.
        var adjustedAppSetting : TelmerexNeonFileAccessibility = appNeonFileSetting

        // appUsageMode is compared by exact string against each rawValue. A value matching none of
        // them leaves the app setting unchanged.
        if(this.appUsageMode == TelmerexNeonFileServerSideAccessibility.UseAppSettings.rawValue){

            //if on backend it is specified to use app setting, use the current app setting as-is.
        } else if (this.appUsageMode == TelmerexNeonFileServerSideAccessibility.AppActive.rawValue){

            if(appNeonFileSetting == TelmerexNeonFileAccessibility.accessibleOnlyOnExplicitRequest){
                //keep this more restricted value as is

            } else {
                //if on backend it is specified to use just the app being in in Foreground perform ..

                //..override app setting with the backend setting
                adjustedAppSetting = TelmerexNeonFileAccessibility.accessibleWhenAppIsActive //- force this the backend setting
            }


        } else if (this.appUsageMode == TelmerexNeonFileServerSideAccessibility.BackgroundUnlocked.rawValue){

            // Example: BackgroundUnlocked with accessibleInBackgroundEvenIfLocked gives
            // accessibleInBackgroundButRequiresUnlock, while accessibleWhenAppIsActive is kept.
            if(appNeonFileSetting == TelmerexNeonFileAccessibility.accessibleOnlyOnExplicitRequest || appNeonFileSetting == TelmerexNeonFileAccessibility.accessibleWhenAppIsActive){
                //keep this more restricted value as is

            } else {
                //if on backend it is specified to use active or background (unlocked)
                adjustedAppSetting = TelmerexNeonFileAccessibility.accessibleInBackgroundButRequiresUnlock //- force this the backend setting

            }


        }
        else if (this.appUsageMode == TelmerexNeonFileServerSideAccessibility.Background.rawValue){

            if(appNeonFileSetting == TelmerexNeonFileAccessibility.accessibleOnlyOnExplicitRequest || appNeonFileSetting == TelmerexNeonFileAccessibility.accessibleWhenAppIsActive || appNeonFileSetting == TelmerexNeonFileAccessibility.accessibleInBackgroundButRequiresUnlock ){
                //keep this more restricted value as is
            } else {
                //if on backend it is specified to allow background access even on locked device
                adjustedAppSetting = TelmerexNeonFileAccessibility.accessibleInBackgroundEvenIfLocked //- force this the backend setting

            }

        }
        else if (this.appUsageMode == TelmerexNeonFileServerSideAccessibility.OnExplicitRequest.rawValue){

            // This is the most restrictive level, so it replaces any app setting.
            adjustedAppSetting = TelmerexNeonFileAccessibility.accessibleOnlyOnExplicitRequest //- force this the backend setting

        }


        return adjustedAppSetting
    }

}
