/*
 * Tagged outcome of a mapping: no result, a value, a future to wait on, a tail-recursive future,
 * or a failure. Only this package's static factories create one, each through a private
 * constructor picked by its tag enum, since the future and tail-recursive constructors take the
 * same argument type.
 */
package by.pellevan.med.async;

public class Result<E> {

    private static enum Type {
        NoResult, Value, Future, TailRec, Failure
    }

    private static enum NoResultTag {
        NoResult
    }

    private static enum ValueTag {
        Value
    }

    private static enum FutureTag {
        Future
    }

    private static enum TailRecTag {
        TailRec
    }

    private static enum FailureTag {
        Failure
    }

    static <Any> Result<Any> noResult() {
        return new Result<Any>(NoResultTag.NoResult);
    }

    static <E> Result<E> value(E result) {
        return new Result<E>(result, ValueTag.Value);
    }

    static <E> Result<E> future(Future<E> result) {
        return new Result<E>(result, FutureTag.Future);
    }

    static <E> Result<E> tailRec(Future<E> result) {
        return new Result<E>(result, TailRecTag.TailRec);
    }

    static <E> Result<E> failure(Exception e) {
        return new Result<E>(e, FailureTag.Failure);
    }

    /**
     * Counts null, NoResult, a Future kind with no future and a Failure with no exception as no
     * result, so failure(null) has no result.
     */
    static boolean hasNoResult(Result<?> mappingResult) {
        return mappingResult == null
                || mappingResult._type == Type.NoResult
                || mappingResult._type == Type.Future && mappingResult._futureResult == null
                || mappingResult._type == Type.Failure && mappingResult._e == null;
    }

    private final E _result;
    private final Future<E> _futureResult;
    private final Exception _e;

    private final Type _type;

    private Result(E value, ValueTag tag) {
        _result = value;
        _futureResult = null;
        _e = null;
        _type = Type.Value;
    }

    private Result(Future<E> future, FutureTag tag) {
        _result = null;
        _futureResult = future;
        _e = null;
        _type = Type.Future;
    }

    private Result(Future<E> future, TailRecTag tag) {
        _result = null;
        _futureResult = future;
        _e = null;
        _type = Type.TailRec;
    }

    private Result(Exception exception, FailureTag tag) {
        _result = null;
        _futureResult = null;
        _e = exception;
        _type = Type.Failure;
    }

    private Result(NoResultTag noResult) {
        _result = null;
        _futureResult = null;
        _e = null;
        _type = Type.NoResult;
    }

    /**
     * Needs both the kind and a future, so tailRec(null) is not treated as tail-recursive.
     */
    boolean isTailRec() {
        return _futureResult != null && _type == Type.TailRec;
    }

    /**
     * Checks only for a future, so it is true for both the Future and TailRec kinds.
     */
    boolean isFuture() {
        return _futureResult != null;
    }

    /**
     * A failure is recognised by its exception, not by its kind.
     */
    boolean isFailure() {
        return _e != null;
    }

    E getResult() {
        return _result;
    }

    Future<E> getFutureResult() {
        return _futureResult;
    }

    Exception getException() {
        return _e;
    }

}
