package com.bosch.myspin.serversdk;

/**
 * Stand-in for the mySPIN server SDK (not served): the error its queries may raise.
 */
public class MySpinException extends Exception {
}
