/*
 * Caps how many of its own workers run blocks on a wrapped TaskDispatcher at once. dispatch queues
 * each block and, when a slot is free, hands this object to the wrapped dispatcher as a Runnable.
 * run then drains the shared queue. runningWorkers counts the taken slots and changes only while
 * lock is held.
 */
package app.internal;

import app.context.EmptyTaskContext;
import app.context.TaskContext;
import app.dispatch.ExceptionHandling;
import app.dispatch.Scheduler;
import app.dispatch.SchedulerDefaults;
import app.dispatch.TaskDispatcher;

public final class ParallelismLimiter extends TaskDispatcher implements Runnable, Scheduler {

    private final TaskDispatcher dispatcher;
    private final Scheduler delegate;

    private final CallbackCommand queue = new CallbackCommand(false);
    private final Object lock = new Object();
    private volatile int runningWorkers = 0;

    public ParallelismLimiter(TaskDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
        Scheduler delegate;
        if (dispatcher instanceof Scheduler) {
            delegate = (Scheduler) dispatcher;
        } else {
            delegate = null;
        }
        // delegate is the wrapped dispatcher when it implements Scheduler, otherwise the default
        // scheduler.
        this.delegate = delegate == null ? SchedulerDefaults.defaultScheduler() : delegate;

    }

    private final boolean enqueue(Runnable block) {
        queue.add(block);
        // Returns true when every slot is taken. For example, with parallelism 2 and 2 running
        // workers, the block stays queued for a current worker to pick up.
        return runningWorkers >= parallelism;
    }

    @Override
    public void dispatch(TaskContext context, Runnable block) {
        if (enqueue(block)) {
            return;
        }
        // Only a caller that wins a slot dispatches a new worker.
        if (tryAcquireWorker()) {
            dispatcher.dispatch(this, this);
        }
    }

    private final boolean tryAcquireWorker() {
        synchronized (lock) {
            if (this.runningWorkers < this.parallelism) {
                ++runningWorkers;
                return true;
            }
        }

        return false;
    }

    @Override
    public void run() {
        while (true) {
            int remainingExecutions = 0;
            while (true) {
                Runnable r = (Runnable) queue.poll();
                if (r == null) {
                    break;
                }
                try {
                    r.run();
                } catch (Throwable e) {
                    // A failing block is reported and the loop moves on to the next one.
                    ExceptionHandling.handle(EmptyTaskContext.INSTANCE, e);
                }
                // after a batch of tasks the worker is handed back to the underlying dispatcher
                if (++remainingExecutions >= 16 && dispatcher.needsDispatch(this)) {
                    // The slot is kept while yielding, because the re-dispatched run continues as
                    // the same worker.
                    dispatcher.dispatch(this, this);
                    return;
                }
            }

            // The slot is released and the queue checked under one lock. A worker that finds
            // blocks queued after its last poll takes its slot back instead of exiting.
            synchronized (lock) {
                --runningWorkers;
                if (this.queue.size() == 0) {
                    return;
                }
                ++runningWorkers;
            }
        }
    }

    private final int parallelism;
}
