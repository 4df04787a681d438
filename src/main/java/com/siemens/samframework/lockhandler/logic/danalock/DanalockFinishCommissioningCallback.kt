package com.siemens.samframework.lockhandler.logic.danalock

/**
 * Stateless, so a single shared instance serves every final disconnect.
 */
internal object DanalockFinishCommissioningCallback:((Int) -> Unit){
    override fun invoke(status: Int) {
        // nothing to do once disconnected
    }
}
