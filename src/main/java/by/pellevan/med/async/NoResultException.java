/*
 * Failure given to a mapped future when its map returns no result.
 */
package by.pellevan.med.async;

public class NoResultException extends AsyncException {

}
