/*
 * Collects an RTB token from every adapter, merges them into one JSON object and sends it to the
 * server in a hello request. The hello repeats hourly and is retried after failures. The
 * constructor starts the token queries. Each answer updates _tokens and _waitingForAdapters, and a
 * hello goes out once no adapter is pending, or after the first hello has finished or timed out.
 * start arms the hourly timer, drops adapters without init config, and schedules the first hello
 * together with a timeout. Ops passed to runAfterRtbHello are queued until the first hello
 * finishes or times out, then run once.
 */
package by.pellevan.med.rtb;

import androidx.annotation.NonNull;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.RunnableRealTimer;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.RtbAdapter;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RtbSession {
    /**
     * 3600 * 1000 = 3,600,000 ms, the period of the refresh timer.
     */
    private static final long HOUR = 3600 * 1000;
    private static final long FIRST_HELLO_DELAY = 1000;
    /**
     * The first hello is posted at 1000 ms and the timeout at 2000 ms. The hello therefore has
     * about one second before the queued ops are released without it.
     */
    private static final long FIRST_HELLO_TIMEOUT = 2000;
    private static final long RTB_HELLO_RETRY_DELAY = 4 * 1000;

    private final ArrayList<RtbToken> _tokens = new ArrayList<>();
    private final Map<RtbAdapter, RtbToken> _adapterTokens = new HashMap<>();
    /**
     * This flag and _firstHelloTimedOut are only ever set to true. Once either is true,
     * runAfterRtbHello runs ops at once and addToken sends a hello right away.
     */
    private boolean _firstHelloFinished = false;
    private boolean _firstHelloTimedOut = false;
    private final Registry _registry;
    private final ArrayList<RtbAdapter> _waitingForAdapters;
    private final RunnableRealTimer _refreshTimer;
    /**
     * True if session is started <code>start()</code>.
     */
    private boolean _started = false;
    /**
     * Marks that tokens changed since the last hello. rtbHello sends nothing while it is false.
     */
    private boolean _tokensUpdated = false;
    /**
     * Set while a hello waits for connectivity or is in flight, so two requests never overlap.
     * Both result branches clear it.
     */
    private boolean _requestInProgress = false;

    RtbSession(Registry registry) {
        _registry = registry;
        // A mutable list of the adapters still owed a token. addToken and removeToken shrink it,
        // and an empty list means every query has answered.
        _waitingForAdapters = new ArrayList<>(RtbAdapter.getList(_registry));
        _refreshTimer = new RunnableRealTimer(registry, HOUR, new Runnable() {
            @Override
            public void run() {
                // Each hourly tick forces a resend of the current tokens and re-arms the timer, so
                // the hello repeats every hour.
                _tokensUpdated = true;
                rtbHello();
                _refreshTimer.start();
            }
        });

        // Queries start in the constructor, before start, so tokens may already be collected when
        // the session starts.
        queryAdapters();
    }

    private void queryAdapters() {
        if (_waitingForAdapters.isEmpty()) {
            // With no adapters there is nothing to wait for. The first hello counts as finished at
            // once, and later runAfterRtbHello calls run their op immediately.
            onFirstHelloFinished(false);
        } else {
            for (final RtbAdapter adapter : _waitingForAdapters) {
                adapter.getToken().then(new Mapping<RtbToken, Void>() {
                    @Override
                    public Result<Void> map(RtbToken token) {
                        addToken(adapter, token);
                        return result();
                    }

                    @Override
                    public Result<Void> recover(Exception e) {
                        // A failed query is handled like an adapter with no token. If it was the
                        // last pending adapter, this can trigger the hello for the tokens already
                        // gathered.
                        removeToken(adapter);

                            _registry.serverLog.logError(adapter.getNetwork(), ErrorCodes.RTB_TOKEN_ERROR,
                                    "Can't get rtb token for " + adapter.getNetwork().toString(), e, "RtbSession.start.recover");

                            return result();
                    }
                });
            }
        }
    }

    public void start() {
        if (_started) {
            return;
        }
        _started = true;
        ConsoleLog.log(LogLevel.Info, "Start rtb session");
        _refreshTimer.start();
        for (RtbAdapter adapter : RtbAdapter.getList(_registry)) {
            // A network without init config loses its token, and the session also stops waiting
            // for it.
            if (!_registry.config.hasInitConfig(adapter.getNetwork())) {
                removeToken(adapter);
            }
        }
        // The delayed hello and the timeout are scheduled only if the first hello has not
        // finished. If a hello is already running, no timeout is armed.
        if (!_firstHelloFinished && !_requestInProgress) {
            _registry.handler.postDelayed(_rtbHelloOp, FIRST_HELLO_DELAY);
            _registry.handler.postDelayed(_rtbHelloTimeoutOp, FIRST_HELLO_TIMEOUT);
        }
    }

    private void addToken(RtbAdapter adapter, RtbToken token) {
        _waitingForAdapters.remove(adapter);
        // Before start nothing is filtered by config. start does that filtering for tokens already
        // stored.
        if (_started && !_registry.config.hasInitConfig(adapter.getNetwork())) {
            removeToken(adapter);
            return;
        }
        // A token that shares any top-level key with a stored token is rejected, since merging
        // would overwrite that key. For example, stored {a,b} and new {b,c} collide on b.
        if (!checkCollisions(token)) {
            _registry.serverLog.logError(ErrorCodes.RTB_TOKEN_DUPLICATE,
                    String.format("Rtb token of network %s overrides tokens of other networks", adapter.getNetwork().toString()));
            removeToken(adapter);
            return;
        }

        _tokens.add(token);
        _adapterTokens.put(adapter, token);
        _tokensUpdated = true;
        // Before the first hello ends, a hello is sent only when the last pending adapter answers.
        // This batches the early tokens into one request.
        if (_firstHelloFinished || _firstHelloTimedOut || _waitingForAdapters.isEmpty()) {
            rtbHello();
        }
    }

    private void removeToken(RtbAdapter adapter) {
        _waitingForAdapters.remove(adapter);
        // Drops the adapter's token from both collections. If the adapter had no stored token, the
        // inner remove yields null.
        _tokens.remove(_adapterTokens.remove(adapter));
        // With no adapter left to wait for and no tokens, no hello will happen, so the first hello
        // is marked finished to release the queued ops. If tokens remain, the hello is sent
        // instead.
        if (_waitingForAdapters.isEmpty() && _tokens.isEmpty()) {
            onFirstHelloFinished(false);
        } else if (_waitingForAdapters.isEmpty()) {
            rtbHello();
        }
    }

    private boolean checkCollisions(RtbToken token) {
        Set<String> keys = token.getJsonToken().keySet();
        for (RtbToken existingToken : _tokens) {
            for (String key : existingToken.getJsonToken().keySet()) {
                if (keys.contains(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    private final Runnable _rtbHelloOp = new Runnable() {
        @Override
        public void run() {
            rtbHello();
        }
    };

    private void rtbHello() {
        // Returns early in three cases: nothing new to send, a request already running, or no
        // tokens at all.
        if (!_tokensUpdated) return;
        if (_requestInProgress) return;
        if (_tokens.isEmpty()) return;

        _requestInProgress = true;
        _tokensUpdated = false;
        // Cancels any pending delayed hello or retry, since this call already sends the current
        // tokens.
        _registry.handler.removeCallbacks(_rtbHelloOp);
        // Tokens added while waiting for connectivity set _tokensUpdated again. The rtbHello call
        // after a successful request then sends once more.
        _registry.connectivity.runWhenConnected(_helloRoutine);
    }

    private final Runnable _helloRoutine = new Runnable() {
        @Override
        public void run() {
            JsonObject combinedTokens = mergeTokens();
            _registry.server.helloRtb(combinedTokens).then(new Mapping<Boolean, Void>() {
                @Override
                public Result<Void> map(Boolean success) {
                    if (success == Boolean.TRUE) {
                        _requestInProgress = false;
                        // Success releases the queued ops, which does nothing after the first
                        // time. It then calls rtbHello to send any tokens that changed during the
                        // request.
                        onFirstHelloFinished(false);
                        rtbHello();
                    } else {
                        // A false or null result takes the same path as an exception.
                        return recover(null);
                    }
                    return result();
                }

                @Override
                public Result<Void> recover(Exception e) {
                    _requestInProgress = false;
                    // A failed first hello still counts as finished, so ops waiting in
                    // runAfterRtbHello are not held back by a server error.
                    onFirstHelloFinished(false);
                    // Mark tokens as updated so the delayed retry resends them
                    _tokensUpdated = true;
                    rtbHelloRetry();
                    return result();
                }
            });
        }
    };

    private void rtbHelloRetry() {
        // Retries after 4000 ms through _rtbHelloOp. rtbHello cancels this retry if another hello
        // starts first.
        _registry.handler.postDelayed(_rtbHelloOp, RTB_HELLO_RETRY_DELAY);
    }

    private final Runnable _rtbHelloTimeoutOp = new Runnable() {
        @Override
        public void run() {
            // A timeout sets only _firstHelloTimedOut. Tokens that arrive later then trigger a
            // hello right away.
            onFirstHelloFinished(true);
        }
    };

    private void onFirstHelloFinished(boolean timeout) {
        // Cancels the pending timeout, so the finish and timeout paths do not both go through here
        // for the first hello.
        _registry.handler.removeCallbacks(_rtbHelloTimeoutOp);
        if (timeout) {
            _firstHelloTimedOut = true;
        } else {
            _firstHelloFinished = true;
        }

        // Taking and nulling _delayed before running it means the flush happens once. Later calls
        // find null and return.
        ArrayList<Runnable> delayed = _delayed;
        _delayed = null;

        if (null == delayed) {
            return;
        }

        for (Runnable callback : delayed) {
            // Each op runs in its own try, so an exception is logged and the remaining ops still
            // run.
            try {
                callback.run();
            } catch (Exception e) {
                _registry.serverLog.logException(e, callback.getClass().getCanonicalName());
            }
        }
    }

    @NonNull
    private JsonObject mergeTokens() {
        // Copies every top-level entry of each token into one object. checkCollisions keeps keys
        // unique across tokens, so no entry overwrites another.
        JsonObject combinedTokens = new JsonObject();
        for (RtbToken token : _tokens) {
            JsonObject json = token.getJsonToken();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                combinedTokens.add(e.getKey(), e.getValue());
            }
        }
        return combinedTokens;
    }

    private ArrayList<Runnable> _delayed = new ArrayList<>();
    void runAfterRtbHello(Runnable op) {
        // Both flags are set before _delayed is flushed. Once either is true, the op runs at once
        // and _delayed, which is by then null, is never touched.
        if (_firstHelloFinished || _firstHelloTimedOut) {
            op.run();
        } else {
            _delayed.add(op);
        }
    }
}
