/*
 * Callback interface whose single method receives one String value.
 */
package com.zaltavex.home.util;

public interface StringRunnable {

    void run(String s);
}
