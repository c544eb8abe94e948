/*
 * Callback interface that delivers Bluetooth connection state, weight readings with a MAC address
 * and capacity, battery level and language changes to one listener.
 */
package reflex.smartcafe.coffee_tea_brewing;

public interface ActivityListener {
    void updateBlueToothStatus(Boolean isConnected);
    void notificationWeightReadingUpdate(float weightInGram, String macAddress, int capacity);
    void notificationBatteryStatusUpdate(int value);
    void languageDidChange();
}
