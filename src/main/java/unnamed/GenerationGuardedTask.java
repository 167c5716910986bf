package unnamed;

import net.pritelix.ulb.MainActivity;

/**
 * Runs callback only if the controller's generation still equals the one captured at posting and
 * an activity is set. The lock covers only the comparison, and callback runs outside it.
 */
public final class GenerationGuardedTask implements Runnable {

    public final WarpProcessManager controller;

    public final int generation;

    public final Runnable callback;

    public GenerationGuardedTask(WarpProcessManager controller, int generation, Runnable callback) {
        this.controller = controller;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        WarpProcessManager controller = this.controller;
        int generation = this.generation;
        Runnable callback = this.callback;
        synchronized (controller) {
            if (generation != controller.generation) {
                return;
            }
        }
        MainActivity activity = controller.activity;
        if (activity != null) {
            callback.run();
        }
    }
}
