/*
 * Receives each line item whose impression is to be logged.
 */
package by.pellevan.med;

public interface LogPlugin {
    void logImpression(LineItem lineItem);
}
