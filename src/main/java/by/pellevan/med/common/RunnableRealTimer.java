/*
 * Runs every registered Runnable in turn when the timer fires, and an exception in one does not
 * stop the later ones.
 */
package by.pellevan.med.common;

/**
 * A timer which runs its callbacks, logging any exception they throw
 */
public class RunnableRealTimer extends AbstractRealTimer<Runnable>{

    private final Registry _registry;

    public RunnableRealTimer(final Registry registry,
                             final long intervalMillis,
                             final Runnable runnable) {
        super(registry, intervalMillis, runnable);
        _registry = registry;

    }

    @Override
    protected void invokeActions() {
        for(Runnable runnable : _callbacks) {
            try {
                runnable.run();
            } catch (Exception exception) {
                // The runnable's class name tags the logged exception.
                String name = runnable.getClass().getSimpleName();
                _registry.serverLog.logException(exception, name);
            }
        }
    }
}
