// Stand-in for the DMI SDK's broadcast content (com.welviro.dmi.Dmi_BroadcastContent): the state part of
// a lock's advertisement once decrypted with the lock's advertisement key.
package com.welviro.dmi;

public final class Dmi_BroadcastContent {

    private Dmi_BroadcastContent() {
    }

    public static class Dmi_BroadcastContent_Generic {

        private final int productType;
        private final boolean locked;
        private final int powerSourceLevel;
        private final int updateCounter;

        public Dmi_BroadcastContent_Generic(int productType, boolean locked, int powerSourceLevel, int updateCounter) {
            this.productType = productType;
            this.locked = locked;
            this.powerSourceLevel = powerSourceLevel;
            this.updateCounter = updateCounter;
        }

        /** Counts the lock's bolt movements; a new value means the lock moved. */
        public int updateCounter() {
            return updateCounter;
        }

        /** Battery level in percent. */
        public int powerSourceLevel() {
            return powerSourceLevel;
        }

        /** The lock view of the content, or null when the advertiser is not a V3 lock. */
        public Dmi_BroadcastContent_LockV3 decodeAsLockV3() {
            return productType == DmiLockStandIn.PRODUCT_TYPE_LOCK_V3 ? new Dmi_BroadcastContent_LockV3(locked) : null;
        }
    }

    public static class Dmi_BroadcastContent_LockV3 {

        private final boolean locked;

        Dmi_BroadcastContent_LockV3(boolean locked) {
            this.locked = locked;
        }

        public Boolean lockIsLocked() {
            return locked;
        }
    }
}
