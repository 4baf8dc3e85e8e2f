/*
 * Checked exception with no state of its own; NoResultException extends it.
 */
package by.pellevan.med.async;

public class AsyncException extends Exception {
}
