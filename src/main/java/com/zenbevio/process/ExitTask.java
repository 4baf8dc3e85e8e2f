/*
 * Runnable that, when run, ends the whole JVM process with exit status zero, regardless of other
 * running threads.
 */
package com.zenbevio.process;

final class ExitTask implements Runnable {
    @Override
    public void run() {
        System.exit( 0 );
    }
}
