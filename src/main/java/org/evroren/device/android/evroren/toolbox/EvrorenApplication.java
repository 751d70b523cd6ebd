/*
 * Interface with four methods around an application's running state: query, restart, stop, clear.
 */
package org.evroren.device.android.evroren.toolbox;

public interface EvrorenApplication {

    boolean isRunning();

    void restart();

    void stop();

    void setNotRunning();

}
