/*
 * Thrown when a result finishes a second time; if the first result had failed, its exception
 * becomes this exception's cause.
 */
package by.pellevan.med.async;

public class AlreadyFinishedException extends AsyncException {

    protected AlreadyFinishedException(Result<?> alreadyFinished, Result<?> finishedBy) {
        if (alreadyFinished.isFailure()) {
            initCause(alreadyFinished.getException());
        }
    }
}
