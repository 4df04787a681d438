// Stand-in for the DMI SDK's status callback (com.welviro.dmi): 0 is success, any other value is the
// AFI error of the call.
package com.welviro.dmi;

public interface Dmi_StatusCallback {
    void onStatus(int status);
}
