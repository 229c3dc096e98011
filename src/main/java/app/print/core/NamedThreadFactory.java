/*
 * Makes threads for a pool, naming each from a fixed prefix, the name given at construction and a
 * number field that starts at 1.
 */
package app.print.core;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

        private String name;
        private int threadNumber;

        public NamedThreadFactory(String name) {
            this.name = name;
            this.threadNumber = 1;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable, name);
            // Replaces the name passed to the Thread constructor just above; for example, name
            // "ThreadPool" with threadNumber 1 gives ThreadFactoryBuilder_ThreadPool_1.
            t.setName("ThreadFactoryBuilder_" + name + "_" + threadNumber);
            return t;
        }
    }
