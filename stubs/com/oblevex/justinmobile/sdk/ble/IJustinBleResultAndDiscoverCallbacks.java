// Stand-in for the Salto JustinBle SDK's callback interface (com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks).
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.Result;

public interface IJustinBleResultAndDiscoverCallbacks {
    void onPeripheralFound();

    void onSuccess(Result result);

    void onFailure(JustinException e);
}
