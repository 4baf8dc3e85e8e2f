/*
 * Continuation for a future: map handles a value, recover handles a failure, and the protected
 * helpers build each kind of Result to return.
 */
package by.pellevan.med.async;

public abstract class Mapping<In, Out> {

    protected Result<Out> result(Out result) {
        return Result.value(result);
    }

    protected Result<Out> result(Future<Out> result) {
        return Result.future(result);
    }

    protected Result<Void> result() {
        return Result.value(null);
    }

    protected Result<Out> tailRec(Future<Out> result) {
        return Result.tailRec(result);
    }

    /**
     * Fails the mapped future with the given exception.
     */
    protected Result<Out> reject(Exception e) {
        return Result.failure(e);
    }

    protected Result<Out> fallThrough() {
        return Result.noResult();
    }

    /**
     * Answers no result by default, so the failure passes on unchanged.
     */
    public Result<Out> recover(Exception error) throws Exception {
        return fallThrough();
    }

    public abstract Result<Out> map(In value) throws Exception;
}
