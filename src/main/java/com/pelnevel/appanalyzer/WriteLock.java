/*
 * Exclusive lock on the object monitor: lockWrite waits while held, unlockWrite releases and wakes
 * all waiters.
 */
package com.pelnevel.appanalyzer;

class WriteLock {
        private int writers = 0;

        public synchronized void lockWrite() throws InterruptedException {
            // A loop, not an if, so spurious or competing wakeups recheck the count.
            while(writers > 0) {
                wait();
            }
            writers++;
        }

        public synchronized void unlockWrite() {
            writers--;
            notifyAll();
        }
    }
