/*
 * Keeps one shared manager that runs image-receiving tasks on a thread pool and relays their state
 * changes to the main thread. startReceiveImageTask reuses a recycled ImageTask or builds a new
 * one, then submits its runnable. The task reports progress through handleState, which becomes a
 * main-looper message handed to the stored MainActivity. recycleTask resets a task and queues it
 * for reuse. cancelAll and removeReceiveImageTask interrupt task threads while holding a lock on
 * the singleton, the same lock ImageTask uses for its thread fields.
 */
package quanovio.com.etphone;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageManager {
    private final BlockingQueue<Runnable> m_ReceiveImageWorkQueue;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static MainActivity m_sMainActivity = null;
    private static ImageManager m_sInstance = null;
    static {
        // The unit must be set before the instance is built, because the constructor passes it to
        // the pool.
        KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        // Static initializers run in textual order, so this replaces the null assigned to
        // m_sInstance above and sees NUMBER_OF_CORES already set.
        m_sInstance = new ImageManager();
    }
    /**
     * Holds idle tasks waiting to be reused; recycleTask fills it and startReceiveImageTask drains
     * it.
     */
    private final Queue<ImageTask> m_ImageTaskWorkQueue;
    private final ThreadPoolExecutor m_ReceiveImageThreadPool;
    private Handler m_Handler;

    private ImageManager() {
        m_ReceiveImageWorkQueue = new LinkedBlockingQueue<Runnable>();
        m_ImageTaskWorkQueue = new LinkedBlockingQueue<ImageTask>();
        // Core and maximum sizes are both the processor count, so on a 4-core device at most 4
        // receivers run at once and further runnables wait in the unbounded work queue.
        m_ReceiveImageThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, m_ReceiveImageWorkQueue);
        m_Handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (m_sMainActivity != null) {
                    // A false return means the activity did not take the message, so a copy is
                    // sent back through the queue and retried until it is accepted. The copy is
                    // needed because the looper recycles the original after this method returns.
                    if (!m_sMainActivity.handleMessage(message)) {
                        // post the message again to the scheduler
                        Message newMessage = new Message();
                        newMessage.copyFrom(message);
                        sendMessage(newMessage);
                    }
                } else {
                    // With no activity stored, the message falls to the default Handler behaviour,
                    // which does nothing with it.
                    super.handleMessage(message);
                }
            }
        };
    }

    public static ImageManager getInstance() {
        return m_sInstance;
    }

    public void handleState(ImageTask receiveImageTask, int state) {
        // The state becomes the message's what and the task its obj, so the activity receives both
        // on the main thread.
        m_Handler.obtainMessage(state, receiveImageTask).sendToTarget();
    }

    public static void cancelAll() {
        /**
         * Creates an array of tasks that's the same size as the task work queue
         */
        int size = m_sInstance.m_ImageTaskWorkQueue.size();
        // The array is sized before the copy, and the loop below walks that same size.
        ImageTask[] taskArray = new ImageTask[size];

        // Populates the array with the task objects in the queue
        m_sInstance.m_ImageTaskWorkQueue.toArray(taskArray);

        /**
         * Locks on the singleton to ensure that other processes aren't mutating Threads, then
         * iterates over the array of tasks and interrupts the task's current Thread.
         */
        synchronized (m_sInstance) {
            for (int i = 0; i < size; i++) {
                // m_ThreadThis is read directly rather than through getCurrentThread;
                // setCurrentThread writes both fields together under this same lock.
                Thread thread = taskArray[i].m_ThreadThis;
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }
    }

    public static void removeReceiveImageTask(ImageTask receiveImageTask) {
        if (receiveImageTask != null) {
            boolean isThreadNull = true;
            // Interrupts the task's thread every 10 ms until the task no longer reports a current
            // thread. If the calling thread is interrupted while sleeping, the loop stops early.
            while (isThreadNull) {
                synchronized (m_sInstance) {
                    Thread currentThread = receiveImageTask.getCurrentThread();
                    if (currentThread != null) {
                        currentThread.interrupt();
                    } else {
                        isThreadNull = false;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isThreadNull = false;
                }
            }

            // Removes the task from the queue.
            m_sInstance.m_ReceiveImageThreadPool.remove(receiveImageTask.getReceiveImageRunnable());
        }
    }

    public static ImageTask startReceiveImageTask(MainActivity activity) {
        // The activity is kept statically and replaced on every call, so the handler delivers to
        // the last one passed in.
        m_sMainActivity = activity;
        ImageTask curTask = m_sInstance.m_ImageTaskWorkQueue.poll();
        if (curTask == null) {
            curTask = new ImageTask();
        }

        // Initializes the task
        curTask.initializeReceiveImageTask(m_sInstance);
        // A reused task resubmits the same runnable object it was built with.
        m_sInstance.m_ReceiveImageThreadPool.execute(curTask.getReceiveImageRunnable());

        return curTask;
    }

    void recycleTask(ImageTask task) {
        // The task is reset before it is queued, so a later poll never hands out old images or
        // flags.
        task.recycle();
        m_ImageTaskWorkQueue.offer(task);
    }
} // end ImageManager
