package by.pellevan.med.async;

/**
 * Each then or recover call yields a new future for the mapped outcome.
 */
public interface Future<E> {

    /**
     * Maps the value of this future, or its failure through {@link Mapping#recover(Exception)}.
     */
    <Out> Future<Out> then(Mapping<E, Out> onResult);

    /**
     * Handles failures of the recovering's exception type; other results pass through.
     */
    <Problem extends Exception> Future<E> recover(Recovering<Problem, E> onException);

    /**
     * Forwards the result of this future to the given one; returns false if they can't be chained.
     */
    boolean tail(Future<E> futureTail);

}
