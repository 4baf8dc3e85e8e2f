/*
 * Producer side paired with a Future: resolve or reject fills it, and getFuture returns it.
 */
package by.pellevan.med.async;

import by.pellevan.med.annotation.ThreadSafe;

public interface Promise<E> {

    void resolve(E result) throws AlreadyFinishedException;

    void reject(Exception e) throws AlreadyFinishedException;

    @ThreadSafe Future<E> getFuture();
}
