/*
 * Thrown when a promise that already holds a failure is finished again.
 */
package by.pellevan.med.async;

public class AlreadyRejectedException extends AlreadyFinishedException {

    public AlreadyRejectedException(Result<?> alreadyRejected, Result<?> toRejectRecall) {
        super(alreadyRejected, toRejectRecall);
    }
}
