/*
 * Keeps a small persisted queue of ids "1".."capacity" that cycle. peekFirst loads the queue and
 * returns its head, and advance loads it (seeding "1" when empty) and returns its tail. pop
 * removes the head, and push appends the next id, dropping the head when full. pop and push work
 * on the queue loaded by the last peekFirst or advance, and each successful change is written back
 * through RecentQueueStore.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

/**
 * 循环的id的队列
 * 用来决定下一个要使用的id是什么
 */
public class CircularIdQueue extends RecentQueueStore {

    public CircularIdQueue(String prefsName, String key) {
        super(prefsName, key);
    }

    private ArrayDeque<String> queue;
    private String last;
    private String current;

    /**
     * The next id wraps modulo capacity. With capacity 3, tail "1" gives "2", tail "3" gives 3 % 3
     * + 1 = "1", and an empty queue gives "1".
     */
    private String nextId() {
        return String.valueOf(
                this.queue.size() == 0 ? 1 : (Integer.valueOf(this.queue.getLast()) % this.capacity + 1));
    }

    @android.support.annotation.Nullable
    public String peekFirst() {
        final String stored = readRaw();
        // createIfEmpty is false, so an empty store yields an empty queue and a null result.
        this.queue = loadDeque(stored, false);
        String first = null;
        if (this.queue == null || this.queue.size() == 0)
            first = null;
        else
            first = this.queue.getFirst();
        this.current = first;
        return first;
    }

    public String advance() {
        final String stored = this.readRaw();
        // The queue is written back even when unchanged, so a seeded "1" becomes persisted.
        this.queue = loadDeque(stored, true);
        last = this.queue.getLast();
        // 写 id  列表到本地
        this.writeRaw(this.serialize(this.queue));
        return last;
    }

    /**
     * Returns false when nothing has been loaded yet or the queue is empty.
     */
    public boolean pop() {
        if (this.queue == null) {
            return false;
        }
        try {
            this.queue.pop();
            return writeRaw(serialize(queue));
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    public boolean push() {
        if (this.queue != null) {
            // Example: with capacity 3, queue [1, 2, 3] drops "1" and appends "1", becoming [2, 3,
            // 1].
            if (this.queue.size() >= this.capacity) {
                this.queue.pop();
            }
            final String pushed = this.nextId();
            this.queue.add(pushed);
            // last updates only when the write commits; the in-memory queue keeps the change
            // either way.
            if (this.writeRaw(this.serialize(this.queue))) {
                this.last = this.queue.getLast();
                return true;
            }
        }
        return false;
    }
}
