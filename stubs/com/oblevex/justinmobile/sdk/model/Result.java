// Stand-in for the Salto JustinBle SDK's opening result (com.oblevex.justinmobile.sdk.model.Result).
package com.oblevex.justinmobile.sdk.model;

/**
 * What a lock answered to a presented key: its result code (see OpResult) and the audit trail
 * event it recorded for that presentation.
 */
public class Result {
    private final int opResult;
    private final String auditTrailEvents;

    public Result(int opResult, String auditTrailEvents) {
        this.opResult = opResult;
        this.auditTrailEvents = auditTrailEvents;
    }

    public int getOpResult() {
        return opResult;
    }

    public String getAuditTrailEvents() {
        return auditTrailEvents;
    }
}
