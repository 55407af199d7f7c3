/*
 * Declares two callbacks, one taking a BTManager and one taking a Device, for implementers to
 * handle.
 */
package jp.co.dorsazo.KEW6305.device.common;

public interface ManagerEventListener {
    public void Finish(BTManager manager);
    public boolean DeviceReceive(Device d);
}
