/*
 * Supplies the app key and player details that requests are built from.
 */
package by.pellevan.med.network;

public interface RequestDataSource {
    String getAppKey();
    PlayerRequest getPlayer();
}
