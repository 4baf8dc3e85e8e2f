/*
 * Handles failures of one exception class. toMapping wraps it in Recovered, a Mapping that passes
 * values through unchanged and falls through for other exceptions, so their failure propagates.
 * Its helpers mirror Mapping's.
 */
package by.pellevan.med.async;

public abstract class Recovering<Problem extends Exception, Out> {

    private static class Recovered<Problem extends Exception, Out> extends Mapping<Out, Out> {

        private final Recovering<Problem, Out> _recovery;

        private Recovered(Recovering<Problem, Out> recovery) {
            super();
            _recovery = recovery;
        }

        @Override
        public Result<Out> map(Out value) {
            return result(value);
        }

        @Override
        public Result<Out> recover(Exception error) {
            // isInstance also matches subclasses; for example, a Recovering for IOException
            // receives a FileNotFoundException.
            if (_recovery._clazz.isInstance(error)) {
                return _recovery.recover(_recovery._clazz.cast(error));
            } else {
                return fallThrough();
            }
        }
    }

    /**
     * Kept because the Problem type argument is erased and cannot be checked at runtime.
     */
    private final Class<Problem> _clazz;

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

    public Recovering(Class<Problem> clazz) {
        _clazz = clazz;
    }

    static <Out> Mapping<Out, Out> toMapping(Recovering<?, Out> recovery) {
        return new Recovered<>(recovery);
    }

    public abstract Result<Out> recover(Problem error);

}
