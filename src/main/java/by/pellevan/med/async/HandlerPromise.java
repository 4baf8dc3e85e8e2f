/*
 * Completes futures on a handler's thread. The promise stores the first value or failure as a
 * Result and posts it to its HandlerFuture; later attempts throw. A HandlerFuture queues
 * continuations added by then until setResult runs them, or posts them if the result is already
 * there. A mapping may answer with a value, a future to wait on, or a tail-recursive future, which
 * tail links straight to the waiting future instead of mapping through a helper. A failure that
 * finds no continuation is thrown after UNHANDLED_FAILURE_DELAY unless then or tail attaches
 * first.
 */
package by.pellevan.med.async;

import java.util.ArrayList;

public final class HandlerPromise<E> implements Promise<E> {

    private final HandlerFuture<E> _future;
    private final MedHandler _handler;
    /**
     * Non-null once the promise is finished; the posted runnable reads it, and it never changes
     * after being set.
     */
    private Result<E> _result = null;

    public HandlerPromise(MedHandler handler) {
        _handler = handler;
        _future = new HandlerFuture<E>(_handler);
    }

    @Override
    public void resolve(final E result) throws AlreadyFinishedException {
        Result<E> resolveResult = Result.value(result);
        // Checked before assigning, so a second resolve or reject throws and the first result
        // stands.
        throwIfFinished(resolveResult);
        _result = resolveResult;
        postResult();
    }

    @Override
    public void reject(Exception e) throws AlreadyFinishedException {
        Result<E> rejectResult = Result.failure(e);
        throwIfFinished(rejectResult);
        _result = rejectResult;
        postResult();
    }

