/*
 * Thrown when a promise that already holds a non-failure result is finished again.
 */
package by.pellevan.med.async;

public class AlreadyResolvedExeption extends AlreadyFinishedException {

    public AlreadyResolvedExeption(Result<?> alreadyResolvedResult, Result<?> toResolveResult) {
        super(alreadyResolvedResult, toResolveResult);
    }
}
