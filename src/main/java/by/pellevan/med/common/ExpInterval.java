/*
 * A doubling backoff interval: it starts at the minimum, each advance doubles it up to the
 * maximum, and reset returns it to the minimum.
 */
package by.pellevan.med.common;

public final class ExpInterval {
    private final long _maxInterval;
    private final long _minInterval;
    private long _currentInterval;

    // minInterval must be at least 1
    public ExpInterval(long minInterval, long maxInterval) {
        _currentInterval = minInterval;
        _minInterval = minInterval;
        _maxInterval = maxInterval;
    }

    public void advance() {
        if (_currentInterval < _maxInterval) {
            // Example: min 1000, max 5000 gives 1000, 2000, 4000, then 5000, and it stays there.
            _currentInterval = Math.min(_currentInterval * 2, _maxInterval);
        } else {
            _currentInterval = _maxInterval;
        }
    }

    public void reset() {
        _currentInterval = _minInterval;
    }

    public long getInterval() {
        return _currentInterval;
    }
}
