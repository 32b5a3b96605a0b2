// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.network;
import java.util.ArrayDeque;
import java.util.Queue;

/** The integrated server's link to its client: what crosses it waits until the receiving side runs its tasks. */
public class Connection {
    private final Queue<Runnable> pending = new ArrayDeque<>();

    public void post(Runnable delivery) {
        pending.add(delivery);
    }

    /** Runs everything that has arrived, including what the handlers send back; false when nothing had. */
    public boolean runPending() {
        boolean any = false;
        for (int guard = 0; guard < 10000 && !pending.isEmpty(); guard++) {
            pending.poll().run();
            any = true;
        }
        return any;
    }
}
