/**
 * The app's tests. The backend stand-in runs in the test's JVM with the JDK's TLS, so Robolectric
 * leaves the JDK's security providers as they are.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.siemens;

import org.robolectric.annotation.ConscryptMode;