    /**
     * Posting means the future receives its result on the handler's thread, never inside resolve
     * or reject.
     */
    private void postResult() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _future.setResult(_result);
            }
        });
    }

    private void throwIfFinished(Result<E> finishedBy) throws AlreadyFinishedException {
        if (_result != null) {
            // The exception type follows the stored result: a failure gives
            // AlreadyRejectedException, anything else gives AlreadyResolvedExeption, and both
            // carry the old and the new result.
            if (_result.isFailure()) {
                throw new AlreadyRejectedException(_result, finishedBy);
            } else {
                throw new AlreadyResolvedExeption(_result, finishedBy);
            }
        }
    }

    @Override
    public Future<E> getFuture() {
        return _future;
    }

    private static class HandlerFuture<E> implements Future<E> {

        private final MedHandler _handler;
        /**
         * Continuations added by then before the result arrives; null once setResult has run them.
         */
        private ArrayList<Runnable> _delays;
        private Result<E> _result = null;
        /**
         * When set, results are forwarded here instead of being stored.
         */
        private HandlerFuture<E> _tail;
        /**
         * Pending delayed throw for an unhandled failure; onFailureHandled cancels it.
         */
        private UnhandledFailureCall _unhandledFailureCall;

        private HandlerFuture(MedHandler handler) {
            _handler = handler;
            _delays = new ArrayList<Runnable>();
        }

        @Override
        public <Out> Future<Out> then(final Mapping<E, Out> onResult) {
            // A tailed future passes its result on without running its own continuations, so
            // mapping it is refused.
            if (_tail != null) {
                throw new IllegalStateException(
                        "This future has mapping that will never be completed due to tail recursion");
            }
            // Attaching any mapping counts as handling a failure and cancels the delayed throw.
            onFailureHandled();
            if (_result == null) {
                return waitResult(onResult);
            } else {
                return delayMapping(onResult);
            }
        }

        private void onFailureHandled() {
            if (_unhandledFailureCall != null) {
                _handler.removeCallbacks(_unhandledFailureCall);
                _unhandledFailureCall = null;
            }
        }

        private <Out> HandlerFuture<Out> waitResult(final Mapping<E, Out> onResult) {
            final HandlerFuture<Out> future = new HandlerFuture<Out>(_handler);
            Runnable delay = new Runnable() {
                @Override
                public void run() {
                    resolve(future, onResult);
                }
            };
            _delays.add(delay);
            return future;
        }

        /**
         * With the result already present, the mapping is posted, so it never runs inside the then
         * call.
         */
        private <Out> HandlerFuture<Out> delayMapping(final Mapping<E, Out> onResult) {
            final HandlerFuture<Out> future = new HandlerFuture<Out>(_handler);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    resolve(future, onResult);
                }
            });
            return future;
        }

        /**
         * Runs one mapping and completes future with its outcome. A failure goes to recover and a
         * value goes to map. If either answers no result, a failure passes on unchanged while a
         * value becomes NoResultException; for example, a map that returns fallThrough() fails the
         * future. Exceptions thrown by the mapping also fail the future.
         */
        private <Out> void resolve(final HandlerFuture<Out> future, Mapping<E, Out> onResult) {
            Result<Out> result;
            try {
                if (_result.isFailure()) {
                    result = onResult.recover(_result.getException());
                    if (Result.hasNoResult(result)) {
                        future.setResult(Result.<Out>failure(_result.getException()));
                        return;
                    }
                } else {
                    result = onResult.map(_result.getResult());
                    if (Result.hasNoResult(result)) {
                        future.setResult(Result.<Out>failure(new NoResultException()));
                        return;
                    }
                }
            } catch (Exception e) {
                future.setResult(Result.<Out>failure(e));
                return;
            }

            // A tail-recursive result is linked directly when its future is a HandlerFuture;
            // otherwise tail returns false and it is waited on below like a plain future, since
            // isFuture is also true for it.
            if (result.isTailRec()) {
                Future<Out> tail = result.getFutureResult();
                if (tail.tail(future)) {
                    return;
                }
            }

            if (result.isFuture()) {
                Mapping<Out, Void> onFutureFinished = new Mapping<Out, Void>() {
                    @Override
                    public Result<Void> map(final Out value) {
                        // Completes at once when already on the handler's thread, and posts
                        // otherwise.
                        _handler.tryDeliverImmediate(new Runnable() {
                            @Override
                            public void run() {
                                future.setResult(Result.value(value));
                            }
                        });
                        return result();
                    };

                    @Override
                    public Result<Void> recover(final Exception e) {
                        _handler.tryDeliverImmediate(new Runnable() {
                            @Override
                            public void run() {
                                future.setResult(Result.<Out>failure(e));
                            }
                        });
                        return result();
                    }
                };
                result.getFutureResult().then(onFutureFinished);
            } else {
                future.setResult(result);
            }
        }

        @Override
        public <Problem extends Exception> Future<E> recover(
                Recovering<Problem, E> onException) {
            // Values pass through unchanged; only failures of the recovering's class reach it.
            Mapping<E, E> mapping = Recovering.toMapping(onException);
            return then(mapping);
        }

        /**
         * Routes this future's result to the end of futureTail's chain. An existing result is
         * delivered at once and counts as handled; with no continuations the link is stored; with
         * continuations it throws, as they would never run. Any other Future type returns false so
         * the caller waits on it instead.
         */
        @Override
        public boolean tail(Future<E> futureTail) {
            if (_tail != null) {
                throw new IllegalStateException("This future already has a tail");
            }
            if (futureTail instanceof HandlerFuture) {
                @SuppressWarnings("unchecked")
                HandlerFuture<E> typedTail = (HandlerFuture<E>) futureTail;
                HandlerFuture<E> tail = typedTail.getTail();
                if (_result != null) {
                    onFailureHandled();
                    tail.setResult(_result);
                } else if (_delays.isEmpty()) {
                    _tail = tail;
                } else {
                    throw new IllegalStateException(
                            "This future has mapping that will never be completed due to tail recursion");
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Follows only one link: the stored tail, or this future when there is none.
         */
        private HandlerFuture<E> getTail() {
            return _tail == null ? this : _tail;
        }

        /**
         * Forwards to the tail when linked. Otherwise it rejects future or no-result results,
         * refuses a second result, and then runs queued continuations in order. With none queued
         * and a failure, it schedules UnhandledFailureCall, which a later then or tail cancels.
         */
        private void setResult(Result<E> result) {
            if (_tail != null) {
                _tail.setResult(result);
            } else {
                if (result.isFuture() || Result.hasNoResult(result)) {
                    throw new IllegalArgumentException();
                }
                if (_result != null) {
                    throw new IllegalStateException("Future is already set");
                } else {
                    _result = result;
                }
                ArrayList<Runnable> delays = _delays;
                // Cleared so nothing is queued after completion; later then calls take the
                // delayMapping path.
                _delays = null;
                if (delays.isEmpty() && _result.isFailure()) {
                    _unhandledFailureCall = new UnhandledFailureCall(_result.getException());
                    _handler.postDelayed(_unhandledFailureCall, Futures.UNHANDLED_FAILURE_DELAY);
                } else {
                    for (Runnable runnable : delays) {
                        runnable.run();
                    }
                }
            }
        }

    }

    private static final class UnhandledFailureCall implements Runnable {

        private final Exception _e;

        UnhandledFailureCall(Exception e) {
            _e = e;
        }

        @Override
        public void run() {
            // Thrown on the handler's thread when the failure is still unhandled after the delay.
            throw new UnhandledFutureFailureException(_e);
        }
    }

}
